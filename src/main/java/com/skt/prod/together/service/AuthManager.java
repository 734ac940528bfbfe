/*
 * Keeps the device's sign-in identity in an encrypted preference store that it shares with
 * AccessTokenManager, and runs the account calls around token issuance. For phone-number sign-up,
 * requestSmsAuthCode stores the MDN and an SMS check request id. requestSubscription then sends
 * that id with the entered code and stores MDN_ID and SUBS_ID, which RequestAccessTokenRunnable
 * later sends in the token request. verifyAuthCode is the variant that trades an auth key and user
 * token for the MDN and the request id. The user id, app uid and device key derived here fill the
 * headers and bodies of the requests built here and in the token requests.
 */
package com.skt.prod.together.service;

import android.app.Activity;
import android.text.TextUtils;

import com.skt.prod.together.R;
import com.skt.prod.together.application.EncryptedPreferenceManager;
import com.skt.prod.together.application.StartStateManager;
import com.skt.prod.together.application.TRTCGroupApplication;
import com.skt.prod.together.nugu.NuguManager;
import com.skt.prod.together.service.api.BaseRequest;
import com.skt.prod.together.service.api.BaseResponse;
import com.skt.prod.together.service.api.CheckInactiveAccountRequest;
import com.skt.prod.together.service.api.CidResultResponse;
import com.skt.prod.together.service.api.DestroyUserAuthRequest;
import com.skt.prod.together.service.api.ProfileImageResponse;
import com.skt.prod.together.service.api.RequestAuthCodeForPcRequest;
import com.skt.prod.together.service.api.RequestAuthCodeRequest;
import com.skt.prod.together.service.api.SmsCheckResponse;
import com.skt.prod.together.service.api.SmsCheckForPcResponse;
import com.skt.prod.together.service.api.VerifyAuthCodeRequest;
import com.skt.prod.together.utils.AndroidUtils;
import com.skt.prod.together.utils.PhoneNumberHelper;
import com.skt.trtc.EngineFactory;
import com.skt.trtc.TrtcLog;
import com.skt.trtc.utils.CommonUtils;

import java.util.UUID;

public class AuthManager {
    /**
     * The store is named AuthManager and exposed through getPrefs, so AccessTokenManager and
     * RequestAccessTokenRunnable read and write the same keys.
     */
    private final EncryptedPreferenceManager prefs;
    /**
     * In-memory copy of MY_MDN, loaded lazily by getMyMdn and replaced by setMyMdn and
     * fillDeviceInfo.
     */
    private String myMdn;

    private AuthManager() {
        prefs = new EncryptedPreferenceManager("AuthManager");
    }

    public static AuthManager getInstance() {
        return AuthManagerHolder.instance;
    }

    private static class AuthManagerHolder {
        private static final AuthManager instance = new AuthManager();
    }

    /**
     * Compares against getUserId, so before login only the temporary id built by getTempUserId
     * matches.
     */
    public static boolean isCurrentUser(final String userId) {
        return TextUtils.equals(AuthManager.getInstance().getUserId(), userId);
    }

    /**
     * Reports through listener.onResult. The second argument is true when the response's
     * accountStatus is 0, and it is always false on failure.
     */
    public void checkInactiveAccount(final Activity activity, final InactiveAccountListener listener) {
        CheckInactiveAccountRequest request = new CheckInactiveAccountRequest();
        request.body.authKey = ZalviTiaClientManager.getInstance().getUserName();
        request.body.idToken = ZalviTiaClientManager.getInstance().getUserId();
        // The checks run in this order, so a client that is both ZalviTiaWithTid and corporate is
        // sent as type 0. A client matching none of them fails the assertion.
        if (ZalviTiaClientManager.getInstance().isZalviTiaWithTid()) {
            request.body.accountType = 0;
        } else if (ZalviTiaClientManager.getInstance().isCorporate()) {
            request.body.accountType = 2;
        } else if (ZalviTiaClientManager.getInstance().isSchool()) {
            request.body.accountType = 1;
        } else {
            CommonUtils.assertCondition(false);
        }
        ApiManager.getInstance().getApi().checkInactiveAccount(request).enqueue(new TServiceCallback<CidResultResponse>() {

            @Override
            public void handleSuccess(final retrofit2.Call<CidResultResponse> call, final retrofit2.Response<CidResultResponse> response) {
                TrtcLog.debug("AuthManager", "checkInactiveAccount onServiceResponse response: " + response);
                if (response.body().header.retCode != 0) {
                    TrtcLog.error("AuthManager", "checkInactiveAccount Failed. code: " + response.body().header.retCode);
                    handleFailure();
                    return;
                }

                // An empty cid leaves the cid stored in TidInfoManager untouched.
                if (!TextUtils.isEmpty(response.body().body.cid)) {
                    TidInfoManager.getInstance().setCid(response.body().body.cid);
                }
                listener.onResult(true, response.body().body.accountStatus == 0);
            }

            @Override
            public void handleError(final retrofit2.Call<CidResultResponse> call, final int errorCode) {
                TrtcLog.error("AuthManager", "checkInactiveAccount onServiceFailure code: " + errorCode);
                handleFailure();
            }

            // Shared by both failure paths. With an activity it shows the common error dialog and,
            // for ZalviTia clients, clears the stored cid. The listener is called with false
            // either way.
            private void handleFailure() {
                TrtcLog.error("AuthManager", "doCheckInactiveAccount failed. activity: " + activity);
                if (activity != null) {
                    if (ZalviTiaClientManager.getInstance().isZalviTia()) {
                        TidInfoManager.getInstance().clearCid();
                    }
                    AndroidUtils.showMessageDialog(activity, R.string.common_error);
                }
                listener.onResult(false, false);
            }
        });
    }

