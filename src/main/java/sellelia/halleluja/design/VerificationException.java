/*
 * A checked security exception subtype that carries only a message.
 */
package sellelia.halleluja.design;

import java.security.GeneralSecurityException;

public final class VerificationException extends GeneralSecurityException {

    public VerificationException(String message) {
        super(message);
    }
}
