package com.skplanet.fido.uaf.tidclient.combolib.client.client.log;

import com.skplanet.fido.uaf.tidclient.combolib.client.client.util.IntentLogger;

/**
 * Logging tag of the client classes.
 */
public class TagUtil {
    public static String getTag(Class cls) {
        return IntentLogger.getTag(cls);
    }
}
