/*
 * Maps a UAFIntentType number to its name through a fixed table.
 */
package com.skplanet.fido.uaf.tidclient;

/**
 * Names of the UAFIntentType values by number: 0 DISCOVER ... 6 UAF_OPERATION_COMPLETION_STATUS.
 */
public class UafIntentType {
    private static final String[] NAMES = {
            "DISCOVER", "DISCOVER_RESULT", "CHECK_POLICY", "CHECK_POLICY_RESULT",
            "UAF_OPERATION", "UAF_OPERATION_RESULT", "UAF_OPERATION_COMPLETION_STATUS"};

    public static String valueOf(int type) {
        // Both ends are checked, so -1 or 7 gives null instead of an
        // ArrayIndexOutOfBoundsException.
        return type >= 0 && type < NAMES.length ? NAMES[type] : null;
    }
}
