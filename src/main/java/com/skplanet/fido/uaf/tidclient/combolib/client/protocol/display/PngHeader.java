/*
 * Carries the PNG image characteristics of a transaction confirmation display as JSON-mapped
 * fields; with no accessors declared, Gson fills and reads them by reflection.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.protocol.display;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * PNG characteristics of a transaction confirmation display.
 *
 */
public class PngHeader {
    @SerializedName("width")
    private int width;
    @SerializedName("height")
    private int height;
    @SerializedName("bitDepth")
    private byte bitDepth;
    @SerializedName("colorType")
    private byte colorType;
    @SerializedName("compression")
    private byte compression;
    @SerializedName("filter")
    private byte filter;
    @SerializedName("interlace")
    private byte interlace;
    /**
     * Palette entries are kept as untyped objects.
     */
    @SerializedName("plte")
    private List<Object> plte;
}
