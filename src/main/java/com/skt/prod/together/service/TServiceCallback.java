package com.skt.prod.together.service;

import com.skt.prod.together.application.StartStateManager;
import com.skt.trtc.TrtcLog;

/**
 * Only a non-null response with a code from 200 to 299 counts as success. Otherwise handleError
 * gets the response code, or 0 with no response, or -19291 when the call itself failed.
 */
public abstract class TServiceCallback<T> implements i.d_2<T> {

    public TServiceCallback() {
    }

    public abstract void handleError(i.b_2<T> call, int code);

    public abstract void handleSuccess(i.b_2<T> call, i.l<T> response);

    public static void handleSessionError(int errorCode) {
        // These two codes reset start state; callers still handle the code themselves.
        if (errorCode == 16000 || errorCode == 30018) {
            StartStateManager.getInstance().reset(true);
        }
    }

    private boolean isSuccessfulResponse(i.l<T> response) {
        return response != null && response.a() != null && response.b() >= 200 && response.b() < 300;
    }

    @Override
    public void a(i.b_2<T> call, i.l<T> response) {

        if (isSuccessfulResponse(response)) {
            handleSuccess(call, response);

        } else {
            if (response == null) {
                TrtcLog.error("TServiceCallback","Recv Error");
                handleError(call, 0);

            } else {
                TrtcLog.error("TServiceCallback","Recv Error. code: " + response.b());
                handleError(call, response.b());

            }
        }
    }

    @Override
    public void b(i.b_2<T> call, Throwable t) {

        TrtcLog.error("TServiceCallback", call + ", t: " + t);
        // Drops the cached API before reporting the failure.
        ApiManager.getInstance().clearApi();
        handleError(call, -19291);
    }
}
