package com.skplanet.fido.uaf.tidclient.combolib.client.protocol.transport;

import com.skplanet.fido.uaf.tidclient.uafmessage.common.Version;

import java.util.List;

/**
 * The discoveryData extra of a DISCOVER_RESULT: the client's versions and its authenticators.
 */
public class DiscoveryData {
    private List<Version> supportedUAFVersions;
    private String clientVendor;
    private Version clientVersion;
    private List<Authenticator> availableAuthenticators;

    public List<Version> getSupportedUAFVersions() { return supportedUAFVersions; }
    public String getClientVendor() { return clientVendor; }
    public Version getClientVersion() { return clientVersion; }
    public List<Authenticator> getAvailableAuthenticators() { return availableAuthenticators; }

    public void setSupportedUAFVersions(List<Version> supportedUAFVersions) { this.supportedUAFVersions = supportedUAFVersions; }
    public void setClientVendor(String clientVendor) { this.clientVendor = clientVendor; }
    public void setClientVersion(Version clientVersion) { this.clientVersion = clientVersion; }
    public void setAvailableAuthenticators(List<Authenticator> availableAuthenticators) { this.availableAuthenticators = availableAuthenticators; }
}
