package com.skplanet.fido.uaf.tidclient.combolib.client.protocol;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The JSON document fetched from an https appID.
 */
public class TrustedFacetsList {
    @SerializedName("trustedFacets") private List<TrustedFacets> trustedFacets;

    public List<TrustedFacets> getTrustedFacets() { return trustedFacets; }
}
