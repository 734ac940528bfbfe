/*
 * Wraps a loosely typed map and presents its "authenticators" and "device_amrs" entries as lists
 * of nested wrappers, each of which is a map view through BaseResponse. The getters build a new
 * list of wrappers on each call around the inner maps themselves, so a set on a returned element
 * writes into this result's data. The setters store the elements' backing maps, keeping the shape
 * the getters read back. The "enable_fido_duplication" entry is read as a string flag.
 */
package com.skplanet.fido.uaf.tidclient.data;

import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AuthenticatorResult extends BaseResponse {
	public AuthenticatorResult() {
		super(null);
	}

	public AuthenticatorResult(Map map) {
		super(map);
	}

	/**
	 * get first checks that the entry exists and that its string form is non-empty. Only a value
	 * that really is a List is unwrapped, and each element is cast to Map, so a non-Map element
	 * throws ClassCastException. A missing key or a non-list value gives an empty list.
	 */
	public List<AuthenticatorInfo> getAuthenticators() {
		List<AuthenticatorInfo> out = new ArrayList<AuthenticatorResult.AuthenticatorInfo>();
		if (!TextUtils.isEmpty(get("authenticators"))) {
			if (map.get("authenticators") instanceof List) {
				List list = (List) map.get("authenticators");
				for (int i = 0; i < list.size(); i++) {
					out.add(new AuthenticatorInfo((Map) list.get(i)));
				}
			}
		}
		return out;
	}

	/**
	 * Works like getAuthenticators, reading the "device_amrs" entry and wrapping each element as
	 * an AMRInfo.
	 */
	public List<AMRInfo> getDeviceAMRS() {
		List<AMRInfo> out = new ArrayList<AuthenticatorResult.AMRInfo>();
		if (!TextUtils.isEmpty(get("device_amrs"))) {
			if (map.get("device_amrs") instanceof List) {
				List list = (List) map.get("device_amrs");
				for (int i = 0; i < list.size(); i++) {
					out.add(new AMRInfo((Map) list.get(i)));
				}
			}
		}
		return out;
	}

	public boolean isEnableFidoDuplication() {
		// Case-insensitive, so "TRUE" counts. A missing key, for which get returns null, counts as
		// false.
		return "true".equalsIgnoreCase(get("enable_fido_duplication"));
	}

	/**
	 * Stores each wrapper's backing map rather than the wrapper itself, so getAuthenticators can
	 * rebuild the wrappers from it later. A null list leaves the map as it was.
	 */
	public void setAuthenticators(List<AuthenticatorInfo> list) {
		if (map != null && list != null) {
			List out = new ArrayList();
			for (int i = 0; i < list.size(); i++) {
				out.add(list.get(i).getMap());
			}
			map.put("authenticators", out);
		}
	}

	/**
	 * Stores the elements' maps under "device_amrs", as getDeviceAMRS expects; a null list changes
	 * nothing.
	 */
	public void setDeviceAMRS(List<AMRInfo> list) {
		if (map != null && list != null) {
			List out = new ArrayList();
			for (int i = 0; i < list.size(); i++) {
				out.add(list.get(i).getMap());
			}
			map.put("device_amrs", out);
		}
	}

	public static class AMRInfo extends BaseResponse {
		public AMRInfo() {
			super(null);
		}

		public AMRInfo(Map map) {
			super(map);
		}

		/**
		 * get turns the stored value into its String.valueOf form, and Gson parses that text as a
		 * JSON string list, so the result depends on the stored value printing as JSON. A missing
		 * key gives get a null, which Gson returns as null.
		 */
		public List<String> getAmrs() {
			Type typeOfT = new TypeToken<List<String>>() {
			}.getType();
			return gson.fromJson(get("amrs"), typeOfT);
		}

		public String getDeviceId() {
			return get("device_id");
		}

		public String getOs() {
			return get("os");
		}

		public String getProviderAppId() {
			return get("provider_app_id");
		}

		/**
		 * Same parsing as getAmrs, applied to the "serverAMRS" entry.
		 */
		public List<String> getServerAMRS() {
			Type typeOfT = new TypeToken<List<String>>() {
			}.getType();
			return gson.fromJson(get("serverAMRS"), typeOfT);
		}

		public String getSub() {
			return get("sub");
		}

		public void setAmrs(List<String> list) {
			set("amrs", list);
		}

		public void setServerAMRS(List<String> list) {
			set("serverAMRS", list);
		}

		public void setSub(String value) {
			set("sub", value);
		}
	}

	public static class AuthenticatorInfo extends BaseResponse {

		public AuthenticatorInfo() {
			super(null);
		}

		public AuthenticatorInfo(Map map) {
			super(map);
		}

		public String getAppId() {
			return get("app_id");
		}

		public String getApplicationType() {
			return get("application_type");
		}

		public String getContentProvider() {
			return get("content_provider");
		}

		public String getIcon() {
			return get("icon");
		}

		public String getSDKVersion() {
			return get("sdk_version");
		}

		public String getServiceName() {
			return get("service_name");
		}

		public String getUri() {
			return get("uri");
		}

		public String getUriType() {
			return get("uri_type");
		}

		public String getVersion() {
			return get("version");
		}

		/**
		 * Only the exact lowercase text "true" counts; a missing key gives false. setAppInstalled
		 * stores a Boolean whose string form is "true" or "false", so the round trip works.
		 */
		public boolean isAppInstalled() {
			return TextUtils.equals(get("isAppInstalled"), "true");
		}

		/**
		 * Stores a boxed Boolean, not a string; isAppInstalled reads it back through its
		 * String.valueOf form.
		 */
		public void setAppInstalled(boolean value) {
			set("isAppInstalled", value);
		}

		public void setSDKVersion(String value) {
			set("sdk_version", value);
		}

	}
}
