package com.skplanet.fido.uaf.tidclient.util;

import android.text.TextUtils;

public enum Request$PROMPT {

    NONE("none"),
    LOGIN("login"),
    CONSENT("consent"),
    FIDO_REG("fido_reg"),
    FIDO_REG_RESET("fido_reg_reset"),
    FIDO_AUTH("fido_auth"),
    FIDO_DEREGISTRATION("fido_dereg"),
    SELECT_ACCOUNT("select_account");
    
    private String prompt;

    private Request$PROMPT(String prompt) {
        this.prompt = prompt;
    }

    /**
     * Reverse lookup by exact, case-sensitive match on the wire string. Anything unmatched, null
     * included, yields NONE, so callers cannot tell "none" from an unknown prompt.
     */
    public static Request$PROMPT getValue(String type) {
        final Request$PROMPT[] values = Request$PROMPT.values();
        for (int i = 0; i < values.length; i++) {
            if (TextUtils.equals(values[i].prompt, type)) {
                return values[i];
            }
        }
        return Request$PROMPT.NONE;
    }

    public String getValue() {
        return prompt;
    }
}
