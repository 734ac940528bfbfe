package com.skplanet.fido.uaf.tidclient.combolib.client.protocol.asm;

import com.google.gson.annotations.SerializedName;
import com.skplanet.fido.uaf.tidclient.uafmessage.common.Version;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.display.PngHeader;
import com.skplanet.fido.uaf.tidclient.util.ObjectDumper;

import java.util.List;

/**
 * ASM 규격의 AuthenticatorInfo.
 *
 */

public class AuthenticatorInfo {
    @SerializedName("asmVersions") private List<Version> asmVersions;
    /**
     * The primitive boolean fields read as false when the JSON omits them, while the boxed Short
     * and Integer fields stay null instead.
     */
    @SerializedName("isUserEnrolled") private boolean isUserEnrolled;
    @SerializedName("hasSettings") private boolean hasSettings;
    @SerializedName("authenticatorIndex") private Short authenticatorIndex;
    @SerializedName("aaid") private String aaid;
    @SerializedName("assertionScheme") private String assertionScheme;
    @SerializedName("authenticationAlgorithm") private Short authenticationAlgorithm;
    @SerializedName("attestationTypes") private List<Short> attestationTypes;
    /**
     * userVerification and attachmentHint are Integer, while the other numeric fields are Short,
     * which holds at most 32767. Narrowing them to Short would not fit larger values.
     */
    @SerializedName("userVerification") private Integer userVerification;
    @SerializedName("keyProtection") private Short keyProtection;
    @SerializedName("matcherProtection") private Short matcherProtection;
    @SerializedName("attachmentHint") private Integer attachmentHint;
    /**
     * The boolean fields keep the "is" prefix in both the field name and the JSON key. Their
     * accessors are named isX and setIsX.
     */
    @SerializedName("isSecondFactorOnly") private boolean isSecondFactorOnly;
    @SerializedName("isRoamingAuthenticator") private boolean isRoamingAuthenticator;
    @SerializedName("supportedExtensionIDs") private List<String> supportedExtensionIDs;
    @SerializedName("tcDisplay") private Short tcDisplay;
    @SerializedName("tcDisplayContentType") private String tcDisplayContentType;
    /**
     * This is a list, unlike the single PngHeader in Transaction.
     */
    @SerializedName("tcDisplayPNGCharacteristics") private List<PngHeader> tcDisplayPNGCharacteristics;
    @SerializedName("title") private String title;
    @SerializedName("description") private String description;
    @SerializedName("icon") private String icon;
    /**
     * keyIDs, asmVersions, attestationTypes and supportedExtensionIDs are null, not empty lists,
     * when the JSON lacks them.
     */
    @SerializedName("keyIDs") private List<String> keyIDs;

    /**
     * default constructor for Authenticator Info.
     */
    public AuthenticatorInfo() { }

    /**
     * @param aaid     the aaid to set
     */
    public void setAaid(String aaid) {
        this.aaid = aaid;
    }

    /**
     * @param asmVersions the asmVersions to set
     */
    public void setAsmVersions(List<Version> asmVersions) {
        this.asmVersions = asmVersions;
    }

    /**
     * @param assertionScheme the assertionScheme to set
     */
    public void setAssertionScheme(String assertionScheme) {
        this.assertionScheme = assertionScheme;
    }

    /**
     * @param attachmentHint the attachmentHint to set
     */
    public void setAttachmentHint(Integer attachmentHint) {
        this.attachmentHint = attachmentHint;
    }

    /**
     * @param attestationTypes the attestationTypes to set
     */
    public void setAttestationTypes(List<Short> attestationTypes) {
        this.attestationTypes = attestationTypes;
    }

    /**
     * @param authenticationAlgorithm the authenticationAlgorithm to set
     */
    public void setAuthenticationAlgorithm(Short authenticationAlgorithm) {
        this.authenticationAlgorithm = authenticationAlgorithm;
    }

    /**
     * @param authenticatorIndex the authenticatorIndex to set
     */
    public void setAuthenticatorIndex(Short authenticatorIndex) {
        this.authenticatorIndex = authenticatorIndex;
    }

    /**
     * @param description the description to set
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @param hasSettings the hasSettings to set
     */
    public void setHasSettings(boolean hasSettings) {
        this.hasSettings = hasSettings;
    }

    /**
     * @param icon the icon to set
     */
    public void setIcon(String icon) {
        this.icon = icon;
    }

    /**
     * @param isRoamingAuthenticator the isRoamingAuthenticator to set
     */
    public void setIsRoamingAuthenticator(boolean isRoamingAuthenticator) {
        this.isRoamingAuthenticator = isRoamingAuthenticator;
    }

    /**
     * @param isSecondFactorOnly the isSecondFactorOnly to set
     */
    public void setIsSecondFactorOnly(boolean isSecondFactorOnly) {
        this.isSecondFactorOnly = isSecondFactorOnly;
    }

    /**
     * @param isUserEnrolled the isUserEnrolled to set
     */
    public void setIsUserEnrolled(boolean isUserEnrolled) {
        this.isUserEnrolled = isUserEnrolled;
    }

