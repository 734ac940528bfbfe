/*
 * Defines the integer request codes for the FIDO operations and maps each code to two kinds of
 * name: its constant name, through a lookup table filled once in the static block, and a short
 * operation label, through a switch.
 */
package com.skplanet.fido.uaf.tidclient.network.request;

import java.util.HashMap;
import java.util.Map;

public class RequestCode {
	public static final int CHECK_POLICY = 0;
	public static final int DISCOVER = 1;
	public static final int REGISTER = 2;
	public static final int AUTHENTICATE = 3;
	public static final int TRANSACTION_CONFIRM = 4;
	public static final int DEREGISTER = 5;
	public static final int NOTIFY = 6;

	/**
	 * Blocks instantiation, even through reflection, since the class only holds constants and
	 * static lookups.
	 */
	private RequestCode() {
		throw new AssertionError();
	}

	private static Map<Integer, String> mRequestCode = new HashMap<Integer, String>();

	static {
		mRequestCode.put(CHECK_POLICY, "CHECK_POLICY");
		mRequestCode.put(DISCOVER, "DISCOVER");
		mRequestCode.put(REGISTER, "REGISTER");
		mRequestCode.put(AUTHENTICATE, "AUTHENTICATE");
		mRequestCode.put(TRANSACTION_CONFIRM, "TRANSACTION_CONFIRM");
		mRequestCode.put(DEREGISTER, "DEREGISTER");
		mRequestCode.put(NOTIFY, "NOTIFY");
	}

	/**
	 * Null, or any number outside 0 to 6, gives false.
	 */
	public static boolean contains(Integer requestCode) {
		if (requestCode != null)
			return mRequestCode.containsKey(requestCode);

		return false;
	}

	/**
	 * Returns the constant's own name, e.g. 4 gives "TRANSACTION_CONFIRM"; null or an unknown code
	 * such as 7 gives an empty string.
	 */
	public static String valueOf(Integer requestCode) {
		if (requestCode != null && contains(requestCode))
			return mRequestCode.get(requestCode);

		return "";
	}

	public static String getOperation(int requestCode) {
		String ret = "undefined";
		// AUTHENTICATE and TRANSACTION_CONFIRM share the "Auth" label; NOTIFY and any unknown code
		// have no case and keep "undefined".
		switch (requestCode) {
		case CHECK_POLICY:
			ret = "CheckPolicy";
			break;
		case DISCOVER:
			ret = "Discover";
			break;
		case REGISTER:
			ret = "Reg";
			break;
		case TRANSACTION_CONFIRM:
		case AUTHENTICATE:
			ret = "Auth";
			break;
		case DEREGISTER:
			ret = "Dereg";
			break;
		}
		return ret;

	}
}
