/*
 * Maps the integer status codes a UAF server response can carry to their constant names, so
 * callers can check whether a code is a known one and get a printable name for it. The int
 * constants and the static map are filled separately, so a new code needs both a constant and a
 * put in the static block; without the put, contains rejects it and valueOf returns "". The class
 * has only static members and cannot be instantiated.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.protocol.transport;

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
     * Throwing here stops instances from being made even through reflection, so all use goes
     * through the static members.
     */
    private UAFStatusCode(){
    	throw new AssertionError();
    }

    /**
     * Filled once by the static block below, with each constant as key and its name as value;
     * nothing in this class changes it afterward.
     */
    private static Map<Integer, String> mUAFStatusCode = new HashMap<Integer, String>();
    static {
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
    /**
     * True only for a non-null code that has a map entry: 1200 gives true, 1201 gives false, and
     * null gives false without a map lookup.
     */
    public static boolean contains(Integer result){
    	if( (result !=null) && mUAFStatusCode.containsKey(result)){
    		return true;
    	}
    	return false;
    }
    
    /**
     * Returns the constant's name, e.g. 1490 gives "CHANNEL_BINDING_REFUSED". An unknown or null
     * code gives the empty string, not null, so the result cannot tell those two cases apart.
     */
    public static String valueOf(Integer key){
    	if( (key!=null) && contains(key)){
    		return mUAFStatusCode.get(key);
    	}
    	return "";
    }
    
}
