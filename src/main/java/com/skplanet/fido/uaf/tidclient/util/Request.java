/*
 * Holds the RP client's OIDC parameter values as enums, and each constant except those of
 * FIDO_TYPE carries the string sent on the wire. DISPLAY, PROMPT and RESPONSE_TYPE also turn a
 * received string back into a constant. They scan the constants in order with TextUtils.equals and
 * return a fixed default when nothing matches, so an unknown or null string never throws.
 */
package com.skplanet.fido.uaf.tidclient.util;

import android.text.TextUtils;

/**
 * OIDC request parameter values of the RP client.
 */
public class Request {

    /**
     * The FIDO operation a provider flow runs.
     */
    public static enum FIDO_TYPE {
        REG, AUTH, DEREG
    }

    /**
     * acr_values: the authentication methods asked for.
     */
    public static enum ACR {
        BIO_FPT("bio-fpt"),
        PIN("pin"),
        POS("pos");

        /**
         * Wire string of one acr_values entry; for example BIO_FPT gives "bio-fpt".
         */
        private String value;

        ACR(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * response_mode.
     */
    public static enum RESPONSE_MODE {
        SCHEME("scheme");

        private String value;

        RESPONSE_MODE(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Constant names differ from their wire values: WEB is "redirect", APP is "scheme" and TOKEN
     * is "access_token".
     */
    public static enum DISPLAY {

        ID("id"),
        SESSION("session"),
        WEB("redirect"),
        APP("scheme"),
        NONE("none"),
        TOKEN("access_token");

        private String type;

        DISPLAY(String type) {
            this.type = type;
        }

        /**
         * Matches the wire value, not the constant name: "redirect" gives WEB, while "WEB" or null
         * matches nothing and gives NONE.
         */
        public static DISPLAY getDisplay(String type) {
            final DISPLAY[] values = DISPLAY.values();
            for (int i = 0; i < values.length; i++) {
                if (TextUtils.equals(values[i].type, type)) {
                    return values[i];
                }
            }

            return DISPLAY.NONE;
        }

        public String getValue() {
            return type;
        }

    }

    public static enum PROMPT {

        NONE("none"),
        LOGIN("login"),
        CONSENT("consent"),
        FIDO_REG("fido_reg"),
        FIDO_REG_RESET("fido_reg_reset"),
        FIDO_AUTH("fido_auth"),
        FIDO_DEREGISTRATION("fido_dereg"),
        SELECT_ACCOUNT("select_account");
    
        private String prompt;

        private PROMPT(String prompt) {
            this.prompt = prompt;
        }

        /**
         * Overloads the instance getValue: this static one maps a wire string to a constant, and
         * the instance one returns the string. For example, "fido_dereg" gives
         * FIDO_DEREGISTRATION; unknown or null input gives NONE.
         */
        public static PROMPT getValue(String type) {
            final PROMPT[] values = PROMPT.values();
            for (int i = 0; i < values.length; i++) {
                if (TextUtils.equals(values[i].prompt, type)) {
                    return values[i];
                }
            }
            return PROMPT.NONE;
        }

        public String getValue() {
            return prompt;
        }
    }

    public static enum RESPONSE_TYPE {
    
        CODE("code"),
        INPLICIT("id_token");

        private String type;

        private RESPONSE_TYPE(String type) {
            this.type = type;
        }

        /**
         * Falls back to CODE: "id_token" gives INPLICIT, and any other string, null included,
         * counts as the code flow.
         */
        public static RESPONSE_TYPE getType(String strType) {
            final RESPONSE_TYPE[] values = RESPONSE_TYPE.values();
            for (int i = 0; i < values.length; i++) {
                if (TextUtils.equals(values[i].type, strType)) {
                    return values[i];
                }
            }

            return RESPONSE_TYPE.CODE;
        }

       public String getValue() {
           return type;
       }

    
    }
}
