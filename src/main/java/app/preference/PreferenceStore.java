/*
 * Reads and writes the signed-in classroom user in one private SharedPreferences file. Every
 * getter returns null for a key that was never written.
 */
package app.preference;

import android.content.Context;
import android.content.SharedPreferences;

import app.model.login.LoginResult;

/**
 * The classroom user kept between starts: member id, token, name, school, school key, role
 * (gubun S/T/E) and the auth keys handed over by the app.
 */
public class PreferenceStore {
    private static final String NAME = "meetusclient.user";

    /**
     * Looked up on each call, which is cheap because Android caches the instance for each file
     * name.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static String getUserMemberId(Context context) {
        return prefs(context).getString("member_id", null);
    }

    public static String getUserToken(Context context) {
        return prefs(context).getString("token", null);
    }

    public static String getUserName(Context context) {
        return prefs(context).getString("name", null);
    }

    public static String getUserSchool(Context context) {
        return prefs(context).getString("school", null);
    }

    public static String getSchoolKey(Context context) {
        // Reads the value that saveUserInfo stores from schoolCode under the key school_code.
        return prefs(context).getString("school_code", null);
    }

    public static String getUserGubun(Context context) {
        return prefs(context).getString("gubun", null);
    }

    public static String getAuthKeys(Context context) {
        return prefs(context).getString("auth_keys", null);
    }

    public static void saveAuthKeys(Context context, String authKeys) {
        // apply() updates memory at once and writes to disk in the background, so a read right
        // afterwards already sees the new value.
        prefs(context).edit().putString("auth_keys", authKeys).apply();
    }

    public static void saveUserMemberId(Context context, String memberId) {
        prefs(context).edit().putString("member_id", memberId).apply();
    }

    public static void saveUserInfo(Context context, LoginResult info) {
        // One editor writes all six keys together. auth_keys is not touched, so keys saved earlier
        // survive a new login.
        prefs(context).edit()
                .putString("member_id", info.memberId)
                .putString("token", info.token)
                .putString("name", info.name)
                .putString("school", info.school)
                .putString("school_code", info.schoolCode)
                .putString("gubun", info.gubun)
                .apply();
    }
}
