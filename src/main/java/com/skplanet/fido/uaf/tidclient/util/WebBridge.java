/*
 * Connects a WebView page to the native FIDO/OIDC client. The page sends JSON messages to
 * postMessage, which reads their method, state and callback fields and sends each method to one of
 * the send* helpers. Each helper either answers at once or waits for an RpClient callback, then
 * builds a map with code, state and result or message. It turns that map into JSON and passes it
 * to callJavascript, which calls the page's named callback function on the WebView's thread. The
 * activity must be set through setActivity before messages arrive, because most paths read it.
 */
package com.skplanet.fido.uaf.tidclient.util;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.skplanet.fido.uaf.tidclient.RpClient;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator.AuthenticatorStatus;
import com.skplanet.fido.uaf.tidclient.data.AuthenticatorResult;
import com.skplanet.fido.uaf.tidclient.data.AuthorizeRequest;
import com.skplanet.fido.uaf.tidclient.data.FidoAuthorizeData;
import com.skplanet.fido.uaf.tidclient.data.FidoResult;
import com.skplanet.fido.uaf.tidclient.data.OIDCError;
import com.skplanet.fido.uaf.tidclient.data.OidcApplicationType;
import com.skplanet.fido.uaf.tidclient.uafmessage.transport.common.DeviceInfo;
import com.skplanet.fido.uaf.tidclient.uafmessage.transport.common.OIDCDeviceInfo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gets page requests through its JavaScript interface and sends each reply back by calling a
 * JavaScript function named in the request.
 */
public class WebBridge {
    /**
     * Log tag passed to every DebugLog call in this class.
     */
    private static final String TAG = "j";

    private Activity activity;
    private WebView webView;
    /**
     * Set with serializeNulls, so null values such as a missing state still appear in the JSON as
     * null instead of being dropped.
     */
    private Gson gson;

    public WebBridge(WebView webView) {
        this.webView = webView;
        gson = new GsonBuilder().serializeNulls().create();
    }

    /**
     * Asks RpClient for provider-only authenticators of every OIDC application type, where
     * serviceRequser is the prepare path and etc the target id. A null result, or a result with a
     * null or empty authenticator list, is turned into a CAN_NOT_BE_USED_FIDO failure, so callers
     * only get onResponse with at least one authenticator. If resultCallback is null, both
     * outcomes are dropped.
     */
    private void requestAuthenticators(String serviceRequser, String etc, final RpInterface.RpPrepareResultCallback resultCallback) {
        RpClient.requestAuthenticatorList(new PrepareRequestBuilder()
                .setOIDCApplicationType(OidcApplicationType.ALL)
                .setPreparePath(serviceRequser)
                .setTargetId(etc)
                .setOnlyProviderAuthenticator(true), new RpInterface.RpPrepareResultCallback() {
            @Override
            public void onResponse(AuthenticatorResult result) {
                DebugLog.logChunked(TAG, "AuthenticatorResult : " + result);
                if (resultCallback != null) {
                    if (result == null || result.getAuthenticators() == null || result.getAuthenticators().size() == 0) {
                        onFailure(new OIDCError(AuthenticatorStatus.CAN_NOT_BE_USED_FIDO));
                        return;
                    }
                    resultCallback.onResponse(result);
                }
            }

            @Override
            public void onFailure(OIDCError error) {
                if (resultCallback != null) {
                    resultCallback.onFailure(error);
                }
            }
        });
    }

