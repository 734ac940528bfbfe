/*
 * Gives the JSON shape of one PCID entry, shared by the PCID requests and replies. URL_USE_PASSWD
 * maps to an int, so it reads 0 when absent.
 */
package com.skt.prod.together.service.api.pcid;

import com.google.gson.annotations.SerializedName;

public class PcidInfo {
    @SerializedName(value = "PCID")
    public String pcid;

    @SerializedName(value = "PASSWORD")
    public String password;

    @SerializedName(value = "URL")
    public String url;

    @SerializedName(value = "URL_USE_PASSWD")
    public int urlUsePasswd;
}
