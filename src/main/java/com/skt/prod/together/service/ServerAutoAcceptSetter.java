/*
 * Holds one pending account-level AUTO_ACCEPT change. The target flags and listener are fixed at
 * construction, and ServerAutoAcceptCallback reads them later through this object.
 */
package com.skt.prod.together.service;

import com.skt.prod.together.service.api.roomconfig.RoomConfigItem;
import com.skt.prod.together.service.api.roomconfig.SetRoomConfigRequest;

/**
 * Sends the account-level AUTO_ACCEPT value once an access token is available. Local keys are
 * written only after the server accepts, in ServerAutoAcceptCallback.
 */
class ServerAutoAcceptSetter implements AccessTokenManager.TokenListener {

    final RoomConfigManager roomConfigManager;
    final RoomConfigManager.RoomConfigListener listener;
    final boolean isOn;
    final boolean isWithGuest;


    ServerAutoAcceptSetter(final RoomConfigManager roomConfigManager, final RoomConfigManager.RoomConfigListener listener, final boolean isOn, final boolean isWithGuest) {

        this.roomConfigManager = roomConfigManager;
        this.listener = listener;
        this.isOn = isOn;
        this.isWithGuest = isWithGuest;
    }

    @Override
    public void onResult(boolean success, String accessToken, int errorCode, int retCode) {
        // A failed token step reports its retCode and sends nothing.
        if (!success) {
            roomConfigManager.notifyResult(listener, false, retCode);
            return;
        }

        SetRoomConfigRequest setRoomConfigRequest = new SetRoomConfigRequest();
        AuthManager.getInstance().fillAuthInfo(setRoomConfigRequest, accessToken);
        setRoomConfigRequest.body.userId = AuthManager.getInstance().getUserId();

        // The request carries a single AUTO_ACCEPT item. For example, isOn true with isWithGuest
        // false is sent as "2", and isOn false is sent as "0" whatever isWithGuest holds.
        RoomConfigItem autoAccept = new RoomConfigItem();
        autoAccept.funcName = "AUTO_ACCEPT";
        autoAccept.funcValue = roomConfigManager.encodeAutoAccept(isOn, isWithGuest);
        setRoomConfigRequest.body.configList.add(autoAccept);
        // retCode from the token step is kept so the callback can report it if the HTTP call
        // fails.
        ApiManager.getInstance().getApi().setRoomConfig(setRoomConfigRequest).enqueue(new ServerAutoAcceptCallback(this, retCode));
    }
}
