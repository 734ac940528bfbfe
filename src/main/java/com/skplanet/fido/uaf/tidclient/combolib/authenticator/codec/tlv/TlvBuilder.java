/*
 * Encodes tag-length-value records with 16-bit tags and lengths, in the byte order given at
 * construction. Flat records are written in one step. A nested record writes its tag, reserves a
 * two-byte length, pushes that length's offset on a stack, and has the length patched when the
 * matching endConstructed pops it. Every begin call must be matched by an end call before build,
 * which returns the bytes and resets the builder for reuse.
 */
package com.skplanet.fido.uaf.tidclient.combolib.authenticator.codec.tlv;

import java.nio.ByteOrder;
import java.util.Stack;

public class TlvBuilder {
    private byte[] placeholder = new byte[2];
    private PatchableByteStream stream;
    private Stack<Integer> offsetStack;
    private ByteOrder byteOrder;

    public TlvBuilder(ByteOrder byteOrder) {
        this.stream = new PatchableByteStream();
        this.byteOrder = byteOrder;
        offsetStack = new Stack<>();
    }

    private byte[] encodeTag(int t) {
        return encodeUint16(t);
    }

    private byte[] encodeLength(int l) {
        return encodeUint16(l);
    }

    /**
     * Keeps only the low 16 bits. Any order other than BIG_ENDIAN is written little-endian.
     */
    private byte[] encodeUint16(int v) {
        byte[] buf = new byte[2];

        if (ByteOrder.BIG_ENDIAN == byteOrder) {
            buf[0] = (byte) (v >> 8);
            buf[1] = (byte) v;
        }
        else {
            buf[0] = (byte) v;
            buf[1] = (byte) (v >> 8);
        }
        return buf;
    }

    public TlvBuilder endConstructed() {
        if (offsetStack.isEmpty()) {
            throw new IllegalStateException();
        }
        int offset = offsetStack.pop();
        // The length counts everything written after the two placeholder bytes. Little-endian
        // example: beginConstructed(0x3401) on an empty builder writes 01 34 and pushes 2. addTlv
        // with 3 value bytes then adds 7 bytes, making the size 11. Here 11 - 2 - 2 = 7, which is
        // patched in as 07 00.
        int length = stream.size() - offset - 2;

        if (0xffff < length) {
            throw new IllegalArgumentException("exceeds max value size");
        }
        byte[] len = encodeLength(length);

        stream.writeAt(offset, len, 2);
        return this;
    }

    public TlvBuilder beginConstructed(int tag) {
        if (0xffff < tag) {
            throw new IllegalArgumentException("invalid parameters");
        }

        byte[] t = encodeTag(tag);

        stream.write(t, 0, 2);

        offsetStack.push(stream.size()); // save placeholder offset
        stream.write(placeholder, 0, 2);

        return this;
    }

    public TlvBuilder addTlv(int tag, byte[] bytes) {
        if (0xffff < tag || null == bytes || 0xffff < bytes.length) {
            throw new IllegalArgumentException("invalid paramters");
        }
        byte[] t = encodeTag(tag);
        stream.write(t, 0, 2);

        byte[] l = encodeLength(bytes.length);
        stream.write(l, 0, 2);

        stream.write(bytes, 0, bytes.length);

        return this;
    }

    /**
     * Same as beginConstructed but without the tag range check, so a tag above 0xFFFF is cut to
     * its low 16 bits.
     */
    public TlvBuilder beginConstructedUnchecked(int tag) {
        byte[] t = encodeTag(tag);

        stream.write(t, 0, 2);

        offsetStack.push(stream.size()); // save placeholder offset
        stream.write(placeholder, 0, 2);

        return this;
    }

    public byte[] build() {
        // Fails while any constructed record is still open.
        if (!offsetStack.isEmpty()) {
            throw new IllegalStateException();
        }

        final byte[] bytes = stream.toByteArray();

        // clear internal state
        stream = new PatchableByteStream();
        offsetStack = new Stack<>();
        placeholder = new byte[2];

        return bytes;
    }

    public TlvBuilder addEmpty(int tag) {
        if (0xffff < tag) {
            throw new IllegalArgumentException("invalid paramters");
        }
        byte[] t = encodeTag(tag);
        stream.write(t, 0, 2);

        byte[] l = encodeLength(0);
        stream.write(l, 0, 2);

        return this;
    }
}
