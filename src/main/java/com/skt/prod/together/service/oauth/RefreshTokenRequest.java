/*
 * Gson request body for a token refresh, with grant_type preset to refresh_token; alongside the
 * refresh token it carries the client credentials, mobile id, key and id token under snake_case
 * keys.
 */
package com.skt.prod.together.service.oauth;

import com.google.gson.annotations.SerializedName;

public class RefreshTokenRequest {

    @SerializedName("client_id")
    public String clientId;
    @SerializedName("client_secret")
    public String clientSecret;
    @SerializedName("grant_type")
    public String grantType = "refresh_token";
    @SerializedName("refresh_token")
    public String refreshToken;
    @SerializedName("key")
    public String key;
    @SerializedName("mobile_id")
    public String mobileId;
    @SerializedName("id_token")
    public String idToken;
}
