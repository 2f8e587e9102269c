/*
 * Maps an SDK level and two flags to a PermissionState; StorageFileAccess passes whether both
 * permissions are held and whether legacy storage is on at API 29 or later.
 */
package sellelia.halleluja.design;

import android.os.Build;

public abstract class PermissionStateResolver {

    /**
     * Without the storage permissions the user is asked; on Android 10
     * (API 29) and later the access is withheld unless the app runs with
     * legacy external storage.
     */
    public static  PermissionState permissionStateFor(int sdkInt,
                                                    boolean isReadGranted,
                                                    boolean isWriteGranted) {
        if (!isReadGranted) {return PermissionState.ASK;}
        // With SDK 29, the first flag true and the second false, this returns WITHHELD; with SDK
        // 28 the second flag is never checked.
        if (sdkInt >= Build.VERSION_CODES.Q && !isWriteGranted) {return PermissionState.WITHHELD;}
        return PermissionState.GRANTED;
    }
}
