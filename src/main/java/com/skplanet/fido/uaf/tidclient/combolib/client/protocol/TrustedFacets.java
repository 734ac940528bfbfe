package com.skplanet.fido.uaf.tidclient.combolib.client.protocol;

import com.google.gson.annotations.SerializedName;
import com.skplanet.fido.uaf.tidclient.uafmessage.common.Version;

import java.util.List;

/**
 * One entry of a trusted facets list: a UAF version and the facet IDs trusted for it.
 */
public class TrustedFacets {
    @SerializedName("version") private Version version;
    @SerializedName("ids") private List<String> ids;

    public Version getVersion() { return version; }
    public List<String> getIds() { return ids; }
}
