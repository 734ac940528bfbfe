/*
 * Defines the UAF status codes as int constants and maps each one to its own name in a static
 * lookup table. contains checks whether a code is known, and valueOf turns a code into its name.
 * The class is never instantiated, and both methods accept null.
 */
package com.skplanet.fido.uaf.tidclient.uafmessage.transport.common;

import java.util.HashMap;
import java.util.Map;

public class UAFStatusCode {
    public static final int OK = 1200;
    public static final int ACCEPTED = 1202;
    public static final int BAD_REQUEST = 1400;
    public static final int UNAUTHORIZED = 1401;
    public static final int FORBIDDEN = 1403;
    public static final int NOT_FOUND = 1404;
    public static final int REQUEST_TIMEOUT = 1408;
    public static final int UNKNOWN_AAID = 1480;
    public static final int UNKNOWN_KEYID = 1481;
    public static final int CHANNEL_BINDING_REFUSED = 1490;
    public static final int REQUEST_INVALID = 1491;
    public static final int UNACCEPTABLE_AUTHENTICATOR = 1492;
    public static final int REVOKED_AUTHENTICATOR = 1493;
    public static final int UNACCEPTABLE_KEY = 1494;
    public static final int UNACCEPTABLE_ALGORITHM = 1495;
    public static final int UNACCEPTABLE_ATTESTATION = 1496;
    public static final int UNACCEPTABLE_CLIENT_CAPABILITIES = 1497;
    public static final int UNACCEPTABLE_CONTENT = 1498;
    public static final int INTERNAL_SERVER_ERROR = 1500;

    /**
     * Is filled once by the static block below with one entry per constant, keyed by the
     * constant's value, for example 1404 maps to "NOT_FOUND".
     */
    private static Map<Integer, String> mUAFStatusCode;
    static {
        mUAFStatusCode = new HashMap<Integer, String>();
        mUAFStatusCode.put(OK, "OK");
        mUAFStatusCode.put(ACCEPTED, "ACCEPTED");
        mUAFStatusCode.put(BAD_REQUEST, "BAD_REQUEST");
        mUAFStatusCode.put(UNAUTHORIZED, "UNAUTHORIZED");
        mUAFStatusCode.put(FORBIDDEN, "FORBIDDEN");
        mUAFStatusCode.put(NOT_FOUND, "NOT_FOUND");
        mUAFStatusCode.put(REQUEST_TIMEOUT, "REQUEST_TIMEOUT");
        mUAFStatusCode.put(UNKNOWN_AAID, "UNKNOWN_AAID");
        mUAFStatusCode.put(UNKNOWN_KEYID, "UNKNOWN_KEYID");
        mUAFStatusCode.put(CHANNEL_BINDING_REFUSED, "CHANNEL_BINDING_REFUSED");
        mUAFStatusCode.put(REQUEST_INVALID, "REQUEST_INVALID");
        mUAFStatusCode.put(UNACCEPTABLE_AUTHENTICATOR, "UNACCEPTABLE_AUTHENTICATOR");
        mUAFStatusCode.put(REVOKED_AUTHENTICATOR, "REVOKED_AUTHENTICATOR");
        mUAFStatusCode.put(UNACCEPTABLE_KEY, "UNACCEPTABLE_KEY");
        mUAFStatusCode.put(UNACCEPTABLE_ALGORITHM, "UNACCEPTABLE_ALGORITHM");
        mUAFStatusCode.put(UNACCEPTABLE_ATTESTATION, "UNACCEPTABLE_ATTESTATION");
        mUAFStatusCode.put(UNACCEPTABLE_CLIENT_CAPABILITIES, "UNACCEPTABLE_CLIENT_CAPABILITIES");
        mUAFStatusCode.put(UNACCEPTABLE_CONTENT, "UNACCEPTABLE_CONTENT");
        mUAFStatusCode.put(INTERNAL_SERVER_ERROR, "INTERNAL_SERVER_ERROR");
    }

    private UAFStatusCode() {
        // Throws even if the private constructor is reached through reflection, so no instance can
        // exist.
        throw new AssertionError();
    }

    /**
     * A null key returns false before the map is touched.
     */
    public static boolean contains(Integer key) {
        if (key != null && mUAFStatusCode.containsKey(key)) {
            return true;
        }
        return false;
    }

    /**
     * Gives the constant's name for a known code and "" for null or unknown codes. For example,
     * valueOf(1492) returns "UNACCEPTABLE_AUTHENTICATOR" and valueOf(1999) returns "".
     */
    public static String valueOf(Integer osType) {
        if (osType != null && contains(osType) == true) {
            return mUAFStatusCode.get(osType);
        }
        return "";
    }
}
