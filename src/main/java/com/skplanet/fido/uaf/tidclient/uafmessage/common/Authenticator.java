/*
 * Plain mutable holder for one authenticator's descriptive data: text fields, version and
 * extension lists, numeric codes and display descriptors. It can be built empty and filled through
 * setters, or built in one step with all eighteen fields. It does no validation or conversion;
 * values are stored and returned exactly as given. toString prints every field, which nests the
 * toString of Version and DisplayPngCharacteristicsDescriptor entries.
 */
package com.skplanet.fido.uaf.tidclient.uafmessage.common;

import java.util.List;

public class Authenticator {
	
    private String title;
    private String aaid;
    private String description;
    /**
     * Elements are Version objects, whose parts are boxed and may be null.
     */
    private List<Version> supportedUAFVersions; 
    private String assertionScheme;
    /**
     * Numeric codes are held as given; nothing here checks their range or meaning.
     */
    private short authenticationAlgorithm;
    private List<Short> attestationTypes;
    /**
     * userVerification and attachmentHint are int while keyProtection, matcherProtection,
     * authenticationAlgorithm and tcDisplay are short, so int values need a cast before passing
     * them to the short setters.
     */
    private int userVerification;
    private short keyProtection;
    private short matcherProtection;
    private int attachmentHint; 
    /**
     * Read with isSecondFactorOnly() but written with setIsSecondFactorOnly(boolean), so the
     * getter and setter names follow different patterns.
     */
    private boolean isSecondFactorOnly;
    private short tcDisplay;
    private String tcDisplayContentType;
	/**
	 * Each entry describes one PNG display format through DisplayPngCharacteristicsDescriptor.
	 */
	private List<DisplayPngCharacteristicsDescriptor> tcDisplayPNGCharacteristics;
	private String icon;
	private List<String> supportedExtensionIDs;
	private String imagePngContentType;
	
	/**
	 * Leaves every reference null, every number 0 and the boolean false until setters fill them.
	 */
	public Authenticator(){}
	
	/**
	 * Parameters follow the field order; the lists are stored by reference, so later changes to a
	 * passed list show in this object.
	 */
	public Authenticator(String title, String aaid, String description, List<Version> supportedUAFVersions,
			String assertionScheme, short authenticationAlgorithm, List<Short> attestationTypes,
			int userVerification, short keyProtection, short matcherProtection, int attachmentHint,
			boolean isSecondFactorOnly, short tcDisplay, String tcDisplayContentType,
			List<DisplayPngCharacteristicsDescriptor> tcDisplayPNGCharacteristics, String icon,
			List<String> supportedExtensionIDs, String imagePngContentType) {
		super();
		this.title = title;
		this.aaid = aaid;
		this.description = description;
		this.supportedUAFVersions = supportedUAFVersions;
		this.assertionScheme = assertionScheme;
		this.authenticationAlgorithm = authenticationAlgorithm;
		this.attestationTypes = attestationTypes;
		this.userVerification = userVerification;
		this.keyProtection = keyProtection;
		this.matcherProtection = matcherProtection;
		this.attachmentHint = attachmentHint;
		this.isSecondFactorOnly = isSecondFactorOnly;
		this.tcDisplay = tcDisplay;
		this.tcDisplayContentType = tcDisplayContentType;
		this.tcDisplayPNGCharacteristics = tcDisplayPNGCharacteristics;
		this.icon = icon;
		this.supportedExtensionIDs = supportedExtensionIDs;
		this.imagePngContentType = imagePngContentType;
	}

	public String getAaid() {
		return aaid;
	}

	public String getAssertionScheme() {
		return assertionScheme;
	}

	public int getAttachmentHint() {
		return attachmentHint;
	}

	/**
	 * Returns the stored list itself, not a copy, so edits through it change this object; the
	 * other list getters behave the same way.
	 */
	public List<Short> getAttestationTypes() {
		return attestationTypes;
	}

	public short getAuthenticationAlgorithm() {
		return authenticationAlgorithm;
	}

	public String getDescription() {
		return description;
	}

