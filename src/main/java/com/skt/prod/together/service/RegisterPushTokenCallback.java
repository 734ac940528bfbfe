package com.skt.prod.together.service;

import com.skt.prod.together.service.api.BaseResponse;

/**
 * Reports the unregister outcome to the caller's listener. It reports true only when the response
 * is accepted and the header error code is zero. Session error codes reset start state before the
 * result is reported.
 */
class RegisterPushTokenCallback extends TServiceCallback<BaseResponse> {

    final PushKeyListener pushKeyListener;

    RegisterPushTokenCallback(PushKeyListener pushKeyListener) {
        this.pushKeyListener = pushKeyListener;
    }

    @Override
    public void handleError(i.b_2<BaseResponse> call, int code) {
        pushKeyListener.listener.onResult(false);
    }

    @Override
    public void handleSuccess(i.b_2<BaseResponse> call, i.l<BaseResponse> response) {
        TServiceCallback.handleSessionError(response.a().header.errorCode);

        if (response.a().header.errorCode != 0) {
            pushKeyListener.listener.onResult(false);
            return;
        }
        pushKeyListener.listener.onResult(true);
    }
}
