/*
 * Gson model of one UAF match criterion, read by PolicyMatcher.matches. Boxed and list types let
 * an absent key stay null, which matches skips. List fields are tested by membership and numeric
 * fields as bit masks.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.protocol;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * UAF MatchCriteria. Every field is optional and stays null when absent. (변수명은 FIDO 규격을 따름.)
 */
public class MatchCriteria {
    /**
     * Candidate AAIDs. One equal entry satisfies the field.
     */
    @SerializedName("aaid") private List<String> aaid;
    @SerializedName("vendorID") private List<String> vendorID;
    @SerializedName("keyIDs") private List<String> keyIDs;
    /**
     * Bit mask of user verification methods. With the 0x400 bit set, PolicyMatcher requires an
     * exact match.
     */
    @SerializedName("userVerification") private Long userVerification;
    /**
     * Integer masks ANDed with the authenticator's Short values after widening to int.
     */
    @SerializedName("keyProtection") private Integer keyProtection;
    @SerializedName("matcherProtection") private Integer matcherProtection;
    /**
     * Long mask, compared against the authenticator's hint with null treated as 0.
     */
    @SerializedName("attachmentHint") private Long attachmentHint;
    @SerializedName("tcDisplay") private Integer tcDisplay;
    /**
     * Integer elements, so lookups must pass Integer values. PolicyMatcher widens Short codes
     * before calling contains.
     */
    @SerializedName("authenticationAlgorithms") private List<Integer> authenticationAlgorithms;
    @SerializedName("assertionSchemes") private List<String> assertionSchemes;
    /**
     * Any overlap with the authenticator's attestation types satisfies the field.
     */
    @SerializedName("attestationTypes") private List<Integer> attestationTypes;
    @SerializedName("authenticatorVersion") private Integer authenticatorVersion;
    @SerializedName("exts") private List<Extension> exts;

    public List<String> getAaid() { return aaid; }
    public List<String> getVendorID() { return vendorID; }
    public List<String> getKeyIDs() { return keyIDs; }
    public Long getUserVerification() { return userVerification; }
    public Integer getKeyProtection() { return keyProtection; }
    public Integer getMatcherProtection() { return matcherProtection; }
    public Long getAttachmentHint() { return attachmentHint; }
    public Integer getTcDisplay() { return tcDisplay; }
    public List<Integer> getAuthenticationAlgorithms() { return authenticationAlgorithms; }
    public List<String> getAssertionSchemes() { return assertionSchemes; }
    public List<Integer> getAttestationTypes() { return attestationTypes; }
    public Integer getAuthenticatorVersion() { return authenticatorVersion; }
    public List<Extension> getExts() { return exts; }

    public void setAaid(List<String> aaid) { this.aaid = aaid; }
    public void setKeyIDs(List<String> keyIDs) { this.keyIDs = keyIDs; }
    public void setUserVerification(Long userVerification) { this.userVerification = userVerification; }
}
