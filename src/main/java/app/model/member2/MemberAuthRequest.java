package app.model.member2;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Asks for the member's token, with the app's auth keys ("authKey|nonce|state|timestamp").
 */
public class MemberAuthRequest {
    @SerializedName("member_id")
    @Expose
    public String memberId;
    @SerializedName("auth_keys")
    @Expose
    public String authKeys;

    public MemberAuthRequest(String memberId, String authKeys) {
        this.memberId = memberId;
        this.authKeys = authKeys;
    }
}
