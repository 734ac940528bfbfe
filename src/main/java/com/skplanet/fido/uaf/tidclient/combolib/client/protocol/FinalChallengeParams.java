/*
 * Gson model of the final challenge data. It combines the server's appID and challenge with the
 * caller's facetID and the TLS channel binding.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.protocol;

import com.google.gson.annotations.SerializedName;

/**
 * Final challenge parameters; their base64url JSON is the fcParams of a response.
 */
public class FinalChallengeParams {
    @SerializedName("appID") private String appID;
    @SerializedName("challenge") private String challenge;
    /**
     * Identifies the calling app alongside appID.
     */
    @SerializedName("facetID") private String facetID;
    /**
     * Nested object serialized as its own JSON object.
     */
    @SerializedName("channelBinding") private ChannelBinding channelBinding;

    public String getAppID() { return appID; }
    public String getChallenge() { return challenge; }
    public String getFacetID() { return facetID; }
    public ChannelBinding getChannelBinding() { return channelBinding; }

    public void setAppID(String appID) { this.appID = appID; }
    public void setChallenge(String challenge) { this.challenge = challenge; }
    public void setFacetID(String facetID) { this.facetID = facetID; }
    public void setChannelBinding(ChannelBinding channelBinding) { this.channelBinding = channelBinding; }
}
