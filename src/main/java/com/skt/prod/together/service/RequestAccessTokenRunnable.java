package com.skt.prod.together.service;

import android.util.Log;

import com.skt.prod.together.nugu.NuguManager;
import com.skt.prod.together.service.api.GetAccessTokenRequest;
import com.skt.prod.together.utils.AndroidUtils;
import com.skt.trtc.TrtcLog;
import com.skt.trtc.utils.CommonUtils;

/**
 * Main-thread body of a non-corporate token request. It follows the same queueing rules as the
 * corporate path but builds a GetAccessTokenRequest from MDN and SMS data.
 */
final class RequestAccessTokenRunnable implements Runnable {
        final AccessTokenManager outer;
        final AccessTokenManager.TokenListener listener;
        final boolean force;
        final String cid;
        final boolean isRefresh;

        RequestAccessTokenRunnable(final AccessTokenManager outer, final AccessTokenManager.TokenListener listener, final boolean force, final String cid, final boolean isRefresh) {
            this.outer = outer;
            this.listener = listener;
            this.force = force;
            this.cid = cid;
            this.isRefresh = isRefresh;
        }

        @Override
        public void run() {
            // Listeners are added once. If a request is running they wait on it, and a forced
            // caller is also saved for replay.
            if (!outer.listeners.contains(listener)) {
                outer.listeners.add(listener);
            }
            if (outer.requestInProgress) {
                if (force) {
                    Log.i("AccessTokenManager", "save ForceRequestParams cid: " + cid + ", listener: " + listener);
                    outer.pendingForceRequest = new AccessTokenManager.ForceRequestParams(isRefresh, cid, listener);
                }
                return;
            }

            // force skips the expiry check; a still-valid token is returned without a network
            // call.
            if (outer.isAccessTokenExpired() || force) {
                outer.requestInProgress = true;

                final GetAccessTokenRequest request = new GetAccessTokenRequest();

                // A forced request is expected to carry a valid cid.
                if (force && !ProfileManager.isValidCid(cid)) {
                    TrtcLog.error("AccessTokenManager", "force request MUST have cid value.");
                    CommonUtils.assertCondition(false);
                }

                // A null or invalid cid leaves the request's cid unset.
                if (ProfileManager.isValidCid(cid)) {
                    request.body.cid = cid;
                }

                request.body.mdn = AuthManager.getInstance().getMyMdn();
                // buildDeviceKey falls back to the app UID when the MDN is empty.
                request.body.deviceId = AuthManager.getInstance().buildDeviceKey(AuthManager.getInstance().getMyMdn());
                if (AndroidUtils.isTablet()) {
                    request.body.deviceType = 2;
                    if (NuguManager.getInstance().isNuguDevice()) {
                        request.body.deviceType = 3;
                    }
                }
                // These default to 0 and an empty string when no SMS verification has been stored.
                request.body.smsCheckReqId = outer.prefs.getLong("SMS_CHECK_REQ_ID", 0L);
                request.body.mdnId = outer.prefs.getString2("MDN_ID", "");
                request.body.authKey = TidInfoManager.getInstance().getAuthKey();
                request.body.idToken = ZalviTiaClientManager.getInstance().getUserId();
                final String accessToken = ZalviTiaClientManager.getInstance().getAccessToken();
                if (accessToken != null) {
                    request.body.accessToken = accessToken;
                }
                if (ZalviTiaClientManager.getInstance().isSchool()) {
                    request.body.gwangjuUserId = ZalviTiaClientManager.getInstance().getGwangjuClient().getMemberId();
                }
                request.body.version = outer.getSubscriptionToken();
                request.body.serviceTermsList = outer.getTokenList();
                request.body.isSimpleAccount = ZalviTiaClientManager.getInstance().isZalviTiaOnly() ? 1 : 0;
                // Consumed here so the value goes out with exactly one request.
                if (outer.nextActiveAccount >= 0) {
                    request.body.activeAccount = outer.nextActiveAccount;
                    outer.nextActiveAccount = -1;
                }

                // The callback keeps this runnable for its cid and force flag.
                ApiManager.getInstance().getApi().getAccessToken(request).enqueue(new RequestAccessTokenCallback(this, request));
            } else { // if Valid access token exists
                outer.notifyListeners(true, outer.prefs.getString2("ACCESS_TOKEN", ""), 0, 0);
            }
        }
    }
