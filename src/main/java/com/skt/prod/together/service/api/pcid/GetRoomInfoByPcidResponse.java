/*
 * Gson reads the GetRoomInfoByPCID reply into this class. It holds a single PcidInfo from
 * BODY.PCID_INFO, which stays null if the reply lacks that key.
 */
package com.skt.prod.together.service.api.pcid;

import com.google.gson.annotations.SerializedName;
import com.skt.prod.together.service.api.BaseResponse;

public class GetRoomInfoByPcidResponse extends BaseResponse {
    @SerializedName(value = "BODY")
    public Body body = new Body();

    public static class Body {
        @SerializedName(value = "PCID_INFO")
        public PcidInfo pcidInfo;

    }
}
