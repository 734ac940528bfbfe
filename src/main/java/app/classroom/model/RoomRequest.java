/*
 * Carries a member id and room id, serialized by Gson under the keys member_id and room_id.
 */
package app.classroom.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RoomRequest {
    @SerializedName("member_id")
    @Expose
    public String memberId;

    @SerializedName("room_id")
    @Expose
    public String roomId;
}
