/*
 * Contract for turning bytes into a sealed form and back again, where unseal is expected to
 * reverse seal.
 */
package sellelia.halleluja.design;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public interface KeySealer {

    /**
     * Declares every keystore, cipher and I/O exception an implementation may raise, so callers
     * must handle each one.
     */
    byte[] seal(byte[] plain) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException;

    /**
     * Unlike seal, this also declares VerificationException for sealed input that cannot be
     * verified, and it omits NoSuchProviderException.
     */
    byte[] unseal(byte[] sealed) throws VerificationException, IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException;

}
