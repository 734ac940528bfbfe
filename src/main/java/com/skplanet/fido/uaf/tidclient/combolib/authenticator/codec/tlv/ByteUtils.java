/*
 * Static helpers that turn Java's signed integer types into unsigned values and build or read
 * little-endian byte arrays for the TLV codec. The methods keep no state and do not depend on each
 * other, except that bigEndianIntToLong calls littleEndianBytesToLong.
 */
package com.skplanet.fido.uaf.tidclient.combolib.authenticator.codec.tlv;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ByteUtils {
    public static int unsignedShortToInt(short value) {
        return value & 0xffff;
    }

    public static long unsignedIntToLong(int value) {
        return value & 0xffffffffL;
    }

    public static short byteToShortUnsigned(byte b) {
        return (short) (b & (short) 0xff);
    }

    /**
     * Returns the first byte sign-extended, so 0xFF gives -1. Byte order does not matter for a
     * single byte, and an empty array makes get() throw.
     */
    public static short bufferFirstByteToShort(byte[] buffer) {
        ByteBuffer b = ByteBuffer.wrap(buffer);
        b.order(ByteOrder.LITTLE_ENDIAN);
        return b.get();
    }

    /**
     * Keeps only the low four bytes, lowest first: 0x0102030405 gives 05 04 03 02.
     */
    public static byte[] longToBytesLE(long x) {
        return new byte[] {
                (byte)(x&0xff),
                (byte)((x>>8)&0xff),
                (byte)((x>>16)&0xff),
                (byte)((x>>24)&0xff)
        };
    }

    /**
     * Byte i lands at bits 8*i, so {0x34, 0x12} gives 0x1234. With four bytes, a set top bit in
     * the last byte makes the result negative.
     */
    public static int bytesToIntLE(byte[] val) {
        int reval = 0;
        for(int i = 0; i < val.length; i++) {
            reval |= (val[i] & 0xff) << (8 * i);
        }
        return reval;
    }

    public static short unsignedByteToShort(byte b) {
        short s = 0;
        short mask = (short) 0xff;
        s = (short) (b & mask);
        return s;
    }

    public static byte[] intToBytesLE16(int i) {
        return new byte[] {
                (byte)(i&0xff),
                (byte)((i>>8)&0xff)
        };
    }

    /**
     * Only the low byte of s is kept.
     */
    public static byte[] shortToByte(short s) {
        return new byte[] {
                (byte)(s&0xff)
        };
    }

    /**
     * Splits the int most significant byte first and then reads those bytes as little-endian. This
     * reverses the byte order and gives an unsigned result: 0x01020304 gives 0x04030201.
     */
    public static long bigEndianIntToLong(int val) {
        byte[] valBytes = new byte[4];
        valBytes[0] = (byte) (val >> 24);
        valBytes[1] = (byte) (val >> 16);
        valBytes[2] = (byte) (val >> 8);
        valBytes[3] = (byte) (val);
        return ByteUtils.littleEndianBytesToLong(valBytes);
    }

    public static long littleEndianBytesToLong(byte[] val) {
        long reval = 0;
        for(int i = 0; i < val.length; i++) {
            reval |= (val[i] & 0xffL) << (8 * i);
        }
        return reval;
    }
}
