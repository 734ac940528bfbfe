/*
 * Gson model pairing a content type string, a PNG header under the key
 * tcDisplayPNGCharacteristics, and a content string. It has getters but no setters or constructor,
 * so values arrive through reflection such as Gson deserialization.
 */
package com.skplanet.fido.uaf.tidclient.combolib.authenticator.metadata;

import com.google.gson.annotations.SerializedName;

public class TcDisplayContent {
    @SerializedName("contentType")
    private String contentType;
    @SerializedName("tcDisplayPNGCharacteristics")
    private PngImageHeader tcDisplayPngCharacteristics;
    @SerializedName("content")
    private String content;

    public String getContentType() {
        return contentType;
    }

    public String getContent() {
        return content;
    }

    public PngImageHeader getTcDisplayPngCharacteristics() {
        return tcDisplayPngCharacteristics;
    }
}
