/*
 * Reads single values out of JSON text or a JSONObject, turning missing, null or unparseable input
 * into a default instead of an error. The getters that take a String parse the text, pass the
 * object to the matching JSONObject getter and swallow any JSONException, so callers get "" or 0.
 */
package com.skplanet.fido.uaf.tidclient.util;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    /**
     * Unparseable text yields ""; a JSON null or absent key also yields "" through getStringValue.
     */
    public static String getString(String jsonString, String key) {
        String v = "";
        try {
            JSONObject json = new JSONObject(jsonString);
            v = getStringValue(json, key);
        } catch (JSONException e) {
        }

        return v;
    }

    public static String getStringValue(JSONObject json, String key) throws JSONException {
        String v = "";
        if (json == null) {
            return v;
        } else {
            // isNull is true for both a missing key and an explicit JSON null, so getString runs
            // only when a value is present.
            v = json.isNull(key) ? "" : json.getString(key);
        }

        return v;
    }

    public static boolean isValidJson(String content) {
        if (TextUtils.isEmpty(content)) {
            return false;
        }
        try {
            JSONObject json = new JSONObject(content);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    /**
     * A non-numeric value throws inside getIntValue and is swallowed here, so the result is 0, the
     * same as for missing keys or bad text.
     */
    public static int getInt(String jsonString, String key) {
        int v = 0;
        try {
            JSONObject json = new JSONObject(jsonString);
            v = getIntValue(json, key);
        } catch (JSONException e) {
        }

        return v;
    }

    public static int getIntValue(JSONObject json, String key) throws JSONException {
        int v = 0;
        if (json == null) {
            return v;
        } else {
            v = json.isNull(key) ? 0 : json.getInt(key);
        }

        return v;
    }

    /**
     * Unlike the scalar getters, this returns null for a missing key, a JSON null or a null
     * object, and a value that is not an array throws.
     */
    public static JSONArray getJsonArray(JSONObject json, String key) throws JSONException {
        JSONArray v = null;
        if (json == null) {
            return v;
        } else {
            v = json.isNull(key) ? null : json.getJSONArray(key);
        }

        return v;
    }


}