    public interface InactiveAccountListener {
        void onResult(boolean success, boolean accountInactive);
    }

    public void clearAuthData() {
        TrtcLog.error("AuthManager", "");
        // The store also holds the token keys AccessTokenManager writes, so those are wiped as
        // well.
        prefs.clearAll();
    }

    /**
     * Gets a token first, then sends DestroyUserAuthRequest with the user id and MDN, adding the
     * device key only when isDeviceOnly. A token failure is passed to the listener with its code
     * and retCode unchanged.
     */
    public void registerDevice(final boolean isDeviceOnly, final AuthResultListener listener) {
        TrtcLog.warning("AuthManager", "deviceOnly: " + isDeviceOnly);
        AccessTokenManager.getInstance().requestAccessToken(new AccessTokenManager.TokenListener() {
            @Override
            public void onResult(final boolean isAuthorized, final String accessToken, final int code, final int retCode) {
                if (isAuthorized) {
                    final DestroyUserAuthRequest request = new DestroyUserAuthRequest();
                    fillAuthInfo(request, accessToken);

                    request.body.userId = getUserId();
                    request.body.mdn = getMyMdn();
                    if (isDeviceOnly) {
                        request.body.deviceId = buildDeviceKey(getMyMdn());
                    }
                    ApiManager.getInstance().getApi().destroyUserAuth(request).enqueue(new TServiceCallback<BaseResponse>() {

                        @Override
                        public void handleError(final retrofit2.Call<BaseResponse> call, final int errorCode) {
                            listener.onResult(false, errorCode, -1);
                        }

                        @Override
                        public void handleSuccess(final retrofit2.Call<BaseResponse> call, final retrofit2.Response<BaseResponse> response) {
                            if (response.body().header.retCode != 0) {
                                listener.onResult(false, 0, response.body().header.retCode);
                                return;
                            }

                            listener.onResult(true, 0, 0);
                        }
                    });
                } else {
                    listener.onResult(false, code, retCode);
                }
            }
        });
    }

    /**
     * A random UUID is created on first use and persisted, so the same value comes back on later
     * calls while the store keeps it.
     */
    public String getAppUid() {
        String appUid = prefs.getString2("APP_UID", "");
        if (appUid.isEmpty()) {
            appUid = UUID.randomUUID().toString();
            prefs.putString2("APP_UID", appUid);
        }
        return appUid;
    }

    /**
     * Corporate clients use the corporate client's device id, and an empty MDN falls back to the
     * app uid. Otherwise the key is mdn:header:type; for example MDN 12345 on a tablet that is not
     * a Nugu device gives 12345:1001:2.
     */
    public String buildDeviceKey(final String myMdn) {
        if (ZalviTiaClientManager.getInstance().isCorporate()) {
            return ZalviTiaClientManager.getInstance().getCorporateClient().getDeviceId();
        }
        if (TextUtils.isEmpty(myMdn)) {
            return getAppUid();
        }
        int deviceType = 0;
        String nuguSdkVersionOrAppAuidHeader = "1001";
        if (AndroidUtils.isTablet()) {
            deviceType = 2;
        }
        // This check comes after the tablet check, so it overrides type 2 with 3 and replaces 1001
        // with the Nugu SDK version.
        if (NuguManager.getInstance().isNuguDevice()) {
            nuguSdkVersionOrAppAuidHeader = NuguManager.getInstance().getNuguSdkVersion();
            deviceType = 3;
        }
        return myMdn + ":" + nuguSdkVersionOrAppAuidHeader + ":" + deviceType;
    }

