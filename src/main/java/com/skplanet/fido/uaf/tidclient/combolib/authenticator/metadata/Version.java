/*
 * Gson model for a major and minor number stored as boxed Short, so either may be null and is then
 * omitted from JSON by default.
 */
package com.skplanet.fido.uaf.tidclient.combolib.authenticator.metadata;

import com.google.gson.annotations.SerializedName;

public class Version {
    @SerializedName("major")
    private Short major;
    @SerializedName("minor")
    private Short minor;
    public Version(Short major, Short minor) {
        this.major = major;
        this.minor = minor;
    }
}
