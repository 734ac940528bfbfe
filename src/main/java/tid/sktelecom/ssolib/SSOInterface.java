package tid.sktelecom.ssolib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.skplanet.fido.uaf.tidclient.RpClient;

import tid.sktelecom.ssolib.common.AesCrypto;
import tid.sktelecom.ssolib.common.CodeVerifierHelper;
import tid.sktelecom.ssolib.common.CommonUtil;
import tid.sktelecom.ssolib.common.DefaultConstants;
import tid.sktelecom.ssolib.common.JsonUtil;
import tid.sktelecom.ssolib.common.RsaUtil;
import tid.sktelecom.ssolib.common.ServiceTypes;
import tid.sktelecom.ssolib.common.SsoLog;
import tid.sktelecom.ssolib.db.SharedPrefStorage;
import tid.sktelecom.ssolib.db.TokenStore;
import tid.sktelecom.ssolib.exception.SSOException;
import tid.sktelecom.ssolib.http.HttpRequest;
import tid.sktelecom.ssolib.http.ResponseCallback;
import tid.sktelecom.ssolib.http.ResponseDispatcher;
import tid.sktelecom.ssolib.manager.ServiceConnectionManager;
import tid.sktelecom.ssolib.model.LoginWithUserIdParam;
import tid.sktelecom.ssolib.model.LoginWithWebviewParam;
import tid.sktelecom.ssolib.model.SSORequest;
import tid.sktelecom.ssolib.model.SSOResponse;
import tid.sktelecom.ssolib.model.SSOToken;
import tid.sktelecom.ssolib.model.SelectUserIdParam;
import tid.sktelecom.ssolib.service.SyncDelegate;

/**
 * Entry point of the SSO library. Every flow first fetches the server's RSA key (keys.do) and then
 * continues in one of the listeners SsoLoginSender (ssologin.do), SsoLogoutSender (ssologout.do), SsoValidateSender
 * (ssovalidate.do) or WebLoginSender (authorize.do in the web view). The outcome of the last flow is kept in
 * lastResult and channelData or resultMap, and notifyResult hands it to the ResultCallback as one
 * map whose "error" is "0" on success.
 */
public class SSOInterface {

	/** The result of a login, validate or logout, "error" and "error_description" included. */
	public interface ResultCallback {
		void onResult(HashMap<String, String> result);
	}

	/** Answer of one request: "OK" with the reply text, or an error code. */
	interface ResponseListener {
		void onResult(String resultCode, String result);

		void onError(ResultCode errorResult);
	}

	static Context appContext;
	static String appName;
	static String clientId;
	private static boolean thirdPartyApp;

	static ResultCode lastResult = ResultCode.COMMON_SUCCESS;
	static HashMap<String, String> channelData;
	static HashMap resultMap;
	static HttpRequest currentRequest;

	private static TokenStore dbHandler;
	private static ServiceConnectionManager syncManager;

	/** The web login waiting for the web view host's answer. */
	static ResponseListener webViewListener;

	public void setServerURL(String url) {
		DefaultConstants.hostUrl = url;
	}

	public void setLogEnable(boolean enable) {
		SsoLog.setEnabled(enable);
	}

	public ResultCode initializeSDK(Context context, String clientId, String appName, boolean isSsoApp, boolean isThirdPartyApp) {
		if (context == null || TextUtils.isEmpty(clientId)) {
			return ResultCode.COMMON_ERROR_INVAILD_PARAM;
		}
		SSOInterface.appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		SSOInterface.clientId = clientId;
		SSOInterface.appName = appName;
		SSOInterface.thirdPartyApp = isThirdPartyApp;
		SSOInterface.lastResult = ResultCode.COMMON_SUCCESS;
		// the FIDO client of the login page's rpclient bridge, under the same client
		RpClient.initialize(SSOInterface.appContext, clientId);
		return ResultCode.COMMON_SUCCESS;
	}

	public static Context getContext() {
		return appContext;
	}

	public static boolean isThirdPartyApp() {
		return thirdPartyApp;
	}

	public static synchronized TokenStore getDBHandler(Context context) {
		if (dbHandler == null) {
			dbHandler = new TokenStore(context.getApplicationContext() != null ? context.getApplicationContext() : context);
		}
		return dbHandler;
	}

