package com.skplanet.fido.uaf.tidclient.data;

/**
 * The "authorize" message of the web bridge (JSON).
 */
public class AuthorizeRequest {
    public AuthenticatorResult prepare;
    public AuthenticatorResult.AuthenticatorInfo authenticator;
    public Parameters parameters;
    public String sessionType;
    public String sessionValue;

    public static class Parameters {
        public String state;
        public String nonce;
        public String responseType;
        public String display;
        public String prompt;
        public String redirectUri;
        public String maxAge;
        public String acrValues;
    }
}
