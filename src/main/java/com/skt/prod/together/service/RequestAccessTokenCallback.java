/*
 * Handles the reply to a cid-path token request started by RequestAccessTokenRunnable and reports
 * the outcome to that runnable's AccessTokenManager. Transport errors and non-zero header retCodes
 * go to onAuthResponseFailed. On success it updates the terms, cid, TID login flag and account
 * state, then passes the token fields to onAuthResponseSucceed.
 */
package com.skt.prod.together.service;

import com.skt.prod.together.R;
import com.skt.prod.together.application.TRTCGroupApplication;
import com.skt.prod.together.service.api.GetAccessTokenRequest;
import com.skt.prod.together.service.api.TokenResponse;
import com.skt.prod.together.utils.AndroidUtils;
import com.skt.trtc.TrtcLog;

final class RequestAccessTokenCallback extends TServiceCallback<TokenResponse> {
        final RequestAccessTokenRunnable runnable;
        final GetAccessTokenRequest request;

        RequestAccessTokenCallback(RequestAccessTokenRunnable runnable, GetAccessTokenRequest request) {
            this.runnable = runnable;
            this.request = request;
        }

        @Override
        public void handleError(retrofit2.Call<TokenResponse> call, int errorCode) {
            runnable.manager.onAuthResponseFailed(errorCode, -1);
        }

        @Override
        public void handleSuccess(retrofit2.Call<TokenResponse> call, retrofit2.Response<TokenResponse> response) {
            TrtcLog.debug("AccessTokenManager", "requestAccessToken onServiceResponse: cid: " + runnable.cid + ", response: " + response);
            if (response.body().header.retCode != 0) {
                runnable.manager.onAuthResponseFailed(0, response.body().header.retCode);
                return;
            }
            if (TermsManager.getInstance().isAuthorized()) {
                TermsManager.getInstance().reset();
            }
            // Saved whenever it is non-null, even if isValidCid rejected it and it was left out of
            // the request.
            if (runnable.cid != null) {
                ProfileManager.getInstance().saveCid(runnable.cid);
            }
            if (request.body.activeAccount == 1) {
                AndroidUtils.showShortToastRes(TRTCGroupApplication.getInstance(), R.string.account_has_activated);
            }
            // Only forced requests clear TID_LOGIN_PROGRESSING, which lifts the guard that makes
            // non-forced requests fail with retCode 30010.
            if (runnable.force) {
                runnable.manager.setTidLoginInProgress(0);
            }
            final TokenResponse.TokenBody body = response.body().body;
            runnable.manager.onAuthResponseSucceed(body.deviceIdLong, body.userId, body.authId, body.accessToken,
                    body.sub, body.accessTokenExpireYmdt);
        }
    }