	public static synchronized ServiceConnectionManager getSyncManager(Context context) {
		if (syncManager == null) {
			syncManager = new ServiceConnectionManager(context, new SyncDelegate() {
				@Override
				public void syncStatus(int syncType, boolean status, String[] value) {
					SsoLog.debug("sync done type=" + syncType + ", status=" + status);
				}
			});
		}
		return syncManager;
	}

	static ResultCode checkAvailability(SSORequest request) {
		if (appContext == null || TextUtils.isEmpty(clientId)) {
			return ResultCode.COMMON_ERROR_NOT_INITAILIZE;
		}
		return ResultCode.COMMON_SUCCESS;
	}

	static ResultCode buildError(ResultCode result, Throwable throwable, String requestUri, String loginId) {
		result.reportDetails(throwable, requestUri, loginId, null);
		return result;
	}

	static ResultCode buildError(ResultCode result, Throwable throwable, String requestUri, String loginId, String requestData) {
		result.reportDetails(throwable, requestUri, loginId, requestData);
		return result;
	}

	/**
	 * Hands lastResult to the callback as one map: the reply's channel data (or the web result
	 * map), with "error" "0" on success, or the server's error, or the SDK's error code. An error
	 * that carries a report is sent to the error log.
	 */
	static void notifyResult(ResultCallback callback) {
		ResultCode result = lastResult;
		HashMap<String, String> map = new HashMap<>();
		if (channelData != null) {
			map.putAll(channelData);
		}
		if (resultMap != null) {
			for (Object key : resultMap.keySet()) {
				Object value = resultMap.get(key);
				map.put(String.valueOf(key), value == null ? null : String.valueOf(value));
			}
		}
		channelData = null;
		resultMap = null;
		if (result == ResultCode.COMMON_SUCCESS) {
			map.put("error", result.getCode());
			map.put("error_description", result.getMessage());
		} else if (TextUtils.isEmpty(map.get("error"))) {
			map.put("error", result.getCode());
			map.put("error_description", result.getMessage());
		}
		SSOErrorResult report = result.getReport();
		if (report != null && appContext != null) {
			report.send(appContext);
		}
		if (callback != null) {
			callback.onResult(map);
		}
	}

	/** Ends a logout that was not started by closing the app. */
	static void finishLogout(Context context, ResultCallback callback, ResultCode result) {
		lastResult = result;
		notifyResult(callback);
	}

	/** The stored SSO sessions, sent with service types 11 and 81. */
	String getSessions() {
		return getDBHandler(appContext).getTokensSerialized();
	}

	private SSORequest createRequest(HashMap<String, String> oidcParam) {
		SSORequest request = new SSORequest();
		request.setOidc(oidcParam);
		return request;
	}

	/**
	 * Fetches the server's RSA key (kid, n, e) into the preferences, then tells the listener.
	 */
	private void requestKey(final HashMap<String, String> oidcParam, final ResponseListener listener) {
		final SSORequest request = createRequest(oidcParam);
		request.setClientType("ANDROID");
		request.getDeviceInfo().setDeviceId(CommonUtil.getOrCreateDeviceId(appContext, true));
		request.getDeviceInfo().setAppName(appName);
		request.getBodyData().setUseType("API");
		final SharedPrefStorage pref = new SharedPrefStorage(appContext);
		HttpRequest http = new HttpRequest(appContext);
		http.addParams(request.getJsonString());
		http.request("/auth/api/v1/keys.do", HttpRequest.SendType.SEND_TYPE_JSON, new ResponseDispatcher(new ResponseCallback() {
			@Override
			public void onResult(String resultCode, String message) {
				SSOResponse res = "OK".equals(resultCode) ? JsonUtil.fromJson(message, SSOResponse.class) : null;
				if (res != null && TextUtils.isEmpty(res.getErrorCode()) && !TextUtils.isEmpty(res.getKid())) {
					pref.saveEncrypted("PREF_RSA_KID", res.getKid());
					pref.saveEncrypted("PREF_RSA_MODULUS", res.getN());
					pref.saveEncrypted("PREF_RSA_EXPONENT", res.getE());
					listener.onResult("OK", message);
				} else {
					listener.onResult("FAIL", message);
				}
			}

			@Override
			public void onError(ResultCode resultCode) {
				listener.onError(resultCode);
			}
		}));
	}

