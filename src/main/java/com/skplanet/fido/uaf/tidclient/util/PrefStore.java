/*
 * Wraps the app's default SharedPreferences to store the advertising ID, a fail count and a
 * duplication flag under fixed keys. getInstance builds a new wrapper on every call, so instances
 * share nothing but the preferences themselves. Writes go through putValue, and reads go through
 * typed getters that fall back to null, 0 or false.
 */
package com.skplanet.fido.uaf.tidclient.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PrefStore {

    private SharedPreferences prefs;

    private PrefStore(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static PrefStore getInstance(Context c) {
        return new PrefStore(c);
    }

    public String getAdid() {
        return getString(KEY_ADID);
    }

    public void saveFailCount(int failCount) {
        putValue(KEY_ENROLL_FAIL_COUNT, failCount);
    }

    public void saveAdid(String adid) {
        putValue(KEY_ADID, adid);
    }

    /**
     * A null value returns without writing, which leaves any earlier value in place. Types other
     * than String, Integer and Boolean are committed with no change. commit writes synchronously
     * on the calling thread.
     */
    public void putValue(String key, Object value) {
        SharedPreferences.Editor editor = prefs.edit();

        if (value == null) {
            return;
        }

        if (value instanceof String) {
            editor.putString(key, value.toString());
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        }

        editor.commit();
    }

    public void saveFidoDuplication(boolean enable) {
        putValue(KEY_FIDO_DUPLICATION, enable);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public String getString(String key) {
        return prefs.getString(key, null);
    }

    public boolean isFidoDuplicationEnabled() {
        return getBoolean(KEY_FIDO_DUPLICATION, false);
    }

    public int getFailCount() {
        return getInt(KEY_ENROLL_FAIL_COUNT);
    }

    public int getInt(String key) {
        return prefs.getInt(key, 0);
    }


    private static final String KEY_ENROLL_FAIL_COUNT = "PREF_FIDO_PASSCODE_FAIL_ERROR_COUNT";
    private static final String KEY_FIDO_DUPLICATION = "PREF_FIDO_ENABLE_FIDO_DUPLICATION";
    private static final String KEY_ADID = "PREF_PROVIDER_ADID";
}
