/*
 * Converts between a byte form and a Gson-mapped model of PNG header fields plus an optional
 * palette. The byte-array constructor reads a fixed 13-byte prefix, two 4-byte dimensions then
 * five single bytes, and treats everything after it as 6-byte palette entries. serialize writes
 * the fields and entries back out in the same order. The setters let a caller fill an instance
 * made with the empty constructor.
 */
package com.skplanet.fido.uaf.tidclient.combolib.authenticator.metadata;

import com.google.gson.annotations.SerializedName;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.codec.tlv.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class PngImageHeader {
    @SerializedName("width")
    private  long width;
    @SerializedName("height")
    private long height;
    @SerializedName("bitDepth")
    private short bitDepth;
    @SerializedName("colorType")
    private short colorType;
    @SerializedName("compression")
    private short compression;
    @SerializedName("filter")
    private short filter;
    @SerializedName("interlace")
    private short interlace;
    /**
     * Stays null when the input has no palette bytes; Gson then leaves out the plte key under its
     * default settings.
     */
    @SerializedName("plte")
    private List<PaletteEntry> palette;

    public PngImageHeader() {}

    public PngImageHeader(byte[] pngImageHeader) {
        // ByteBuffer reads big-endian by default, so getInt takes the first four bytes
        // most-significant first. An array under 13 bytes makes one of the gets throw
        // BufferUnderflowException.
        ByteBuffer buff = ByteBuffer.wrap(pngImageHeader);
        this.width = ByteUtils.bigEndianIntToLong(buff.getInt());
        this.height = ByteUtils.bigEndianIntToLong(buff.getInt());
        this.bitDepth = ByteUtils.unsignedByteToShort(buff.get());
        this.colorType = ByteUtils.unsignedByteToShort(buff.get());
        this.compression = ByteUtils.unsignedByteToShort(buff.get());
        this.filter = ByteUtils.unsignedByteToShort(buff.get());
        this.interlace = ByteUtils.unsignedByteToShort(buff.get());
        // remaining bytes are palette entries of three 2-byte components each
        while (buff.position() < pngImageHeader.length) {
            byte[] paletteBytes = new byte[2];
            paletteBytes[0] = buff.get();
            paletteBytes[1] = buff.get();
            int r = ByteUtils.bytesToIntLE(paletteBytes);
            paletteBytes[0] = buff.get();
            paletteBytes[1] = buff.get();
            int g = ByteUtils.bytesToIntLE(paletteBytes);
            paletteBytes[0] = buff.get();
            paletteBytes[1] = buff.get();
            int b = ByteUtils.bytesToIntLE(paletteBytes);
            PaletteEntry pe = new PaletteEntry(r, g, b);
            if (this.palette == null) {
                this.palette = new ArrayList<>();
            }
            this.palette.add(pe);
        }
    }

    public long getWidth() {
        return width;
    }

    public void setWidth(long width) {
        this.width = width;
    }

    public void setBitDepth(short bitDepth) {
        this.bitDepth = bitDepth;
    }

    public void setHeight(long height) {
        this.height = height;
    }

    public void setColorType(short colorType) {
        this.colorType = colorType;
    }

    /**
     * Writes width, height, the five single-byte fields, then red, green and blue for each palette
     * entry; a null palette adds nothing after the fifth single byte.
     */
    public byte[] serialize() {
        ByteArrayOutputStream tcBOS = new ByteArrayOutputStream();
        try {
            tcBOS.write(ByteUtils.longToBytesLE(width));
            tcBOS.write(ByteUtils.longToBytesLE(height));
            tcBOS.write(ByteUtils.shortToByte(bitDepth));
            tcBOS.write(ByteUtils.shortToByte(colorType));
            tcBOS.write(ByteUtils.shortToByte(compression));
            tcBOS.write(ByteUtils.shortToByte(filter));
            tcBOS.write(ByteUtils.shortToByte(interlace));
            if (this.palette != null) {
                for (PaletteEntry paletteEntry : this.palette) {
                    tcBOS.write(ByteUtils.intToBytesLE16(paletteEntry.getRed()));
                    tcBOS.write(ByteUtils.intToBytesLE16(paletteEntry.getGreen()));
                    tcBOS.write(ByteUtils.intToBytesLE16(paletteEntry.getBlue()));
                }
            }
        } catch (IOException e) {
            // write(byte[]) is declared to throw IOException, so the catch is required; callers
            // receive null in that case instead of bytes.
            return null;
        }
        return tcBOS.toByteArray();
    }

    public void setCompression(short compression) {
        this.compression = compression;
    }

    public void setFilter(short filter) {
        this.filter = filter;
    }

    public void setInterlace(short interlace) {
        this.interlace = interlace;
    }
}
