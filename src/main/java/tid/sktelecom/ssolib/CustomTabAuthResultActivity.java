/*
 * Runs a login through a Custom Tab and sends the outcome to a single static callback.
 * createLoginIntent packs the request URL and login values into extras, which onCreate restores
 * from the launch extras or from saved state. On the first onResume an SslVerifyTask checks the
 * host; on success startAuthorization binds a CustomTabsConnection, and onConnected opens the
 * authorize URL in the tab. The redirect comes back through createRedirectIntent and onNewIntent.
 * The next onResume then either exchanges the returned code, reports a server error, or reports a
 * cancel, and finishes. onSaveInstanceState and restoreState must use the same extra keys.
 */
package tid.sktelecom.ssolib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import tid.sktelecom.ssolib.common.AesCrypto;
import tid.sktelecom.ssolib.common.CommonUtil;
import tid.sktelecom.ssolib.common.DefaultConstants;
import tid.sktelecom.ssolib.common.JsonUtil;
import tid.sktelecom.ssolib.common.ServiceTypes;
import tid.sktelecom.ssolib.common.SsoLog;
import tid.sktelecom.ssolib.customtabs.CustomTabsConnection;
import tid.sktelecom.ssolib.db.SharedPrefStorage;
import tid.sktelecom.ssolib.exception.SSOException;
import tid.sktelecom.ssolib.manager.ChainTrustManager;
import tid.sktelecom.ssolib.model.LoginWithWebviewParam;
import tid.sktelecom.ssolib.model.SSORequest;
import tid.sktelecom.ssolib.model.SSOToken;

/**
 * 커스텀 탭의 결과를 CustomTabAuthResultActivity에서 받으려고 만들어짐.
 */
public class CustomTabAuthResultActivity extends Activity implements CustomTabsConnection.ConnectionListener {

    /**
     * Static, so one callback is shared by every instance; setCallback must run before launch.
     * Each reporting path checks it for null and drops the result silently when it is unset.
     */
    private static AuthResultCallback callback;

    private CustomTabsConnection authClient;
    /**
     * Stays false until startAuthorization runs and is saved with the instance state, so onResume
     * can tell the first resume, which starts the SSL check, from a return after the tab, which
     * handles the result.
     */
    private boolean authStarted = false;

    /**
     * These fields through multiAppLink are filled only by restoreState and are written back by
     * onSaveInstanceState under the same keys used as launch extras.
     */
    private String authRequest; // 요청 url
    private HashMap<String, String> oidcParams;
    private String appName;     // clientName(packageName)
    private String codeVerifier;
    private String code;

    // loginparam 받은 값들
    private String serviceType;
    private String linkChannelId;
    private String multiAppLink;

    private Context context;

    public static Intent createRedirectIntent(Context context,
                                              Uri responseUri) {
        // CLEAR_TOP with SINGLE_TOP routes the redirect to the running instance through
        // onNewIntent, so its restored login state is kept and no second instance is created.
        Intent intent = new Intent(context,
                CustomTabAuthResultActivity.class);

        intent.setData(responseUri);
        intent.addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        return intent;
    }

