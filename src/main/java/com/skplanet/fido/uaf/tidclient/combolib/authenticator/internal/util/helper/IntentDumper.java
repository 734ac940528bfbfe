/*
 * Logs each extra of an Intent as a [key=value] line at error level under the given tag, between
 * start and end marker lines. An Intent without extras logs nothing.
 */
package com.skplanet.fido.uaf.tidclient.combolib.authenticator.internal.util.helper;

import android.content.Intent;
import android.os.Bundle;

import com.skplanet.fido.uaf.tidclient.util.DebugLog;

import java.util.Iterator;
import java.util.Set;

public final class IntentDumper {
    public static void dumpIntent(String tag, Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            Set<String> keys = bundle.keySet();
            Iterator<String> it = keys.iterator();

            DebugLog.logPrefixedError(tag, "Dumping Intent start");

            while (it.hasNext()) {
                String key = it.next();

                // Values are turned into text by string concatenation, so a null value prints as
                // "null" and an array prints its type and hash, not its contents.
                DebugLog.logPrefixedError(tag, "[" + key + "=" + bundle.get(key) + "]");
            }

            DebugLog.logPrefixedError(tag, "Dumping Intent end");
        }
    }
}
