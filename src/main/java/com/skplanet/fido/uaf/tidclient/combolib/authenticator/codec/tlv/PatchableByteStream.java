/*
 * Byte stream whose bytes can be overwritten in place after they are written, so a caller can
 * reserve bytes and fill them in after later writes.
 */
package com.skplanet.fido.uaf.tidclient.combolib.authenticator.codec.tlv;

import java.io.ByteArrayOutputStream;

public class PatchableByteStream extends ByteArrayOutputStream {

    public void writeAt(int offset, byte[] bytes, int length) {
        // The whole target range must lie within the bytes written so far. This check runs before
        // the zero-length return.
        if (offset < 0 || offset > size() || offset + length > size()) {
            throw new IndexOutOfBoundsException();
        }
        if (length == 0) {
            return;
        }
        System.arraycopy(bytes, 0, buf, offset, length);
    }

    @Override
    public final int size() {
        return count;
    }
}
