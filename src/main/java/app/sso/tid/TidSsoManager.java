/*
 * Singleton that drives OIDC single sign-on through SSOInterface. It initializes the SDK against a
 * server URL chosen by server type, validates any saved session, and then starts either an auto
 * login or a forced in-app login. Every login result goes through resultCallback. On success it
 * stores the response, copies the session fields into encrypted preferences and notifies a
 * snapshot of the registered SsoListeners. Error 4007 triggers a new auth key request followed by
 * resetAndLogin. login does nothing until initSdk, or the success path of initTid, has set the
 * static inited flag, and reset and some validation results clear that flag again.
 */
package app.sso.tid;

import android.app.Activity;

import com.skt.prod.together.R;
import com.skt.prod.together.application.EncryptedPreferenceManager;
import com.skt.prod.together.application.StartStateManager;
import com.skt.prod.together.application.TRTCGroupApplication;
import com.skt.prod.together.service.AuthManager;
import com.skt.prod.together.service.TidInfoManager;
import com.skt.prod.together.utils.AndroidUtils;
import com.skt.trtc.TrtcLog;
import com.skt.trtc.utils.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;

import tid.sktelecom.ssolib.SSOInterface;

public class TidSsoManager {

    /**
     * onFinishLogin receives the response's error and error_description even on success, where the
     * error code is "0". login calls onSessionChanged on every listener before each request. The
     * other callbacks default to no-ops, so a listener overrides only what it needs.
     */
    public interface SsoListener {
        void onFinishLogin(boolean ok, String errCode, String errDesc);

        default void onCancel() {
        }

        default void onSessionChanged() {
        }
    }

    /**
     * Fixed flags: staging selects the app name and redirect URI, and logEnabled is handed to the
     * SDK by applyLogLevel.
     */
    private final boolean staging = false;
    private final boolean logEnabled = false;

    private final SSOInterface ssoInterface = new SSOInterface ();
    /**
     * Guards listeners. Each notification copies the list while holding the lock and iterates the
     * copy, so a listener that calls addListener or removeListener from inside its callback does
     * not disturb the loop; the lock is reentrant for the same thread.
     */
    private final Object lock = new Object();
    private final ArrayList<SsoListener> listeners = new ArrayList<> ();
    /**
     * Static, while the single instance comes from SingletonHolder. Set by both init paths, and
     * cleared by reset and by the 1003 and fallback branches of initSdk.
     */
    private static boolean inited = false;
    private Activity activity;
    private InitCallback initCallback;
    /**
     * One handler serves both ssoAutoLogin and loginForceInApp.
     */
    private final SSOInterface.ResultCallback resultCallback = new SSOInterface.ResultCallback() {
        @Override
        public void onResult(HashMap<String, String> response) {
            // Must run first, because storeResponse replaces lastResponse, which the next two
            // lines read.
            final boolean success = storeResponse(response);

            final String errCode = lastResponse.get("error");
            final String errDesc = lastResponse.get("error_description");
            if (success) {
                TrtcLog.debug("TidSsoManager", "SSOInterface.ResultCallback onResponseOK");

                // The six session fields are copied from the response into encrypted storage. A
                // field the response lacks is written as null, because get returns null for it.
                storage.putString2(KEY_AUTO_LOGIN_YN, lastResponse.get(KEY_AUTO_LOGIN_YN));
                storage.putString2(KEY_LOCAL_AUTO_LOGIN_YN, lastResponse.get(KEY_LOCAL_AUTO_LOGIN_YN));
                storage.putString2(KEY_SSO_LOGIN_ID, lastResponse.get(KEY_SSO_LOGIN_ID));
                storage.putString2(KEY_LOGIN_ID, lastResponse.get(KEY_LOGIN_ID));
                storage.putString2(KEY_SSO_SESSION_ID, lastResponse.get(KEY_SSO_SESSION_ID));
                storage.putString2(KEY_ID_TOKEN, lastResponse.get(KEY_ID_TOKEN));
                synchronized (lock) {
                    ArrayList<SsoListener> listeners = new ArrayList<>(TidSsoManager.this.listeners);
                    for (SsoListener listener : listeners) {
                        listener.onFinishLogin(true, errCode, errDesc);
                    }
                }
            } else {
                TrtcLog.debug("TidSsoManager", "SSOInterface.ResultCallback on Failed"
                        + " errorCode: " + errCode + ", errorDesc: " + errDesc);

                // For 4007 a new auth key is requested. If that succeeds, resetAndLogin clears the
                // stored SSO login id and sets auto-login to N, so the retry goes through
                // loginForceInApp. If it fails, listeners receive the original 4007 failure.
                if ("4007".equals(errCode)) {
                    TidInfoManager.getInstance().requestAuthKey(0, new TidInfoManager.AuthCallback() {
                        @Override
                        public void onResult(boolean success) {
                            TrtcLog.debug("TidSsoManager", "getTidInfo onResult " + success);
                            if (success) {
                                resetAndLogin();
                            } else {
                                synchronized (lock) {
                                    ArrayList<SsoListener> listeners = new ArrayList<>(TidSsoManager.this.listeners);
                                    for (SsoListener listener : listeners) {
                                        listener.onFinishLogin(false, errCode, errDesc);
                                    }
                                }
                            }
                        }
                    });
                } else {
                    synchronized (lock) {
                        ArrayList<SsoListener> listeners = new ArrayList<>(TidSsoManager.this.listeners);
                        for (SsoListener listener : listeners) {
                            listener.onFinishLogin(false, errCode, errDesc);
                        }
                    }
                }
            }
        }
    };
    /**
     * Private, so the only instance is the one SingletonHolder creates when getInstance first
     * loads it.
     */
    private TidSsoManager() {
        storage = new EncryptedPreferenceManager("TidSsoManager");
    }

