package com.skplanet.fido.uaf.tidclient.combolib.authenticator.core.codec;

/**
 * An authenticator command that cannot be decoded.
 */
public class DecodingException extends Exception {
    public DecodingException(String message) {
        super(message);
    }
}
