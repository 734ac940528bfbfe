/*
 * Holds a parsed authorize message. Gson fills the plain fields by name, while each of the two
 * annotated fields goes through its own reader. That reader first turns the JSON object into a Map
 * and then wraps the Map in the map-backed view class.
 */
package com.skplanet.fido.uaf.tidclient.data;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.annotations.JsonAdapter;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * The "authorize" message of the web bridge (JSON). prepare and authenticator are the objects the
 * bridge handed the page (the listing's maps), read back into their map-backed views.
 */
public class AuthorizeRequest {
    @JsonAdapter(PrepareReader.class)
    public AuthenticatorResult prepare;
    @JsonAdapter(AuthenticatorReader.class)
    public AuthenticatorResult.AuthenticatorInfo authenticator;
    public Parameters parameters;
    public String sessionType;
    public String sessionValue;

    /**
     * Nested object of the message; Gson sets each string from the key of the same name and leaves
     * absent keys null.
     */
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

    static class PrepareReader implements JsonDeserializer<AuthenticatorResult> {
        @Override
        public AuthenticatorResult deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            // Deserializing with Map.class gives a generic map of the JSON object; the raw cast
            // lets it reach the AuthenticatorResult constructor.
            return new AuthenticatorResult((Map) context.deserialize(json, Map.class));
        }
    }

    static class AuthenticatorReader implements JsonDeserializer<AuthenticatorResult.AuthenticatorInfo> {
        @Override
        public AuthenticatorResult.AuthenticatorInfo deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            // Same map-then-wrap path as PrepareReader, but the map is wrapped in an
            // AuthenticatorInfo.
            return new AuthenticatorResult.AuthenticatorInfo((Map) context.deserialize(json, Map.class));
        }
    }
}