    private String getState() {
        return TidInfoManager.getInstance().getState();
    }

    private void applyLogLevel() {
        ssoInterface.setLogEnable(logEnabled);
    }

    private void initServerUrl() {
        String url;
        if (TRTCGroupApplication.getServerType() == TRTCGroupApplication.ServerType.REAL) {
            url = "https://auth.sso.example";
        } else {
            url = "https://auth-stg.sso.example";
        }
        String local = System.getProperty("together.local");
        if (local != null && !local.isEmpty()) {
            url = "http://" + local + ":18702";
        }
        TrtcLog.debug("TidSsoManager", "initServerURL setServerURL " + url);
        ssoInterface.setServerURL(url);
    }

    /**
     * Returns true only when the map has an error entry equal to "0". A missing error key, or any
     * other code such as "1003", returns false. lastResponse is replaced before the check so
     * callers can read the error fields in either case.
     */
    private boolean storeResponse(HashMap<String, String> response) {
        lastResponse = new OidcResponse(response);
        if (response != null && response.containsKey("error")) {

            String errCode = response.get("error");

            if ("0".equals(errCode)) {
                return true;
            }

            TrtcLog.debug("TidSsoManager", "errorResult " + errCode
                    + ", error_description = " + response.get("error_description"));

        }
        return false;
    }

    /**
     * Validates synchronously using the stored SSO login id and local auto-login flag, then maps
     * the result to an int. It returns 1 when validate_yn is Y and 2 for any other non-null value.
     * It returns 1001, 1002 or 1003 for the matching client, server or network error code.
     * Otherwise it returns 0, which includes a successful response with no validate_yn.
     */
    private int validateSso(Activity activity) {
        boolean localAutoLoginYN = "Y".equals(storage.getString2(KEY_LOCAL_AUTO_LOGIN_YN, "N"));
        String ssoLoginID = storage.getString2(KEY_SSO_LOGIN_ID, null);
        HashMap<String, String> params = buildBaseParams();
        HashMap<String, String> response = ssoInterface.ssoValidateSync(
                activity, params, ssoLoginID, localAutoLoginYN);

        if (storeResponse(response)) {

            String valueYN = lastResponse.get("validate_yn");
            if(valueYN != null) {
                if("Y".equals(valueYN)) {
                    TrtcLog.debug("TidSsoManager", "ssoValidateSync TID ssoValidateSync valueYN \uac12\uc774 Y\ub77c\uc11c true \ubc18\ud658 \ud569\ub2c8\ub2e4.");
                    return 1;
                } else {
                    TrtcLog.debug("TidSsoManager", "ssoValidateSync TID ssoValidateSync valueYN \uac12\uc774 Y\uac00 \uc544\ub2c8\ub77c\uc11c false \ubc18\ud658 \ud569\ub2c8\ub2e4.");
                    return 2;
                }
            }
        } else {
            String errCode = lastResponse.get("error");
            String errDesc = lastResponse.get("error_description");
            TrtcLog.debug("TidSsoManager", "SSOInterface.ResultCallback on Failed"
                    + " errorCode: " + errCode);
            TrtcLog.debug("TidSsoManager", "SSOInterface.ResultCallback on Failed"
                    + " errorDesc: " + errDesc);

            if (ERROR_NETWORK.equals(errCode)) { //error CODE로 구분
                TrtcLog.debug("TidSsoManager", "ssoValidateSync TID \ub124\ud2b8\uc6cc\ud06c \uc624\ub958\ub85c \ub3d9\uc791 \uc2e4\ud328\ud558\uc600\uc2b5\ub2c8\ub2e4.");
                return 1003;
            } else if (ERROR_SERVER.equals(errCode)) {
                TrtcLog.debug("TidSsoManager", "ssoValidateSync TID 1002 \uc2e4\ud328\ud558\uc600\uc2b5\ub2c8\ub2e4.");
                return 1002;
            } else if (ERROR_CLIENT.equals(errCode)) {
                TrtcLog.debug("TidSsoManager", "ssoValidateSync TID 1001 \uc2e4\ud328\ud558\uc600\uc2b5\ub2c8\ub2e4.");
                return 1001;
            }
        }
        TrtcLog.debug("TidSsoManager", "ssoValidateSync TID ssoValidateSync \ub3d9\uc791 \uc2e4\ud328\ud558\uc600\uc2b5\ub2c8\ub2e4.");
        return 0;
    }

