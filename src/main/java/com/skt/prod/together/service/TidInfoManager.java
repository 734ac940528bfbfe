package com.skt.prod.together.service;

import com.skt.prod.together.application.EncryptedPreferenceManager;
import com.skt.prod.together.service.api.AuthParamsResponse;
import com.skt.prod.together.service.api.GetTidInfoRequest;
import com.skt.prod.together.service.api.TidLoginResponse;
import com.skt.prod.together.service.api.VerifyTidAccountRequest;
import com.skt.trtc.TrtcLog;
import app.sso.tid.TidSsoManager;

/**
 * Singleton over values kept in encrypted preferences. Only cid is held in memory, so it is lost
 * when the process ends, while the other getters keep returning the last stored values.
 */
public class TidInfoManager {
    private EncryptedPreferenceManager prefs = AuthManager.getInstance().getPrefs();
    private String cid;

    private TidInfoManager() {
    }

    public static TidInfoManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Header values fall back to null token, "UNKNOWN" user and device 0 when nothing is stored.
     * The callback is false on a transport error or a non-zero header code.
     */
    public void requestTidInfo(final AuthCallback callback) {
        VerifyTidAccountRequest req = new VerifyTidAccountRequest();
        req.header.authId = AccessTokenManager.getInstance().getAuthId();
        req.header.accessToken = prefs.getString2("ACCESS_TOKEN", null);
        req.header.userId = prefs.getString2("USER_ID", "UNKNOWN");
        req.header.deviceIdLong = prefs.getLong("DEVICE_ID_LONG", 0L);
        req.body.myMdn = prefs.getString2("MY_MDN", "");
        req.body.authKey = TidSsoManager.getInstance().getAuthKey();
        req.body.subsId = TidSsoManager.getInstance().getSubsId();
        req.body.loginId = TidSsoManager.getInstance().getLoginId();
        // schoolFlag is only ever set to 1. Other services send the field's default.
        if(ZalviTiaClientManager.getInstance().isSchool()) {
            req.body.schoolFlag = 1;
        }

        ApiManager.getInstance().getApi().verifyTidAccount(req).x(new TServiceCallback<TidLoginResponse>() {
            @Override
            public void handleError(i.b_2<TidLoginResponse> call, int errorCode) {
                callback.onResult(false);
            }

            @Override
            public void handleSuccess(i.b_2<TidLoginResponse> call, i.l<TidLoginResponse> response) {
                if(response.a().header.resultCode != 0) {
                    callback.onResult(false);
                    return;
                }

                TrtcLog.debug("TidInfoManager", "onServiceResponse RESULT_CODE " + response.a().body.resultCode);
                // OTHER_MDN and TID_LOGIN_ID are persisted, but cid is held only in memory.
                prefs.putString2("OTHER_MDN", response.a().body.otherMdn);
                prefs.putString2("TID_LOGIN_ID", response.a().body.tidLoginId);
                cid = response.a().body.cid;
                callback.onResult(true);
            }
        });
    }

    public String getAuthKey() {
        return prefs.getString2("AUTH_KEY", null);
    }

    public String getCid() {
        return cid;
    }

    public String getClientId() {
        return prefs.getString2("CLIENT_ID", null);
    }

    public String getClientSecret() {
        return prefs.getString2("CLIENT_SECRET", null);
    }

    public String getNonce() {
        return prefs.getString2("NONCE", null);
    }

    public String getOtherMdn() {
        return prefs.getString2("OTHER_MDN", null);
    }

    public String getState() {
        return prefs.getString2("STATE", null);
    }

    /**
     * On success, the auth key and all five params are stored before the callback fires. The
     * getters read them back from preferences.
     */
    public void requestAuthKey(int clientType, final AuthCallback callback) {
        TrtcLog.info("TidInfoManager", "clientType: " + clientType);
        GetTidInfoRequest req = new GetTidInfoRequest();
        req.header.authId = AccessTokenManager.getInstance().getAuthId();
        req.header.accessToken = prefs.getString2("ACCESS_TOKEN", null);
        req.header.userId = prefs.getString2("USER_ID", "UNKNOWN");
        req.header.deviceIdLong = prefs.getLong("DEVICE_ID_LONG", 0L);
        req.body.clientType = clientType;

        if(ZalviTiaClientManager.getInstance().isSchool()) {
            req.body.schoolFlag = 1;
        }

        ApiManager.getInstance().getApi().getTidInfo(req).x(new TServiceCallback<AuthParamsResponse>() {
            @Override
            public void handleError(i.b_2<AuthParamsResponse> call, int errorCode) {
                callback.onResult(false);
            }

            @Override
            public void handleSuccess(i.b_2<AuthParamsResponse> call, i.l<AuthParamsResponse> response) {
                if(response.a().header.resultCode != 0) {
                    callback.onResult(false);
                    return;
                }

                // The key is masked in the log; only null versus present is visible.
                TrtcLog.debug("TidInfoManager", "onServiceResponse AUTH_KEY " + (response.a().body.authKey == null ? null : "***"));
                prefs.putString2("AUTH_KEY", response.a().body.authKey);
                prefs.putString2("CLIENT_ID", response.a().body.params.clientId);
                prefs.putString2("CLIENT_SECRET", response.a().body.params.clientSecret);
                prefs.putString2("STATE", response.a().body.params.state);
                prefs.putString2("NONCE", response.a().body.params.nonce);
                prefs.putString2("TIMESTAMP", response.a().body.params.timestamp);
                callback.onResult(true);
            }
        });
    }

    public String getTimestamp() {
        return prefs.getString2("TIMESTAMP", null);
    }

    /**
     * Clears only the in-memory cid; nothing in preferences changes.
     */
    public void clearCid() {
        cid = null;
    }

    public void setCid(String cid) {
        TrtcLog.debug("TidInfoManager", "cid: " + cid);
        this.cid = cid;
    }

    public void setTidLoginId(String tidLoginId) {
        prefs.putString2("TID_LOGIN_ID", tidLoginId);
    }

    public interface AuthCallback {
        //for requestTidInfo and requestAuthKey
        void onResult(boolean isSuccess);
    }

    private static class InstanceHolder {
        private static final TidInfoManager instance = new TidInfoManager();
    }
}
