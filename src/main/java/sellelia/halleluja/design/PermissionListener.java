package sellelia.halleluja.design;

import kotlin.jvm.functions.Function0;

import rikka.shizuku.Shizuku;

/**
 * Runs a callback once Shizuku answers the permission request, then unregisters itself.
 */
public final class PermissionListener implements Shizuku.OnRequestPermissionResultListener {
    PermissionListener(Function0 done) {
        
        this.done = done;
    }

    @Override
    public void onRequestPermissionResult(int request, int result) {
        // Other request codes are ignored; 8424 is the code PrivilegeManager sends.
        if (request != 8424) {
            return;
        }

        Shizuku.removeRequestPermissionResultListener(this);

        this.done.invoke();
    }

    final Function0 done;
}
