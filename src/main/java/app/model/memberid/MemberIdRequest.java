/*
 * Gson request body carrying one member id under the JSON key member_id.
 */
package app.model.memberid;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class MemberIdRequest {
    @SerializedName("member_id")
    @Expose
    public String memberId;

    public MemberIdRequest(String memberId) {
        this.memberId = memberId;
    }
}
