/*
 * Obtains the access token for the signed-in account, caches it in the encrypted store shared with
 * AuthManager, and hands it to waiting listeners. Callers enter through
 * requestAccessTokenWithOptions, which picks the corporate path (a GetAccessToken2 call built
 * inline) or the cid path (RequestAccessTokenRunnable with RequestAccessTokenCallback). Both paths
 * run on the main thread, register the listener, and then either answer at once from a still-valid
 * stored token or start one network request. Only one request runs at a time, guarded by
 * requestInProgress. A forced request that arrives meanwhile is parked in pendingForceRequest and
 * resent when the running one finishes, and the finished result is then dropped. Results land in
 * onAuthResponseSucceed or onAuthResponseFailed, which store the token fields and then notify and
 * clear every queued listener.
 */
package com.skt.prod.together.service;

import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.skt.prod.together.R;
import com.skt.prod.together.application.EncryptedPreferenceManager;
import com.skt.prod.together.application.StartStateManager;
import com.skt.prod.together.application.TRTCGroupApplication;
import com.skt.prod.together.nugu.NuguManager;
import com.skt.prod.together.service.api.GetAccessToken2Request;
import com.skt.prod.together.service.api.LoginResponse;
import com.skt.prod.together.service.api.ServiceTerms;
import com.skt.prod.together.utils.AndroidUtils;
import com.skt.trtc.TrtcLog;
import com.skt.trtc.utils.CommonUtils;
import com.skt.trtc.utils.ThreadUtils2;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AccessTokenManager {
    /**
     * Written on the main thread and set while a token request is outstanding. Both response
     * handlers clear it first, so a pending forced request can be resent from there.
     */
    boolean requestInProgress;
    /**
     * Holds at most one forced request. A later force while busy overwrites an earlier one, but
     * the earlier listener stays in listeners and is answered by the next notification.
     */
    ForceRequestParams pendingForceRequest;
    /**
     * -1 means unset. A value of 0 or more is copied into the next built request's activeAccount
     * and then reset to -1, so it applies to one request only.
     */
    int nextActiveAccount = -1;

    /**
     * Snapshot of a forced request that arrived while another was running, replayed by
     * resendPendingForceRequest; cid is null when it came from the corporate path.
     */
    static class ForceRequestParams {
        private final boolean isRefresh;
        private final String cid;
        private final TokenListener listener;

        ForceRequestParams(boolean isRefresh, String cid, TokenListener listener) {
            this.isRefresh = isRefresh;
            this.cid = cid;
            this.listener = listener;
        }
    }

    /**
     * On success code and retCode are both 0. On failure accessToken is empty, code carries the
     * transport error code and retCode the server header code (-1 for transport failures).
     */
    public interface TokenListener {
        void onResult(boolean isAuthorized, String accessToken, int code, int retCode);
    }

    /**
     * Listeners waiting for the next result, touched only on the main thread. Adds skip
     * duplicates, and each notification empties the list, so a listener is called once per
     * registration.
     */
    final ArrayList<TokenListener> listeners = new ArrayList<>();
    /**
     * This is AuthManager's store, so the keys written here (USER_ID, AUTH_ID, ACCESS_TOKEN and
     * others) are the ones AuthManager reads back in getUserId, isLoggedIn and fillAuthInfo.
     */
    final EncryptedPreferenceManager prefs = AuthManager.getInstance().getPrefs();

    private AccessTokenManager() {
    }

    final void onAuthResponseSucceed(final long deviceIdLong, final String userId, final long authId, final String accessToken, final String sub, final String expireYmdt) {
        // Posted to the main thread, where every other read and write of requestInProgress,
        // pendingForceRequest and listeners happens.
        ThreadUtils2.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                requestInProgress = false;
                // A forced request queued during this one takes precedence. Nothing from this
                // response is saved, the queued request is sent, and its result is what the
                // listeners receive.
                if (pendingForceRequest != null) {
                    Log.i("AccessTokenManager", "onAuthResponseSucceed savedForceRequestParams is NOT NULL");
                    resendPendingForceRequest();
                    return;
                }
                Log.i("AccessTokenManager", "onAuthResponseSucceed " + "deviceIdLong: " + deviceIdLong + ", oldUserId: " + AuthManager.getInstance().getUserId() + ", newUserId " + userId);
                // All response fields are persisted before listeners run, so a listener calling
                // getAuthId, getUserId or isAccessTokenExpired sees the new values.
                AuthManager.getInstance().setDeviceIdLong(deviceIdLong);
                prefs.putString2("USER_ID", userId);
                prefs.putLong("AUTH_ID", authId);
                prefs.putString2("ACCESS_TOKEN", accessToken);
                // An empty sub keeps the previously stored value instead of overwriting it.
                if (!TextUtils.isEmpty(sub)) {
                    prefs.putString2("SUB", sub);
                }
                prefs.putString2("ACCESS_TOKEN_EXPIRE_YMDT", expireYmdt);
                notifyListeners(true, accessToken, 0, 0);
            }
        });
    }

    private void resendPendingForceRequest() {
        Log.i("AccessTokenManager", "savedForceRequestParams cid: " + pendingForceRequest.cid + ", listener: " + pendingForceRequest.listener);
        // The slot is cleared before resending. If it were left set, every later response would
        // find it and resend again without end.
        ForceRequestParams forceRequestParams = pendingForceRequest;
        pendingForceRequest = null;
        // force is true here, so the resent request skips both the expiry check and the TID login
        // guard in requestAccessTokenForCid.
        requestAccessTokenWithOptions(true, forceRequestParams.isRefresh, forceRequestParams.cid, forceRequestParams.listener);
    }

    private void requestAccessTokenForCid(boolean force, boolean isRefresh, String cid, TokenListener listener) {
        // A non-forced request while TID_LOGIN_PROGRESSING is 1 fails at once with retCode 30010,
        // which isCriticalAuthError lists. The queued listeners are dropped and the start state is
        // reset. The listener passed in here was never registered, so it gets no callback.
        if (!force && isTidLoginInProgress()) {
            TrtcLog.error("AccessTokenManager", "CRITICAL STATUS ERROR");
            onAuthResponseFailed(0, 30010);
            return;
        }
        TrtcLog.debug("AccessTokenManager", "requestAccessToken cid: " + cid);

        // Listener registration, the busy check and request building all happen inside
        // RequestAccessTokenRunnable on the main thread.
        ThreadUtils2.runOnMainThread(new RequestAccessTokenRunnable(this, listener, force, cid, isRefresh));
    }

    /**
     * Corporate counterpart of RequestAccessTokenRunnable. It uses the same listener registration,
     * busy check and expiry check, but builds a GetAccessToken2Request from the corporate client
     * and handles the response inline.
     */
    private void requestAccessTokenWithService(boolean force, boolean isRefresh, TokenListener listener) {
        TrtcLog.debug("AccessTokenManager", "force: " + force + ", isRefresh: " + isRefresh);
        ThreadUtils2.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (!listeners.contains(listener)) {
                    listeners.add(listener);
                }
                // While busy, the listener just waits for the running request's result. A forced
                // call also saves its params (with a null cid) so that a fresh token is fetched
                // afterwards.
                if (requestInProgress) {
                    if (force) {
                        Log.i("AccessTokenManager", "save ForceRequestParams listener: " + listener);
                        pendingForceRequest = new ForceRequestParams(isRefresh, null, listener);
                    }
                    return;
                }

                if (isAccessTokenExpired() || force) {
                    requestInProgress = true;

                    final GetAccessToken2Request request = new GetAccessToken2Request();
                    // deviceType is left at the request's default on phones. Tablets send 2, and 3
                    // when NuguManager reports a Nugu device.
                    if (AndroidUtils.isTablet()) {
                        request.body.deviceType = 2;
                        if (NuguManager.getInstance().isNuguDevice()) {
                            request.body.deviceType = 3;
                        }
                    }
                    request.body.authKey = ZalviTiaClientManager.getInstance().getCorporateClient().getAuthKey();
                    request.body.idToken = ZalviTiaClientManager.getInstance().getUserId();
                    request.body.version = getSubscriptionToken();
                    request.body.serviceTermsList = getTokenList();
                    // Only a refresh sends the stored deviceIdLong. The isRefreshRequest constant
                    // differs between the two modes.
                    if (isRefresh) {
                        request.body.isRefreshRequest = GetAccessToken2Request.defaultRequestMode;
                        request.body.deviceIdLong = AuthManager.getInstance().getDeviceIdLong();
                    } else {
                        request.body.isRefreshRequest = GetAccessToken2Request.requestCounter;
                    }
                    if (nextActiveAccount >= 0) {
                        request.body.activeAccount = nextActiveAccount;
                        nextActiveAccount = -1;
                    }
                    ApiManager.getInstance().getApi().getAccessToken2(request).enqueue(new TServiceCallback<LoginResponse>() {
                        @Override
                        public void handleSuccess(retrofit2.Call<LoginResponse> call, retrofit2.Response<LoginResponse> response) {
                            TrtcLog.debug("AccessTokenManager", "requestAccessToken onServiceResponse response: " + response);
                            // A non-zero header retCode goes to the failure path with code 0. This
                            // keeps transport errors (code) and server errors (retCode) apart.
                            if (response.body().header.retCode != 0) {
                                onAuthResponseFailed(0, response.body().header.retCode);
                                return;
                            }
                            // The agreed terms and their version went out in this request through
                            // getTokenList and getSubscriptionToken, so TermsManager is reset once
                            // the server accepts them.
                            if (TermsManager.getInstance().isAuthorized()) {
                                TermsManager.getInstance().reset();
                            }
                            if (request.body.activeAccount == 1) {
                                AndroidUtils.showShortToastRes(TRTCGroupApplication.getInstance(), R.string.account_has_activated);
                            }
                            LoginResponse.LoginBody body = response.body().body;
                            AuthManager.getInstance().setMyMdn(body.mdn);
                            ProfileManager.getInstance().saveCid(body.cid);
                            ZalviTiaClientManager.getInstance().getCorporateClient().setLoginId(body.loginId);
                            ZalviTiaClientManager.getInstance().getCorporateClient().setDeviceId(body.deviceId);
                            // Account fields are handed to their owning managers above. Token
                            // fields are saved by onAuthResponseSucceed on the main thread.
                            onAuthResponseSucceed(body.deviceIdLong, body.userId, body.authId, body.accessToken, body.sub,
                                    body.accessTokenExpireYmdt);
                        }

                        @Override
                        public void handleError(retrofit2.Call<LoginResponse> call, int errorCode) {
                            // retCode -1 never matches isCriticalAuthError, so a transport failure
                            // always reaches the listeners with its error code unless a forced
                            // request is pending.
                            onAuthResponseFailed(errorCode, -1);
                        }
                    });
                } else { // if Valid access token exists
                    // The token is still valid, so listeners get the stored token without a
                    // network call.
                    notifyListeners(true, prefs.getString2("ACCESS_TOKEN", ""), 0, 0);
                }
            }
        });
    }

    final void notifyListeners(boolean isAuthorized, String accessToken, int code, int retCode) {
        // Must be called on the main thread. The list is copied and cleared before any callback
        // runs, so a listener that requests a new token inside onResult is queued for the next
        // result rather than called again in this loop.
        ThreadUtils2.checkLooperThread(Looper.getMainLooper());
        ArrayList<TokenListener> listenersCopy = new ArrayList<>(listeners);
        listeners.clear();

        for (TokenListener listener : listenersCopy) {
            listener.onResult(isAuthorized, accessToken, code, retCode);
        }
    }

    public static AccessTokenManager getInstance() {
        return AccessTokenManagerHolder.instance;
    }

    /**
     * The holder class creates the single instance during its class initialization, which happens
     * on the first getInstance call.
     */
    private static class AccessTokenManagerHolder {
        private static final AccessTokenManager instance = new AccessTokenManager();
    }

    /**
     * The terms list and the version below are sent only while TermsManager reports authorized;
     * otherwise both are null.
     */
    final List<ServiceTerms> getTokenList() {
        return TermsManager.getInstance().isAuthorized() ? TermsManager.getInstance().getAgreedTerms() : null;
    }

    final String getSubscriptionToken() {
        return TermsManager.getInstance().isAuthorized() ? TermsManager.getInstance().getTermsVersion() : null;
    }

    // Errors after which the stored registration is reset instead of reporting to the listeners
    private boolean isCriticalAuthError(int code) {
        if (code == 4
                || code == 30010
                || code == 30014 || code == 30018) {
            TrtcLog.error("AccessTokenManager", "Critical Auth Error. retCode: " + code);
            return true;
        }
        return false;
    }

    private boolean isTidLoginInProgress() {
        // Only a stored value of 1 counts as in progress; 0 or a missing key does not.
        return prefs.getLong("TID_LOGIN_PROGRESSING", 0) == 1;
    }

    final void onAuthResponseFailed(final int code, final int retCode) {
        // Mirrors onAuthResponseSucceed: it clears the busy flag, then lets a pending forced
        // request replace the failed result.
        ThreadUtils2.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                TrtcLog.error("AccessTokenManager", "onAuthResponseFailed code: " + code + ", retCode: " + retCode);
                requestInProgress = false;
                if (pendingForceRequest != null) {
                    resendPendingForceRequest();
                } else {
                    // On a critical retCode the listeners are dropped without a callback and
                    // StartStateManager resets. For example, retCode 30018 takes this branch,
                    // while a network error (retCode -1) reaches notifyListeners.
                    if (isCriticalAuthError(retCode)) {
                        listeners.clear();
                        StartStateManager.getInstance().reset(true);
                    } else {
                        notifyListeners(false, "", code, retCode);
                    }
                }
            }
        });
    }

    /**
     * Not forced, refresh mode, no cid, so a still-valid cached token is returned without a
     * request.
     */
    public void requestAccessToken(TokenListener listener) {
        requestAccessTokenWithOptions(false, true, null, listener);
    }

    public void requestAccessTokenWithOptions(boolean force, boolean isRefresh, String cid, TokenListener listener) {
        // Corporate clients use the GetAccessToken2 path. All others use the cid path, which also
        // applies the TID login guard.
        if (ZalviTiaClientManager.getInstance().isCorporate()) {
            requestAccessTokenWithService(force, isRefresh, listener);
        }
        else {
            requestAccessTokenForCid(force, isRefresh, cid, listener);
        }
    }

    public void setNextActiveAccount(int value) {
        TrtcLog.debug("AccessTokenManager", "value: " + value + ", prev nextActiveAccountValue: " + nextActiveAccount);
        // The previous value must have been consumed by a request, so two calls without a request
        // in between fail the assertion.
        CommonUtils.assertCondition(nextActiveAccount == -1);
        nextActiveAccount = value;
    }

    public void setTidLoginInProgress(int progress) {
        if (progress == 1) {
            TrtcLog.info("AccessTokenManager", "TidLoginProgressing value TRUE has set");
        }
        prefs.putLong("TID_LOGIN_PROGRESSING", progress);
    }

    /**
     * Forces a non-refresh request for an account that has no valid token yet. Non-corporate
     * callers must pass a non-empty cid, and the call throws if a still-valid token is stored.
     */
    public void requestForcedAccessToken(String cid, final TokenListener listener) {
        TrtcLog.info("AccessTokenManager", "cid: " + cid);
        if (!ZalviTiaClientManager.getInstance().isCorporate()) {
            CommonUtils.assertCondition(cid != null && cid.length() > 0);
        }
        if (!AccessTokenManager.getInstance().isAccessTokenExpired()) {
            throw new RuntimeException("Can NOT be AuthTokenExpireTime, before createAccount");
        }
        requestAccessTokenWithOptions(true, false, cid, listener);
    }

    public long getAuthId() {
        return prefs.getLong("AUTH_ID", 0L);
    }
    public String getSub() {
        return prefs.getString2("SUB", null);
    }
    // The token counts as expired from one minute before its stored expiry time
    public boolean isAccessTokenExpired() {
        // The stored expiry must match the pattern yyyy-MM-dd'T'HH:mm:ssZ. A missing expiry, a
        // missing token or an unparsable string each count as expired.
        String expiryDate = prefs.getString2("ACCESS_TOKEN_EXPIRE_YMDT", "");
        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
        try {
            if (expiryDate.isEmpty()) {
                return true;
            }
            if (prefs.getString2("ACCESS_TOKEN", "").isEmpty()) {
                return true;
            }
            final Date expireDate = sdf.parse(expiryDate);
            if (expireDate != null) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(expireDate);
                cal.add(Calendar.MINUTE, -1);
                if (new Date().before(cal.getTime())) {
                    TrtcLog.debug("AccessTokenManager", "access token is NOT expired " + expiryDate);
                    return false;
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        TrtcLog.debug("AccessTokenManager", "access token is expired " + expiryDate);
        return true;
    }
}
