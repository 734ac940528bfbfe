package com.skplanet.fido.uaf.tidclient.combolib.client.protocol.transport;

import com.google.gson.annotations.SerializedName;

/**
 * The message passed through the FIDO client intents: the UAF protocol JSON as a string.
 */
public class UAFMessage {
    @SerializedName("uafProtocolMessage") private String uafProtocolMessage;
    @SerializedName("additionalData") private Object additionalData;

    public String getUafProtocolMessage() { return uafProtocolMessage; }
    public Object getAdditionalData() { return additionalData; }

    public void setUafProtocolMessage(String uafProtocolMessage) { this.uafProtocolMessage = uafProtocolMessage; }
    public void setAdditionalData(Object additionalData) { this.additionalData = additionalData; }
}
