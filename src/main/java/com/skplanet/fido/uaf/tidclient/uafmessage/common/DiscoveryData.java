/*
 * Holds a client's supported versions, a vendor string, a client Version and the list of
 * Authenticator entries, as a mutable holder filled either field by field through setters or all
 * at once through the four-argument constructor; it validates nothing.
 */
package com.skplanet.fido.uaf.tidclient.uafmessage.common;

import java.util.List;

public class DiscoveryData {
	
    private List<Version> supportedUAFVersions;	
	private String clientVendor;
	private Version clientVersion;
	private List<Authenticator> availableAuthenticators;
	
	public DiscoveryData() {}
	
	/**
	 * Both lists and the Version are kept by reference, not copied.
	 */
	public DiscoveryData(List<Version> supportedUAFVersions, String clientVendor, Version clientVersion,
			List<Authenticator> availableAuthenticators) {
		super();
		this.supportedUAFVersions = supportedUAFVersions;
		this.clientVendor = clientVendor;
		this.clientVersion = clientVersion;
		this.availableAuthenticators = availableAuthenticators;
	}
	
	/**
	 * Returns the stored list itself, so changes through it affect this object.
	 */
	public List<Authenticator> getAvailableAuthenticators() {
		return availableAuthenticators;
	}

	public String getClientVendor() {
		return clientVendor;
	}

	public Version getClientVersion() {
		return clientVersion;
	}

	public List<Version> getSupportedUAFVersions() {
		return supportedUAFVersions;
	}

	public void setAvailableAuthenticators(List<Authenticator> availableAuthenticators) {
		this.availableAuthenticators = availableAuthenticators;
	}

	public void setClientVendor(String clientVendor) {
		this.clientVendor = clientVendor;
	}

	public void setClientVersion(Version clientVersion) {
		this.clientVersion = clientVersion;
	}

	public void setSupportedUAFVersions(List<Version> supportedUAFVersions) {
		this.supportedUAFVersions = supportedUAFVersions;
	}

	@Override
	public String toString() {
		return "DiscoveryData{" +
				"supportedUAFVersions=" + supportedUAFVersions +
				", clientVendor='" + clientVendor + '\'' +
				", clientVersion=" + clientVersion +
				", availableAuthenticators=" + availableAuthenticators +
				'}';
	}
}