    /**
     * @param loginRequest : request param
     * @param appName : setClientName
     * @param code : loginParams에서 받은 값
     */
    public static Intent createLoginIntent(Context context, SSORequest loginRequest,
                                           HashMap<String, String> oidcParam, String appName,
                                           String code, String codeVerifier, String serviceType) {

        // The request is the host URL plus the authorize path plus the request's query string, and
        // onConnected later loads it unchanged in the tab.
        String request = DefaultConstants.getHostUrl() + "/auth/authorize.do?" + loginRequest.getQueryString();

        Intent intent = new Intent(context,
                CustomTabAuthResultActivity.class);
        intent.setAction("tid.sktelecom.ssolib.REQUEST_LOGIN");

        intent.putExtra("authRequest", request);
        intent.putExtra("authOidcParams", oidcParam);
        intent.putExtra("authAppName", appName);
        intent.putExtra("authVerifier", codeVerifier);
        intent.putExtra("code", code);
        intent.putExtra("authServiceType", serviceType);

        // The link channel extras are set only for these two service types; for any other type
        // those fields restore as null.
        if("85".equals(serviceType) || "87".equals(serviceType)) {
            intent.putExtra("authLinkChannelId", loginRequest.getBodyData().getLinkChannelID());
            intent.putExtra("authMultiAppLink", loginRequest.getBodyData().getMultiAppLinkCode());
        }
        // NEW_TASK is required when the caller's context is not an Activity; the other two flags
        // reuse an instance that is already on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * Parses the redirect query into a map through its JSON form. It throws when the JSON is not
     * an object, when the error value is non-empty, or when code is empty. For example, if the map
     * has code "abc" and no error, it returns "abc".
     */
    private String parseAuthCode(final String query) throws SSOException {
        String resultString = CommonUtil.queryToJson(query);

        // Only the leading and trailing braces are checked here; any other malformed JSON fails in
        // fromJson below with a result-type error.
        if(!resultString.trim().startsWith("{") || !resultString.trim().endsWith("}")){
            throw new SSOException(ResultCode.COMMON_ERROR_NETWORK_ERROR, new Exception("result:" + resultString), null, null, null);
        }

        HashMap<String, String> channelData = null;
        try {
            channelData = JsonUtil.fromJson(resultString, HashMap.class);
        } catch (Exception je) {
            throw new SSOException(ResultCode.COMMON_ERROR_RESULT_TYPE_ERROR, je, null, null, null);
        }

        // A present but empty error value is not treated as a failure, so the code check below
        // still runs.
        if (channelData == null) {
            throw new SSOException(ResultCode.COMMON_ERROR_RESULT_TYPE_ERROR, new Exception("channelData is null"), null, null, null);
        } else if(channelData.containsKey("error")
                && !"".equals(channelData.get("error"))){
            throw new SSOException(ResultCode.COMMON_ERROR_SERVER_RESULT_ERROR, channelData);
        }

        String authCode = channelData.get("code");
        if (TextUtils.isEmpty(authCode)) {
            throw new SSOException(ResultCode.COMMON_ERROR_RESULT_TYPE_ERROR, new Exception("KEY_AUTH_CODE is null"), null, null, null);
        }

        return authCode;
    }

    /**
     * Builds the signed login request from the OIDC params and the webview param. It throws on
     * null input, an empty session key, an encryption failure, or service-type validation failure.
     */
    public static SSORequest buildSsoRequest(Context context, HashMap<String, String> oidcParam, LoginWithWebviewParam param,
                                             String appName, String sessionKey, String secretKey) throws SSOException {
        SSORequest request = null;
        if(oidcParam == null || param == null || TextUtils.isEmpty(sessionKey)){
            ResultCode result = attachError(ResultCode.COMMON_ERROR_INVAILD_PARAM,
                    new Exception("oidcParam:" + oidcParam + ", loginWithWebviewParam:" + param + ", sessionKey:" + sessionKey), null, null);
            throw new SSOException(result);
        }

        SharedPrefStorage pref = new SharedPrefStorage(context);
        String kid = pref.getDecrypted("PREF_RSA_KID", null);

        String deviceName = null;
        String deviceId = null;
        String encryptedDeviceId = null;

        deviceName = CommonUtil.getUrlEncodedDeviceName(context);

        String serviceType = param.getServiceType();

        // Only these three service types carry an encrypted device id. The unified id from the DB
        // is used when present, otherwise the local device id, and either is AES-encrypted with
        // secretKey.
        if("90".equals(serviceType)
                || "93".equals(serviceType)
                || "85".equals(serviceType)) {
            String fidoDeviceId = null;

            fidoDeviceId = SSOInterface.getDBHandler(context).getUnifiedDeviceId();
            try {
                AesCrypto aes = new AesCrypto(secretKey);
                if(TextUtils.isEmpty(fidoDeviceId))
                    encryptedDeviceId = aes.encrypt(CommonUtil.getOrCreateDeviceId(context, true));
                else
                    encryptedDeviceId = aes.encrypt(fidoDeviceId);
            } catch (Exception e) {
                throw new SSOException(ResultCode.COMMON_ERROR_ENCRYPT_FAIL, e, null, null, null);
            }
        }

        // The plain device id is fetched for every service type, even when the encrypted one was
        // also set above.
        deviceId = CommonUtil.getOrCreateDeviceId(context, true);
        String serialNumber = CommonUtil.getSerialNumber(context);

        SSORequest.SSORequestBuilder builder = new SSORequest.SSORequestBuilder(oidcParam, serialNumber, deviceId, encryptedDeviceId, appName, param)
                .sessionKey(sessionKey);

        // Each builder step adds one part of the request; the session key is set before this
        // chain, and build() returns the finished request that is validated below.
        request = builder.ssoSessions()
                .serviceType()
                .deviceName(deviceName)
                .addCodeVerifier()
                .addCodeChallenge()
                .kid(kid)
                .ssoLoginId()
                .setAccessToken()
                .channelId()
                .build();

        // Validation is keyed on the service type stored in the built request body, not on the
        // param passed in.
        if(!ServiceTypes.validateParams(request, request.getBodyData().getServiceType())){
            throw new SSOException(ResultCode.COMMON_ERROR_INVAILD_PARAM);
        }

        return request;
    }

    protected static void clearCallback() {
        callback = null;
    }

    /**
     * Restores fields from the saved state or the launch extras.
     */
    private void restoreState(Bundle state) {

        // A null bundle means there are neither launch extras nor saved state; the error is
        // reported and the activity finishes without starting authorization.
        if (state == null) {
            SsoLog.debug(SsoLog.getTag(), "No stored state - unable to handle response");

            if (callback != null) {
                ResultCode result = ResultCode.COMMON_ERROR_UNKNOWN;
                result.reportThrowable(new Exception("No stored state - unable to handle response"));
                callback.onResult(result, null);
            }
            finish();

        } else {
            // A missing authStarted key reads as false, so a first launch from extras always goes
            // through the SSL check.
            authStarted = state.getBoolean("authStarted", false);
            authRequest = state.getString("authRequest");
            oidcParams = (HashMap<String, String>) state.getSerializable("authOidcParams");
            appName = state.getString("authAppName");
            codeVerifier = state.getString("authVerifier");
            code = state.getString("code");
            serviceType = state.getString("authServiceType");
            linkChannelId = state.getString("authLinkChannelId");
            multiAppLink = state.getString("authMultiAppLink");
        }
    }

    protected static void setCallback(AuthResultCallback callback) {
        CustomTabAuthResultActivity.callback = callback;
    }

    protected static AuthResultCallback getCallback() {
        return callback;
    }


    /**
     * Attaches the details to the given result and returns that same value so it can be passed
     * straight to the callback.
     */
    private static ResultCode attachError(ResultCode result, Throwable throwable, String requestUrl, String loginId) {

        result.reportDetails(throwable, requestUrl, loginId, null);

        return result;
    }

    /**
     * CustomTab 시작하기
     */
    private boolean startAuthorization() {

        // The listener must be set before bind, because onConnected opens the tab. authStarted is
        // set even when binding fails; in that case onPostExecute finishes the activity instead.
        authClient = new CustomTabsConnection();
        authClient.setConnectionListener(this);

        boolean boundToService = authClient.bind(this);
        authStarted = true;

        return boundToService;
    }

    /**
     * #OIDC 인증 결과 들어옴
     * 코드 교환 시도.
     */
    private void handleAuthorizationResult() {

        SsoLog.debug(SsoLog.getTag(), "handleUnifiedAuthorization");

        // Reads the intent replaced in onNewIntent, so its data is the redirect URI rather than
        // the launch intent.
        Intent intent = getIntent();
        Uri resultUri = intent.getData();
        if (resultUri != null) {

            try {
                String resultString = resultUri.getEncodedQuery();
                SsoLog.debug(SsoLog.getTag(), "resultString:" + resultString);

                // An empty query is reported as non-standard; a query with neither "code" nor
                // "error" falls through both branches and reports nothing.
                if(TextUtils.isEmpty(resultString)) {
                    throw new SSOException(ResultCode.COMMON_ERROR_RESULT_NON_STANDARD, new Exception("resultString isEmpty"), null, null, null);
                }

                /* redirect callback 의 result query 를 parsing하여
                 * 'code' 가 있으면 코드 교환, 'error' 키가 있으면 실패이므로 에러코드를 내려줌.
                 */

                // authCode 가 발급된 경우 코드 교환
                if(resultString.contains("code"))
                {
                    // Rebuilds the login param from the restored fields for the exchange; the link
                    // values are added only for the same two service types as in
                    // createLoginIntent.
                    LoginWithWebviewParam params = new LoginWithWebviewParam();
                    params.setServiceType(serviceType);
                    params.setCode(code);

                    if("85".equals(serviceType) || "87".equals(serviceType)){
                        params.setLinkChannelID(linkChannelId);
                        params.setMultiAppLinkCode(multiAppLink);
                    }

                    String authCode = parseAuthCode(resultString);

                    // Only onResult is forwarded to the static callback; the other listener
                    // methods do nothing.
                    new SsoLoginManager(CustomTabAuthResultActivity.this.context, oidcParams, appName, new SsoLoginManager.LoginResultListener() {
                        @Override
                        public void onResult(ResultCode result, HashMap<String, String> bodyData) {
                            if (callback != null) {
                                callback.onResult(result, bodyData);
                            }
                        }

                        @Override
                        public void onResultWithLoginId(ResultCode result, HashMap<String, String> bodyData, String loginId) {

                        }

                        @Override
                        public void onResultWithTokens(ResultCode result, HashMap<String, Object> bodyData, List<SSOToken> tokenArray) {

                        }

                        @Override
                        public void onErrorCode(LoginWithWebviewParam pParams, String pErrorCode) {
                        }
                    }).loginWithAuthCode(authCode, params, codeVerifier); // #OIDC code exchange request 호출
                }
                else if(resultString.contains("error")) //error response 파싱
                {
                    // finish is called first, so every later path here still ends the activity,
                    // even when the callback is missing and the exception below is thrown.
                    finish();
                    if(callback == null) {
                        throw new SSOException(ResultCode.COMMON_ERROR_UNKNOWN, new Exception("ssoAuthResultCallback is null"), null, null, null);
                    }

                    // The query is parsed again without parseAuthCode, because that method throws
                    // on a non-empty error, which is exactly the case handled here.
                    HashMap<String, String> channelData = JsonUtil.fromJson(CommonUtil.queryToJson(resultString), HashMap.class);
                    String errorCode = channelData.get("error");

                    LoginWithWebviewParam mParams = new LoginWithWebviewParam();
                    if(TextUtils.isEmpty(errorCode)){
                        throw new SSOException(ResultCode.COMMON_ERROR_RESULT_NON_STANDARD, new Exception("errorCode isEmpty"), null, null, null);
                    }
                    // These three codes are not reported as failures but turned into a new login
                    // param: 3801 gives "22", 3803 gives "20" and 3802 gives "23". Any other code
                    // goes to onResult with the parsed map.
                    if("3801".equals(errorCode) || "3802".equals(errorCode) || "3803".equals(errorCode)){
                        if ("3801".equals(errorCode)) {
                            mParams.setServiceType("22");
                        } else if ("3803".equals(errorCode)) {
                            mParams.setServiceType("20");
                        } else {
                            mParams.setServiceType("23");
                        }

                        callback.onLoginParamReady(mParams);
                    }
                    else{
                        callback.onResult(ResultCode.COMMON_ERROR_SERVER_RESULT_ERROR, channelData);
                    }
                }
            }
            catch (SSOException e) {
                // SSOException carries its own result code and channel data; any other exception
                // is wrapped as an unknown error with no body data.
                SsoLog.error(SsoLog.getTag(), e.getMessage());
                if(callback != null) {
                    callback.onResult(e.getResult(), e.getChannelData());
                }
            }
            catch (Exception throwable) {
                SsoLog.error(SsoLog.getTag(), throwable.getMessage());
                ResultCode result = attachError(ResultCode.COMMON_ERROR_UNKNOWN, throwable, null, null);
                if(callback != null) {
                    callback.onResult(result, null);
                }
            }
        }
    }

    /**
     * Runs when the activity resumes after the tab without redirect data, which happens when the
     * tab is closed without completing.
     */
    private void handleAuthorizationCanceled() {
        SsoLog.debug(SsoLog.getTag(), "handleAuthorizationCanceled");
        if(callback != null) {
            callback.onResult(ResultCode.COMMON_ERROR_USER_CANCEL, null);
        }
    }

    @Override
    public void onConnected() {
        // Called once the Custom Tabs service is bound; the tab is built on the bound session and
        // loads the stored authorize URL.
        SsoLog.debug(SsoLog.getTag(), "[chrome]request url:" + authRequest);
        androidx.browser.customtabs.CustomTabsIntent customTabsIntent = new androidx.browser.customtabs.CustomTabsIntent.Builder(authClient.getSession())
                .build();
        customTabsIntent.intent.setData(Uri.parse(authRequest));

        startActivity(customTabsIntent.intent);
    }

    @Override
    public void onDisconnected() {

    }

    protected interface AuthResultCallback {
        void onResult(ResultCode result, HashMap<String, String> bodyData);

        void onLoginParamReady(LoginWithWebviewParam params);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ssolib_activity_sso_request);
        this.context = this;

        // A fresh launch restores from the intent extras, while a recreated activity uses its
        // saved state, which also holds authStarted.
        if (savedInstanceState == null) {
            restoreState(getIntent().getExtras());
        } else {
            restoreState(savedInstanceState);
        }
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        if(authClient != null) {
            authClient.unbind(this);
            authClient.setConnectionListener(null);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {

        // Without setIntent, onResume would still read the launch intent, find no data, and report
        // a cancel.
        super.onNewIntent(intent);

        // onResume에서 사용하는 인텐트를 변경하려면 필요함.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The SSL task is started with the host URL; authorization begins only from its
        // onPostExecute, after the check passes.
        if (!authStarted) {
            // SSL 검증 후 인증 시작
            new SslVerifyTask().execute(DefaultConstants.getHostUrl());

        } else {
            // Authorization Request has completed, return the result(s)
            if(getIntent().getData() != null) {
                handleAuthorizationResult();
            } else {
                handleAuthorizationCanceled();
            }
            // Each resume after the start finishes the activity, so the result is handled at most
            // once.
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match those read in restoreState, or a recreated activity loses its
        // login state.
        outState.putBoolean("authStarted", authStarted);
        outState.putString("authRequest", authRequest);
        outState.putSerializable("authOidcParams", oidcParams);
        outState.putString("authAppName", appName);
        outState.putString("authVerifier", codeVerifier);
        outState.putString("code", code);
        outState.putString("authServiceType", serviceType);
        outState.putString("authLinkChannelId", linkChannelId);
        outState.putString("authMultiAppLink", multiAppLink);
    }

    /**
     * #OIDC SSL check 수행
     */
    private class SslVerifyTask extends AsyncTask<String, Integer, Boolean> {
        /**
         * These fields are read in onPostExecute: sslErr and url go into the error details, and
         * con and is are closed in the finally block.
         */
        Throwable sslErr;
        HttpsURLConnection con;
        InputStream is;
        String url;

        @Override
        protected Boolean doInBackground(String... params) {

            Boolean result = true;
            url = params[0];

            // Always false here, so the check below always runs.
            if (isSslCheckSkipped()) {
                return result;
            }

            // A host URL that is not https skips the check, and result stays true.
            if (url.startsWith("https://")) {

                TrustManager[] trustManagers = new TrustManager[]{new ChainTrustManager()};
                boolean isTrustedHost = false;
                boolean isValidHost = false;
                try {
                    SSLContext sc = SSLContext.getInstance("TLS");
                    sc.init(null, trustManagers, null);

                    // Before the real request, a socket from the default factory is opened to the
                    // host, on the URL's port or 443 when it has none (-1), and its session is
                    // checked by the default hostname verifier.
                    URL Url = new URL(params[0]);

                    // In case hostname verification error occurs
                    SSLSocket s_socket = (SSLSocket) SSLSocketFactory.getDefault().createSocket(Url.getHost(), Url.getPort() > 0 ? Url.getPort() : 443);
                    HostnameVerifier defaultHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
                    SSLSession defaultSession = s_socket.getSession();
                    isTrustedHost = defaultHostnameVerifier.verify(Url.getHost(), defaultSession);
                    try {
                        s_socket.close();
                    } catch (Exception e) {
                        SsoLog.debug("exception=" + e.toString());
                    }

                    // continue only when hostname verification succeeded.
                    if (isTrustedHost) {
                        // isValidHost stays false when the hostname check fails, and that turns
                        // the result into false below without setting sslErr.
                        isValidHost = true;
                        // This request uses the context built with the ChainTrustManager; reading
                        // the input stream forces the TLS handshake and the response.
                        con = (HttpsURLConnection) Url.openConnection();
                        con.setSSLSocketFactory(sc.getSocketFactory());
                        con.setHostnameVerifier(new HostnameVerifier() {
                            @Override
                            public boolean verify(String hostname, SSLSession session) {
                                return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                            }
                        });

                        is = con.getInputStream();
                        con.disconnect();
                        is.close();
                    }

                } catch (SSLHandshakeException e) {
                    // Each failure records the exception for the error details and marks the check
                    // as failed.
                    sslErr = e;
                    result = false;
                    SsoLog.error(e.getMessage());
                } catch (FileNotFoundException e) {
                    sslErr = e;
                    result = false;
                    SsoLog.error(e.getMessage());
                } catch (Exception e) {
                    sslErr = e;
                    result = false;
                    SsoLog.error(e.getMessage());
                } finally {
                    // Runs after success too; disconnect and close are repeated there, and a close
                    // failure is only logged.
                    if (con != null) {
                        con.disconnect();
                        con = null;
                    }
                    if (is != null) {
                        try {
                            is.close();
                            is = null;
                        } catch (IOException e) {
                            SsoLog.error(e.getMessage());
                        }
                    }
                }

                if (!isValidHost) {
                    result = false;
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A failed check reports the SSL error code with the URL and finishes. A successful
            // check starts the tab, and a bind failure falls back to onLoginParamReady.
            if (result) {
                SsoLog.debug(SsoLog.getTag(), "SSL verify success.");

                // #OIDC authorization 커스텀 탭으로 보내기.
                if (!startAuthorization()) {
                    if (callback != null) {
                        LoginWithWebviewParam params = new LoginWithWebviewParam();

                        // When the tab cannot be bound, the fallback param is "11" if the DB holds
                        // any token and "10" if it holds none.
                        if (SSOInterface.getDBHandler(CustomTabAuthResultActivity.this.context).getTokenList().size() > 0) {
                            params.setServiceType("11");
                        } else {
                            params.setServiceType("10");
                        }
                        callback.onLoginParamReady(params);
                    }
                    finish();
                }
            } else {
                SsoLog.debug(SsoLog.getTag(), "SSL verify fail.");
                if (callback != null) {
                    ResultCode rc = ResultCode.COMMON_ERROR_SSL_VERIFY_ERROR;
                    rc = attachError(rc, sslErr, url, null);
                    callback.onResult(rc, null);
                }
                finish();
            }
        }

        private boolean isSslCheckSkipped() {
            return false;
        }
    }

}
