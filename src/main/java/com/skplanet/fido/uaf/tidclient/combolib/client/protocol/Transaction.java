package com.skplanet.fido.uaf.tidclient.combolib.client.protocol;

import com.google.gson.annotations.SerializedName;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.display.PngHeader;

public class Transaction {
    /**
     * JSON keys match the field names. content and contentType are stored as given, with no
     * encoding in the setters.
     */
    @SerializedName("content")
    private String content;
    @SerializedName("contentType")
    private String contentType;
    /**
     * This is a single PngHeader, unlike the lists in AuthenticatorInfo and
     * AuthenticatorRegistrationAssertion.
     */
    @SerializedName("tcDisplayPNGCharacteristics") private PngHeader tcDisplayPNGCharacteristics;

    /**
     * @return the content
     */
    public String getContent() {
        return content;
    }
    /**
     * @return the contentType
     */
    public String getContentType() {
        return contentType;
    }
    /**
     * @return the tcDisplayPNGCharacteristics
     */
    public PngHeader getTcDisplayPNGCharacteristics() {
        return tcDisplayPNGCharacteristics;
    }
    /**
     * @param content the content to set
     */
    public void setContent(String content) {
        this.content = content;
    }
    /**
     * @param contentType the contentType to set
     */
    public void setContentType(String contentType) {
        this.contentType = contentType;
    }
    /**
     * @param tcDisplayPNGCharacteristics the tcDisplayPNGCharacteristics to set
     */
    public void setTcDisplayPNGCharacteristics(
            PngHeader tcDisplayPNGCharacteristics) {
        this.tcDisplayPNGCharacteristics = tcDisplayPNGCharacteristics;
    }
}
