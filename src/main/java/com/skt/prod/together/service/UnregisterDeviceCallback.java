/*
 * Turns the device-unregistration reply into a single true or false for the
 * RegisterPushTokenListener held by the token listener.
 */
package com.skt.prod.together.service;

import com.skt.prod.together.service.api.BaseResponse;

class UnregisterDeviceCallback extends TServiceCallback<BaseResponse> {

    final UnregisterDeviceTokenListener tokenListener;

    UnregisterDeviceCallback(UnregisterDeviceTokenListener tokenListener) {
        this.tokenListener = tokenListener;
    }

    @Override
    public void handleError(retrofit2.Call<BaseResponse> call, int code) {
        tokenListener.listener.onResult(false);
    }

    @Override
    public void handleSuccess(retrofit2.Call<BaseResponse> call, retrofit2.Response<BaseResponse> response) {
        // The session codes are handled first. Any non-zero header code then counts as failure, as
        // do transport and HTTP errors.
        TServiceCallback.handleSessionError(response.body().header.retCode);

        if (response.body().header.retCode != 0) {
            tokenListener.listener.onResult(false);
            return;
        }
        tokenListener.listener.onResult(true);
    }
}
