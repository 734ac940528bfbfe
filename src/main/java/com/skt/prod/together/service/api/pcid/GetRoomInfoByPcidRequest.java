/*
 * Describes the GetRoomInfoByPCID call of the pcim domain. The constructor names service, domain
 * and api in the inherited header, and the caller fills the pre-created PcidInfo that Gson sends
 * under BODY.PCID_INFO.
 */
package com.skt.prod.together.service.api.pcid;

import com.google.gson.annotations.SerializedName;
import com.skt.prod.together.service.api.BaseRequest;

public class GetRoomInfoByPcidRequest extends BaseRequest {
    @SerializedName(value = "BODY")
    public Body body = new Body();

    public GetRoomInfoByPcidRequest() {
        header.service = "subscriber_manager";
        header.domain = "pcim";
        header.api = "GetRoomInfoByPCID";
    }

    public class Body {
        @SerializedName(value = "PCID_INFO")
        public PcidInfo pcidInfo = new PcidInfo();

    }
}