    public long getDeviceIdLong() {
        return prefs.getLong("DEVICE_ID_LONG", 0L);
    }

    public EncryptedPreferenceManager getPrefs() {
        return prefs;
    }

    public String getMyMdn() {
        // The loaded value is cached even when empty, so the empty-MDN check below runs only once
        // until setMyMdn or fillDeviceInfo replaces it. On a non-Nugu device an empty MDN throws
        // in debug mode; otherwise it resets the start state and the empty string is returned.
        if (myMdn == null) {
            myMdn = prefs.getString2("MY_MDN", "");
            if (!NuguManager.getInstance().isNuguDevice() && myMdn.isEmpty()) {
                if (EngineFactory.debugMode) {
                    throw new RuntimeException("My MDN is empty");
                }
                StartStateManager.getInstance().reset(true);
            }
            TrtcLog.info("AuthManager", "myMdn: " + myMdn);
        }
        return myMdn;
    }

    public String getSubsId() {
        return prefs.getString2("SUBS_ID", null);
    }

    public String getTempUserId() {
        // Used as the user id before login: a string-resource prefix followed by the app uid.
        return TRTCGroupApplication.getInstance().getString(R.string.temp_user_id_prefix) + getAppUid();
    }

    public String getUserId() {
        // Login state comes from the stored token expiry rather than the token itself. A logged-in
        // state with no USER_ID stored reads as UNKNOWN.
        return isLoggedIn()
                ? prefs.getString2("USER_ID", "UNKNOWN")
                : getTempUserId();
    }

    public boolean isLoggedIn() {
        return !prefs.getString2("ACCESS_TOKEN_EXPIRE_YMDT", "").isEmpty();
    }

    public void fillDeviceInfo(final BaseRequest request) {
        request.header.appUid = getAppUid();
        // Reloads the cached MDN from prefs, overwriting any value held in memory.
        myMdn = prefs.getString2("MY_MDN", "");
        request.header.setAppInfoMdn(myMdn);
    }

    public void fillAuthInfo(final BaseRequest request, final String accessToken) {
        // The auth id and device id are the values onAuthResponseSucceed stored with the last
        // issued token.
        request.header.authId = AccessTokenManager.getInstance().getAuthId();
        request.header.accessToken = accessToken;
        request.header.userId = getUserId();
        request.header.deviceIdLong = getDeviceIdLong();
    }

    public void requestSmsAuthCode(final String myMdn, final String nationalCode, final AuthResultListener listener) {
        TrtcLog.info("AuthManager", "myMdn: " + myMdn);
        RequestAuthCodeRequest request = new RequestAuthCodeRequest();
        fillDeviceInfo(request);
        request.body.mdn = myMdn;
        request.body.deviceId = buildDeviceKey(myMdn);
        // A null nationalCode leaves the request's default in place.
        if (nationalCode != null) {
            request.body.nationalCode = nationalCode;
        }
        // isAndroidMobile is set to 1 only on phones; tablets leave it at its default.
        if (AndroidUtils.isPhone()) {
            request.body.isAndroidMobile = 1;
        }

        ApiManager.getInstance().getApi().requestAuthCode(request).enqueue(new TServiceCallback<SmsCheckResponse>() {

            @Override
            public void handleError(final retrofit2.Call<SmsCheckResponse> call, final int errorCode) {
                listener.onResult(false, errorCode, -1);
            }

            @Override
            public void handleSuccess(final retrofit2.Call<SmsCheckResponse> call, final retrofit2.Response<SmsCheckResponse> response) {
                if (response.body().header.retCode != 0) {
                    listener.onResult(false, 0, response.body().header.retCode);
                    return;
                }

                // The MDN is stored only after the server accepts it, together with the
                // smsCheckReqId that requestSubscription and the token request send back later.
                setMyMdn(myMdn);
                prefs.putLong("SMS_CHECK_REQ_ID", response.body().body.smsCheckReqId);
                listener.onResult(true, 0, 0);
            }
        });
    }

