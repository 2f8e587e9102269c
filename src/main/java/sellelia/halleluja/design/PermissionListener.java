package sellelia.halleluja.design;

import v7.g_2;

/**
 * Runs a callback once Shizuku answers the permission request, then unregisters itself.
 */
public final class PermissionListener implements g_2.d_2 {
    PermissionListener(m5.a_2 done) {
        
        this.done = done;
    }

    @Override
    public void a(int request, int result) {
        // Other request codes are ignored; 8424 is the code PrivilegeManager sends.
        if (request != 8424) {
            return;
        }

        g_2.E(this);

        this.done.invoke();
    }

    final m5.a_2 done;
}