    /**
     * @param keyIDs the keyIDs to set
     */
    public void setKeyIDs(List<String> keyIDs) {
        this.keyIDs = keyIDs;
    }

    /**
     * @param keyProtection the keyProtection to set
     */
    public void setKeyProtection(Short keyProtection) {
        this.keyProtection = keyProtection;
    }

    /**
     * @param matcherProtection the matcherProtection to set
     */
    public void setMatcherProtection(Short matcherProtection) {
        this.matcherProtection = matcherProtection;
    }

    /**
     * @param supportedExtensionIDs the supportedExtensionIDs to set
     */
    public void setSupportedExtensionIDs(List<String> supportedExtensionIDs) {
        this.supportedExtensionIDs = supportedExtensionIDs;
    }

    /**
     * @param tcDisplay the tcDisplay to set
     */
    public void setTcDisplay(Short tcDisplay) {
        this.tcDisplay = tcDisplay;
    }

    /**
     * @param tcDisplayContentType the tcDisplayContentType to set
     */
    public void setTcDisplayContentType(String tcDisplayContentType) {
        this.tcDisplayContentType = tcDisplayContentType;
    }

    /**
     * @param title the title to set
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * @param userVerification the userVerification to set
     */
    public void setUserVerification(Integer userVerification) {
        this.userVerification = userVerification;
    }

    /**
     * @param tcDisplayPNGCharacteristics the tcDisplayPNGCharacteristics to set
     */
    public void setTcDisplayPNGCharacteristics(
            List<PngHeader> tcDisplayPNGCharacteristics) {
        this.tcDisplayPNGCharacteristics = tcDisplayPNGCharacteristics;
    }

    /**
     * @return the aaid
     */
    public String getAaid() {
        return aaid;
    }

    /**
     * @return the asmVersions
     */
    public List<Version> getAsmVersions() {
        return asmVersions;
    }

    /**
     * @return the assertionScheme
     */
    public String getAssertionScheme() {
        return assertionScheme;
    }

    /**
     * @return the attachmentHint
     */
    public Integer getAttachmentHint() {
        return attachmentHint;
    }

    /**
     * @return the attestationTypes
     */
    public List<Short> getAttestationTypes() {
        return attestationTypes;
    }

    /**
     * @return the authenticationAlgorithm
     */
    public Short getAuthenticationAlgorithm() {
        return authenticationAlgorithm;
    }

    /**
     * @return the authenticatorIndex
     */
    public Short getAuthenticatorIndex() {
        return authenticatorIndex;
    }

    /**
     * @return the description
     */
    public String getDescription() {
        // The fallback text applies only when the value is read. The field itself stays null, and
        // because Gson works on fields, description is still left out of the JSON unless nulls are
        // written.
        String description = this.description;
        if (description == null) {
            description = "FIDO Alliance UAF Authenticator";
        }
        return description;
    }

    /**
     * @return the icon
     */
    public String getIcon() {
        return icon;
    }

    /**
     * @return the keyIDs
     */
    public List<String> getKeyIDs() {
        return keyIDs;
    }

    /**
     * @return the keyProtection
     */
    public Short getKeyProtection() {
        return keyProtection;
    }

    /**
     * @return the matcherProtection
     */
    public Short getMatcherProtection() {
        return matcherProtection;
    }

    /**
     * @return the supportedExtensionIDs
     */
    public List<String> getSupportedExtensionIDs() {
        return supportedExtensionIDs;
    }

    /**
     * @return the tcDisplay
     */
    public Short getTcDisplay() {
        return tcDisplay;
    }

    /**
     * @return the tcDisplayContentType
     */
    public String getTcDisplayContentType() {
        return tcDisplayContentType;
    }

    /**
     * @return the tcDisplayPNGCharacteristics
     */
    public List<PngHeader> getTcDisplayPNGCharacteristics() {
        return tcDisplayPNGCharacteristics;
    }

    /**
     * @return the title
     */
    public String getTitle() {
        // This follows the same rule as getDescription: "Authenticator" is returned when no title
        // is set, while the field itself stays null.
        String title = this.title;
        if ( title == null) {
            title = "Authenticator";
        }
        return title;
    }

    /**
     * @return the userVerification
     */
    public Integer getUserVerification() {
        return userVerification;
    }

    /**
     * @return the hasSettings
     */
    public boolean isHasSettings() {
        return hasSettings;
    }

    /**
     * @return the isRoamingAuthenticator
     */
    public boolean isRoamingAuthenticator() {
        // The getter drops the "Is" that the setter keeps, so setIsRoamingAuthenticator pairs with
        // isRoamingAuthenticator().
        return isRoamingAuthenticator;
    }

    /**
     * @return the isSecondFactorOnly
     */
    public boolean isSecondFactorOnly() {
        return isSecondFactorOnly;
    }

    /**
     * @return the isUserEnrolled
     */
    public boolean isUserEnrolled() {
        return isUserEnrolled;
    }

    @Override
    public String toString() {
        return ObjectDumper.dumpGetters(this);
    }
}
