package com.skplanet.fido.uaf.tidclient.combolib.client.protocol.transport;

import com.skplanet.fido.uaf.tidclient.uafmessage.common.Version;
import com.skplanet.fido.uaf.tidclient.combolib.client.protocol.display.PngHeader;

import java.util.List;

/**
 * Plain holder for one authenticator's metadata. Getters return the stored lists themselves, not
 * copies, so a caller that edits a returned list changes this object.
 */
public class Authenticator {

	private String aaid;              // Authenticator Attestation ID. 
	private String assertionScheme;	  // Assertion scheme defines message encoding and other scheme
	private Integer attachmentHint;   // This field contains an attachment hint bit field which helps FIDO UAF client 
//	                                     to render additional information to relying party. 
	private List<Short> attestationTypes;  // Attestation type used by Authenticator
	/**
	 * Wrapper types here and below stay null when never set, so null can mean "absent".
	 * isSecondFactorOnly is the one primitive field and reads false instead.
	 */
	private Short authenticationAlgorithm;
	private String description;            // Human-readable Non-Empty short description of this Authenticator
	private String icon; 				   // base64URL encoded PNG image
	/**
	 * Primitive boolean, while its getter returns Boolean and its setter takes Boolean. Boxing
	 * happens at each call.
	 */
	private boolean isSecondFactorOnly;
	private Short keyProtection;            //Bit field of TAG_KEY_PROTECTION_ 
	private List<String> supportedExtensionIDs;  // List of supported extensions IDs.
	private List<Version> supportedUAFVersions;      // List of supported UAF versions.
	private Short tcDisplay;                //Trusted Confirmation Display Capabilities.
	private String tcDisplayContentType;    // MIME content-type for the displayed or transmitted content
	private List<PngHeader> tcDisplayPNGCharacteristics; // description of the picture metadata of tcDisplay, if the image is specified in PNG format
	private String title;				// Non-Empty user visible short name for this Authenticator.
	private Integer userVerification; //Bit field of TAG_USER_VERIFY
	
	public String getAaid() {
		return aaid;
	}
	public String getAssertionScheme() {
		return assertionScheme;
	}
	public Integer getAttachmentHint() {
		return attachmentHint;
	}
	public List<Short> getAttestationTypes() {
		return attestationTypes;
	}
	public Short getAuthenticationAlgorithm() {
		return authenticationAlgorithm;
	}
	public String getDescription() {
		return description;
	}
	public String getIcon() {
		return icon;
	}
	/**
	 * Never returns null. Gives false when the flag was never set.
	 */
	public Boolean getIsSecondFactorOnly() {
		return isSecondFactorOnly;
	}
	public Short getKeyProtection() {
		return keyProtection;
	}
	public Short getMatcherProtection() {
		return matcherProtection;
	}
	public List<String> getSupportedExtensionIDs() {
		return supportedExtensionIDs;
	}
	public List<Version> getSupportedUAFVersions() {
		return supportedUAFVersions;
	}
	public Short getTcDisplay() {
		return tcDisplay;
	}
	public String getTcDisplayContentType() {
		return tcDisplayContentType;
	}
	public List<PngHeader> getTcDisplayPNGCharacteristics() {
		return tcDisplayPNGCharacteristics;
	}
	public String getTitle() {
		return title;
	}
	public Integer getUserVerification() {
		return userVerification;
	}
	public void setAaid(String aaid) {
		this.aaid = aaid;
	}
	public void setAssertionScheme(String assertionScheme) {
		this.assertionScheme = assertionScheme;
	}
	public void setAttachmentHint(Integer attachmentHint) {
		this.attachmentHint = attachmentHint;
	}
	public void setAttestationTypes(List<Short> attestationTypes) {
		this.attestationTypes = attestationTypes;
	}
	public void setAuthenticationAlgorithm(Short authenticationAlgorithm) {
		this.authenticationAlgorithm = authenticationAlgorithm;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public void setIcon(String icon) {
		this.icon = icon;
	}
	/**
	 * Passing null throws NullPointerException when it is unboxed into the primitive field.
	 */
	public void setIsSecondFactorOnly(Boolean isSecondFactorOnly) {
		this.isSecondFactorOnly = isSecondFactorOnly;
	}
	public void setKeyProtection(Short keyProtection) {
		this.keyProtection = keyProtection;
	}
	public void setMatcherProtection(Short matcherProtection) {
		this.matcherProtection = matcherProtection;
	}
	public void setSupportedExtensionIDs(List<String> supportedExtensionIDs) {
		this.supportedExtensionIDs = supportedExtensionIDs;
	}
	public void setSupportedUAFVersions(List<Version> supportedUAFVersions) {
		this.supportedUAFVersions = supportedUAFVersions;
	}
	public void setTcDisplay(Short tcDisplay) {
		this.tcDisplay = tcDisplay;
	}
	public void setTcDisplayContentType(String tcDisplayContentType) {
		this.tcDisplayContentType = tcDisplayContentType;
	}
	public void setTcDisplayPNGCharacteristics(
			List<PngHeader> tcDisplayPNGCharacteristics) {
		this.tcDisplayPNGCharacteristics = tcDisplayPNGCharacteristics;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public void setUserVerification(Integer userVerification) {
		this.userVerification = userVerification;
	}
	/**
	 * Declared after the accessors that use it. Java lets methods refer to a field regardless of
	 * where it appears in the class body.
	 */
	private Short matcherProtection; // Bit field of MATCHER_PROTECTION
}
