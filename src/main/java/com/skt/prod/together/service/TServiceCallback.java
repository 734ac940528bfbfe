/*
 * Splits Retrofit replies into handleSuccess and handleError, so subclasses see only 2xx responses
 * with a body in handleSuccess. Every other outcome reaches handleError with a code.
 */
package com.skt.prod.together.service;

import com.skt.prod.together.application.StartStateManager;
import com.skt.trtc.TrtcLog;

public abstract class TServiceCallback<T> implements retrofit2.Callback<T> {

    public TServiceCallback() {
    }

    public abstract void handleError(retrofit2.Call<T> call, int code);

    public abstract void handleSuccess(retrofit2.Call<T> call, retrofit2.Response<T> response);

    /**
     * Resets StartStateManager for either of two header codes. Subclasses call it themselves with
     * the reply's retCode.
     */
    public static void handleSessionError(int errorCode) {
        if (errorCode == 16000 || errorCode == 30018) {
            StartStateManager.getInstance().reset(true);
        }
    }

    /**
     * For example, a 204 reply with no body fails this check and goes to handleError with 204, and
     * a 404 goes there with 404. A null response gets code 0.
     */
    private boolean isSuccessfulResponse(retrofit2.Response<T> response) {
        return response != null && response.body() != null && response.code() >= 200 && response.code() < 300;
    }

    @Override
    public void onResponse(retrofit2.Call<T> call, retrofit2.Response<T> response) {

        if (isSuccessfulResponse(response)) {
            handleSuccess(call, response);

        } else {
            if (response == null) {
                TrtcLog.error("TServiceCallback","Recv Error");
                handleError(call, 0);

            } else {
                TrtcLog.error("TServiceCallback","Recv Error. code: " + response.code());
                handleError(call, response.code());

            }
        }
    }

    /**
     * After a transport failure, the shared API instance in ApiManager is cleared before
     * handleError gets the fixed code -19291.
     */
    @Override
    public void onFailure(retrofit2.Call<T> call, Throwable t) {

        TrtcLog.error("TServiceCallback", call + ", t: " + t);
        ApiManager.getInstance().clearApi();
        handleError(call, -19291);
    }
}
