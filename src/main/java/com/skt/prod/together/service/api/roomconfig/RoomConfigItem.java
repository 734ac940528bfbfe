/*
 * Holds one configuration entry as a FUNC_NAME and FUNC_VALUE string pair, used in both the set
 * request and the get reply.
 */
package com.skt.prod.together.service.api.roomconfig;

import com.google.gson.annotations.SerializedName;

public class RoomConfigItem {
    @SerializedName("FUNC_NAME")
    public String funcName;

    @SerializedName("FUNC_VALUE")
    public String funcValue;
}
