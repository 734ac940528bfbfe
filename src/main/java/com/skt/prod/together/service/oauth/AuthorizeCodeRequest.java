/*
 * Gson request body for exchanging an authorization code: each public field maps to a snake_case
 * JSON key, and grant_type is preset to authorize_code so callers fill in only the rest.
 */
package com.skt.prod.together.service.oauth;

import com.google.gson.annotations.SerializedName;

public class AuthorizeCodeRequest {

    @SerializedName("code")
    public String code;
    @SerializedName("client_id")
    public String clientId;
    @SerializedName("client_secret")
    public String clientSecret;
    @SerializedName("redirect_uri")
    public String redirectUri;
    @SerializedName("grant_type")
    public String grantType = "authorize_code";
    @SerializedName("mobile_id")
    public String mobileId;
}
