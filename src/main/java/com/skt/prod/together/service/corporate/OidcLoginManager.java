/*
 * Runs a browser-based OpenID Connect style login and keeps the resulting tokens in encrypted
 * preferences. login first asks the app API for B2B info to get a client id, secret and nonce,
 * then openAuthorizePage shows OidcWebViewFragment on an authorize URL carrying a random
 * four-digit state. onUrlLoaded takes each loaded page URL; on the redirect URL with a matching
 * state it passes the code to requestToken, which exchanges it at /oauth/token and stores the
 * tokens. finishLogin closes the page and reports to the LoginCallback. refreshLogin later renews
 * tokens from the stored refresh token. clientId, clientSecret, state, webFragment and callback
 * carry state between these steps.
 */
package com.skt.prod.together.service.corporate;

import android.net.Uri;
import android.text.TextUtils;

import com.skt.prod.together.application.EncryptedPreferenceManager;
import com.skt.prod.together.application.TRTCGroupApplication;
import com.skt.prod.together.service.ApiManager;
import com.skt.prod.together.service.AuthManager;
import com.skt.prod.together.service.ZalviTiaClientManager;
import com.skt.prod.together.service.RetrofitFactory;
import com.skt.prod.together.service.TServiceCallback;
import com.skt.prod.together.service.api.ClientAuthResponse;
import com.skt.prod.together.service.api.GetB2BInfoRequest;
import com.skt.prod.together.service.oauth.AuthorizeCodeRequest;
import com.skt.prod.together.service.oauth.RefreshTokenRequest;
import com.skt.prod.together.service.oauth.TokenResponse;
import com.skt.trtc.TrtcLog;
import com.skt.trtc.utils.CommonUtils;

import app.base.activity.BaseFragmentActivity;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;

public class OidcLoginManager {
    /**
     * Creates the OidcApi service for the login host in both requestToken and refreshLogin.
     */
    private final RetrofitFactory<OidcApi> serviceCache = new RetrofitFactory<>();
    /**
     * All persisted values go through putString2/getString2 on this store, which is taken from
     * AuthManager: tokens, mobile id, client credentials, device id and login id.
     */
    private final EncryptedPreferenceManager prefs = AuthManager.getInstance().getPrefs();
    /**
     * Set by login and cleared by logout. While it is null, results of a running attempt are
     * dropped without notice.
     */
    private LoginCallback callback;
    /**
     * Holds the login page on screen from openAuthorizePage until finishLogin or logout clears it.
     */
    private OidcWebViewFragment webFragment;
    /**
     * clientId and clientSecret come from the B2B info reply; the authorize URL and the code
     * exchange both reuse them.
     */
    private String clientId;
    private String clientSecret;
    /**
     * The four-digit value sent with the latest authorize page. While it is null, before any page
     * has opened, onUrlLoaded ignores every redirect.
     */
    private String state;

    /**
     * Ends an attempt: it closes the progress dialog, notifies the activity through the fragment
     * and forgets the fragment, then reports the result with an empty user id and empty text.
     */
    private void finishLogin(boolean success) {
        if (webFragment != null) {
            webFragment.dismissProgressDialog();
            webFragment.notifyActivity();
            webFragment = null;
        }

        if (callback != null) {
            callback.onResult(success, "", "");
        }
    }

    /**
     * First step of login. The app API returns the client credentials and a nonce. A nonzero
     * retCode or a transport error ends the attempt with failure; otherwise the authorize page
     * opens.
     */
    private void requestB2bInfo(final BaseFragmentActivity activity, final HashMap<String, String> params) {
        GetB2BInfoRequest request = new GetB2BInfoRequest();
        TServiceCallback<ClientAuthResponse> callback = new TServiceCallback<ClientAuthResponse>() {
            @Override
            public void handleSuccess(retrofit2.Call<ClientAuthResponse> call, retrofit2.Response<ClientAuthResponse> response) {
                TrtcLog.debug("OidcLoginManager", "getB2bInfo response: " + response);

                activity.dismissProgress();
                // retCode 0 is the only success; any other value fails without opening a page.
                if (response.body().header.retCode != 0) {
                    // The local variable named callback shadows the field, so the outer instance
                    // is named explicitly here.
                    if (OidcLoginManager.this.callback != null) {
                        OidcLoginManager.this.callback.onResult(false, "", "");
                    }
                    return;
                }

                // Kept in fields because requestToken needs them after the web page returns.
                clientId = response.body().body.clientId;
                clientSecret = response.body().body.clientSecret;

                // nonce값을 client_id와 함께 가지고 로그인 한다.
                // 그리고 나서 authorization code를 받게 된다.
                // authorization code를 전달해서 id_token을 발급 받는다.
                openAuthorizePage(activity, response.body().body.nonce, params);
            }

            @Override
            public void handleError(retrofit2.Call<ClientAuthResponse> call, int errorCode) {
                activity.dismissProgress();
                if (OidcLoginManager.this.callback != null) {
                    OidcLoginManager.this.callback.onResult(false, "", "");
                }
            }
        };
        ApiManager.getInstance().getApi().getB2BInfo(request).enqueue(callback);
    }

