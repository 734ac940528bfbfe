package com.skplanet.fido.uaf.tidclient.combolib.client.client;

import android.content.Intent;

/**
 * Checks a result intent from an ASM: the FIDO operation action, the ASM JSON type and a message.
 */
public class UafIntentValidator {
    public static boolean isValid(Intent data) {
        if (data == null) {
            return false;
        }
        return "org.fidoalliance.intent.FIDO_OPERATION".equals(data.getAction())
                && "application/fido.uaf_asm+json".equals(data.getType())
                && RequestValidator.hasMessageExtra(data);
    }
}
