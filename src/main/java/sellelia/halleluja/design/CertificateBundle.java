/*
 * Reads the user-installed certificate authorities from the AndroidCAStore, writes them as one PEM
 * file in the engine's home directory, and tells the engine where it is. environmentOverrides
 * stores the current text in lastBundle. bundleChanged reads the store again later and compares
 * against it, so it reports false until environmentOverrides has run once with a readable store.
 * Both paths go through writeCertificateBundle, which is synchronized so that two callers do not
 * write the file at once.
 */
package sellelia.halleluja.design;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

/**
 * Keeps a PEM bundle of the user-installed certificate authorities for the
 * engine.
 */
public final class CertificateBundle {

    /**
     * The bundle as it was when the engine got its environment.
     */
    private static volatile String lastBundle;

    /**
     * Returns the environment for the engine: SSL_CERT_FILE pointing to the
     * bundle, if there is one.
     */
    public final Map<String, String> environmentOverrides(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // If reading fails, lastBundle becomes null, and bundleChanged then reports false until
        // the next successful call.
        CertificateBundle.lastBundle = writeCertificateBundle(context);
        File file = bundleFile(context);
        // With no user certificates the file was removed, so an empty map is returned and
        // SSL_CERT_FILE is not set.
        return file.exists() ? MapsKt.mapOf(TuplesKt.to("SSL_CERT_FILE", file.getAbsolutePath())) : MapsKt.emptyMap();
    }

    /**
     * Whether the installed user certificates changed since the engine got
     * its environment.
     */
    public final boolean bundleChanged(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        String bundle = CertificateBundle.lastBundle;
        if (bundle == null) {return false;}
        String newBundle = writeCertificateBundle(context);
        // lastBundle is not updated here, so once a change is seen this keeps returning true until
        // environmentOverrides runs again; the file itself is already rewritten.
        return newBundle == null ? false : !Intrinsics.areEqual(newBundle, bundle);
    }

    private CertificateBundle() { }

    /**
     * The PEM bundle in the engine's home directory.
     */
    private File bundleFile(Context context) {return new File(Storage.INSTANCE.homeDir(context), "user-cas.pem");}

    /**
     * Writes the current bundle if it changed, and removes the file when
     * there are no user certificates. Returns the bundle, or null if it
     * could not be read or written.
     */
    private synchronized String writeCertificateBundle(Context context) {
        String bundle;
        try {
            bundle = readSystemCertificates();
        } catch (Exception exception) {
            Log.w("SelleLia", "could not read the installed certificate authorities: " + exception.getClass().getSimpleName());
            return null;
        }
        File file = bundleFile(context);
        String previous;
        try {
            previous = file.exists() ? FilesKt.readText(file, Charsets.UTF_8) : "";
        } catch (Exception unused) {
            // An unreadable file counts as empty, so any non-empty bundle is written over it.
            previous = "";
        }
        // Identical text means nothing is written, so repeated checks leave the disk alone.
        if (Intrinsics.areEqual(bundle, previous)) {return bundle;}
        try {
            // An empty bundle means no user certificates, so the file is removed rather than left
            // as an empty PEM.
            if (bundle.length() == 0) {
                file.delete();
            } else {
                File temp = new File(file.getParentFile(), file.getName() + ".new");
                FilesKt.writeText(temp, bundle, Charsets.UTF_8);
                // A failed rename is only logged and the bundle is still returned, so callers may
                // compare against text the file does not hold.
                if (!temp.renameTo(file)) {Log.w("SelleLia", "could not replace the certificate bundle");}
            }
            return bundle;
        } catch (Exception exception) {
            Log.w("SelleLia", "could not write the certificate bundle: " + exception.getClass().getSimpleName());
            return null;
        }
    }

    /**
     * Reads the user-installed certificates from the AndroidCAStore as PEM,
     * sorted by alias.
     */
    private String readSystemCertificates() throws IOException, KeyStoreException, NoSuchAlgorithmException,
            CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidCAStore");
        keyStore.load(null);
        StringBuilder output = new StringBuilder();
        Enumeration<String> aliases = keyStore.aliases();
        Intrinsics.checkNotNullExpressionValue(aliases, "aliases(...)");
        Iterable aliasIterable = Collections.list(aliases);
        Intrinsics.checkNotNullExpressionValue(aliasIterable, "list(...)");
        Collection userAliases = new ArrayList();
        for (Object element : aliasIterable) {
            String alias = (String) element;
            Intrinsics.checkNotNull(alias);
            // Only aliases passing the "user:" check are kept, which leaves out the preinstalled
            // system authorities.
            if (StringsKt.startsWith(alias, "user:", false)) {userAliases.add(element);}
        }

        // The fixed order keeps the text identical between calls when the set has not changed,
        // which the string comparisons rely on.
        for (String alias : (List<String>) CollectionsKt.sorted((List<? extends String>) userAliases)) {
            Certificate certificate = keyStore.getCertificate(alias);
            if (certificate == null) {continue;}
            output.append("-----BEGIN CERTIFICATE-----\n");
            // Flag 0 is Base64.DEFAULT, which breaks lines at 76 characters and ends with a
            // newline, so the END line starts on its own line.
            output.append(Base64.encodeToString(certificate.getEncoded(), Base64.DEFAULT));
            output.append("-----END CERTIFICATE-----\n");
        }

        String outputString = output.toString();
        Intrinsics.checkNotNullExpressionValue(outputString, "toString(...)");
        return outputString;
    }

    public static final CertificateBundle INSTANCE = new CertificateBundle();
}