	/**
	 * Logs in with the stored SSO token of the login id (ssologin.do).
	 */
	public void ssoAutoLogin(Activity activity, HashMap<String, String> oidcParam, String ssoLoginID, boolean isWidget,
			boolean isLocalAutoLogin, boolean isBackground, ResultCallback callback) {
		LoginWithUserIdParam param = new LoginWithUserIdParam();
		param.setSsoLoginID(ssoLoginID);
		param.setServiceType("11");
		param.setWidget(isWidget);
		param.setLocalAutoLogin(isLocalAutoLogin);
		param.setBackground(isBackground);
		lastResult = login(oidcParam, param, callback);
		if (lastResult != ResultCode.COMMON_SUCCESS) {
			notifyResult(callback);
		}
	}

	ResultCode login(final HashMap<String, String> oidcParam, LoginWithUserIdParam param, final ResultCallback callback) {
		ResultCode available = checkAvailability(null);
		if (available != ResultCode.COMMON_SUCCESS) {
			return available;
		}
		if (ServiceTypes.isMigrated(appContext)) {
			// An account moved to access tokens logs in with its access token (SsoLoginManager).
			new SsoLoginManager(appContext, oidcParam, appName, new SsoLoginManager.LoginResultListener() {
				@Override
				public void onResult(ResultCode result, HashMap<String, String> data) {
					lastResult = result != null ? result : ResultCode.COMMON_ERROR_UNKNOWN;
					channelData = data;
					notifyResult(callback);
				}

				@Override
				public void onResultWithLoginId(ResultCode result, HashMap<String, String> data, String loginId) {
					onResult(result, data);
				}

				@Override
				public void onResultWithTokens(ResultCode result, HashMap<String, Object> data, List<SSOToken> list) {
				}

				@Override
				public void onErrorCode(LoginWithWebviewParam webParam, String errorCode) {
					lastResult = loginWithWebview(oidcParam, webParam, callback);
					if (lastResult != ResultCode.COMMON_SUCCESS) {
						notifyResult(callback);
					}
				}
			}).autoLogin(param.getSsoLoginID(), param.isLocalAutoLogin());
			return ResultCode.COMMON_SUCCESS;
		}
		SSOToken tokenInfo = getDBHandler(appContext).getTokenInfo(param.getSsoLoginID(), param.isLocalAutoLogin());
		if (tokenInfo == null) {
			return ResultCode.COMMON_ERROR_NO_TOKENS;
		}
		SSORequest request = createRequest(oidcParam);
		requestKey(oidcParam, new SsoLoginSender(this, callback, new SharedPrefStorage(appContext), tokenInfo, param.getSsoLoginID(),
				request, param.isLocalAutoLogin(), param.isWidget(), param.isBackground(), param.getServiceType(),
				param.getMergeLoginID(), param.getLinkChannelID(), param.getMultiAppLinkCode(), param.getLinkIsAgreeProcess(),
				param.isShowLoadingPopup(), oidcParam, param.getLinkChannelName(), param.isLinkIsRealName(),
				param.getSsoCallback(), param.isRetry(), false));
		return ResultCode.COMMON_SUCCESS;
	}

	/**
	 * Logs in with the login page of the SSO host in the web view host (authorize.do).
	 */
	ResultCode loginWithWebview(HashMap<String, String> oidcParam, LoginWithWebviewParam param, ResultCallback callback) {
		ResultCode available = checkAvailability(null);
		if (available != ResultCode.COMMON_SUCCESS) {
			return available;
		}
		SSORequest request = createRequest(oidcParam);
		requestKey(oidcParam, new WebLoginSender(this, callback, param.getServiceType(), param.getLoginID() != null ? param.getLoginID() : param.getSsoLoginID(),
				param.isLocalAutoLogin(), new SharedPrefStorage(appContext), oidcParam, request, param.isServiceTypeChangeAble(),
				param.getLinkIsAgreeProcess(), param.getMergeLoginID(), param.getLinkChannelID(), param.getMultiAppLinkCode(), param,
				param.isDontNeeedSessions(), param.getLinkChannelName(), param.getLinkIsRealName()));
		return ResultCode.COMMON_SUCCESS;
	}