    /**
     * Each request starts from a new map holding only client_id; login adds the remaining
     * parameters to it.
     */
    private HashMap<String, String> buildBaseParams() {
        HashMap<String, String> paramMap = new HashMap<> ();
        paramMap.put("client_id", getClientId());
        return paramMap;
    }

    private String getClientId() {
        return TidInfoManager.getInstance().getClientId();

    }

    private String getAppName() {
        if (staging) {
            return "AOS ZalviTia STG";
        } else {
            return "AOS ZalviTia";
        }
    }

    private String getClientSecret() {
        return TidInfoManager.getInstance().getClientSecret();
    }

    private static class SingletonHolder {
        static TidSsoManager instance = new TidSsoManager();
    }

    public static TidSsoManager getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * The nonce is not generated here; it is taken from TidInfoManager.
     */
    private String createNonce() {
        String nonce = TidInfoManager.getInstance().getNonce();
        TrtcLog.debug("TidSsoManager", " NONCE " + nonce);
        return nonce;
    }

    private String getRedirectUri() {
        if (staging) {
            return "https://www.redirect.example";
        } else {
            return "https://www.redirect.example";
        }
    }

    /**
     * Synchronous init path: unlike initTid, it requests no auth key and never calls initCallback.
     * After the SDK is set up and inited is true, a stored session is validated at once, so login
     * can proceed from inside this call.
     */
    public void initSdk(Activity activity) {
        this.activity = activity;

        initServerUrl();
        ssoInterface.initializeSDK(this.activity.getApplicationContext(), getClientId(), getAppName(), true, false);
        applyLogLevel();
        inited = true;
        storage.putString2("Inited","Y");
        TrtcLog.debug("TidSsoManager", "initSsoSDK mIsInited: " + inited + " this: " + this);

        if(hasSavedSession()){

            // Both 1 and 2 start login. 1003 clears inited and shows a fatal network error. Every
            // other value, including 1001, 1002 and 0, clears inited and resets the start state.
            int rs = TidSsoManager.getInstance().validateSso(activity);
            TrtcLog.debug("TidSsoManager", "onResume ssoValidateSync : " + rs);
            if(rs == 1003){
                TrtcLog.debug("TidSsoManager", "onResume ssoValidateSync \ub124\ud2b8\uc6cc\ud06c \uc624\ub958\ub85c \ub3d9\uc791 \uc2e4\ud328 \ud558\uc600\uc2b5\ub2c8\ub2e4." + rs);
                inited = false;
                AndroidUtils.showFatalError(activity, R.string.check_network_status);
            }else if(rs == 2){
                TrtcLog.debug("TidSsoManager", "onResume ssoValidateSync sso\uac00 \uc720\ud6a8\ud558\uc9c0 \uc54a\uc73c\uba74 \uc790\ub3d9\ub85c\uadf8\uc778 \ud55c\ub2e4." + rs);
                TidSsoManager.getInstance().login();//자동로그인
            }else if(rs == 1){
                TrtcLog.debug("TidSsoManager", "onResume ssoValidateSync sso\uac00 \uc720\ud6a8\ud574\ub3c4 \uc790\ub3d9\ub85c\uadf8\uc778 \ud55c\ub2e4." + rs);
                TidSsoManager.getInstance().login();//자동로그인
            } else {
                TrtcLog.debug("TidSsoManager", "onResume ssoValidateSync sso \uc0c1\ud0dc\uac00 \uc54c\uc218 \uc5c6\uc73c\uba74 sso \uc815\ubcf4\ub97c \uc9c0\uc6b0\uace0 \ub85c\uadf8\uc778 \ubd80\ud130 \ub2e4\uc2dc \ud55c\ub2e4." + rs);
                inited = false;
                StartStateManager.getInstance().reset(true);
            }
        }

        TrtcLog.debug("TidSsoManager", "initSsoSDK mIsInited " + inited + " this " + this);
    }

