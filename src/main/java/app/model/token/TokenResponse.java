/*
 * Result of the token login, holding the code and message read from result_code and result_msg.
 */
package app.model.token;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TokenResponse {
    @SerializedName("result_code")
    @Expose
    public String resultCode;
    @SerializedName("result_msg")
    @Expose
    public String resultMsg;
}
