package app.model.memberid;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Answer to the one-time token request: the member with the token for the admin page.
 */
public class MemberLookupResponse {
    @SerializedName("result_code")
    @Expose
    public String resultCode;
    @SerializedName("result_msg")
    @Expose
    public String resultMsg;
    @SerializedName("member")
    @Expose
    public Member member;

    public static class Member {
        @SerializedName("member_id")
        @Expose
        public String memberId;
        @SerializedName("one_time_token")
        @Expose
        public String oneTimeToken;
    }
}
