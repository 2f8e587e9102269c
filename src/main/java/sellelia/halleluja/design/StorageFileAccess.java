/*
 * Tells the engine whether the app can reach all files and which removable volumes are mounted, by
 * writing two files under Storage's home directory. publishFileAccess ties the pieces together. It
 * asks hasFileAccess, which on API 30 and later checks external storage manager status and below
 * that goes through permissionState and PermissionStateResolver. It then writes the state word and
 * the volume lines built by volumeSummary. The two intents open the system settings where the user
 * can give the all-files permission, and every method is reached through the single INSTANCE.
 */
package sellelia.halleluja.design;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

public final class StorageFileAccess {

    /**
     * The file the engine reads the permission record from: "granted" or
     * "denied".
     */
    public final File fileAccessDir(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return new File(Storage.INSTANCE.homeDir(context), "file-access");
    }

    /**
     * The lines describing the mounted removable volumes: one per line with
     * the root and the description from the system, separated by a tab.
     */
    public final File volumesDir(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return new File(Storage.INSTANCE.homeDir(context), "volumes");
    }

    /**
     * The state of the storage permission right now in an enum.
     */
    private final PermissionState permissionState(Context context) {
        // Both permissions must pass: a nonzero result from ContextCompat.checkSelfPermission for either one ends the loop
        // with granted false, and only a full pass without a miss sets it true.
        List<String> permissions = CollectionsKt.listOf("android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE");
        boolean granted;
        if (permissions != null && !permissions.isEmpty()) {
            Iterator<String> it = permissions.iterator();
            while (true) {
                if (!it.hasNext()) {
                    granted = true;
                    break;
                }
                if (ContextCompat.checkSelfPermission(context, it.next()) != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
        } else {granted = true;}
        int sdk = Build.VERSION.SDK_INT;
        // The third argument is true only on API 29 and later with legacy external storage. So API
        // 29 with both permissions held but no legacy storage resolves to WITHHELD, while API 28
        // with them held gives GRANTED.
        return PermissionStateResolver.permissionStateFor(sdk, granted, sdk >= Build.VERSION_CODES.Q && Environment.isExternalStorageLegacy());
    }

    /**
     * Whether file access can be offered: always on Android 11 (API 30) and
     * later, before that unless the access is withheld.
     */
    public final boolean isFileAccessOffered(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Below API 30 both ASK and GRANTED count as offered, so the user can still be asked; only
        // WITHHELD hides the offer.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? true : permissionState(context) != PermissionState.WITHHELD;
    }

    /**
     * Whether the app may access all files: on Android 11 (API 30) and later
     * as external storage manager, before that with the storage permissions.
     */
    public final boolean hasFileAccess(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? Environment.isExternalStorageManager()
                : permissionState(context) == PermissionState.GRANTED;
    }

    /**
     * Writes the file access state and the mounted removable volumes for the
     * engine and returns whether the access is granted.
     */
    public final boolean publishFileAccess(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // The state is taken before writing, so the returned value does not depend on whether the
        // files could be written.
        boolean granted = hasFileAccess(context);
        // Both writes share one try: if the state file fails, the volume list is not written
        // either, and the failure is logged only by exception class.
        try {
            FilesKt.writeText(fileAccessDir(context), granted ? "granted" : "denied", Charsets.UTF_8);
            FilesKt.writeText(volumesDir(context), volumeSummary(context), Charsets.UTF_8);
        } catch (Exception exception) {
            Log.w("SelleLia", "could not pass on the file access: " + exception.getClass().getSimpleName());
        }
        return granted;
    }

    /**
     * The intent to the settings for the permission "All files access" of
     * this app.
     */
    public final Intent manageAccessIntent(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // The package: URI names this app, so the settings screen is opened for it rather than for
        // the list of all apps.
        return new Intent("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION",
                Uri.parse("package:" + context.getPackageName()));
    }

    /**
     * The intent to the settings for the permission "All files access" of
     * all apps.
     */
    public final Intent allFilesAccessIntent() {
        return new Intent("android.settings.MANAGE_ALL_FILES_ACCESS_PERMISSION");
    }

    /**
     * One line per mounted removable volume: its root and the description
     * from the system, separated by a tab. Volumes without a known root are
     * left out.
     */
    private final String volumeSummary(Context context) {
        StorageManager storageManager = context.getSystemService(StorageManager.class);
        // Without a StorageManager the summary is empty, so the volumes file is written with no
        // lines.
        if (storageManager == null) {return "";}
        Iterable storageVolumes = storageManager.getStorageVolumes();
        Intrinsics.checkNotNullExpressionValue(storageVolumes, "getStorageVolumes(...)");
        Iterable<StorageVolume> allVolumes = storageVolumes;
        Collection collection = new ArrayList();
        for (Object obj : allVolumes) {
            StorageVolume volume = (StorageVolume) obj;
            // Only removable volumes whose state equals "mounted" are kept; internal storage and
            // unmounted cards fall out here.
            if (volume.isRemovable()) {
                String state = volume.getState();
                if (Intrinsics.areEqual(state, "mounted")) {
                    collection.add(obj);
                }
            }
        }
        Iterable mountedVolumes = (List) collection;
        Collection lines = new ArrayList();
        for (Object obj : mountedVolumes) {
            StorageVolume volume = (StorageVolume) obj;
            File root = INSTANCE.volumeDirectory(volume);
            String line;
            // A volume with no root adds no line: with two mounted cards below API 30, one of them
            // without a UUID, a single line is written.
            if (root != null) {
                line = root.getAbsolutePath() + "\t" + volume.getDescription(context);
            } else {line = null;}
            if (line != null) {lines.add(line);}
        }
        return CollectionsKt.joinToString(lines, "\n", "", "", -1, "...", null);
    }

    /**
     * The root of a volume. Android 11 (API 30) reports it; on older versions
     * it is taken as the UUID under /storage, or null without a UUID.
     */
    private final File volumeDirectory(StorageVolume storageVolume) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {return storageVolume.getDirectory();}
        String uuid = storageVolume.getUuid();
        if (uuid != null) {
            // A UUID such as 1A2B-3C4D gives /storage/1A2B-3C4D; the path is only built, not
            // checked to exist.
            return new File("/storage/" + uuid);
        }
        return null;
    }

    private StorageFileAccess(){}
    /**
     * The private constructor leaves this as the only instance, and volumeSummary reaches
     * volumeDirectory through it.
     */
    public static final StorageFileAccess INSTANCE = new StorageFileAccess();
}
