/*
 * Gives map-backed responses string access to their entries and JSON output through Gson. The
 * constructor swaps a null map for an empty HashMap, so map is non-null after construction; a map
 * that is passed in is kept as is, so later changes made through either reference are shared.
 */
package com.skplanet.fido.uaf.tidclient.data;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;

import java.util.HashMap;
import java.util.Map;

public class BaseResponse {
	/**
	 * Being transient, with Expose turned off both ways, keeps these helper fields out of any Gson
	 * serialization of the object itself.
	 */
	@Expose(serialize = false, deserialize = false)
	protected transient Gson gson = new Gson();
	@Expose(serialize = false, deserialize = false)
	protected transient Map map;

	public BaseResponse(Map map) {
		if (map == null) {
			this.map = new HashMap();
		} else
			this.map = map;
	}

	/**
	 * Returns the entry's String.valueOf text, e.g. Boolean.TRUE gives "true". A key stored with a
	 * null value gives the text "null", while an absent key gives null.
	 */
	public String get(String key) {
		String out = null;
		if (map != null && map.containsKey(key)) {
			out = String.valueOf(map.get(key)) ;
		}
		return out;
	}

	public Map getMap() {
		return map;
	}

	public void set(String key, Object value) {
		if (map != null) {
			map.put(key, value);
		}
	}

	/**
	 * Serializes only the backing map, not this object's own fields.
	 */
	public String toJson() {
		return gson.toJson(map);
	}

	@Override
	public String toString() {
		return map.toString();
	}
}
