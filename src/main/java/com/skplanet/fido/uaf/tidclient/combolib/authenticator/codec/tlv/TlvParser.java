/*
 * Splits a TLV byte array into a flat list of entries, reading each 16-bit tag and length as
 * unsigned in the configured byte order. When a tag shares a bit with the composite mask, its
 * value is not copied and the read position stays at the value's first byte. Its children
 * therefore follow it in the list as separate entries.
 */
package com.skplanet.fido.uaf.tidclient.combolib.authenticator.codec.tlv;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class TlvParser {

    private ByteOrder byteOrder;

    public TlvParser(ByteOrder byteOrder) {
        this.byteOrder = byteOrder;
    }

    /**
     * Advances the buffer by four bytes. valueOffset is the position just after the header.
     */
    private static void readHeader(ByteBuffer buffer, TlvHeader td) {
        td.tag = ByteUtils.unsignedShortToInt(buffer.getShort());
        td.length = ByteUtils.unsignedShortToInt(buffer.getShort());
        td.valueOffset = buffer.position();
    }

    public List<TlvEntry> parse(int compositeTagMask, final byte[] dataBytes) {
        // Rejects an empty array as well as null.
        if (null == dataBytes || 0 == dataBytes.length)  {
            throw new IllegalArgumentException("dataBytes is null");
        }

        List<TlvEntry> elements = new ArrayList<>();

        ByteBuffer buffer = ByteBuffer.wrap(dataBytes);
        buffer.order(byteOrder);

        final int BUFFER_LENGTH = dataBytes.length;

        while (buffer.position() < BUFFER_LENGTH) {

            TlvEntry element = new TlvEntry();

            readHeader(buffer, element);

            // Example with mask 0x1000: tag 0x3401 is composite and keeps a null value. Tag 0x2E05
            // has its value copied and skipped.
            if ((element.getTag() & compositeTagMask) == 0) {
                final int valueLength = element.getLength();
                element.value = new byte[valueLength];
                System.arraycopy(dataBytes, element.getValueOffset(), element.value, 0, valueLength);
                ((Buffer) buffer).position(buffer.position() + valueLength);
            }
            elements.add(element);
        }

        return elements;
    }

    /**
     * The header and entry classes are non-static inner classes, so each instance belongs to a
     * TlvParser.
     */
    public class TlvHeader {
        protected int tag;
        protected int length;
        protected int valueOffset;

        public int getTag() {
            return tag;
        }

        public int getLength() {
            return length;
        }

        public int getValueOffset() {
            return valueOffset;
        }
    }

    public class TlvEntry extends TlvHeader {

        private byte[] value;

        public TlvEntry() {
        }

        public byte[] getValue() {
            return value;
        }
    }
}
