/*
 * Describes the SetRoomConfig call of the pcim domain. The constructor fills the inherited header,
 * and the body carries the user id plus the RoomConfigItem entries to store.
 */
package com.skt.prod.together.service.api.roomconfig;

import com.google.gson.annotations.SerializedName;
import com.skt.prod.together.service.api.BaseRequest;

import java.util.ArrayList;

public class SetRoomConfigRequest extends BaseRequest {
    @SerializedName(value = "BODY")
    public Body body = new Body();

    public SetRoomConfigRequest() {
        header.service = "subscriber_manager";
        header.domain = "pcim";
        header.api = "SetRoomConfig";
    }

    public static class Body {
        @SerializedName(value = "USER_ID")
        public String userId;

        /**
         * Starts as an empty list so callers can add items at once; if nothing is added, Gson
         * still sends an empty array.
         */
        @SerializedName(value = "CONFIG_LIST")
        public ArrayList<RoomConfigItem> configList = new ArrayList<>();

    }

}
