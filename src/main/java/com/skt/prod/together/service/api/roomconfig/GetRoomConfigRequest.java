/*
 * Describes the GetRoomConfig call of the pcim domain under subscriber_manager. The constructor
 * sets the inherited header, and the only body field is the USER_ID whose configuration is asked
 * for.
 */
package com.skt.prod.together.service.api.roomconfig;

import com.google.gson.annotations.SerializedName;
import com.skt.prod.together.service.api.BaseRequest;

public class GetRoomConfigRequest extends BaseRequest {
    @SerializedName(value = "BODY")
    public Body body = new Body();

    public GetRoomConfigRequest() {
        header.service = "subscriber_manager";
        header.domain = "pcim";
        header.api = "GetRoomConfig";
    }

    public static class Body {
        @SerializedName(value = "USER_ID")
        public String userId;
    }

}
