/*
 * Keeps the AUTO_ACCEPT room setting in two pairs of private preferences: account-level keys
 * synced with the server, and session keys synced with an open GroupSession. updateAutoAccept
 * reads the setting from the session when one is given, or otherwise from the server through
 * AutoAcceptFetcher. setAutoAccept writes it the same two ways, using ServerAutoAcceptSetter for
 * the server. Readers such as isAutoAccept and getAutoAcceptLabel pick a pair by useSessionConfig.
 * Results reach the caller's listener through notifyResult on the main thread.
 */
package com.skt.prod.together.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.skt.prod.together.R;
import com.skt.prod.together.application.TRTCGroupApplication;
import com.skt.trtc.TrtcLog;
import com.skt.trtc.session.GroupSession;
import com.skt.trtc.utils.ThreadUtils2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoomConfigManager {

    private static final String TAG = "RoomConfigManager";

    public interface RoomConfigListener {
        public void onResult(boolean success, int retCode);
    }

    /**
     * Opened from the application instance when the manager is built; the helper classes read and
     * write this same file.
     */
    final SharedPreferences preferences = getAppContext().getSharedPreferences(TAG, Context.MODE_PRIVATE);

    /**
     * Wire values of AUTO_ACCEPT, used both in the server config list and in the session JSON.
     */
    public static class Values {
        public static final String AUTO_ACCEPT_ON = "2";
        public static final String AUTO_ACCEPT_ON_WITH_GUEST = "1";
        public static final String AUTO_ACCEPT_OFF = "0";
    }

    /**
     * Maps the two flags to a wire value. Off gives "0" whatever isGood is, on with isGood gives
     * "1", and on without it gives "2"; for example, (true, false) gives "2".
     */
    final String encodeAutoAccept(boolean on, boolean isGood) {

        if (!on) {
            return Values.AUTO_ACCEPT_OFF;
        }

        if (isGood) {
            return Values.AUTO_ACCEPT_ON_WITH_GUEST;
        } else {
            return Values.AUTO_ACCEPT_ON;
        }
    }

    /**
     * A null session means the account-level setting from the server.
     */
    public void updateAutoAccept(final GroupSession groupSession, final RoomConfigListener listener) {

        TrtcLog.debug(TAG, "groupSession: " + groupSession);
        if (groupSession != null) {
            fetchAutoAcceptFromGroupSession(groupSession, listener);
        } else {
            fetchAutoAcceptFromServer(listener);
        }
    }

    private void fetchAutoAcceptFromServer(final RoomConfigListener listener) {

        TrtcLog.debug(TAG, "");
        AccessTokenManager.getInstance().requestAccessToken(new AutoAcceptFetcher(this, listener));
    }


    private void fetchAutoAcceptFromGroupSession(final GroupSession groupSession, final RoomConfigListener listener) {

        groupSession.getRoomConfig(new GroupSession.RoomConfigCallback() {

            @Override
            public void onRoomConfig(int retCode, String configListJsonArray) {
                try {
                    // Expects an array of objects that each have FUNC_VALUE. FUNC_NAME is not
                    // checked, so every element is read as the AUTO_ACCEPT value. A missing
                    // FUNC_VALUE or bad JSON throws JSONException and reports failure with the
                    // session's retCode.
                    JSONArray jsonAutoAccepts = new JSONArray(configListJsonArray);
                    TrtcLog.debug(TAG, "fetchAutoAcceptToSession onResult configListJsonArray: " + configListJsonArray);

                    // An empty array reports failure and leaves the session keys as they were.
                    if (jsonAutoAccepts.length() == 0) {
                        notifyResult(listener, false, retCode);
                        return;
                    }

                    for (int index = 0; index < jsonAutoAccepts.length(); index++) {

                        JSONObject config = jsonAutoAccepts.getJSONObject(index);
                        String configValue = config.getString("FUNC_VALUE");

                        SharedPreferences.Editor editor = preferences.edit();

                        // Uses the same mapping as the server path, but writes to the session
                        // keys. "0" leaves the session guest flag unchanged. An unknown value
                        // returns before apply and drops the staged on flag, while elements
                        // applied earlier in the loop stay written.
                        if (configValue.equals(Values.AUTO_ACCEPT_OFF)) {
                            editor.putBoolean(KEY_IS_AUTO_ACCEPT_ON_SESSION, false);

                        } else {
                            editor.putBoolean(KEY_IS_AUTO_ACCEPT_ON_SESSION, true);

                            if (configValue.equals(Values.AUTO_ACCEPT_ON_WITH_GUEST)) {
                                editor.putBoolean(KEY_IS_AUTO_ACCEPT_WITH_GUEST_ON_SESSION, true);

                            } else if (configValue.equals(Values.AUTO_ACCEPT_ON)) {
                                editor.putBoolean(KEY_IS_AUTO_ACCEPT_WITH_GUEST_ON_SESSION, false);
                            } else {
                                notifyResult(listener, false, retCode);
                                return;
                            }
                        }
                        editor.apply();
                    }
                    notifyResult(listener, true, retCode);

                } catch (JSONException e) {
                    e.printStackTrace();
                    TrtcLog.error(TAG, e.toString());

                    notifyResult(listener, false, retCode);
                }
            }
        });
    }

    private Context getAppContext() {
        return TRTCGroupApplication.getInstance2();
    }

    /**
     * Clears the account and session keys alike, so the getters fall back to their defaults: off,
     * and with guest.
     */
    public void clearAutoAccept() {
        preferences.edit().clear().apply();
    }

    static final String KEY_IS_AUTO_ACCEPT = "IS_AUTO_ACCEPT";
    static final String KEY_IS_AUTO_ACCEPT_WITH_GUEST = "IS_AUTO_ACCEPT_WITH_GUEST";

    static final String KEY_IS_AUTO_ACCEPT_ON_SESSION = "IS_AUTO_ACCEPT_ON_SESSION";
    static final String KEY_IS_AUTO_ACCEPT_WITH_GUEST_ON_SESSION = "IS_AUTO_ACCEPT_WITH_GUEST_ON_SESSION";




    /**
     * Resource ids of the labels that getAutoAcceptLabel returns for the two on states.
     */
    public interface IKeys {
        int logged_in_participants = R.string.logged_in_participants;
        int all_participants = R.string.all_participants;
    }

    /**
     * Returns a string resource id. On with guest gives all_participants, on without guest gives
     * logged_in_participants, and off gives R.string.off whatever the guest flag holds.
     */
    public int getAutoAcceptLabel(boolean useSessionConfig) {

        if (isAutoAccept(useSessionConfig)) {
            if (isAutoAcceptWithGuest(useSessionConfig)) {
                return IKeys.all_participants;
            } else {
                return IKeys.logged_in_participants;
            }
        } else {
            return R.string.off;
        }
    }

    public boolean isAutoAccept(boolean useSessionConfig) {

        if (useSessionConfig) {
            return preferences.getBoolean(KEY_IS_AUTO_ACCEPT_ON_SESSION, false);
        }
        return preferences.getBoolean(KEY_IS_AUTO_ACCEPT, false);
    }


    public boolean isAutoAcceptWithGuest(boolean useSessionConfig) { // 미가입자 참여

        // Defaults to true when never written, unlike isAutoAccept, which defaults to false.
        if (useSessionConfig) {
            return preferences.getBoolean(KEY_IS_AUTO_ACCEPT_WITH_GUEST_ON_SESSION, true);
        }
        return preferences.getBoolean(KEY_IS_AUTO_ACCEPT_WITH_GUEST, true);
    }

    public void setAutoAccept(boolean isAutoAccept, boolean isAutoAcceptGuest, GroupSession groupSession, RoomConfigListener listener) { // isOn, isOnWithGuest

        TrtcLog.debug(TAG, "isOn: " + isAutoAccept + ", isWithGuest: " + isAutoAcceptGuest + ", groupSession: " + groupSession);

        if (groupSession != null) { // 방에서 설정
            saveAutoAcceptToSession(groupSession, isAutoAccept, isAutoAcceptGuest, listener);
        } else {
            saveAutoAcceptToServer(isAutoAccept, isAutoAcceptGuest, listener);
        }
    }

    /**
     * Local keys change only after the server accepts the change, in ServerAutoAcceptCallback.
     */
    private void saveAutoAcceptToServer(final boolean isOn, final boolean isWithGuest, final RoomConfigListener listener) {

        AccessTokenManager.getInstance().requestAccessToken(new ServerAutoAcceptSetter(this, listener, isOn, isWithGuest));
    }

    /**
     * Writes the session keys and reports success with retCode 0 right after handing the JSON to
     * the session, without waiting for a reply from it. Only a JSON build error reports failure,
     * with -1. Unlike the server path, the guest flag is stored even when isOn is false.
     */
    private void saveAutoAcceptToSession(final GroupSession groupSession, final boolean isOn, final boolean isWithGuest, final RoomConfigListener listener) {

        try {
            JSONArray jsonArray = new JSONArray();

            JSONObject autoAccept = new JSONObject();
            autoAccept.put("FUNC_NAME", "AUTO_ACCEPT");
            autoAccept.put("FUNC_VALUE", encodeAutoAccept(isOn, isWithGuest));
            jsonArray.put(autoAccept);

            groupSession.setRoomConfig(jsonArray.toString());
            SharedPreferences.Editor sharedPreferencesEditor = preferences.edit();

            sharedPreferencesEditor.putBoolean(KEY_IS_AUTO_ACCEPT_ON_SESSION, isOn);
            sharedPreferencesEditor.putBoolean(KEY_IS_AUTO_ACCEPT_WITH_GUEST_ON_SESSION, isWithGuest);

            sharedPreferencesEditor.apply();

            notifyResult(listener, true, 0);
        } catch (JSONException e) {
            e.printStackTrace();
            TrtcLog.error(TAG, e.toString());
            notifyResult(listener, false, -1);
        }
    }

    /**
     * A null listener only logs. Otherwise onResult is posted to the main thread, so the listener
     * runs there whichever thread produced the result.
     */
    final void notifyResult(final RoomConfigListener listener, final boolean result, final int retCode) {

        TrtcLog.debug(TAG, "success: " + result + ", retCode: " + retCode);
        if (listener == null) {
            return;
        }

        ThreadUtils2.runOnMainThread(new Runnable() {

            @Override
            public void run() {
                listener.onResult(result, retCode);
            }
        });
    }
}
