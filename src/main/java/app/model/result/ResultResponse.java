package app.model.result;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A teacher page's send result; sendId names the sent content for the follow-up checks.
 */
public class ResultResponse {
    @SerializedName("result_code")
    @Expose
    public String resultCode;
    @SerializedName("result_msg")
    @Expose
    public String resultMsg;
    @SerializedName("send_id")
    @Expose
    public String sendId;

    @Override
    public String toString() {
        return "[resultCode]:" + resultCode + " [resultMsg]:" + resultMsg + " [sendId]:" + sendId;
    }
}
