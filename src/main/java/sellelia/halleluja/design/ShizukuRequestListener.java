/*
 * Serves requestShizuku, which registers one listener per request so the status is refreshed after
 * the user answers.
 */
package sellelia.halleluja.design;

import kotlin.jvm.functions.Function0;

import rikka.shizuku.Shizuku;

/**
 * Runs the action once the answer to permission request 8424 arrives.
 */
public final class ShizukuRequestListener implements Shizuku.OnRequestPermissionResultListener {
    final Function0 action;

    ShizukuRequestListener(Function0 action) {
        this.action = action;
    }

    @Override
    public void onRequestPermissionResult(int requestCode, int grantResult) {
        if (requestCode != 8424) {
            return;
        }
        // It removes itself first, so a later answer cannot run the action again. grantResult is
        // ignored because the refresh checks the permission again.
        Shizuku.removeRequestPermissionResultListener(this);
        this.action.invoke();
    }
}