	/** After the web page picked an id: log in with its token, or start a new id's login. */
	void selectUserId(HashMap<String, String> oidcParam, boolean isWidget, SelectUserIdParam param, ResultCallback callback) {
		if ("NEWID".equals(param.getResultCode())) {
			LoginWithWebviewParam webParam = new LoginWithWebviewParam();
			webParam.setServiceType("10");
			webParam.setWidget(isWidget);
			lastResult = loginWithWebview(oidcParam, webParam, callback);
		} else {
			LoginWithUserIdParam userParam = new LoginWithUserIdParam();
			userParam.setSsoLoginID(param.getLoginID());
			userParam.setServiceType("11");
			userParam.setWidget(isWidget);
			userParam.setLinkChannelID(param.getLinkChannelID());
			userParam.setLinkChannelName(param.getLinkChannelName());
			userParam.setLinkIsRealName(param.isLinkIsRealName());
			lastResult = login(oidcParam, userParam, callback);
		}
		if (lastResult != ResultCode.COMMON_SUCCESS) {
			notifyResult(callback);
		}
	}

	/** Logs in with the first stored token after a token sync. */
	ResultCode internalSsoLogin(Context context, HashMap<String, String> oidcParam, ArrayList<SSOToken> tokens, ResultCallback callback) {
		SSOToken token = tokens.get(0);
		LoginWithUserIdParam param = new LoginWithUserIdParam();
		param.setSsoLoginID(token.getLoginID());
		param.setServiceType("11");
		param.setLocalAutoLogin("Y".equalsIgnoreCase(token.getLocalAutoLoginYn()));
		return login(oidcParam, param, callback);
	}

	/**
	 * Opens the login page in the web view host. The host answers the listener with "OK" and the
	 * page's result, or "CANCEL", "FAIL" or "SSL_VERIFY_FAIL".
	 */
	ResultCode openWebView(SSORequest request, String api, HashMap oidcParam, ResponseListener listener) {
		Context context = appContext;
		if (context == null) {
			return ResultCode.COMMON_ERROR_NOT_INITAILIZE;
		}
		webViewListener = listener;
		Intent intent = new Intent(context, SSOWebViewActivity.class);
		intent.putExtra(SSOWebViewActivity.EXTRA_URL, DefaultConstants.getHostUrl() + api + "?" + request.getQueryString());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
		return ResultCode.COMMON_SUCCESS;
	}

	/**
	 * Logs in in a Custom Tab (authorize.do, then the code exchange in unifiedToken.do). Without a
	 * browser offering Custom Tabs the result activity falls back to the web view login.
	 */
	public void loginForceInApp(final Activity activity, final HashMap<String, String> oidcParam, String customTabsAction, final ResultCallback callback) {
		lastResult = checkAvailability(null);
		if (lastResult != ResultCode.COMMON_SUCCESS) {
			notifyResult(callback);
			return;
		}
		final Context context = activity != null ? activity : appContext;
		requestKey(oidcParam, new ResponseListener() {
			@Override
			public void onResult(String resultCode, String result) {
				if (!"OK".equals(resultCode)) {
					lastResult = ResultCode.COMMON_ERROR_RSA_KEY_FAIL;
					notifyResult(callback);
					return;
				}
				try {
					SharedPrefStorage pref = new SharedPrefStorage(appContext);
					AesCrypto aesCrypto = new AesCrypto(null);
					PublicKey key = RsaUtil.createPublicKey(pref.getDecrypted("PREF_RSA_MODULUS", ""), pref.getDecrypted("PREF_RSA_EXPONENT", ""));
					String sessionKey = Uri.encode(RsaUtil.encryptRsa(aesCrypto.getKeyText(), key));
					CodeVerifierHelper helper = new CodeVerifierHelper();
					String codeVerifier = helper.generateVerifier();
					LoginWithWebviewParam param = new LoginWithWebviewParam();
					param.setServiceType(getDBHandler(appContext).getTokenList().size() > 0 ? "11" : "10");
					param.setCodeChallenge(helper.hashVerifier(codeVerifier));
					SSORequest request = CustomTabAuthResultActivity.buildSsoRequest(appContext, oidcParam, param, appName, sessionKey, aesCrypto.getKeyText());
					CustomTabAuthResultActivity.setCallback(new CustomTabAuthResultActivity.AuthResultCallback() {
						@Override
						public void onResult(ResultCode result, HashMap<String, String> bodyData) {
							lastResult = result;
							channelData = bodyData;
							notifyResult(callback);
						}

						@Override
						public void onLoginParamReady(LoginWithWebviewParam params) {
							lastResult = loginWithWebview(oidcParam, params, callback);
							if (lastResult != ResultCode.COMMON_SUCCESS) {
								notifyResult(callback);
							}
						}
					});
					context.startActivity(CustomTabAuthResultActivity.createLoginIntent(context, request, oidcParam, appName, null,
							codeVerifier, param.getServiceType()));
				} catch (SSOException e) {
					lastResult = e.getResult();
					channelData = e.getChannelData();
					notifyResult(callback);
				} catch (Exception e) {
					lastResult = buildError(ResultCode.COMMON_ERROR_ENCRYPT_FAIL, e, null, null);
					notifyResult(callback);
				}
			}

			@Override
			public void onError(ResultCode errorResult) {
				lastResult = errorResult;
				notifyResult(callback);
			}
		});
	}

