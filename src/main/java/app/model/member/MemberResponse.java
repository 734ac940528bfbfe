/*
 * Gson target for a reply that carries a result code, a message and a member id. Any key missing
 * from the JSON leaves its field null.
 */
package app.model.member;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class MemberResponse {

    @SerializedName("result_code")
    @Expose
    public String resultCode;
    @SerializedName("result_msg")
    @Expose
    public String resultMsg;
    @SerializedName("member_id")
    @Expose
    public String memberId;

}
