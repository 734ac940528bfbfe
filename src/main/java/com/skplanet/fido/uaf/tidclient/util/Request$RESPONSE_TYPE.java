package com.skplanet.fido.uaf.tidclient.util;

import android.text.TextUtils;

public enum Request$RESPONSE_TYPE {
    
    CODE("code"),
    INPLICIT("id_token");

    private String type;

    private Request$RESPONSE_TYPE(String type) {
        this.type = type;
    }

    /**
     * Exact, case-sensitive lookup of the wire string. Null or unknown input defaults to CODE
     * instead of failing.
     */
    public static Request$RESPONSE_TYPE getType(String strType) {
        final Request$RESPONSE_TYPE[] values = Request$RESPONSE_TYPE.values();
        for (int i = 0; i < values.length; i++) {
            if (TextUtils.equals(values[i].type, strType)) {
                return values[i];
            }
        }

        return Request$RESPONSE_TYPE.CODE;
    }

   public String getValue() {
       return type;
   }

    
}