    /**
     * Builds a javascript: URL of the form method(data) and loads it. Example: method
     * "app.onResult" with data {"code":0} loads javascript:app.onResult({"code":0}). The method
     * name must be dotted identifiers: "a.b_1" passes, but "a()" or null fails, and then nothing
     * is sent and the page gets no reply.
     */
    private void callJavascript(final String method, final String data) {
        if (webView != null && method != null && method.matches("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*")) {
            // JavascriptInterface methods run off the UI thread, and the RpClient callbacks may
            // too, so loadUrl is posted to the WebView's own thread.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    DebugLog.logChunked(TAG, "javascript:" +method + "(" + data + ")");
                    webView.loadUrl("javascript:" +method + "(" + data + ")");
                }
            });
        }
    }

    /**
     * Maps an OIDC prompt value to the FIDO operation. The test is exact and case-sensitive:
     * "fido_auth" gives AUTH, "fido_dereg" gives DEREG, and anything else, including null or
     * "FIDO_AUTH", gives REG.
     */
    protected Request.FIDO_TYPE parseFidoType(String prompt) {
        Request.FIDO_TYPE fidoType = Request.FIDO_TYPE.REG;
        if (TextUtils.equals(prompt, "fido_auth".toLowerCase())) {
            fidoType = Request.FIDO_TYPE.AUTH;
        } else if (TextUtils.equals(prompt, "fido_dereg".toLowerCase())) {
            fidoType = Request.FIDO_TYPE.DEREG;
        }
        return fidoType;
    }

    /**
     * Returns this so it can be chained after the constructor.
     */
    public WebBridge setActivity(Activity activity) {
        this.activity = activity;
        return this;
    }

    /**
     * Reports whether biometric FIDO can be activated on this device. The first code is a
     * placeholder: each switch branch, default included, replaces it with a status code from 0 to
     * -5 and, for any code other than 0, adds a message.
     */
    protected void sendActivationBiometric(final String state, final String method) {
        final Map<String, Object> params = new HashMap<>();
        params.put("code", AuthenticatorStatus.UNKNOWN_JAVA_SCRIPT_METHOD.getCode());
        params.put("state", state);

        switch (RpClientHelper.checkFidoState(activity)) {
            case OK:
                params.put("code", 0);
                break;
            case DISABLE:
                params.put("code", -2);
                params.put("message", "하드웨어 잠금 OFF");
                break;
            case NO_PERMISSION:
                params.put("code", -3);
                params.put("message", "Application에 권한이 없음");
                break;
            case UNSUPPORTED_VERSION:
                params.put("code", -5);
                params.put("message", "OS 버전이 낮아 지문을 지원하지 않음. ");
                break;
            case NOT_HAS_ENROLLED_FINGERPRINT:
                params.put("code", -4);
                params.put("message", "등록된 지문이 존재하지 않음");
                break;
            default:
                params.put("code", -1);
                params.put("message", "알 수 없는 오류");
                break;
        }
        callJavascript(method, gson.toJson(params));
    }

    /**
     * Runs the provider FIDO process of the given type with the prepared authorization request.
     * Success sends code 0 and the FidoResult location as result, and failure sends the error's
     * code and message as result. The params map is shared by both callbacks, and state is set
     * before the async call.
     */
    protected void sendAuthorizeResult(final String state, final String method, Request.FIDO_TYPE fidoType, AuthRequestBuilder builder) {
        DebugLog.logWarning(TAG, builder.toString());
        final Map<String, Object> params = new HashMap<>();

        params.put("state", state);
        RpClient.requestFidoProcessByProvider(activity, fidoType, builder, new RpInterface.RpFidoResultCallback() {
            @Override
            public void onResponse(FidoResult result) {
                params.put("code", 0);
                params.put("result", result.getLocation());
                callJavascript(method, gson.toJson(params));
            }

            @Override
            public void onFailure(OIDCError error) {
                params.put("code", error.getCode());
                params.put("result", error.getErrorMessage());
                callJavascript(method, gson.toJson(params));
            }
        });
    }

    /**
     * Starts the FIDO operation for one authenticator, using the challenge the server sent in its
     * authorize response. A null authenticator is answered at once with code -1. If no activity
     * has been set, the method returns without calling the callback.
     */
    protected void sendFidoAuthorize(final String state, final String method, String fidoChallenge, AuthenticatorResult.AuthenticatorInfo authenticator) {
        final Map<String, Object> params = new HashMap<>();
        params.put("state", state);
        if (authenticator == null) {
            params.put("code", -1);
            params.put("message", "Authenticator is Null");
            callJavascript(method, gson.toJson(params));
            return;
        }
        if (activity != null) {
            // FidoAuthorizeData is built from the challenge and gives the AMR type passed to
            // requestFido with the authenticator's app id.
            final FidoAuthorizeData data = new FidoAuthorizeData(fidoChallenge);
            RpClient.requestFido(activity, data.getAmrType(), authenticator.getAppId(), data, true, new RpInterface.RpFidoResultCallback() {
                @Override
                public void onFailure(OIDCError error) {
                    DebugLog.logPrefixedError(TAG, "Fido Error : " + error);
                    params.put("code", error.getCode());
                    params.put("result", error.getErrorResult());
                    params.put("message", error.getErrorMessage());
                    callJavascript(method, gson.toJson(params));
                }

                @Override
                public void onResponse(FidoResult result) {
                    DebugLog.logChunked(TAG, "onResponse : Fido Result : " + result);
                    params.put("code", 0);
                    params.put("result", result.getLocation());
                    callJavascript(method, gson.toJson(params));
                }
            });
        }
    }

    /**
     * Answers with device metadata in result: biometricType ("fpt" only when the FIDO state is
     * OK), the RP client id and a device-info context. It also adds the prepare map once
     * authenticators load. On failure, result still has the first three fields but no prepare
     * entry, next to the error code and message.
     */
    protected void sendMeta(String service, String etc, final String state, final String method) {
        final Map<String, Object> params = new HashMap<>();
        params.put("state", state);
        final Map<String, Object> _params = new HashMap<>();
        _params.put("biometricType", RpClientHelper.checkFidoState(activity) == RpClientHelper.FIDO_STATE.OK ? "fpt" : "");
        _params.put("clientId",RpClient.getRpClientId());
        _params.put("context", new OIDCDeviceInfo(DeviceInfo.getDeviceInfo().getDeviceID()));
        requestAuthenticators(service, etc, new RpInterface.RpPrepareResultCallback() {
            @Override
            public void onResponse(AuthenticatorResult result) {
                DebugLog.logChunked(TAG, "AuthenticatorResult : " + result);
                params.put("code", 0);
                // Replaces the context entry set above with a fresh device-info object built when
                // the response arrives.
                _params.put("context", new OIDCDeviceInfo(DeviceInfo.getDeviceInfo().getDeviceID()));
                _params.put("prepare", result.getMap());
                params.put("result", _params);
                // A local Gson configured the same way as the field, which hides it inside this
                // callback.
                final Gson gson = new GsonBuilder().serializeNulls().create();
                callJavascript(method, gson.toJson(params));
            }

            @Override
            public void onFailure(OIDCError error) {
                params.put("code", error.getCode());
                params.put("message", error.getErrorMessage());
                params.put("result", _params);
                callJavascript(method, gson.toJson(params));
            }
        });
    }

    /**
     * Needs no network call: reports "fpt" when the FIDO state check returns OK and an empty
     * string in every other case, always with code 0.
     */
    protected void sendBiometricType(final String state, final String method) {
        final Map<String, Object> params = new HashMap<>();
        params.put("code", 0);
        params.put("state", state);
        params.put("result", RpClientHelper.checkFidoState(activity) == RpClientHelper.FIDO_STATE.OK ? "fpt" : "");
        callJavascript(method, gson.toJson(params));
    }

    /**
     * Sends the page the map of the loaded authenticator list, or the error code and message,
     * after the same authenticator request that meta uses.
     */
    protected void sendPrepare(String service, String etc, final String state, final String method) {
        final Map<String, Object> params = new HashMap<>();
        params.put("state", state);
        requestAuthenticators(service, etc, new RpInterface.RpPrepareResultCallback() {
            @Override
            public void onResponse(AuthenticatorResult result) {
                params.put("code", 0);
                params.put("result", result.getMap());
                DebugLog.logChunked(TAG, "prepare result : " + gson.toJson(params));
                callJavascript(method, gson.toJson(params));
            }

            @Override
            public void onFailure(OIDCError error) {
                params.put("code", error.getCode());
                params.put("message", error.getErrorMessage());
                DebugLog.logChunked(TAG, "prepare result : " + gson.toJson(params));
                callJavascript(method, gson.toJson(params));
            }
        });
    }

    /**
     * Gives the device-info object as result. Unlike the other replies it has no code field.
     */
    protected void sendContext(String state, String method) {
        final Map<String, Object> params = new HashMap<>();
        params.put("state", state);
        params.put("result", new OIDCDeviceInfo(DeviceInfo.getDeviceInfo().getDeviceID()));
        callJavascript(method, gson.toJson(params));
    }

    /**
     * Entry point called by page script with one JSON string. It turns on RpClient logging only
     * when the app is debuggable, then reads method, state and callback. Each reply echoes state,
     * so the page can match answers to requests. An empty message or a null WebView is ignored
     * with no reply.
     */
    @JavascriptInterface
    public void postMessage(String msg) {
        // Reads the activity before any null check, so setActivity must have been called first.
        RpClient.setLogEnable((activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        DebugLog.logChunked(TAG, "ACTIVITY PACKAGENAME : " + activity.getPackageName());
        if (!TextUtils.isEmpty(msg) && webView != null) {
            DebugLog.logChunked(TAG, "> postMessage : " + msg);
            String method = JsonUtils.getString(msg, "method");
            String state = JsonUtils.getString(msg, "state");
            String callback = JsonUtils.getString(msg, "callback");
            if (TextUtils.equals(method, "context")) {
                sendContext(state, callback);
            } else if (TextUtils.equals(method, "prepare")) {
                String path = JsonUtils.getString(msg, "path");
                String value = JsonUtils.getString(msg, "value");
                sendPrepare(path, value, state, callback);
            } else if (TextUtils.equals(method, "authorizeResponse")) {
                // statusCode is the HTTP status the page got from the server for its authorize
                // call. Only 200 goes on to FIDO. Any other code is passed back to the callback
                // with the raw message and the response text.
                int code = JsonUtils.getInt(msg, "statusCode");
                if (code == 200) {
                    // Passes true only when locale is exactly "ko". Any other locale, or none,
                    // passes false.
                    RpClient.setLanguage(TextUtils.equals("ko", JsonUtils.getString(msg, "locale")));
                    String response = JsonUtils.getString(msg, "response");
                    String authJson = JsonUtils.getString(msg, "authenticator");
                    // The authenticator field is itself a JSON string, so it is decoded a second
                    // time into a Map before AuthenticatorInfo is built from it.
                    Map authenticatorMap = gson.fromJson(authJson, Map.class);
                    AuthenticatorResult.AuthenticatorInfo info = new AuthenticatorResult.AuthenticatorInfo(authenticatorMap);
                    sendFidoAuthorize(state, callback, response, info);
                } else {
                    JSONObject params = new JSONObject();
                    try {
                        params.put("code", code);
                        params.put("state", state);
                        params.put("message", msg);
                        params.put("result", JsonUtils.getString(msg, "response"));
                    } catch (JSONException e) {
                    }
                    callJavascript(callback, params.toString());
                }
            } else if (TextUtils.equals(method, "biometricType")) {
                sendBiometricType(state, callback);
            } else if (TextUtils.equals(method, "clientId")) {
                final Map<String, Object> params = new HashMap<>();
                params.put("state", state);
                try {
                    params.put("code", 0);
                    params.put("result", RpClient.getRpClientId());
                    callJavascript(callback, gson.toJson(params));
                } catch (IllegalStateException e) {
                    params.put("code", -1);
                    params.put("result", "RpClient is not initialized.");
                    callJavascript(callback, gson.toJson(params));
                }
            } else if (TextUtils.equals(method, "authorize")) {
                // The whole message is decoded as an AuthorizeRequest, and its prepare,
                // authenticator, parameters and session fields drive the steps below.
                final AuthorizeRequest request = gson.fromJson(msg, AuthorizeRequest.class);
                AuthenticatorResult.AMRInfo amrInfo = new AuthenticatorResult.AMRInfo();
                // Picks the first device AMR whose provider app id equals the chosen
                // authenticator's app id. If none matches, an empty AMRInfo is kept.
                for (int i = 0; i < request.prepare.getDeviceAMRS().size(); i++) {
                    if (TextUtils.equals(request.prepare.getDeviceAMRS().get(i).getProviderAppId(), request.authenticator.getAppId())) {
                        amrInfo = request.prepare.getDeviceAMRS().get(i);
                        break;
                    }
                }
                AuthRequestBuilder builder = new AuthRequestBuilder(request.authenticator, amrInfo, request.parameters.state, request.parameters.nonce);
                // sessionType selects which credential carries sessionValue: access token, TID
                // cookie or TID token. Any other value sets no session credential.
                if (TextUtils.equals(request.sessionType, "accessToken")) {
                    builder.setAccessToken(request.sessionValue);
                } else if (TextUtils.equals(request.sessionType, "tidCookie")) {
                    builder.setCookie(request.sessionValue);
                } else if (TextUtils.equals(request.sessionType, "tidToken")) {
                    builder.setTidToken(request.sessionValue);
                }

                builder.setResponseType(Request.RESPONSE_TYPE.getType(request.parameters.responseType))
                        .setDisplay(Request.DISPLAY.getDisplay(request.parameters.display))
                        .setPrompt(Request.PROMPT.getValue(request.parameters.prompt))
                        .setRedirectUri(request.parameters.redirectUri)
                        .setMaxAge(Integer.valueOf(request.parameters.maxAge))
                        .setAcrValues(request.parameters.acrValues);
                // The prompt string is used twice: once as a Request.PROMPT value in the builder,
                // and again here to choose REG, AUTH or DEREG.
                sendAuthorizeResult(state, callback, parseFidoType(request.parameters.prompt), builder);
            } else if (TextUtils.equals(method, "meta")) {
                sendMeta(JsonUtils.getString(msg, "path"), JsonUtils.getString(msg, "value"), state, callback);
            } else if (TextUtils.equals(method, "activationBiometric")) {
                sendActivationBiometric(state, callback);
            } else {
                // Unknown or missing method names get the UNKNOWN_JAVA_SCRIPT_METHOD code and
                // message. Like every reply, this one still needs a valid callback name to reach
                // the page.
                final Map<String, Object> params = new HashMap<>();
                params.put("code", AuthenticatorStatus.UNKNOWN_JAVA_SCRIPT_METHOD.getCode());
                params.put("state", state);
                params.put("message", AuthenticatorStatus.UNKNOWN_JAVA_SCRIPT_METHOD.getMessage());
                callJavascript(callback, gson.toJson(params));
            }
        }
    }
}