    /**
     * The together.local system property, when set, selects that host on port 18701 over plain
     * http; without it the fixed https host is used. For example, a value of devbox gives http,
     * host devbox, port 18701.
     */
    private static String getLoginHost() {
        String local = System.getProperty("together.local");
        return local != null ? "http://" + local + ":18701" : "https://login.partner.example";
    }

    /**
     * REAL servers use one callback host and every other server type the staging host; both end in
     * /sso/callback, and onUrlLoaded compares loaded URLs against this prefix.
     */
    private String getRedirectUrl() {
        return (TRTCGroupApplication.getServerType() == TRTCGroupApplication.ServerType.REAL ? "https://meeting.example" : "https://staging.meeting.example") + "/sso/callback";
    }

    /**
     * Exchanges the authorization code for tokens. It returns at once, sending nothing, whenever
     * CommonUtils.throttleKey returns true for this key with a 1000 ms window.
     */
    private void requestToken(String code, final String mobileId) {
        TrtcLog.debug("OidcLoginManager", "code: " + code);
        if (CommonUtils.throttleKey("requestToken", 1000L)) {
            return;
        }

        // The dialog stays up during the exchange; finishLogin dismisses it on success or error.
        if (webFragment != null) {
            webFragment.showProgressDialog();
        }

        OidcApi oidcApi = serviceCache.createService(OidcApi.class, getLoginHost());
        AuthorizeCodeRequest request = new AuthorizeCodeRequest();
        request.clientId = clientId;
        request.clientSecret = clientSecret;
        request.code = code;
        request.mobileId = mobileId;

        TServiceCallback<TokenResponse> callback = new TServiceCallback<TokenResponse>() {
            @Override
            public void handleSuccess(retrofit2.Call<TokenResponse> call, retrofit2.Response<TokenResponse> response) {
                // All six values are stored even if idToken or key is empty, and mobileId may be
                // null when the redirect lacked it; refreshLogin later reads these entries.
                prefs.putString2("idToken", response.body().idToken);
                prefs.putString2("refreshToken", response.body().refreshToken);
                prefs.putString2("authKey", response.body().key);
                prefs.putString2("mobileId", mobileId);
                prefs.putString2("clientId", clientId);
                prefs.putString2("clientSecret", clientSecret);

                TrtcLog.debug("OidcLoginManager", "requestToken response: " + response);
                // Success needs both idToken and key non-empty; a reply with only one of them
                // counts as failure.
                finishLogin(!TextUtils.isEmpty(response.body().idToken) && !TextUtils.isEmpty(response.body().key));
            }

            @Override
            public void handleError(retrofit2.Call<TokenResponse> call, int errorCode) {
                finishLogin(false);
            }
        };

        oidcApi.exchangeCode(request).enqueue(callback);
    }

    /**
     * Creates the fragment, fills the authorize parameters and adds the fragment to the activity.
     * Each call replaces state, so only the newest page's redirect is accepted.
     */
    private void openAuthorizePage(BaseFragmentActivity activity, String nonce, HashMap<String, String> params) {
        webFragment = new OidcWebViewFragment();
        OidcWebViewFragment.AuthorizeParams authorizeParams = new OidcWebViewFragment.AuthorizeParams();

        /*
         * state : 임의의 4자리 숫자
         * 서버에서 발급 받은 nonce 값을 가지고 로그인한다.
         * 그리고 나서 authorization code를 받게 된다.
         */
        authorizeParams.authorizeUrl = getLoginHost() + "/oauth/authorize";
        authorizeParams.clientId = clientId;
        authorizeParams.responseType = "id_token";
        authorizeParams.scope = "profile,mobile";
        authorizeParams.nonce = nonce;
        // nextInt(10000) yields 0 to 9999, zero-padded to four digits; 42 becomes 0042.
        state = String.format(Locale.getDefault(), "%04d", new SecureRandom().nextInt(10000));
        authorizeParams.state = state;
        // The caller's params from login are appended after the standard query parameters.
        authorizeParams.extraParams = params;

        authorizeParams.redirectUri = getRedirectUrl();

        webFragment.loadAuthorizeUrl(authorizeParams);
        activity.add(webFragment);
    }

    /**
     * Cancels an attempt. Clearing the callback first means a reply still in flight delivers no
     * result. The fragment is unregistered rather than notifying the activity, as finishLogin
     * does, and stored tokens are left in place.
     */
    public void logout(BaseFragmentActivity activity) {
        TrtcLog.debug("OidcLoginManager", "");

        activity.dismissProgress();

        callback = null;
        if (webFragment != null) {
            webFragment.dismissProgressDialog();
            webFragment.unregisterFromActivity();
            webFragment = null;
        }
    }

