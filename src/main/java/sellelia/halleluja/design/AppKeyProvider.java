/*
 * Reads the sealed app key and returns a map from SELLELIA_APP_KEY to the key's hex text. When
 * loading fails or yields no key, it falls back to a map without that entry.
 */
package sellelia.halleluja.design;

import android.content.Context;

import java.io.File;
import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

/**
 * Hands the app key on as SELLELIA_APP_KEY, in lowercase hex.
 */
public final class AppKeyProvider {

    public static final AppKeyProvider INSTANCE = new AppKeyProvider();

    private AppKeyProvider() {}

    private static final CharSequence byteToHex(byte b) {
        String s = String.format("%02x", b);
        Intrinsics.checkNotNullExpressionValue(s, "format(...)");
        return s;
    }

    /**
     * Loads the key through the sealed store. If that fails, the failure is
     * logged and no key is handed on; the result is then an empty map.
     */
    public final Map loadOrCreateKey(Context context, Function1 log) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(log, "log");
        byte[] key;
        try {
            // The sealed copy lives in app.key.sealed under the files directory, and the plain one
            // in app.key under the directory FolderChangeNotifier reports. Both files, along with
            // KeystoreSealer and the log, go to SealedKeyStore.
            key = SealedKeyStore.loadSealedKey(new File(context.getFilesDir(), "app.key.sealed"), new File(FolderChangeNotifier.INSTANCE.keyDirectory(context), "app.key"), KeystoreSealer.INSTANCE, log);
        } catch (Exception e) {
            // Only Exception is caught, and the log names just the exception's class, never its
            // message or the key.
            log.invoke("the key stays in app.key, since the Android Keystore cannot be used: " + e.getClass().getSimpleName());
            key = null;
        }
        Map map;
        // A null from loadSealedKey takes the same fallback as a caught failure. Otherwise each
        // byte becomes two hex digits, so a 32-byte key would give 64 characters.
        if (key != null) {
            map = MapsKt.mapOf(TuplesKt.to("SELLELIA_APP_KEY", ArraysKt.joinToString(key, "", "", "", -1, "...", b -> byteToHex(b))));
            if (map != null) {
                return map;
            }
        }
        map = MapsKt.emptyMap();
        return map;
    }
}
