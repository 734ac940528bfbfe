/*
 * Describes the GetPCID call of the pcim domain under subscriber_manager. The constructor fills
 * the inherited header, and Gson writes the user id under BODY.USER_ID.
 */
package com.skt.prod.together.service.api.pcid;

import com.google.gson.annotations.SerializedName;
import com.skt.prod.together.service.api.BaseRequest;

public class GetPcidRequest extends BaseRequest {
    @SerializedName(value = "BODY")
    public Body body = new Body();

    public GetPcidRequest() {
        header.service = "subscriber_manager";
        header.domain = "pcim";
        header.api = "GetPCID";
    }

    public class Body {
        @SerializedName(value = "USER_ID")
        public String userId;

    }
}