    /**
     * Starts a login by keeping the callback, showing progress and requesting B2B info. The
     * progress is dismissed when that reply or its error arrives, and a second call replaces the
     * earlier callback.
     */
    public void login(BaseFragmentActivity activity, HashMap<String, String> params, LoginCallback callback) {
        TrtcLog.debug("OidcLoginManager", "");

        this.callback = callback;

        activity.showProgress();
        requestB2bInfo(activity, params);
    }

    /**
     * These getters read stored values and return null when nothing was stored. deviceId and
     * loginId are written only by setDeviceId and setLoginId.
     */
    public String getAuthKey() {
        return prefs.getString2("authKey", null);
    }

    public String getDeviceId() {
        return prefs.getString2("deviceId", null);
    }

    public String getIdToken() {
        return prefs.getString2("idToken", null);
    }

    public String getLoginId() {
        return prefs.getString2("loginId", null);
    }

    /**
     * Gets each loaded URL; one not starting with the redirect URL is ignored. For example, with
     * state 0042, a redirect carrying state=0042&code=abc passes abc and mobile_id to
     * requestToken, while another state or an empty code does nothing.
     */
    public void onUrlLoaded(String url) {
        TrtcLog.debug("OidcLoginManager", "url: " + url);

        if (!url.startsWith(getRedirectUrl())) {
            return;
        }

        Uri uri = Uri.parse(url);
        if (state == null || !TextUtils.equals(state, uri.getQueryParameter("state"))) {
            return;
        }
        String code = uri.getQueryParameter("code");
        String mobileId = uri.getQueryParameter("mobile_id");
        if (!TextUtils.isEmpty(code)) {
            requestToken(code, mobileId);
        }
    }

    /**
     * Renews tokens without the web page. With no stored refresh token it fails at once; otherwise
     * it sends the stored client credentials, mobile id, id token and key.
     */
    public void refreshLogin(final ZalviTiaClientManager.LoginListener callback) {
        OidcApi oidcApi = serviceCache.createService(OidcApi.class, getLoginHost());

        String refreshToken = prefs.getString2("refreshToken", null);
        if (TextUtils.isEmpty(refreshToken)) {
            callback.onLoginResult(false, "", "");
            return;
        }

        RefreshTokenRequest request = new RefreshTokenRequest();
        request.refreshToken = refreshToken;
        request.clientId = prefs.getString2("clientId", null);
        request.clientSecret = prefs.getString2("clientSecret", null);
        request.mobileId = prefs.getString2("mobileId", null);
        request.idToken = getIdToken();
        request.key = getAuthKey();

        oidcApi.refreshTokens(request).enqueue(new TServiceCallback<TokenResponse>() {
            @Override
            public void handleSuccess(retrofit2.Call<TokenResponse> call, retrofit2.Response<TokenResponse> response) {
                // Only idToken and authKey are overwritten; the stored refresh token is not
                // replaced by this reply.
                prefs.putString2("idToken", response.body().idToken);
                prefs.putString2("authKey", response.body().key);

                TrtcLog.debug("OidcLoginManager", "refreshToken response: " + response);

                // Uses the same success rule as the code exchange: both idToken and key must be
                // non-empty.
                callback.onLoginResult(!TextUtils.isEmpty(response.body().idToken) && !TextUtils.isEmpty(response.body().key), "", "");
            }

            @Override
            public void handleError(retrofit2.Call<TokenResponse> call, int errorCode) {
                callback.onLoginResult(false, "", "");
            }
        });

    }

    public void setDeviceId(String deviceId) {
        TrtcLog.debug("OidcLoginManager", "deviceId: " + deviceId);
        prefs.putString2("deviceId", deviceId);
    }

    public void setLoginId(String loginId) {
        TrtcLog.debug("OidcLoginManager", "loginId: " + loginId);
        prefs.putString2("loginId", loginId);
    }

    /**
     * Every call in this class passes empty strings for userId and loginInfoText.
     */
    public interface LoginCallback {
        void onResult(boolean success, String userId, String loginInfoText);
    }

    /**
     * Both calls post to the same /oauth/token path; only the request body type tells a code
     * exchange from a refresh.
     */
    public interface OidcApi {
        // 서버에 authorization code와 clientId 값을 전달해서 id_token, refresh_token값을 받는다.
        @retrofit2.http.POST("/oauth/token")
        retrofit2.Call<TokenResponse> exchangeCode(@retrofit2.http.Body AuthorizeCodeRequest request);

        @retrofit2.http.POST("/oauth/token")
        retrofit2.Call<TokenResponse> refreshTokens(@retrofit2.http.Body RefreshTokenRequest request);
    }
}