	public String getIcon() {
		return icon;
	}

	public String getImagePngContentType() {
		return imagePngContentType;
	}

	public short getKeyProtection() {
		return keyProtection;
	}

	public short getMatcherProtection() {
		return matcherProtection;
	}

	public List<String> getSupportedExtensionIDs() {
		return supportedExtensionIDs;
	}

	public List<Version> getSupportedUAFVersions() {
		return supportedUAFVersions;
	}

	public short getTcDisplay() {
		return tcDisplay;
	}

	public String getTcDisplayContentType() {
		return tcDisplayContentType;
	}

	public List<DisplayPngCharacteristicsDescriptor> getTcDisplayPNGCharacteristics() {
		return tcDisplayPNGCharacteristics;
	}

	public String getTitle() {
		return title;
	}
	
	public int getUserVerification() {
		return userVerification;
	}
	
	public boolean isSecondFactorOnly() {
		return isSecondFactorOnly;
	}
	
	public void setAaid(String aaid) {
		this.aaid = aaid;
	}

	public void setAssertionScheme(String assertionScheme) {
		this.assertionScheme = assertionScheme;
	}

	public void setAttachmentHint(int attachmentHint) {
		this.attachmentHint = attachmentHint;
	}

	public void setAttestationTypes(List<Short> attestationTypes) {
		this.attestationTypes = attestationTypes;
	}

	public void setAuthenticationAlgorithm(short authenticationAlgorithm) {
		this.authenticationAlgorithm = authenticationAlgorithm;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public void setImagePngContentType(String imagePngContentType) {
		this.imagePngContentType = imagePngContentType;
	}

	public void setIsSecondFactorOnly(boolean b) {
		this.isSecondFactorOnly = b;
	}

	public void setKeyProtection(short keyProtection) {
		this.keyProtection = keyProtection;
	}

	public void setMatcherProtection(short matcherProtection) {
		this.matcherProtection = matcherProtection;
	}

	public void setSupportedExtensionIDs(List<String> supportedExtensionIDs) {
		this.supportedExtensionIDs = supportedExtensionIDs;
	}

	public void setSupportedUAFVersions(List<Version> supportedUAFVersions) {
		this.supportedUAFVersions = supportedUAFVersions;
	}

	public void setTcDisplay(short tcDisplay) {
		this.tcDisplay = tcDisplay;
	}

	public void setTcDisplayContentType(String tcDisplayContentType) {
		this.tcDisplayContentType = tcDisplayContentType;
	}

	public void setTcDisplayPNGCharacteristics(List<DisplayPngCharacteristicsDescriptor> tcDisplayPNGCharacteristics) {
		this.tcDisplayPNGCharacteristics = tcDisplayPNGCharacteristics;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setUserVerification(int userVerification) {
		this.userVerification = userVerification;
	}
	
	/**
	 * Strings are single-quoted and nulls print literally, so an empty-built object shows
	 * title='null' and aaid='null'; lists print as [..] with each element's toString.
	 */
	@Override
	public String toString() {
		return "Authenticator{" +
				"title='" + title + '\'' +
				", aaid='" + aaid + '\'' +
				", description='" + description + '\'' +
				", supportedUAFVersions=" + supportedUAFVersions +
				", assertionScheme='" + assertionScheme + '\'' +
				", authenticationAlgorithm=" + authenticationAlgorithm +
				", attestationTypes=" + attestationTypes +
				", userVerification=" + userVerification +
				", keyProtection=" + keyProtection +
				", matcherProtection=" + matcherProtection +
				", attachmentHint=" + attachmentHint +
				", isSecondFactorOnly=" + isSecondFactorOnly +
				", tcDisplay=" + tcDisplay +
				", tcDisplayContentType='" + tcDisplayContentType + '\'' +
				", tcDisplayPNGCharacteristics=" + tcDisplayPNGCharacteristics +
				", icon='" + icon + '\'' +
				", supportedExtensionIDs=" + supportedExtensionIDs +
				", imagePngContentType='" + imagePngContentType + '\'' +
				'}';
	}

}