    /**
     * Asynchronous path that runs only while inited is false: it requests an auth key and, on
     * success, repeats initSdk's SDK setup before reporting through initCallback. setInitCallback
     * must be called before the key result arrives, since with no callback the result is dropped
     * and the SDK stays uninitialized.
     */
    public void initTid(Activity activity) {
        TrtcLog.debug("TidSsoManager", "initTid mIsInited " + inited + " this " + this);
        if (!isInited()) {
            this.activity = activity;
            TidInfoManager.getInstance().requestAuthKey(0, new TidInfoManager.AuthCallback() {
                @Override
                public void onResult(boolean success) {
                    TrtcLog.debug("TidSsoManager", "getTidInfo onResult " + success);
                    if (initCallback == null) {
                        return;
                    }
                    if (success) {
                        initServerUrl();
                        ssoInterface.initializeSDK(TidSsoManager.this.activity.getApplicationContext(), getClientId(), getAppName(), true, false);
                        applyLogLevel();
                        inited = true;
                        storage.putString2("Inited","Y");
                        TrtcLog.debug("TidSsoManager", "initSsoSDK mIsInited " + inited + " this " + TidSsoManager.this);
                        initCallback.onInitResult(true);
                    } else {
                        initCallback.onInitResult(false);
                    }
                }
            });
        }
    }

    public boolean isInited() {
        return inited;
    }

    /**
     * getLoginId falls back to the AuthManager subscriber id, so this can be true with no stored
     * login id when an id token and a subscriber id exist.
     */
    public boolean hasSavedSession() {
        return getLoginId() != null && getIdToken() != null;
    }

    /**
     * Clearing the SSO login id and setting auto-login to N makes login take the loginForceInApp
     * branch.
     */
    public void resetAndLogin() {
        storage.putString2(KEY_SSO_LOGIN_ID, null);
        storage.putString2(KEY_AUTO_LOGIN_YN, "N");
        login();
    }

    /**
     * Builds the OIDC authorization parameters: id_token response type, openid scope, redirect
     * URI, and state and nonce from TidInfoManager. It then picks the flow. Auto login runs only
     * when a stored SSO login id exists and auto_login_yn is exactly Y; otherwise it runs a forced
     * in-app login with the Custom Tabs service action.
     */
    public void login() {
        if (!isInited()) {
            TrtcLog.debug("TidSsoManager", "Login fail !! in Init");
            return;
        }
        synchronized (lock) {
            ArrayList<SsoListener> listeners = new ArrayList<> (TidSsoManager.this.listeners);
            for (SsoListener listener : listeners) {
                listener.onSessionChanged();
            }
        }
        TrtcLog.debug("TidSsoManager", "Login...");

        HashMap<String, String> paramMap = buildBaseParams();
        TrtcLog.debug("TidSsoManager", "Login authKey " + (TidInfoManager.getInstance().getAuthKey() != null ? "<redacted>" : null));
        paramMap.put("client_secret", getClientSecret());
        paramMap.put("redirect_uri", getRedirectUri());
        paramMap.put("scope", "openid");
        paramMap.put("response_type", "id_token");
        paramMap.put("state", getState());
        paramMap.put("nonce",  createNonce());
        paramMap.put("login_id", getLoginId());
        String tidLoginId = storage.getString2(KEY_SSO_LOGIN_ID, null);
        // Comparing against "N" makes any stored value other than exactly N count as true, while
        // the auto-login check on the next line needs an exact Y.
        boolean localAutoLoginYN = "N".compareTo(storage.getString2(KEY_LOCAL_AUTO_LOGIN_YN, "N")) != 0;
        if (tidLoginId != null && "Y".compareTo(storage.getString2(KEY_AUTO_LOGIN_YN, "N")) == 0) {
            ssoInterface.ssoAutoLogin(activity, paramMap, tidLoginId, false, localAutoLoginYN, false, resultCallback);
        } else {
            ssoInterface.loginForceInApp(activity, paramMap, ACTION_CUSTOM_TABS_CONNECTION, resultCallback);
        }
    }

    public void removeListener(SsoListener listener) {
        synchronized (lock) {
            TrtcLog.debug("TidSsoManager", "listener: " +  listener);
            listeners.remove(listener);
        }
    }

