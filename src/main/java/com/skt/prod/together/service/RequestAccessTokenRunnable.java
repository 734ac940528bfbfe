/*
 * Main-thread step of the cid-path token request, posted by
 * AccessTokenManager.requestAccessTokenForCid. It registers the listener and defers to a running
 * request, saving its params when forced. Otherwise it answers from the cached token or builds a
 * GetAccessTokenRequest and sends it with RequestAccessTokenCallback. The request is filled from
 * AuthManager, TidInfoManager, ZalviTiaClientManager and the shared prefs. It reads and writes
 * AccessTokenManager's package-private state directly, so it relies on running on the main thread
 * like every other access to that state.
 */
package com.skt.prod.together.service;

import android.util.Log;

import com.skt.prod.together.nugu.NuguManager;
import com.skt.prod.together.service.api.GetAccessTokenRequest;
import com.skt.prod.together.utils.AndroidUtils;
import com.skt.trtc.TrtcLog;
import com.skt.trtc.utils.CommonUtils;

final class RequestAccessTokenRunnable implements Runnable {
        final AccessTokenManager manager;
        final AccessTokenManager.TokenListener listener;
        final boolean force;
        final String cid;
        final boolean isRefresh;

        RequestAccessTokenRunnable(final AccessTokenManager manager, final AccessTokenManager.TokenListener listener, final boolean force, final String cid, final boolean isRefresh) {
            this.manager = manager;
            this.listener = listener;
            this.force = force;
            this.cid = cid;
            this.isRefresh = isRefresh;
        }

        @Override
        public void run() {
            // Adds skip duplicates, so a listener that asks twice before a result is called only
            // once.
            if (!manager.listeners.contains(listener)) {
                manager.listeners.add(listener);
            }
            // While busy the listener waits for the running request's result. A forced call also
            // saves its cid and mode so the token is fetched again afterwards.
            if (manager.requestInProgress) {
                if (force) {
                    Log.i("AccessTokenManager", "save ForceRequestParams cid: " + cid + ", listener: " + listener);
                    manager.pendingForceRequest = new AccessTokenManager.ForceRequestParams(isRefresh, cid, listener);
                }
                return;
            }

            if (manager.isAccessTokenExpired() || force) {
                manager.requestInProgress = true;

                final GetAccessTokenRequest request = new GetAccessTokenRequest();

                // A forced request must carry a valid cid, enforced by assertion. An invalid cid
                // is never put into the request.
                if (force && !ProfileManager.isValidCid(cid)) {
                    TrtcLog.error("AccessTokenManager", "force request MUST have cid value.");
                    CommonUtils.assertCondition(false);
                }

                if (ProfileManager.isValidCid(cid)) {
                    request.body.cid = cid;
                }

                // getMyMdn can reset the start state when no MDN is stored on a non-Nugu device.
                request.body.mdn = AuthManager.getInstance().getMyMdn();
                request.body.deviceId = AuthManager.getInstance().buildDeviceKey(AuthManager.getInstance().getMyMdn());
                if (AndroidUtils.isTablet()) {
                    request.body.deviceType = 2;
                    if (NuguManager.getInstance().isNuguDevice()) {
                        request.body.deviceType = 3;
                    }
                }
                // These values were stored by AuthManager during sign-up; a missing id sends 0 and
                // a missing MDN_ID an empty string.
                request.body.smsCheckReqId = manager.prefs.getLong("SMS_CHECK_REQ_ID", 0L);
                request.body.mdnId = manager.prefs.getString2("MDN_ID", "");
                request.body.authKey = TidInfoManager.getInstance().getAuthKey();
                request.body.idToken = ZalviTiaClientManager.getInstance().getUserId();
                // The ZalviTia access token and the school user token are added only when present
                // for the current client.
                final String accessToken = ZalviTiaClientManager.getInstance().getAccessToken();
                if (accessToken != null) {
                    request.body.accessToken = accessToken;
                }
                if (ZalviTiaClientManager.getInstance().isSchool()) {
                    request.body.gwangjuUserId = ZalviTiaClientManager.getInstance().getGwangjuClient().getUserToken();
                }
                request.body.version = manager.getSubscriptionToken();
                request.body.serviceTermsList = manager.getTokenList();
                request.body.isSimpleAccount = ZalviTiaClientManager.getInstance().isZalviTiaOnly() ? 1 : 0;
                // One-shot value set by setNextActiveAccount and consumed here. The callback shows
                // the activation toast when it was 1.
                if (manager.nextActiveAccount >= 0) {
                    request.body.activeAccount = manager.nextActiveAccount;
                    manager.nextActiveAccount = -1;
                }

                ApiManager.getInstance().getApi().getAccessToken(request).enqueue(new RequestAccessTokenCallback(this, request));
            } else { // if Valid access token exists
                manager.notifyListeners(true, manager.prefs.getString2("ACCESS_TOKEN", ""), 0, 0);
            }
        }
    }
