package zalvitia.client.sdk.core.model.member;

import app.model.login.LoginResult;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Answer to createToken: the member as stored after login, with the token made for it.
 */
public class MemberResponse {
    @SerializedName("result_code")
    @Expose
    public String resultCode;
    @SerializedName("result_msg")
    @Expose
    public String resultMsg;
    @SerializedName("member")
    @Expose
    public LoginResult member;
}
