package com.skplanet.fido.uaf.tidclient.network.data;

import com.skplanet.fido.uaf.tidclient.util.ObjectDumper;

import java.util.List;
import java.util.Map;

/**
 * Information of http response from network module.
 * 
 * @class RpNetworkResponse
 */
public class RpNetworkResponse {
	/**
	 * http response code. Defined as http status code.
	 */
	public int code;
	/**
	 * http response header information.
	 */
	public Map<String, List<String>> headers;
	/**
	 * Application data in response body from FIDO server
	 */
	public String response;
	/**
	 * Private object is used to send internal purpose object other modules
	 */
	public Object tag;

	/**
	 * Initialize the object with no data.
	 */
	public RpNetworkResponse() {
	}

	/**
	 * Stores the given references as they are; headers must be non-null before getCookies or
	 * getHeader is called.
	 */
	public RpNetworkResponse(int code, Map<String, List<String>> headers,
			String response, Object tag) {
		super();
		this.code = code;
		this.headers = headers;
		this.response = response;
		this.tag = tag;
	}

	/**
	 * Looks up the exact key "set-cookie" and returns only its first value, or "" when the key is
	 * absent or its list is empty.
	 */
	public String getCookies() {
		List<String> values = headers.get("set-cookie");
		if (values == null || values.size() == 0)
			return "";
		return values.get(0);
	}

	/**
	 * Returns the first value for name, or "" when it is missing or empty; the match is whatever
	 * the headers map's lookup does.
	 */
	public String getHeader(String name) {
		List<String> values = headers.get(name);
		if (values == null || values.size() == 0)
			return "";
		return values.get(0);
	}

	@Override
	public String toString() {
		return ObjectDumper.dumpFields(this);
	}
}
