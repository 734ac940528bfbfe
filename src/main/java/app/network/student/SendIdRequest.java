/*
 * Request body with a single send_id key. The no-argument constructor leaves it null, and Gson's
 * default settings then omit the key from the output JSON.
 */
package app.network.student;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SendIdRequest {

    @SerializedName("send_id")
    @Expose
    public String sendId;

    public SendIdRequest() {
        this(null);
    }

    public SendIdRequest(String sendId) {
        this.sendId = sendId;
    }
}