    /**
     * Clears all six session keys but leaves inited and the listeners untouched, unlike reset.
     */
    public void clearSession() {
        storage.putString2(KEY_AUTO_LOGIN_YN, null);
        storage.putString2(KEY_LOCAL_AUTO_LOGIN_YN, null);
        storage.putString2(KEY_SSO_LOGIN_ID, null);
        storage.putString2(KEY_LOGIN_ID, null);
        storage.putString2(KEY_SSO_SESSION_ID, null);
        storage.putString2(KEY_ID_TOKEN, null);
    }

    /**
     * Clears inited, the SSO login id and the auto-login flag, and drops every listener. The id
     * token and the other session fields stay stored, so hasSavedSession can still return true
     * afterwards.
     */
    public void reset() {
        inited = false;
        storage.putString2(KEY_SSO_LOGIN_ID, null);
        storage.putString2(KEY_AUTO_LOGIN_YN, "N");
        synchronized (lock) {
            listeners.clear();
        }
    }

    public interface InitCallback {
        void onInitResult(boolean success);
    }

    public void setInitCallback(InitCallback callback) {
        initCallback = callback;
    }
private SignOutListener signOutListener;

    /**
     * Registering a non-null listener performs the sign-out itself: it reports success at once,
     * then clears the stored session. Passing null only clears the field.
     */
    public void setSignOutListener(SignOutListener callback) {
        signOutListener = callback;
        if(signOutListener != null){
            signOutListener.onSignOut(true);
            clearSession();
        }
    }
    public interface SignOutListener {
        void onSignOut(boolean success);
    }


    /**
     * A listener already present by equals is not added again. After each add, the list is passed
     * to CommonUtils.checkListLeak while the lock is still held.
     */
    public void addListener(SsoListener listener) {
        synchronized (lock) {
            TrtcLog.debug("TidSsoManager", "listener: " +  listener);
            if (!listeners.contains(listener)) {
                listeners.add(listener);
                CommonUtils.checkListLeak(listeners);
            }
        }
    }

    public String getAuthKey() {
        return TidInfoManager.getInstance().getAuthKey();
    }

    public String getIdToken() {
        String idToken = storage.getString2(KEY_ID_TOKEN, null);
        return idToken;
    }

    /**
     * Lookup order is the stored SSO login id, then the stored login id, then the AuthManager
     * subscriber id. The result is null only when all three are null.
     */
    public String getLoginId() {
        String loginID = storage.getString2(KEY_SSO_LOGIN_ID, null);
        TrtcLog.debug("TidSsoManager", "getLoginID SSO_LOGIN_ID " +  loginID);
        if (loginID == null) {
            loginID = storage.getString2(KEY_LOGIN_ID, null);
            TrtcLog.debug("TidSsoManager", "getLoginID LOGIN_ID " +  loginID);
        }
        if (loginID == null) {
            loginID = AuthManager.getInstance().getSubsId();
            TrtcLog.debug("TidSsoManager", "getLoginID AuthManager SubsId " +  loginID);
        }

        return loginID;
    }

    /**
     * Reads getOtherMdn from TidInfoManager, not the sso_session_id entry that resultCallback
     * stores.
     */
    public String getSsoSessionId() {
        return TidInfoManager.getInstance().getOtherMdn();
    }

    public String getSubsId() {
        return AuthManager.getInstance().getSubsId();
    }

    /**
     * Action string passed to loginForceInApp.
     */
    private static final String ACTION_CUSTOM_TABS_CONNECTION = "android.support.customtabs.action.CustomTabsService";

    private static final String KEY_AUTO_LOGIN_YN = "auto_login_yn";
    private static final String KEY_LOCAL_AUTO_LOGIN_YN = "local_auto_login_yn";
    private static final String KEY_SSO_LOGIN_ID = "sso_login_id";
    private static final String KEY_LOGIN_ID = "login_id";
    private static final String KEY_SSO_SESSION_ID = "sso_session_id";
    private static final String KEY_ID_TOKEN = "id_token";

    /**
     * Codes that validateSso turns into its int results 1001, 1002 and 1003.
     */
    private static final String ERROR_CLIENT = "1001";
    private static final String ERROR_SERVER = "1002";
    private static final String ERROR_NETWORK = "1003";

    /**
     * Encrypted preferences named after the class. They hold the session fields and the Inited
     * marker.
     */
    private final EncryptedPreferenceManager storage;
    /**
     * Most recent response, replaced on every storeResponse call and read by both resultCallback
     * and validateSso.
     */
    private OidcResponse lastResponse;
}
