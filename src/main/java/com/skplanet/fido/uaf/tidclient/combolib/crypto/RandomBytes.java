package com.skplanet.fido.uaf.tidclient.combolib.crypto;

import java.security.SecureRandom;

/**
 * Random parts of a key handle.
 */
public class RandomBytes {
    /**
     * The 16-byte head of a raw key; with the 16-byte seed it fills the 32-byte challenge-hash slot
     * of a KeyBlob.
     */
    public static byte[] createHeader() {
        byte[] header = new byte[16];
        new SecureRandom().nextBytes(header);
        return header;
    }
}
