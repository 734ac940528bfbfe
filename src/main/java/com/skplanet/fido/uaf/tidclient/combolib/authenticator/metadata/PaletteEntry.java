/*
 * Holds red, green and blue values behind getters only, mapped by Gson to the JSON keys r, g and
 * b; PngImageHeader reads and writes each component as two bytes.
 */
package com.skplanet.fido.uaf.tidclient.combolib.authenticator.metadata;

import com.google.gson.annotations.SerializedName;

public class PaletteEntry {
    @SerializedName("r")
    private int r;
    @SerializedName("g")
    private int g;
    @SerializedName("b")
    private int b;

    public PaletteEntry(int r, int g, int b) {
        this.r =r;
        this.g = g;
        this.b = b;
    }

    public int getRed() {
        return this.r;
    }

    public int getGreen() {
        return this.g;
    }

    public int getBlue() {
        return this.b;
    }
}
