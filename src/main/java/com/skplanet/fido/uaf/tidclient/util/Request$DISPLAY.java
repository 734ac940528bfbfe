package com.skplanet.fido.uaf.tidclient.util;

import android.text.TextUtils;

public enum Request$DISPLAY {

    ID("id"),
    SESSION("session"),
    WEB("redirect"),
    APP("scheme"),
    NONE("none"),
    TOKEN("access_token");

    private String type;

    Request$DISPLAY(String type) {
        this.type = type;
    }

    /**
     * Exact, case-sensitive match on the wire string. Null, empty or unknown input all fall back
     * to NONE rather than failing.
     */
    public static Request$DISPLAY getDisplay(String type) {
        final Request$DISPLAY[] values = Request$DISPLAY.values();
        for (int i = 0; i < values.length; i++) {
            if (TextUtils.equals(values[i].type, type)) {
                return values[i];
            }
        }

        return Request$DISPLAY.NONE;
    }

    public String getValue() {
        return type;
    }

}