	/**
	 * Asks the server whether the stored session is still valid (ssovalidate.do); the answer's
	 * "validate_yn" is in the result map.
	 */
	public void ssoValidate(Activity activity, HashMap<String, String> oidcParam, String ssoLoginID, boolean isLocalAutoLogin, ResultCallback callback) {
		lastResult = checkAvailability(null);
		if (lastResult != ResultCode.COMMON_SUCCESS) {
			notifyResult(callback);
			return;
		}
		requestKey(oidcParam, new SsoValidateSender(this, callback, appContext, ssoLoginID, isLocalAutoLogin,
				new SharedPrefStorage(appContext), createRequest(oidcParam), System.currentTimeMillis()));
	}

	/**
	 * ssoValidate run on its own looper thread while the caller waits for the answer.
	 */
	public HashMap<String, String> ssoValidateSync(final Activity activity, final HashMap<String, String> oidcParam, final String ssoLoginID, final boolean isLocalAutoLogin) {
		final HashMap<String, String>[] answer = new HashMap[1];
		final CountDownLatch latch = new CountDownLatch(1);
		HandlerThread thread = new HandlerThread("SSOValidateSync");
		thread.start();
		new Handler(thread.getLooper()).post(new Runnable() {
			@Override
			public void run() {
				ssoValidate(activity, oidcParam, ssoLoginID, isLocalAutoLogin, new ResultCallback() {
					@Override
					public void onResult(HashMap<String, String> result) {
						answer[0] = result;
						latch.countDown();
					}
				});
			}
		});
		try {
			if (!latch.await(DefaultConstants.timeoutMillis * 2L, TimeUnit.MILLISECONDS)) {
				HashMap<String, String> timeout = new HashMap<>();
				timeout.put("error", ResultCode.COMMON_ERROR_REQUEST_TIMEOUT.getCode());
				timeout.put("error_description", ResultCode.COMMON_ERROR_REQUEST_TIMEOUT.getMessage());
				answer[0] = timeout;
			}
		} catch (InterruptedException e) {
			SsoLog.error(e.getMessage());
		}
		thread.quitSafely();
		return answer[0];
	}

	/**
	 * Ends the SSO session of the login id on the server (ssologout.do) and drops its stored
	 * tokens.
	 */
	public void ssoLogout(Activity activity, HashMap<String, String> oidcParam, String ssoLoginID, boolean isLocalAutoLogin, ResultCallback callback) {
		lastResult = checkAvailability(null);
		if (lastResult != ResultCode.COMMON_SUCCESS) {
			notifyResult(callback);
			return;
		}
		requestKey(oidcParam, new SsoLogoutSender(true, callback, appContext, new SharedPrefStorage(appContext),
				getDBHandler(appContext).getAccessToken(ssoLoginID), createRequest(oidcParam), null, ssoLoginID, isLocalAutoLogin));
	}
}
