/*
 * Carries one authenticator's description as independent fields that are each written and read on
 * their own. The class does no validation and builds no derived values. The object is only as
 * complete as the setters its builder chose to call.
 */
package com.skplanet.fido.uaf.tidclient.combolib.authenticator.metadata;

import java.util.List;

/**
 * Plain holder of per-authenticator data. Setters keep the lists and the metadata object exactly
 * as passed, so later changes by the caller show through the getters.
 */
public class AuthenticatorTlvInfo  {
    /**
     * Every field stays null (zero for authenticatorIndex) until its setter runs. No setter checks
     * its argument.
     */
    private String aaid;
    /**
     * A short, so it holds at most 32767. Before setAuthenticatorIndex runs it reads 0, the same
     * as a real index 0.
     */
    private short authenticatorIndex;
    private String contentType;
    /**
     * Null until setPngCharacteristics runs. An empty list and a missing list are therefore
     * different states.
     */
    private List<PngImageHeader> pngCharacteristics;
    private String assertionScheme;
    /**
     * The elements are boxed Integers, so the list itself may hold null entries.
     */
    private List<Integer> attestationTypes;
    private AuthenticatorMetaData authenticatorMetaData;
    private List<String> supportedExtensionIDs;

    public short getAuthenticatorIndex() {
        return authenticatorIndex;
    }

    public void setAuthenticatorMetaData(AuthenticatorMetaData authenticatorMetaData) {
        this.authenticatorMetaData = authenticatorMetaData;
    }

    public void setAaid(String aaid) {
        this.aaid = aaid;
    }

    public void setPngCharacteristics(List<PngImageHeader> pngCharacteristics) {
        this.pngCharacteristics = pngCharacteristics;
    }

    public void setAuthenticatorIndex(short authenticatorIndex) {
        this.authenticatorIndex = authenticatorIndex;
    }

    public String getAaid() {
        return aaid;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setAttestationTypes(List<Integer> attestationTypes) {
        this.attestationTypes = attestationTypes;
    }

    public AuthenticatorMetaData getAuthenticatorMetaData() {
        return authenticatorMetaData;
    }

    public void setAssertionScheme(String assertionScheme) {
        this.assertionScheme = assertionScheme;
    }

    public void setSupportedExtensionIDs(List<String> supportedExtensionIDs) {
        this.supportedExtensionIDs = supportedExtensionIDs;
    }

    public String getContentType() {
        return contentType;
    }

    /**
     * Returns the list that was stored. Changes made through the returned list also change what
     * this object holds.
     */
    public List<PngImageHeader> getPngCharacteristics() {
        return pngCharacteristics;
    }

    public String getAssertionScheme() {
        return assertionScheme;
    }

    public List<Integer> getAttestationTypes() {
        return attestationTypes;
    }

    public List<String> getSupportedExtensionIDs() {
        return supportedExtensionIDs;
    }
}
