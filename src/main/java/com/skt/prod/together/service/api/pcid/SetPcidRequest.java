/*
 * Describes the SetPCID call of the pcim domain. The constructor fills the inherited header, and
 * the body pairs the user id with a pre-created PcidInfo, so callers set its fields directly
 * instead of allocating one.
 */
package com.skt.prod.together.service.api.pcid;

import com.google.gson.annotations.SerializedName;
import com.skt.prod.together.service.api.BaseRequest;

public class SetPcidRequest extends BaseRequest {
    @SerializedName(value = "BODY")
    public Body body = new Body();

    public SetPcidRequest() {
        header.service = "subscriber_manager";
        header.domain = "pcim";
        header.api = "SetPCID";
    }

    public static class Body {
        @SerializedName(value = "USER_ID")
        public String userId;

        @SerializedName(value = "PCID_INFO")
        public PcidInfo pcidInfo = new PcidInfo();

    }
}
