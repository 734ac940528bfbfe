/*
 * Handles the server's reply to the SetRoomConfig request sent by ServerAutoAcceptSetter. Only on
 * success does it write the requested values into the account-level preference keys.
 */
package com.skt.prod.together.service;

import android.content.SharedPreferences;

import com.skt.prod.together.service.api.BaseResponse;

class ServerAutoAcceptCallback extends TServiceCallback<BaseResponse> {

    final ServerAutoAcceptSetter setter;
    final int retCode;

    ServerAutoAcceptCallback(final ServerAutoAcceptSetter setter, final int retCode) {

        this.setter = setter;
        this.retCode = retCode;
    }

    /**
     * A transport or HTTP error reports the token step's retCode. A non-zero header code in
     * handleSuccess reports that code instead.
     */
    @Override
    public void handleError(retrofit2.Call<BaseResponse> call, int code) {
        setter.roomConfigManager.notifyResult(setter.listener, false, retCode);
    }

    @Override
    public void handleSuccess(retrofit2.Call<BaseResponse> call, retrofit2.Response<BaseResponse> response) {

        int errorCode = response.body().header.retCode;

        if (errorCode != 0) {
            setter.roomConfigManager.notifyResult(setter.listener, false, errorCode);
            return;
        }

        SharedPreferences.Editor editor = setter.roomConfigManager.preferences.edit();

        // Turning off writes only the on flag, so the stored guest flag keeps its earlier value.
        if (!setter.isOn) {
            editor.putBoolean(RoomConfigManager.KEY_IS_AUTO_ACCEPT, false);

        } else {
            editor.putBoolean(RoomConfigManager.KEY_IS_AUTO_ACCEPT, true);
            editor.putBoolean(RoomConfigManager.KEY_IS_AUTO_ACCEPT_WITH_GUEST, setter.isWithGuest);
        }
        editor.apply();

        setter.roomConfigManager.notifyResult(setter.listener, true, errorCode);
    }
}
