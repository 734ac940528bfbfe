/*
 * Receives the GetRoomConfig HTTP reply for an AutoAcceptFetcher and hands a good one to
 * processAutoAcceptResponse.
 */
package com.skt.prod.together.service;

import com.skt.prod.together.service.api.roomconfig.GetRoomConfigResponse;

class RoomConfigSyncCallback extends TServiceCallback<GetRoomConfigResponse> {

    final AutoAcceptFetcher autoAcceptFetcher;
    final int retCode;

    RoomConfigSyncCallback(final AutoAcceptFetcher autoAcceptFetcher, int retCode) {

        this.autoAcceptFetcher = autoAcceptFetcher;
        this.retCode = retCode;
    }

    /**
     * Transport and HTTP failures are reported with the retCode saved from the token step; the
     * HTTP code is not passed on.
     */
    @Override
    public void handleError(retrofit2.Call<GetRoomConfigResponse> call, int code) {
        autoAcceptFetcher.roomConfigManager.notifyResult(autoAcceptFetcher.listener, false, retCode);
    }

    @Override
    public void handleSuccess(retrofit2.Call<GetRoomConfigResponse> call, retrofit2.Response<GetRoomConfigResponse> response) {
        autoAcceptFetcher.processAutoAcceptResponse(response);
    }
}
