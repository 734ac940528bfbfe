/*
 * Fetches the account-level AUTO_ACCEPT setting from the server and copies it into
 * RoomConfigManager's shared preferences. AccessTokenManager calls onResult with a token, and
 * onResult sends a GetRoomConfig request. RoomConfigSyncCallback passes a good reply back to
 * processAutoAcceptResponse. Each path ends in a single notifyResult call on the manager's
 * listener, and success is reported only after the values are applied.
 */
package com.skt.prod.together.service;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.skt.prod.together.service.api.roomconfig.GetRoomConfigRequest;
import com.skt.prod.together.service.api.roomconfig.GetRoomConfigResponse;
import com.skt.prod.together.service.api.roomconfig.RoomConfigItem;

import java.util.List;

class AutoAcceptFetcher implements AccessTokenManager.TokenListener {

    /**
     * Also read by RoomConfigSyncCallback when the HTTP call fails.
     */
    final RoomConfigManager roomConfigManager;
    final RoomConfigManager.RoomConfigListener listener;

    AutoAcceptFetcher(final RoomConfigManager roomConfigManager, final RoomConfigManager.RoomConfigListener listener) {

        this.roomConfigManager = roomConfigManager;
        this.listener = listener;
    }

    /**
     * Called from RoomConfigSyncCallback.handleSuccess, so the body is non-null: TServiceCallback
     * checks that before handleSuccess.
     */
    final void processAutoAcceptResponse(retrofit2.Response<GetRoomConfigResponse> response) {

        int errorCode = response.body().header.retCode;

        if (errorCode != 0) {
            roomConfigManager.notifyResult(listener, false, errorCode);
            return;
        }

        List<RoomConfigItem> configList = response.body().body.configList;

        // A missing or empty list counts as a failure even though the header code is 0, so the
        // listener gets false with retCode 0.
        if (configList == null || configList.size() == 0) {
            roomConfigManager.notifyResult(listener, false, errorCode);
            return;
        }

        // Items with other names are skipped. If no item is AUTO_ACCEPT, nothing is written and
        // the result is still success. Each matching item is applied in turn, so a later one
        // overwrites an earlier one.
        for (RoomConfigItem configItem : configList) {

            if (!TextUtils.equals(configItem.funcName, "AUTO_ACCEPT")) {
                continue;
            }

            String configValue = configItem.funcValue;

            if (TextUtils.isEmpty(configValue)) {
                roomConfigManager.notifyResult(listener, false, errorCode);
                return;
            }

            SharedPreferences.Editor editor = roomConfigManager.preferences.edit();

            // This mapping is the reverse of encodeAutoAccept. "0" sets only the on flag to false
            // and leaves the guest flag as it was, "1" gives on with guest, and "2" gives on
            // without guest.
            if (configValue.equals(RoomConfigManager.Values.AUTO_ACCEPT_OFF)) {
                editor.putBoolean(RoomConfigManager.KEY_IS_AUTO_ACCEPT, false);

            } else {
                editor.putBoolean(RoomConfigManager.KEY_IS_AUTO_ACCEPT, true);

                if (configValue.equals(RoomConfigManager.Values.AUTO_ACCEPT_ON_WITH_GUEST)) {
                    editor.putBoolean(RoomConfigManager.KEY_IS_AUTO_ACCEPT_WITH_GUEST, true);

                } else if (configValue.equals(RoomConfigManager.Values.AUTO_ACCEPT_ON)) {
                    editor.putBoolean(RoomConfigManager.KEY_IS_AUTO_ACCEPT_WITH_GUEST, false);

                } else {
                    // An unknown value returns before apply, so the staged true for the on flag is
                    // dropped and the stored preferences stay as they were.
                    roomConfigManager.notifyResult(listener, false, errorCode);
                    return;
                }
            }
            editor.apply();
        }
        roomConfigManager.notifyResult(listener, true, errorCode);
    }

    @Override
    public void onResult(boolean success, String accessToken, int errorCode, int retCode) {
        // retCode from the token step travels into the callback, so an HTTP failure is reported
        // with it rather than with the HTTP status.
        if (success) {
            GetRoomConfigRequest getRoomConfigRequest = new GetRoomConfigRequest();
            AuthManager.getInstance().fillAuthInfo(getRoomConfigRequest, accessToken);
            getRoomConfigRequest.body.userId = AuthManager.getInstance().getUserId();

            ApiManager.getInstance().getApi().getRoomConfig(getRoomConfigRequest).enqueue(new RoomConfigSyncCallback(this, retCode));

        } else {
            roomConfigManager.notifyResult(listener, false, retCode);
        }
    }
}
