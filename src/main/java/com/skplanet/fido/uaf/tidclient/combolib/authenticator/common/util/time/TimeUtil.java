/*
 * Returns the current wall-clock time as a decimal string of milliseconds since the Unix epoch.
 */
package com.skplanet.fido.uaf.tidclient.combolib.authenticator.common.util.time;

/**
 * Registration time stamps.
 */
public class TimeUtil {
    public static String getTimestamp() {
        return Long.toString(System.currentTimeMillis());
    }
}
