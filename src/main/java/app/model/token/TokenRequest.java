/*
 * Login request body carrying a single token under the JSON key token.
 */
package app.model.token;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TokenRequest {
    @SerializedName("token")
    @Expose
    public String token;

    public TokenRequest(String token) {
        this.token = token;
    }
}
