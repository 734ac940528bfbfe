package com.skplanet.fido.uaf.tidclient.uafmessage.transport.common;

/**
 * TLS channel binding of the RP connection; the RP client sends it empty.
 */
public class ChannelBinding {
    private String serverEndPoint;
    private String tlsServerCertificate;
    private String tlsUnique;
    private String cid_pubkey;
}
