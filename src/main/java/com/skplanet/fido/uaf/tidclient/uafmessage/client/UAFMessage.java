package com.skplanet.fido.uaf.tidclient.uafmessage.client;

/**
 * The UAF message the RP client hands to and gets from the FIDO client.
 */
public class UAFMessage {
    private String uafProtocolMessage;
    private Object additionalData;

    public UAFMessage() {
    }

    public UAFMessage(String uafProtocolMessage, Object additionalData) {
        this.uafProtocolMessage = uafProtocolMessage;
        this.additionalData = additionalData;
    }

    public String getUafProtocolMessage() { return uafProtocolMessage; }
    public Object getAdditionalData() { return additionalData; }
}
