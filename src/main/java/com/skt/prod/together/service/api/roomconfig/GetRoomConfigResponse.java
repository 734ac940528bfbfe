/*
 * Gson reads the GetRoomConfig reply into this class. BODY.CONFIG_LIST becomes a list of
 * name/value RoomConfigItem pairs, and stays null when the reply omits the key.
 */
package com.skt.prod.together.service.api.roomconfig;

import com.google.gson.annotations.SerializedName;
import com.skt.prod.together.service.api.BaseResponse;

import java.util.List;

public class GetRoomConfigResponse extends BaseResponse {

    @SerializedName(value = "BODY")
    public Body body = new Body();

    public static class Body {
        @SerializedName(value = "CONFIG_LIST")
        public List<RoomConfigItem> configList;
    }
}
