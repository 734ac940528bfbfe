/*
 * Gson reads a reply carrying room details under BODY.ROOM_INFO into this class: the room id, the
 * master user id, a call ticket and the server to reach. The nested classes mirror the JSON
 * nesting. Because none of the nested fields is pre-created, any level whose key is missing stays
 * null, and callers must check each level before reading deeper.
 */
package com.skt.prod.together.service.api.pcid;

import com.google.gson.annotations.SerializedName;
import com.skt.prod.together.service.api.BaseResponse;

public class RoomInfoResponse extends BaseResponse {
    @SerializedName(value = "BODY")
    public Body body = new Body();

    public static class Body {
        @SerializedName(value = "ROOM_INFO")
        public RoomInfo roomInfo;

        public static class RoomInfo {
            @SerializedName(value = "ROOM_ID")
            public String roomId;

            @SerializedName(value = "MASTER_USER_ID")
            public String masterUserId;

            @SerializedName(value = "CALL_TICKET")
            public String callTicket;

            @SerializedName(value = "SERVER_INFO")
            public ServerInfo serverInfo;

            public static class ServerInfo {
                @SerializedName(value = "DOMAIN")
                public String domain;

                /**
                 * PORT is kept as a string, so a caller needing a number has to parse it.
                 */
                @SerializedName(value = "PORT")
                public String port;
            }
        }

    }
}
