/*
 * Checked exception whose constructor passes the given message to Exception.
 */
package com.skplanet.fido.uaf.tidclient.combolib.authenticator.error;

public class AuthenticatorException extends Exception {

    public AuthenticatorException(String message, int statusCode) {
        super(message);
    }
}
