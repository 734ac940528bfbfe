/*
 * Gson model of a UAF policy, read by PolicyMatcher.match.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.protocol;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * UAF Policy: accepted combinations of authenticators, and disallowed ones.
 */
public class Policy {
    /**
     * Each inner list is one combination, and all its criteria must be met by distinct
     * authenticators. The outer list holds the alternative combinations.
     */
    @SerializedName("accepted") private List<List<MatchCriteria>> accepted;
    /**
     * Any match here excludes an authenticator. A null list excludes none.
     */
    @SerializedName("disallowed") private List<MatchCriteria> disallowed;

    public List<List<MatchCriteria>> getAccepted() { return accepted; }
    public List<MatchCriteria> getDisallowed() { return disallowed; }

    public void setAccepted(List<List<MatchCriteria>> accepted) { this.accepted = accepted; }
    public void setDisallowed(List<MatchCriteria> disallowed) { this.disallowed = disallowed; }
}
