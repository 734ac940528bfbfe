/*
 * Gson-mapped token reply; unlike the other three fields, the token type is read from the
 * camel-case key tokenType rather than a snake_case one.
 */
package com.skt.prod.together.service.oauth;

import com.google.gson.annotations.SerializedName;

public class TokenResponse {

    @SerializedName("tokenType")
    public String tokenType;
    @SerializedName("refresh_token")
    public String refreshToken;
    @SerializedName("key")
    public String key;
    @SerializedName("id_token")
    public String idToken;
}
