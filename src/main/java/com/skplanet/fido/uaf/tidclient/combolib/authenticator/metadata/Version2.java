package com.skplanet.fido.uaf.tidclient.combolib.authenticator.metadata;

import com.google.gson.annotations.SerializedName;

/**
 * Boxed Short fields, so major or minor may be null.
 */
public class Version2 {
    @SerializedName("major")
    private Short major;
    @SerializedName("minor")
    private Short minor;
    public Version2(Short major, Short minor) {
        this.major = major;
        this.minor = minor;
    }
}