    /**
     * Unlike requestSmsAuthCode, the MDN comes from the server response here, and the country code
     * and TID login id are updated from it.
     */
    public void verifyAuthCode(String authKey, String userToken, final AuthResultListener listener) {
        TrtcLog.debug("AuthManager", "");
        RequestAuthCodeForPcRequest request = new RequestAuthCodeForPcRequest();
        request.body.authKey = authKey;
        request.body.idToken = userToken;
        if (ZalviTiaClientManager.getInstance().isSchool()) {
            request.body.accountType = 1;
        }
        ApiManager.getInstance().getApi().requestAuthCodeForPc(request).enqueue(new TServiceCallback<SmsCheckForPcResponse>() {
            @Override
            public void handleError(final retrofit2.Call<SmsCheckForPcResponse> call, final int errorCode) {
                listener.onResult(false, errorCode, -1);
            }

            @Override
            public void handleSuccess(final retrofit2.Call<SmsCheckForPcResponse> call, final retrofit2.Response<SmsCheckForPcResponse> response) {
                if (response.body().header.retCode != 0) {
                    listener.onResult(false, 0, response.body().header.retCode);
                    return;
                }
                setMyMdn(response.body().body.mdn);
                PhoneNumberHelper.getInstance().updateCountryCode(response.body().body.mdn);
                TidInfoManager.getInstance().setTidLoginId(response.body().body.tidLoginId);
                prefs.putLong("SMS_CHECK_REQ_ID", response.body().body.smsCheckReqId);
                listener.onResult(true, 0, 0);
            }
        });
    }

    public void clearSubsId() {
        prefs.putString2("SUBS_ID", null);
    }

    public void setDeviceIdLong(long deviceIdLong) {
        TrtcLog.debug("AuthManager", "deviceIdLong: " + deviceIdLong);
        prefs.putLong("DEVICE_ID_LONG", deviceIdLong);
    }

    public void setMyMdn(String myMdn) {
        TrtcLog.info("AuthManager", "myMdn: " + myMdn);
        this.myMdn = myMdn;
        prefs.putString2("MY_MDN", myMdn);
    }

    public interface AuthResultListener {
        void onResult(boolean success, int code, int retCode);
    }

    /**
     * Second sign-up step after requestSmsAuthCode. It sends the stored MDN, its device key, the
     * entered code and the saved smsCheckReqId (0 if none).
     */
    public void requestSubscription(final String authCode, final String countryCode, final AuthResultListener listener) {
        TrtcLog.info("AuthManager", "");
        VerifyAuthCodeRequest request = new VerifyAuthCodeRequest();

        request.body.mdn = getMyMdn();
        request.body.deviceId = buildDeviceKey(getMyMdn());
        request.body.authCode = authCode;
        request.body.smsCheckReqId = prefs.getLong("SMS_CHECK_REQ_ID", 0);
        // A null or empty countryCode falls back to PhoneNumberHelper's country code, turned into
        // a string.
        if (countryCode == null || countryCode.isEmpty()) {
            TrtcLog.info("AuthManager", "getCountryCodeNumber: " + PhoneNumberHelper.getInstance().getCountryCode());
            request.body.nationalCode = "" + PhoneNumberHelper.getInstance().getCountryCode();
        } else {
            request.body.nationalCode = countryCode;
        }
        if (ZalviTiaClientManager.getInstance().isSchool()) {
            request.body.accountType = 1;
        }

        ApiManager.getInstance().getApi().verifyAuthCode(request).enqueue(new TServiceCallback<ProfileImageResponse>() {
            @Override
            public void handleError(retrofit2.Call<ProfileImageResponse> call, int errorCode) {
                listener.onResult(false, errorCode, -1);
            }

            @Override
            public void handleSuccess(final retrofit2.Call<ProfileImageResponse> call, final retrofit2.Response<ProfileImageResponse> response) {
                if (response.body().header.retCode != 0) {
                    listener.onResult(false, 0, response.body().header.retCode);
                    return;
                }

                prefs.putString2("MDN_ID", response.body().body.mdnId);
                prefs.putString2("SUBS_ID", response.body().body.subsId);
                // A tablet response must carry a cid. Without one the call fails with retCode
                // 30014, although MDN_ID and SUBS_ID have already been saved.
                if (AndroidUtils.isTablet()) {
                    if (response.body().body.cid == null || response.body().body.cid.isEmpty()) {
                        listener.onResult(false, 0, 30014);
                        return;
                    }
                    TidInfoManager.getInstance().setCid(response.body().body.cid);
                }
                listener.onResult(true, 0, 0);
            }
        });
    }
}
