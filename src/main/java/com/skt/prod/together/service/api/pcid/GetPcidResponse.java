/*
 * Gson reads the GetPCID reply into this class. BODY.PCID_INFO_LIST becomes a list of PcidInfo
 * entries, and the list is left null when the reply omits that key.
 */
package com.skt.prod.together.service.api.pcid;

import com.google.gson.annotations.SerializedName;
import com.skt.prod.together.service.api.BaseResponse;

import java.util.List;

public class GetPcidResponse extends BaseResponse {
    @SerializedName(value = "BODY")
    public Body body = new Body();

    public static class Body {
        @SerializedName(value = "PCID_INFO_LIST")
        public List<PcidInfo> pcidInfoList;

    }
}
