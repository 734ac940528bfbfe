/*
 * Passes info and error messages on to DebugLog.
 */
package com.skplanet.fido.uaf.tidclient.util;

/**
 * Short names over DebugLog.
 */
public class LogUtil {
    public static void info(String tag, String msg) {
        DebugLog.logInfo(tag, msg);
    }

    public static void error(String tag, String msg) {
        // Errors use DebugLog's prefixed variant.
        DebugLog.logPrefixedError(tag, msg);
    }
}
