/*
 * Runs two server exchanges of the account-login flow and keeps their results. requestAuthKey
 * calls getTidInfo and stores the returned auth key and client parameters in AuthManager's
 * encrypted preferences, and the getters read them back from there. requestTidInfo calls
 * verifyTidAccount with the stored MDN and values from TidSsoManager, then saves the other MDN and
 * login id to preferences and keeps cid only in memory. Both requests build the same header from
 * stored auth data and report only success or failure through AuthCallback.
 */
package com.skt.prod.together.service;

import com.skt.prod.together.application.EncryptedPreferenceManager;
import com.skt.prod.together.service.api.AuthParamsResponse;
import com.skt.prod.together.service.api.GetTidInfoRequest;
import com.skt.prod.together.service.api.TidLoginResponse;
import com.skt.prod.together.service.api.VerifyTidAccountRequest;
import com.skt.trtc.TrtcLog;
import app.sso.tid.TidSsoManager;

public class TidInfoManager {
    /**
     * Same preference store as AuthManager. Keys written here, such as AUTH_KEY and CLIENT_ID, are
     * read back by the getters below.
     */
    private EncryptedPreferenceManager prefs = AuthManager.getInstance().getPrefs();
    /**
     * Held only in memory, so it is lost when the process ends. It is set from verifyTidAccount
     * replies or setCid and cleared by clearCid.
     */
    private String cid;

    private TidInfoManager() {
    }

    public static TidInfoManager getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * The header uses stored auth data, defaulting to user "UNKNOWN" and device id 0 when absent.
     * School accounts set accountType 1, and other accounts keep the request's default.
     */
    public void requestTidInfo(final AuthCallback callback) {
        VerifyTidAccountRequest req = new VerifyTidAccountRequest();
        req.header.authId = AccessTokenManager.getInstance().getAuthId();
        req.header.accessToken = prefs.getString2("ACCESS_TOKEN", null);
        req.header.userId = prefs.getString2("USER_ID", "UNKNOWN");
        req.header.deviceIdLong = prefs.getLong("DEVICE_ID_LONG", 0L);
        req.body.mdn = prefs.getString2("MY_MDN", "");
        req.body.authKey = TidSsoManager.getInstance().getAuthKey();
        req.body.subsId = TidSsoManager.getInstance().getSubsId();
        req.body.idToken = TidSsoManager.getInstance().getLoginId();
        if(ZalviTiaClientManager.getInstance().isSchool()) {
            req.body.accountType = 1;
        }

        ApiManager.getInstance().getApi().verifyTidAccount(req).enqueue(new TServiceCallback<TidLoginResponse>() {
            @Override
            public void handleError(retrofit2.Call<TidLoginResponse> call, int errorCode) {
                callback.onResult(false);
            }

            @Override
            public void handleSuccess(retrofit2.Call<TidLoginResponse> call, retrofit2.Response<TidLoginResponse> response) {
                // A nonzero retCode counts as failure, and no preference or cid is changed in that
                // case.
                if(response.body().header.retCode != 0) {
                    callback.onResult(false);
                    return;
                }

                TrtcLog.debug("TidInfoManager", "onServiceResponse RESULT_CODE " + response.body().body.resultCode);
                prefs.putString2("OTHER_MDN", response.body().body.mdn);
                prefs.putString2("TID_LOGIN_ID", response.body().body.tidLoginId);
                cid = response.body().body.cid;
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
     * clientType is passed to the server unchanged, and isMec is set to 1 only for school
     * accounts.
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
            req.body.isMec = 1;
        }

        ApiManager.getInstance().getApi().getTidInfo(req).enqueue(new TServiceCallback<AuthParamsResponse>() {
            @Override
            public void handleError(retrofit2.Call<AuthParamsResponse> call, int errorCode) {
                callback.onResult(false);
            }

            @Override
            public void handleSuccess(retrofit2.Call<AuthParamsResponse> call, retrofit2.Response<AuthParamsResponse> response) {
                if(response.body().header.retCode != 0) {
                    callback.onResult(false);
                    return;
                }

                TrtcLog.debug("TidInfoManager", "onServiceResponse AUTH_KEY " + (response.body().body.authKey == null ? null : "***"));
                // All six values are written only after retCode 0, so a failed call leaves the
                // earlier values in place for the getters.
                prefs.putString2("AUTH_KEY", response.body().body.authKey);
                prefs.putString2("CLIENT_ID", response.body().body.params.clientId);
                prefs.putString2("CLIENT_SECRET", response.body().body.params.clientSecret);
                prefs.putString2("STATE", response.body().body.params.state);
                prefs.putString2("NONCE", response.body().body.params.nonce);
                prefs.putString2("TIMESTAMP", response.body().body.params.timestamp);
                callback.onResult(true);
            }
        });
    }

    public String getTimestamp() {
        return prefs.getString2("TIMESTAMP", null);
    }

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
