/*
 * Runs the SDK's server-side login calls: simple auto login, listing stored SSO login IDs,
 * auth-code and access-token webview login, unified-token login and FIDO login. Every request
 * carries a fresh AES key, RSA-encrypted with a public key whose key id, modulus and exponent are
 * cached in SharedPrefStorage. The same AES key decrypts the tokens in the reply, which are then
 * stored through the DB handler. autoLogin and requestSsoLoginIdList fetch that key first when no
 * key id is cached, and RsaKeyCallback reads the requestType field to pick the request that
 * resumes the flow. The package-private entry points expect the key to be cached already. Each
 * outcome reaches the caller through one LoginResultListener method.
 */
package tid.sktelecom.ssolib;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.security.PublicKey;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import tid.sktelecom.ssolib.common.AesCrypto;
import tid.sktelecom.ssolib.common.CommonUtil;
import tid.sktelecom.ssolib.common.DefaultConstants;
import tid.sktelecom.ssolib.common.JsonUtil;
import tid.sktelecom.ssolib.common.RsaUtil;
import tid.sktelecom.ssolib.common.ServiceTypes;
import tid.sktelecom.ssolib.common.SsoLog;
import tid.sktelecom.ssolib.db.SharedPrefStorage;
import tid.sktelecom.ssolib.exception.SSOException;
import tid.sktelecom.ssolib.http.HttpRequest;
import tid.sktelecom.ssolib.http.ResponseCallback;
import tid.sktelecom.ssolib.http.ResponseDispatcher;
import tid.sktelecom.ssolib.model.LoginWithWebviewParam;
import tid.sktelecom.ssolib.model.SSOBaseModel;
import tid.sktelecom.ssolib.model.SSOExtendedResponse;
import tid.sktelecom.ssolib.model.SSORequest;
import tid.sktelecom.ssolib.model.SSOResponse;
import tid.sktelecom.ssolib.model.SSOToken;

/**
 * One instance holds a single listener and a single requestType. A second public call made before
 * a key response arrives changes which follow-up RsaKeyCallback runs.
 */
public class SsoLoginManager {

	private Context context;
	/**
	 * Written only by autoLogin and requestSsoLoginIdList and read only in
	 * RsaKeyCallback.onResult, so it must be set before any key fetch starts.
	 */
	private LoginRequestType requestType;
	/**
	 * Holds the encrypted RSA key id, modulus and exponent under PREF_RSA_* names, plus
	 * PREF_VISIBLE_TYPE.
	 */
	private SharedPrefStorage prefStore;
	private HashMap<String, String> oidcParam;		// OIDC 파라미터
	private String packageName;						// OIDC 서비스 패키지명
	/**
	 * May be null; every notification checks it first, so with no listener the results are
	 * dropped.
	 */
	private LoginResultListener callback;
	
	public SsoLoginManager(Context context, HashMap<String, String> oidcParam, String packageName, LoginResultListener callback) {
		this.context = context;
		this.oidcParam = oidcParam;
		this.packageName = packageName;
		this.callback = callback;
		// The store is built once here; some response handlers build their own SharedPrefStorage
		// instead.
		this.prefStore = new SharedPrefStorage(context);
	}
	
	/**
	 * Goes to the server key request first when no key id is cached, and RsaKeyCallback then
	 * continues with loginWithSsoToken. Otherwise it calls loginWithSsoToken directly.
	 */
	public void autoLogin(String loginId, boolean isLocalAutoLogin) {

		// Set before either branch, because the key callback reads it to decide that the resumed
		// call is loginWithSsoToken.
		requestType = LoginRequestType.REQUEST_AUTO_LOGIN;
		String kid = prefStore.getDecrypted("PREF_RSA_KID", "");

		// Only the key id is checked; RsaKeyCallback saves the modulus and exponent in the same
		// step, so a cached id implies the other two were written with it.
		if ("".equals(kid)) {
			fetchKeysForLogin(oidcParam, loginId, isLocalAutoLogin);
		} else {
			loginWithSsoToken(oidcParam, loginId, isLocalAutoLogin);
		}
	}

	/**
	 * Same key-first pattern as autoLogin, but the resumed call is requestSsoToken, and the result
	 * arrives through onResultWithTokens on success or server error.
	 */
	public void requestSsoLoginIdList(String unifiedDeviceId, boolean isRealName) {

		requestType = LoginRequestType.SERVER_SSO_LOGIN_ID_LIST;
		String kid = prefStore.getDecrypted("PREF_RSA_KID", "");

		if ("".equals(kid)) {
			// No login id and no local-auto-login flag take part in the ID-list flow, so null and
			// false are passed.
			requestServerKeys(oidcParam, null, unifiedDeviceId, isRealName, false);
		} else {
			requestSsoToken(oidcParam, unifiedDeviceId, isRealName);
		}
	}

	/** 로그인 결과 콜백 */
	public interface LoginResultListener {
		/** 로그인 결과 반환 */
		void onResult(ResultCode result, HashMap<String, String> channelData);
		/** 로그인 결과 로그인아이디 정보와 같이 반환 */
		void onResultWithLoginId(ResultCode result, HashMap<String, String> channelData, String loginId);
		/** 로그인 결과 SSO토큰 세트 정보와 같이 반환 */
		void onResultWithTokens(ResultCode result, HashMap<String, Object> channelData, List<SSOToken> list);
		/** 에러 코드에 따른 후속 처리를 위해 콜백으로 받음 */
		void onErrorCode(LoginWithWebviewParam loginWithWebviewParam, String errorCode);
	}

	/**
	 * 서버로 보낼 요청 데이타 생성
	 */
	private SSORequest createBaseRequest(HashMap<String, String> oidcParam) {

		// Fills the fields every simple request shares: OIDC map, client type "ANDROID", serial
		// number, device id, package name and use type "API". Callers add their body fields
		// afterwards.
		final SSORequest request = new SSORequest();
		request.setOidc(oidcParam);
		request.setClientType("ANDROID");
		request.getDeviceInfo().setImei(CommonUtil.getSerialNumber(context));
		request.getDeviceInfo().setDeviceId(CommonUtil.getOrCreateDeviceId(context, true));
		request.getDeviceInfo().setAppName(packageName);
		request.getBodyData().setUseType("API");

		return request;
	}
	
	/**
	 * RSA 공개키 서버로부터 획득
	 */
	private void requestServerKeys(final HashMap<String, String> oidcParam,
							final String loginId, final String unifiedDeviceId, final boolean isRealName, boolean localAutoLogin) {

		// Validation with "2003" runs before any network call; when it fails, the listener gets
		// COMMON_ERROR_INVAILD_PARAM and no request is sent.
		final SSORequest request = createBaseRequest(oidcParam);

		if (ServiceTypes.validateParams(request, "2003")) {
			final HttpRequest httpRequest = new HttpRequest(context);
			// The key fetch is sent without the loading popup; the other requests here leave that
			// setting at its default.
			httpRequest.setShowLoadingPopup(false);
			httpRequest.addParams(request.getJsonString());
			// The callback carries every argument of the interrupted flow so it can resume after
			// the keys are saved. It also keeps the query string for error reports.
			httpRequest.request(
					"/auth/api/v1/keys.do", HttpRequest.SendType.SEND_TYPE_JSON,
					new ResponseDispatcher(new RsaKeyCallback(oidcParam, loginId, unifiedDeviceId, isRealName, localAutoLogin, request.getQueryString()))
			);
		} else {
			if (callback != null) {
				callback.onResult(ResultCode.COMMON_ERROR_INVAILD_PARAM, null);
			}
		}
	}
	
	/**
	 * Adapter for the login path: no unified device id and a false real-name flag, because
	 * loginWithSsoToken uses neither.
	 */
	private void fetchKeysForLogin(HashMap<String, String> oidcParam, String loginId, boolean isLocalAutoLogin) {
		requestServerKeys(oidcParam, loginId, null, false, isLocalAutoLogin);
	}
	
	/**
	 * Null-safe path to onResult that most failure branches in this class share.
	 */
	private void notifyResult(ResultCode result, HashMap<String,String> channelData) {
		if (callback != null) {
			callback.onResult(result, channelData);
		}
	}
	
	/**
	 * Decrypts and stores the access token only when both the encrypted token and channel_data's
	 * sso_login_id are non-empty. If either is missing it returns without saving, so a success
	 * result can still arrive with nothing stored.
	 */
	private void saveAccessToken(final SSOResponse response, final String key) throws SSOException {

		final SSOResponse.AccessTokenSet tokenSet = response.getAccessTokenSet();
		String ssoLoginId = null;
		final String tokenEncrypted;
		if (tokenSet != null) {
			tokenEncrypted = tokenSet.getAccessToken();
		} else {
			tokenEncrypted = null;
		}
		final HashMap<String, String> channelData = response.getChannelData();
		if (channelData != null) {
			ssoLoginId = channelData.get("sso_login_id");
		}

		// Example: a response with an access token but no sso_login_id skips this block, and the
		// caller still reports COMMON_SUCCESS.
		if (!TextUtils.isEmpty(ssoLoginId) && !TextUtils.isEmpty(tokenEncrypted)) {
			try {
				// Must be the same AES key whose RSA-wrapped form went out as the session key, or
				// the decrypt fails.
				final AesCrypto aesCrypto = new AesCrypto(key);
				final String accessToken = aesCrypto.decrypt(tokenEncrypted);
				SSOInterface.getDBHandler(context).saveAccessToken(ssoLoginId, accessToken);
				// Logs only whether a token can now be read back, never the token itself.
				SsoLog.debug(SsoLog.getTag(), "getAccessToken:" + !TextUtils.isEmpty(SSOInterface.getDBHandler(context).getAccessToken(ssoLoginId)));
			} catch (Exception e) {
				// Any decrypt or storage failure collapses into COMMON_ERROR_DECRYPT_FAIL, and the
				// cause is dropped.
				throw new SSOException(ResultCode.COMMON_ERROR_DECRYPT_FAIL);
			}
		}
	}

	private void loginWithSsoToken(HashMap<String, String> oidcParam, String ssoLoginId, boolean isLocalAutoLogin) {

		// OAuth2.0 마이그레이션 후 대응
		String accessToken = null;
		SSOToken sso = null;
		// A migrated install sends the stored access token, otherwise the stored SSO token entry.
		// A missing one ends with COMMON_ERROR_NO_TOKENS before any key or network work.
		if (ServiceTypes.isMigrated(context)) {
			accessToken = SSOInterface.getDBHandler(context).getAccessToken(ssoLoginId);
			if (TextUtils.isEmpty(accessToken)) {
				notifyResult(ResultCode.COMMON_ERROR_NO_TOKENS, null);
				return ;
			}
		} else {
			sso = SSOInterface.getDBHandler(context).getTokenInfo(ssoLoginId, isLocalAutoLogin);
			if (sso == null) {
				notifyResult(ResultCode.COMMON_ERROR_NO_TOKENS, null);
				return ;
			}
		}

		String ssoToken = null;
		String sessionkey = null;
		AesCrypto aesCrypto;

		// SSOToken, AccessToken, SessionKey 에 대한 AES 암호화, RSA 암호화 수행
		try {
			// Constructed without a key; its key text is the value RSA-wrapped as the session key
			// and later used to decrypt the reply.
			aesCrypto = new AesCrypto(null);
			// The public key is rebuilt from the cached modulus and exponent on every call.
			// Whatever this throws ends in COMMON_ERROR_ENCRYPT_FAIL below.
			final PublicKey publicKey = RsaUtil.createPublicKey(prefStore.getDecrypted("PREF_RSA_MODULUS", ""), prefStore.getDecrypted("PREF_RSA_EXPONENT", ""));

			// Only one branch above leaves a token, so exactly one of sso and accessToken is
			// non-null here and only that one is encrypted.
			ssoToken = (sso != null) ? aesCrypto.encrypt(sso.getSSOToken()) : null;
			accessToken = (!TextUtils.isEmpty(accessToken)) ? aesCrypto.encrypt(accessToken) : null;
			sessionkey = RsaUtil.encryptRsa(aesCrypto.getKeyText(), publicKey);
		} catch (Exception e) {
			SsoLog.error(e.getMessage());
			notifyResult(withError(ResultCode.COMMON_ERROR_ENCRYPT_FAIL, e, null, null), null);
			return;
		}
		// Kept so SsoLoginCallback can decrypt the access token the server returns.
		final String secertKey = aesCrypto.getKeyText();

		// 마이그레이션 여부에 관계없이 서비스 타입은 모두 42 로 설정
		final SSORequest request = createBaseRequest(oidcParam);
		request.getBodyData().setServiceType("42");
		// The SSO token and its session id are sent together, only on the non-migrated path; sso
		// is non-null whenever ssoToken is.
		if (!TextUtils.isEmpty(ssoToken)) {
			request.getBodyData().setSSOToken(ssoToken);
			request.getBodyData().setSSOSessionID(sso.getSessionID());
		}
		if (!TextUtils.isEmpty(accessToken)) {
			request.getBodyData().setAccessToken(accessToken);
		}
		request.getBodyData().setSessionKey(sessionkey);
		// The key id defaults to null here, unlike the "" default used by the entry checks.
		request.getBodyData().setKID(prefStore.getDecrypted("PREF_RSA_KID", null));
		request.getBodyData().setLocalAutoLoginYN((isLocalAutoLogin) ? "Y" : "N");
		
		// Validation runs after every body field is set, because it inspects the filled request;
		// on failure the listener gets COMMON_ERROR_INVAILD_PARAM and nothing is sent.
		if (!ServiceTypes.validateParams(request, "42")) {
			notifyResult(ResultCode.COMMON_ERROR_INVAILD_PARAM, null);
			return;
		}
		final HttpRequest httpRequest = new HttpRequest(context);
		httpRequest.addParams(request.getJsonString());
		httpRequest.request(
				"/sso/api/v1/ssologin.do", HttpRequest.SendType.SEND_TYPE_JSON,
				new ResponseDispatcher(new SsoLoginCallback(secertKey, ssoLoginId, isLocalAutoLogin, request.getQueryString()))
		);
	}
	
	/**
	 * Decrypts the SSO token, then stores it with its ID, session, real-name flag and create date.
	 * A missing token set also ends in COMMON_ERROR_DECRYPT_FAIL, since it is first read inside
	 * the try.
	 */
	private void saveSsoTokenSet(final SSOResponse response, final String key) throws SSOException {

		String token = null;

		try {
			final AesCrypto aesCrypto = new AesCrypto(key);
			final String tokenTmp = response.getSSOTokenSet().getSSOToken();
			token = aesCrypto.decrypt(tokenTmp);
		} catch (Exception e) {
			throw new SSOException(ResultCode.COMMON_ERROR_DECRYPT_FAIL);
		}

		final String ssoLoginId = response.getSSOTokenSet().getSSOLoginID();
		final String ssoSessionId = response.getSSOTokenSet().getSSOSessionID();
		final String ssoRealYn = response.getSSOTokenSet().getSSORealYN();

		// Falls back to the general create date when the SSO-specific one is absent.
		String createStr = response.getSSOTokenSet().getSSOCreateDate();
		if (createStr == null) {
			createStr = response.getSSOTokenSet().getCreateDate();
		}
		String refreshYn = response.getSSOTokenSet().getSSORefreshYN();
		// A missing refresh flag counts as "Y", so by default a returned token is saved.
		refreshYn = (refreshYn == null) ? "Y" : refreshYn;
		final String ssoMdnId = CommonUtil.trimOrEmpty(response.getSSOTokenSet().getSsoMdnId());
		final String emailVerifiedYn = CommonUtil.trimOrEmpty(response.getSSOTokenSet().getEmailVerifiedYn());
		final String mdnVerifiedYn = CommonUtil.trimOrEmpty(response.getSSOTokenSet().getMdnVerifiedYn());

		// Example: refreshYn "N" gives doSave false; the entry is still saved when the
		// local-auto-login flag is "Y", and with both false nothing is written and no field is
		// checked.
		final boolean doSave = !"N".equalsIgnoreCase(refreshYn);			// 토큰 신규발행 여부
		final boolean localAutoLoginYn = "Y".equalsIgnoreCase(response.getSSOTokenSet().getLocalAutoLoginYN());		// 로컬 자동 로그인 여부
		long ssoCreateDate;

		// 신규 토큰 발행됐으면, 토큰 저장처리 (or 로컬 자동 로그인이면 무조건 처리)
		if (token != null && (doSave || localAutoLoginYn)) {
			// Login id, session id, real-name flag and create date are all required once a save is
			// due; any null raises COMMON_ERROR_RESULT_NON_STANDARD instead of writing a partial
			// entry.
			if (ssoLoginId != null && ssoSessionId != null && ssoRealYn != null && createStr != null) {
				// 날짜 변환
				try {
					// An unparsable date falls back to the current time, so the entry is still
					// saved.
					ssoCreateDate = CommonUtil.parseDate("yyyyMMddHHmmss", createStr);
				} catch (ParseException e) {
					SsoLog.error(e.getMessage());
					ssoCreateDate = System.currentTimeMillis();
				}

				// DB 작업
				SSOInterface.getDBHandler(context).saveTokenEntry(ssoLoginId, ssoSessionId, token, ssoRealYn, ssoCreateDate,
								localAutoLoginYn, ssoMdnId, emailVerifiedYn, mdnVerifiedYn);
			} else {
				throw new SSOException(ResultCode.COMMON_ERROR_RESULT_NON_STANDARD);
			}
		}
	}
	
	/**
	 * Encrypts the unified device id with a fresh AES key and sends the RSA-wrapped key with the
	 * cached key id. Unlike loginWithSsoToken, no validateParams check runs before sending.
	 */
	private void requestSsoToken(HashMap<String, String> oidcParam, String unifiedDeviceId, boolean isRealName) {

		String sessionkey = null;
		String encryptedUnifiedDeviceId = null;
		AesCrypto aesCrypto;

		try {
			aesCrypto = new AesCrypto(null);
			final PublicKey publicKey = RsaUtil.createPublicKey(prefStore.getDecrypted("PREF_RSA_MODULUS", ""), prefStore.getDecrypted("PREF_RSA_EXPONENT", ""));

			sessionkey = RsaUtil.encryptRsa(aesCrypto.getKeyText(), publicKey);
			encryptedUnifiedDeviceId = aesCrypto.encrypt(unifiedDeviceId);
		} catch (Exception e) {
			SsoLog.error(e.getMessage());
			notifyResult(withError(ResultCode.COMMON_ERROR_ENCRYPT_FAIL, e, null, null), null);
			return;
		}
		// Passed to SsoTokenListCallback, which decrypts every returned token with it.
		final String secertKey = aesCrypto.getKeyText();
		
		final SSORequest request = createBaseRequest(oidcParam);
		request.getBodyData().setSessionKey(sessionkey);
		request.getBodyData().setKID(prefStore.getDecrypted("PREF_RSA_KID", null));
		request.getBodyData().setUnifiedDeviceId(encryptedUnifiedDeviceId);

		final HttpRequest httpRequest = new HttpRequest(context);
		httpRequest.addParams(request.getJsonString());
		httpRequest.request(
				"/sso/api/v1/ssotoken.do", HttpRequest.SendType.SEND_TYPE_JSON,
				new ResponseDispatcher(new SsoTokenListCallback(secertKey, isRealName, request.getQueryString()))
		);
	}

	/**
	 * 로그인 API 호출(인증코드 방식)
	 */
	void loginWithAuthCode(final String code, final LoginWithWebviewParam loginWithWebviewParam, final String codeVerifier) throws SSOException {

		// Package-private and throwing: failures before the request surface as SSOException to the
		// caller, not through the listener.
		String secertKey = null;
		String sessionkey = null;
		String encryptedCode = null;
		// The key id is read before encryption; these webview paths do not fetch keys when it is
		// missing.
		String kid = prefStore.getDecrypted("PREF_RSA_KID", null);

		try {
			final AesCrypto aesCrypto = new AesCrypto(null);
			final PublicKey publicKey = RsaUtil.createPublicKey(prefStore.getDecrypted("PREF_RSA_MODULUS", ""), prefStore.getDecrypted("PREF_RSA_EXPONENT", ""));

			secertKey = aesCrypto.getKeyText();
			// The session key is URL-encoded on the paths that go through buildLoginRequest, but
			// not in loginWithSsoToken or requestSsoToken.
			sessionkey = Uri.encode(RsaUtil.encryptRsa(aesCrypto.getKeyText(), publicKey));
			encryptedCode = aesCrypto.encrypt(code);
		} catch (Exception e) {
			// Any failure here, including key building and encryption, is reported as
			// COMMON_ERROR_DECRYPT_FAIL with the cause attached.
			throw new SSOException(ResultCode.COMMON_ERROR_DECRYPT_FAIL, e, null, null, null);
		}
		// Mutates the caller's param. WebviewLoginCallback later checks that the code is non-empty
		// to pick unifiedToken.do as the path in its error reports.
		loginWithWebviewParam.setCode(encryptedCode);
		loginWithWebviewParam.setCodeVerifier(codeVerifier);

		// Throws COMMON_ERROR_INVAILD_PARAM when oidcParam or the param is null.
		SSOBaseModel request = buildLoginRequest(context, oidcParam, loginWithWebviewParam, packageName, sessionkey, kid);
		final HttpRequest httpRequest = new HttpRequest(context);
		httpRequest.addParams(request.getJsonString());
		httpRequest.request(
				"/sso/api/v1/unifiedToken.do", HttpRequest.SendType.SEND_TYPE_JSON,
				new ResponseDispatcher(new WebviewLoginCallback(loginWithWebviewParam, secertKey, request.getQueryString()))
		);
	}

	/**
	 * 웹뷰 로그인 처리
	 */
	private class WebviewLoginCallback extends ResponseCallback {

		/**
		 * The same object the caller passed; error branches may rewrite its service type before
		 * handing it back through onErrorCode.
		 */
		private LoginWithWebviewParam loginWithWebviewParam;

		/**
		 * Plain AES key text matching the RSA-wrapped session key of this request; it decrypts the
		 * access token and the unified device id.
		 */
		private String secretKey;
		private String requestData;

		public WebviewLoginCallback(final LoginWithWebviewParam loginWithWebviewParam, final String secretKey, final String requestData) {
			this.loginWithWebviewParam = loginWithWebviewParam;
			this.secretKey = secretKey;
			this.requestData = requestData;
		}

		/**
		 * Ends either in one onResult call or, for the matched error-code lists, in one
		 * onErrorCode call and an early return.
		 */
		@Override
		public void onResult(String resultCode, String result) {

			ResultCode result2 = null;
			// Used only in error reports: a non-empty code means the auth-code call, otherwise the
			// access-token call.
			String urlQuery = (!TextUtils.isEmpty(loginWithWebviewParam.getCode())) ? "/sso/api/v1/unifiedToken.do" : "/sso/api/v1/ssologin.do";
			HashMap<String, String> channelData = null;

			// When the transport code is not "OK", result2 and channelData stay null, and the
			// listener receives onResult(null, null).
			if ("OK".equals(resultCode)) {
				if (!TextUtils.isEmpty(result)) {
					final SSOResponse response = JsonUtil.fromJson(result, SSOResponse.class);
					if (response != null) {
						channelData = response.getChannelData();
						// A null or empty error code counts as success.
						if (response.getErrorCode() == null || "".equals(response.getErrorCode())) {
							if (channelData == null) {
								result2 = withErrorAndData(ResultCode.COMMON_ERROR_RESULT_NON_STANDARD,
										new Exception("channelData is null"), urlQuery, loginWithWebviewParam.getLoginID(), requestData);
							} else {
								final String unifiedDeviceId = response.getUnifiedDeviceId();
								// Starts as success; a failure in any step of the try below
								// replaces it but keeps channelData for the listener.
								result2 = ResultCode.COMMON_SUCCESS;
								try {
									saveAccessToken(response, secretKey);
									final String loginId = channelData.get("sso_login_id");
									String deviceId = null;
									// A unified device id sent by the server is decrypted with
									// this request's key and stored; otherwise the stored id is
									// used, and it may be null.
									if (!TextUtils.isEmpty(unifiedDeviceId)) {
										deviceId = new AesCrypto(secretKey).decrypt(unifiedDeviceId);
										SSOInterface.getDBHandler(context).saveUnifiedDeviceId(deviceId);
									} else {
										deviceId = SSOInterface.getDBHandler(context).getUnifiedDeviceId();
									}

									BlockStoreHandler.storeDeviceIds(context, deviceId, loginId);

									// After a successful service type "93" login, the local token
									// entry for that login id is deleted, using the
									// local-auto-login flag from channel data.
									if ("93".equals(loginWithWebviewParam.getServiceType())) {
										final boolean localAutoLoginYn = "Y".equalsIgnoreCase(channelData.get("local_auto_login_yn"));
										SSOInterface.getDBHandler(context).deleteToken(loginId, localAutoLoginYn);

										SsoLog.debug(SsoLog.getTag(), "webView 토큰 삭제 : loginId:" + loginId + ", local_auto_login_yn:" + localAutoLoginYn);
									}
								} catch (SSOException e) {
									result2 = withErrorAndData(e.getResult(), e, urlQuery, loginWithWebviewParam.getLoginID(), requestData);
								} catch (Exception e) {
									result2 = withErrorAndData(ResultCode.COMMON_ERROR_UNKNOWN, e, urlQuery, loginWithWebviewParam.getLoginID(), requestData);
								}

								// access token 제거
								channelData.remove("access_token");

								// A fresh store is built for this single write; the outer
								// prefStore field would write the same preference.
								if (response.getVisibleType() != null) {
									final SharedPrefStorage prefStore = new SharedPrefStorage(context);
									prefStore.saveEncrypted("PREF_VISIBLE_TYPE", response.getVisibleType());
								}
							}
						} else {
							String id = loginWithWebviewParam.getLoginID();
							String serviceType = loginWithWebviewParam.getServiceType();

							// 서비스 타입 변경 후 에러 코드 콜백
							for (String errorCode: DefaultConstants.otherCodes) {
								if (errorCode.equals(response.getErrorCode())) {
									if ("12".equals(serviceType)) {
										loginWithWebviewParam.setServiceType("92");
									} else if ("1B".equals(serviceType)) {
										loginWithWebviewParam.setServiceType("9B");
									}

									if (callback != null) {
										callback.onErrorCode(loginWithWebviewParam, errorCode);
									}
									return ;
								}
							}

							// 로그인 정보 삭제 후, 81/82/87/1B 외의 서비스 타입은 에러 코드 콜백
							for (String errorCode: DefaultConstants.ssoCodes) {
								if (errorCode.equals(response.getErrorCode())) {
									SSOInterface.getDBHandler(context).deleteAccessToken(id);

									BlockStoreHandler.removeTidSdkData(context);

									if ("81".equals(serviceType) || "82".equals(serviceType) || "87".equals(serviceType) || "1B".equals(serviceType)) {
										break;
									}

									if ("87".equals(serviceType)) {
										loginWithWebviewParam.setServiceType("85");
									}

									if ("12".equals(serviceType) || "1B".equals(serviceType)) {
										loginWithWebviewParam.setServiceType("90");
									}

									if (callback != null) {
										callback.onErrorCode(loginWithWebviewParam, errorCode);
									}
									return ;
								}
							}

							// return error
							result2 = ResultCode.COMMON_ERROR_SERVER_RESULT_ERROR;
							response.getChannelData().put("error", response.getErrorCode());
							response.getChannelData().put("error_description", response.getErrorDescription());
							channelData = response.getChannelData();
						}
					} else {
						// JSON parsing gave no object although the body was non-empty.
						result2 = withErrorAndData(ResultCode.COMMON_ERROR_JSON_PARSE, new Exception("Response String isEmpty"), urlQuery,
								loginWithWebviewParam.getLoginID(), requestData);
					}
				} else {
					result2 = withErrorAndData(ResultCode.COMMON_ERROR_RESULT_TYPE_ERROR, null, urlQuery,
							loginWithWebviewParam.getLoginID(), requestData);
				}
			}

			if (callback != null) {
				callback.onResult(result2, channelData);
			}
		}

		@Override
		public void onError(ResultCode resultCode) {
			if (callback != null) {
				callback.onResult(resultCode, null);
			}
		}
	}

	/**
	 * Access Token 로그인
	 */
	void loginWithAccessToken(final LoginWithWebviewParam loginWithWebviewParam) throws SSOException {

		String secertKey = null;
		String sessionkey = null;
		// Fails early with COMMON_ERROR_NO_TOKENS when no access token is stored for the param's
		// login id, before any encryption.
		String accessToken = SSOInterface.getDBHandler(context).getAccessToken(loginWithWebviewParam.getLoginID());
		if (TextUtils.isEmpty(accessToken)) {
			throw new SSOException(ResultCode.COMMON_ERROR_NO_TOKENS);
		}

		String kid = prefStore.getDecrypted("PREF_RSA_KID", null);

		try {
			final AesCrypto aesCrypto = new AesCrypto(null);
			final PublicKey publicKey = RsaUtil.createPublicKey(prefStore.getDecrypted("PREF_RSA_MODULUS", ""), prefStore.getDecrypted("PREF_RSA_EXPONENT", ""));

			secertKey = aesCrypto.getKeyText();
			// The session key wraps the same key text that encrypts the token, so the server can
			// unwrap it and decrypt the token.
			sessionkey = Uri.encode(RsaUtil.encryptRsa(secertKey, publicKey));
			accessToken = aesCrypto.encrypt(accessToken);
		} catch (Exception e) {
			// Encryption failures are reported against ssologin.do, the endpoint this method
			// calls.
			throw new SSOException(ResultCode.COMMON_ERROR_ENCRYPT_FAIL, e, "/sso/api/v1/ssologin.do", null, null);
		}

		// The encrypted token replaces any value on the caller's param, and buildLoginRequest
		// reads it from there.
		loginWithWebviewParam.setAccessToken(accessToken);
		final SSOBaseModel request = buildLoginRequest(context, oidcParam, loginWithWebviewParam, packageName, sessionkey, kid);
		final HttpRequest httpRequest = new HttpRequest(context);
		httpRequest.addParams(request.getJsonString());
		httpRequest.request(
				"/sso/api/v1/ssologin.do", HttpRequest.SendType.SEND_TYPE_JSON,
				new ResponseDispatcher(new WebviewLoginCallback(loginWithWebviewParam, secertKey, request.getQueryString()))
		);
	}

	/**
	 * 간편 로그인
	 */
	private class SsoLoginCallback extends ResponseCallback {

		private long startTime;
		/**
		 * The AES key from loginWithSsoToken; it decrypts the returned access token.
		 */
		private String secretKey;
		private String loginId;
		/**
		 * Passed to deleteToken so the matching local or regular entry is removed on an SSO error
		 * code.
		 */
		private boolean localAutoLogin;
		private String requestData;

		public SsoLoginCallback(final String secretKey, final String loginId, boolean localAutoLogin, final String requestData) {
			this.secretKey = secretKey;
			this.loginId = loginId;
			this.localAutoLogin = localAutoLogin;
			this.startTime = System.currentTimeMillis();
			this.requestData = requestData;
		}

		/**
		 * Turns an empty body, a parse exception or a null parse result into SSOException. Each
		 * one carries ssologin.do, the login id and the request data for the report.
		 */
		private SSOResponse parseResponse(final String result) throws SSOException {

			if (TextUtils.isEmpty(result)) {
				SsoLog.error(SsoLog.getTag(), "response string is null");
				throw new SSOException(ResultCode.COMMON_ERROR_RESULT_TYPE_ERROR,
						new Exception("response string is null"), "/sso/api/v1/ssologin.do", loginId, requestData);
			}

			final SSOResponse response;
			try {
				response = JsonUtil.fromJson(result, SSOResponse.class);
			} catch (Exception e) {
				SsoLog.error(SsoLog.getTag(), e.getMessage());
				throw new SSOException(ResultCode.COMMON_ERROR_JSON_PARSE, e, "/sso/api/v1/ssologin.do", loginId, requestData);
			}

			if (response == null) {
				SsoLog.error(SsoLog.getTag(), "SSOResponse is null");
				throw new SSOException(ResultCode.COMMON_ERROR_JSON_PARSE,
						new Exception("SSOResponse is null."), "/sso/api/v1/ssologin.do", loginId, requestData);
			}

			return response;
		}

		/**
		 * Success stores the access token and visible type. An error code matching ssoCodes first
		 * deletes this login's token entry, and then either outcome is reported once through
		 * notifyResult.
		 */
		private void handleResponse(final SSOResponse response) {

			ResultCode result1 = null;
			HashMap<String, String> channelData = null;

			if (response.getErrorCode() == null || "".equals(response.getErrorCode())) {
				SsoLog.debug(SsoLog.getTag(), "handleResponseData success");
				result1 = ResultCode.COMMON_SUCCESS;

				try {
					// Any exception while saving becomes COMMON_ERROR_UNKNOWN with no cause
					// attached; the channel data is still delivered.
					saveAccessToken(response, secretKey);
				} catch (Exception e) {
					result1 = withErrorAndData(ResultCode.COMMON_ERROR_UNKNOWN, null, "/sso/api/v1/ssologin.do", loginId, requestData);
				}

				if (response.getVisibleType() != null) {
					prefStore.saveEncrypted("PREF_VISIBLE_TYPE", response.getVisibleType());
				}
			} else {
				final String[] ssoCodes = DefaultConstants.ssoCodes;
				for (String errorCode: ssoCodes) {
					if (errorCode.equals(response.getErrorCode())) {
						SSOInterface.getDBHandler(context).deleteToken(loginId, localAutoLogin);

						// Only a non-local entry also starts a sync with the login id.
						if (!localAutoLogin) {
							SSOInterface.getSyncManager(context).StartSync(new Object[]{2, loginId});
						}

						break;
					}
				}

				SsoLog.debug(SsoLog.getTag(), "handleResponseData fail:" + response.getErrorCode() + ", " + response.getErrorDescription());
				result1 = ResultCode.COMMON_ERROR_SERVER_RESULT_ERROR;
				// Error details are put into the response's own channel data, which is then passed
				// to the listener.
				response.getChannelData().put("error", response.getErrorCode());
				response.getChannelData().put("error_description", response.getErrorDescription());
			}
			channelData = response.getChannelData();

			notifyResult(result1, channelData);
		}

		/**
		 * Parse and handling failures arrive as SSOException and are reported with their result. A
		 * non-"OK" transport code reaches notifyResult with a null result.
		 */
		@Override
		public void onResult(String resultCode, String response) {

            ResultCode result = null;

			if ("OK".equals(resultCode)) {
				try {
					SSOResponse res = parseResponse(response);
					handleResponse(res);
					return ;
				} catch (SSOException e) {
					result = e.getResult();
				}
			}

			notifyResult(result, null);
		}

		@Override
		public void onError(ResultCode resultCode) {
			notifyResult(resultCode, null);
		}
	}

	/**
	 * RSA 공개키 조회 결과 처리
	 */
	private class RsaKeyCallback extends ResponseCallback {

		private long startTime;
		private HashMap<String, String> oidcParams;
		private String loginId;
		private String unifiedDeviceId;
		private boolean isRealName;
		private boolean localAutoLogin;
		private String requestData;

		public RsaKeyCallback(final HashMap<String, String> oidcParams, final String loginId, final String unifiedDeviceId,
					   final boolean isRealName, final boolean localAutoLogin, final String requestData) {
			this.oidcParams = oidcParams;
			this.loginId = loginId;
			this.unifiedDeviceId = unifiedDeviceId;
			this.isRealName = isRealName;
			this.localAutoLogin = localAutoLogin;
			this.startTime = System.currentTimeMillis();
			this.requestData = requestData;
		}

		/**
		 * On a response with no error code, saves key id, modulus and exponent, then resumes the
		 * flow chosen by requestType. Every other outcome reports COMMON_ERROR_RSA_KEY_FAIL.
		 */
		@Override
		public void onResult(String resultCode, String response) {

			boolean isSuccess = false;
			ResultCode result = null;

			if ("OK".equals(resultCode)) {
				try {
					final SSOResponse res = JsonUtil.fromJson(response, SSOResponse.class);
					if (res != null) {
						if (res.getErrorCode() == null || "".equals(res.getErrorCode())) {
							// All three values are written in one pass, which backs the entry
							// methods' rule that a cached key id means the full key is present.
							prefStore.saveEncrypted("PREF_RSA_KID", res.getKid());
							prefStore.saveEncrypted("PREF_RSA_MODULUS", res.getN());
							prefStore.saveEncrypted("PREF_RSA_EXPONENT", res.getE());
							isSuccess = true;
						}
					}
				} catch (Exception e) {
					SsoLog.error(e.getMessage());
					result = withErrorAndData(ResultCode.COMMON_ERROR_RSA_KEY_FAIL, e, null, null, requestData);
					notifyResult(result, null);
					return;
				}
			}

			if (isSuccess) {
				// RSA 키 갱신 성공
				SsoLog.debug(SsoLog.getTag(), "getRSAKey success");

				// Neither follow-up fetches keys again, so a bad cached key ends in an encryption
				// error, not a repeated fetch.
				if (requestType == LoginRequestType.SERVER_SSO_LOGIN_ID_LIST) {
					requestSsoToken(oidcParams, unifiedDeviceId, isRealName);
				} else {
					loginWithSsoToken(oidcParams, loginId, localAutoLogin);
				}
			} else {
				// Reached for a non-"OK" code, a null parse or a server error code; no cause is
				// recorded.
				notifyResult(withErrorAndData(ResultCode.COMMON_ERROR_RSA_KEY_FAIL, null, null, null, requestData), null);
			}
		}

		@Override
		public void onError(ResultCode resultCode) {
			SsoLog.debug(SsoLog.getTag(), "getRSAKey fail");
			// The transport failure's own report supplies the error and request URI, but the
			// listener still receives RSA_KEY_FAIL.
			SSOErrorResult errorResult = resultCode.getReport();
			ResultCode result = withErrorAndData(ResultCode.COMMON_ERROR_RSA_KEY_FAIL, errorResult.getError(), errorResult.getRequestUri(), null, requestData);

			notifyResult(result, null);
		}
	}
	
	/**
	 * 간편 로그인 이력 리스팅
	 */
	private class SsoTokenListCallback extends ResponseCallback {

		/**
		 * Decrypts every SSO token in the listing reply.
		 */
		private String secretKey;
		private String requestData;

		public SsoTokenListCallback(String secretKey, boolean isRealName, String requestData) {
			this.secretKey = secretKey;
			this.requestData = requestData;
		}

		/**
		 * Parses the extended reply and decrypts each token into an SSOToken. It reports success
		 * or server error through onResultWithTokens and every other failure through onResult with
		 * null data.
		 */
		@Override
		public void onResult(String resultCode, String result) {

			HashMap<String, Object> channelData = null;
			List<SSOToken> ssoList = null;
			ResultCode result1 = null;

			if ("OK".equals(resultCode)) {
				try {
					if (TextUtils.isEmpty(result)) {
						SsoLog.error(SsoLog.getTag(), "response string is null");
						throw new SSOException(ResultCode.COMMON_ERROR_RESULT_TYPE_ERROR, new Exception("response string is null"), "/sso/api/v1/ssotoken.do", null, requestData);
					}

					SSOExtendedResponse response;
					try {
						response = JsonUtil.fromJson(result, SSOExtendedResponse.class);
					} catch (Exception e) {
						SsoLog.error(SsoLog.getTag(), e.getMessage());
						throw new SSOException(ResultCode.COMMON_ERROR_JSON_PARSE, e, "/sso/api/v1/ssotoken.do", null, requestData);
					}
					if (response == null) {
						SsoLog.error(SsoLog.getTag(), "SSOResponse is null");
						throw new SSOException(ResultCode.COMMON_ERROR_JSON_PARSE, new Exception("SSOResponse is null."), "/sso/api/v1/ssotoken.do", null, requestData);
					}

					channelData = new HashMap<>();
					if (response.getErrorCode() == null || "".equals(response.getErrorCode())) {
						// The token set list is round-tripped through JSON into SSOTokenSet[],
						// which gives the typed elements the loop casts to.
						final List<?> list = JsonUtil.fromJsonArray(JsonUtil.toJson(response.getSsoTokenSetList()), SSOExtendedResponse.SSOTokenSet[].class);
						result1 = ResultCode.COMMON_SUCCESS;

						// A null list still yields an empty list, so a success always carries a
						// non-null list under "sso_login_id_list".
						if (list != null) {
							ssoList = new ArrayList<SSOToken>();

							try {
								final AesCrypto aesCrypto = new AesCrypto(secretKey);
								String decTokenString;
								// A failure on any single token discards the whole list and
								// reports COMMON_ERROR_DECRYPT_FAIL.
								for (int i = 0; i < list.size(); i++) {
									final SSOExtendedResponse.SSOTokenSet tokenSet = (SSOExtendedResponse.SSOTokenSet) list.get(i);
									decTokenString = aesCrypto.decrypt(tokenSet.getSSOToken());
									final SSOToken sso = new SSOToken();
									sso.setSSOToken(decTokenString);
									sso.setLoginID(tokenSet.getSSOLoginID());
									sso.setSessionID(tokenSet.getSSOSessionID());
									sso.setRealYN(tokenSet.getSSORealYN());
									sso.setCreateDate(tokenSet.getCreateDate());
									ssoList.add(sso);
								}
							} catch (Exception e) {
								throw new SSOException(ResultCode.COMMON_ERROR_DECRYPT_FAIL, e, "/sso/api/v1/ssotoken.do", null, requestData);
							}
							SsoLog.debug(SsoLog.getTag(), "handleResponseData success");
						} else {
							ssoList = new ArrayList<SSOToken>();
						}
						channelData.put("sso_login_id_list", ssoList);
					} else {
						// On a server error code, ssoList stays null and only the error fields go
						// into channel data.
						result1 = ResultCode.COMMON_ERROR_SERVER_RESULT_ERROR;
						channelData.put("error", response.getErrorCode());
						channelData.put("error_description", response.getErrorDescription());
					}

					if (callback != null) {
						callback.onResultWithTokens(result1, channelData, ssoList);
					}
					return;
				} catch (SSOException e) {
					result1 = e.getResult();
				}
			}

			// Reached after an SSOException, or with a null result when the transport code is not
			// "OK".
			notifyResult(result1, null);
		}

		@Override
		public void onError(ResultCode resultCode) {
			notifyResult(resultCode, null);
		}
	}

	/**
	 * Selects the call RsaKeyCallback resumes: auto login, or the SSO login ID list.
	 */
	private enum LoginRequestType {
		REQUEST_AUTO_LOGIN,
		SERVER_SSO_LOGIN_ID_LIST,
	}

	/**
	 * Records the error details on the given result code through reportDetails, with no request
	 * data, and returns that same object for use in a notification or an exception.
	 */
	private ResultCode withError(ResultCode baseResult, Throwable error, String requestUri, String loginId) {
		baseResult.reportDetails(error, requestUri, loginId, null);
		return baseResult;
	}

	/**
	 * Same as withError, but also records the request query string for the report.
	 */
	private ResultCode withErrorAndData(ResultCode baseResult, Throwable error, String requestUri, String loginId, String requestData) {
		baseResult.reportDetails(error, requestUri, loginId, requestData);
		return baseResult;
	}

	private SSORequest buildLoginRequest(Context context, HashMap<String, String> oidcParam, LoginWithWebviewParam loginWithWebviewParam,
										 String packageName, String keyText, String kid) throws SSOException {

		// Both inputs are required; the exception message shows which was null, for example
		// "oidcParam:null, loginWithWebviewParam:...".
		if (oidcParam == null || loginWithWebviewParam == null) {
			ResultCode result = withError(ResultCode.COMMON_ERROR_INVAILD_PARAM, new Exception("oidcParam:" + oidcParam + ", loginWithWebviewParam:" + loginWithWebviewParam), null, null);
			throw new SSOException(result);
		}

		// Device id, URL-encoded device name and serial number are read again on every build, not
		// cached.
		String deviceId = CommonUtil.getOrCreateDeviceId(context, true);
		String deviceName = CommonUtil.getUrlEncodedDeviceName(context);
		String serialNumber = CommonUtil.getSerialNumber(context);

		// Every webview-style request goes through this builder chain with the session key and key
		// id set; fields are taken from the param the callers prepared.
		return new SSORequest.SSORequestBuilder(oidcParam, serialNumber, deviceId, packageName, loginWithWebviewParam)
				.serviceType().deviceName(deviceName).kid(kid).sessionKey(keyText).setCode().setAccessToken().addCodeVerifier().setSessionId()
				.setSsoToken().channelId().unifiedDeviceId().oidcCode().build();
	}

	/**
 	* SSO 토큰으로 통합 토큰 로그인
 	*/
	void loginWithUnifiedToken(final String unifiedDeviceIdMsisdn, final SSOToken ssoToken) throws SSOException {

		// A null token fails at once with COMMON_ERROR_NO_TOKENS, before any key work.
		if (ssoToken == null) {
			throw new SSOException(ResultCode.COMMON_ERROR_NO_TOKENS);
		}

		final String secretKey;
		String sessionKey = null;
		String kid = prefStore.getDecrypted("PREF_RSA_KID", null);
		String sso = null;

		// Replaced inside the try by its encrypted form, which is what the request sends.
		String unifiedDeviceId = unifiedDeviceIdMsisdn;

		try {
			final AesCrypto aesCrypto = new AesCrypto(null);
			final PublicKey publicKey = RsaUtil.createPublicKey(prefStore.getDecrypted("PREF_RSA_MODULUS", ""), prefStore.getDecrypted("PREF_RSA_EXPONENT", ""));
			secretKey = aesCrypto.getKeyText();
			sessionKey = Uri.encode(RsaUtil.encryptRsa(secretKey, publicKey));
			// The SSO token and the device id are encrypted with the same AES key that goes out
			// RSA-wrapped.
			sso = aesCrypto.encrypt(ssoToken.getSSOToken());
			unifiedDeviceId = aesCrypto.encrypt(unifiedDeviceId);
		} catch (Exception e) {
			// Any failure here is reported as COMMON_ERROR_DECRYPT_FAIL against unifiedToken.do.
			throw new SSOException(ResultCode.COMMON_ERROR_DECRYPT_FAIL, e, "/sso/api/v1/unifiedToken.do", null, null);
		}

		// A new param is built here, so the caller's SSOToken is not changed; service type "12" is
		// fixed for this call.
		LoginWithWebviewParam loginWithWebviewParam = new LoginWithWebviewParam();
		loginWithWebviewParam.setSsoToken(sso);
		loginWithWebviewParam.setSessionId(ssoToken.getSessionID());
		loginWithWebviewParam.setServiceType("12");
		loginWithWebviewParam.setUnifiedDeviceId(unifiedDeviceId);

		final SSORequest request = buildLoginRequest(context, oidcParam, loginWithWebviewParam, packageName, sessionKey, kid);
		final HttpRequest httpRequest = new HttpRequest(context);
		httpRequest.addParams(request.getJsonString());
		httpRequest.request(
				"/sso/api/v1/unifiedToken.do", HttpRequest.SendType.SEND_TYPE_JSON,
				new ResponseDispatcher(new ResponseCallback() {

					// Reports through onResultWithLoginId with the token's login id. Success
					// stores the access token with this request's key, and a save failure becomes
					// COMMON_ERROR_UNKNOWN.
					@Override
					public void onResult(String resultCode, String response) {

						HashMap<String, String> channelData = null;
						ResultCode result2 = null;

						// A non-"OK" transport code leaves the result and data null.
						if ("OK".equals(resultCode)) {
							if (!TextUtils.isEmpty(response)) {
								final SSOResponse res = JsonUtil.fromJson(response, SSOResponse.class);
								if (res != null) {
									channelData = res.getChannelData();
									if (res.getErrorCode() == null || "".equals(res.getErrorCode())) {
										if (channelData == null) {
											result2 = withErrorAndData(ResultCode.COMMON_ERROR_RESULT_NON_STANDARD,
													new Exception("channelData is null"), "/sso/api/v1/unifiedToken.do", ssoToken.getLoginID(), request.getQueryString());
										} else {
											result2 = ResultCode.COMMON_SUCCESS;
											try {
												saveAccessToken(res, secretKey);
											} catch (Exception e) {
												result2 = withErrorAndData(ResultCode.COMMON_ERROR_UNKNOWN, e, "/sso/api/v1/unifiedToken.do", ssoToken.getLoginID(), request.getQueryString());
											}
										}
									} else {
										result2 = ResultCode.COMMON_ERROR_SERVER_RESULT_ERROR;
										res.getChannelData().put("error", res.getErrorCode());
										res.getChannelData().put("error_description", res.getErrorDescription());
										channelData = res.getChannelData();
									}
								} else {
									result2 = withErrorAndData(ResultCode.COMMON_ERROR_JSON_PARSE,
											new Exception("SSOResponse is null"), "/sso/api/v1/unifiedToken.do", ssoToken.getLoginID(), request.getQueryString());
								}
							} else {
								result2 = withErrorAndData(ResultCode.COMMON_ERROR_RESULT_TYPE_ERROR,
										new Exception("result is null"), "/sso/api/v1/unifiedToken.do", ssoToken.getLoginID(), request.getQueryString());
							}
						}

						if (callback != null) {
							callback.onResultWithLoginId(result2, channelData, ssoToken.getLoginID());
						}
					}

					@Override
					public void onError(ResultCode resultCode) {
						if (callback != null) {
							callback.onResultWithLoginId(resultCode, null, ssoToken.getLoginID());
						}
					}
				})
		);
	}

	/**
		* FIDO 로그인 API 호출
	*/
	void fidoLogin(final LoginWithWebviewParam loginWithWebviewParam) throws SSOException {

		final String secertKey;
		String keyText = null;
		// The key id is read from the cache; this method does not fetch keys when it is missing.
		String kid = prefStore.getDecrypted("PREF_RSA_KID", null);

		try {
			final AesCrypto aesCrypto = new AesCrypto(null);
			final PublicKey publicKey = RsaUtil.createPublicKey(prefStore.getDecrypted("PREF_RSA_MODULUS", ""), prefStore.getDecrypted("PREF_RSA_EXPONENT", ""));
			secertKey = aesCrypto.getKeyText();
			keyText = Uri.encode(RsaUtil.encryptRsa(secertKey, publicKey));
			// Replaces the OIDC code on the caller's param with its encrypted form. That same
			// param is handed back through onErrorCode below.
			loginWithWebviewParam.setOidcCode(aesCrypto.encrypt(loginWithWebviewParam.getOidcCode()));
		} catch (Exception e) {
			// Any failure here throws COMMON_ERROR_DECRYPT_FAIL with no details recorded.
			throw new SSOException(ResultCode.COMMON_ERROR_DECRYPT_FAIL);
		}
		final SSORequest request = buildLoginRequest(context, oidcParam, loginWithWebviewParam, packageName, keyText, kid);
		final HttpRequest httpRequest = new HttpRequest(context);
		httpRequest.addParams(request.getJsonString());
		httpRequest.request(
				"/sso/api/v1/fidologin.do", HttpRequest.SendType.SEND_TYPE_JSON,
				new ResponseDispatcher(new ResponseCallback() {

					@Override
					public void onResult(String resultCode, String response) {

						ResultCode result2 = null;
						HashMap<String, String> channelData = null;

						if ("OK".equals(resultCode)) {

							if (!TextUtils.isEmpty(response)) {
								SSOResponse res = JsonUtil.fromJson(response, SSOResponse.class);

								// A null parse reports COMMON_ERROR_JSON_PARSE without recording
								// details.
								if (res == null) {
									result2 = ResultCode.COMMON_ERROR_JSON_PARSE;
								} else {
									channelData = res.getChannelData();
									if (res.getErrorCode() == null || "".equals(res.getErrorCode())) {
										if (channelData == null) {
											result2 = withErrorAndData(ResultCode.COMMON_ERROR_RESULT_NON_STANDARD,
													new Exception("channelData is null"), "/sso/api/v1/fidologin.do", null, request.getQueryString());
										} else {
											result2 = ResultCode.COMMON_SUCCESS;

											try {
												// oauth2.0 마이그레이션 후 access token 으로 변경
												if (ServiceTypes.isMigrated(context)) {
													saveAccessToken(res, secertKey);
												} else {
													saveSsoTokenSet(res, secertKey);
												}
											} catch (SSOException e) {
												result2 = withErrorAndData(e.getResult(), e, "/sso/api/v1/fidologin.do", null, request.getQueryString());
											} catch (Exception e) {
												result2 = withErrorAndData(ResultCode.COMMON_ERROR_UNKNOWN, e, "/sso/api/v1/fidologin.do", null, request.getQueryString());
											}

											// Runs even when saving failed, so the access token
											// never reaches the listener.
											channelData.remove("access_token");

											if (res.getVisibleType() != null) {
												SharedPrefStorage prefStore = new SharedPrefStorage(context);
												prefStore.saveEncrypted("PREF_VISIBLE_TYPE", res.getVisibleType());
											}
										}
									} else {
										// The error code is non-null here because the empty check
										// above failed. These two codes go to onErrorCode and skip
										// onResult.
										if (res.getErrorCode().equals("5111") || res.getErrorCode().equals("3301")) {
											if (callback != null) {
												callback.onErrorCode(loginWithWebviewParam, res.getErrorCode());
											}
											return ;
										}

										result2 = ResultCode.COMMON_ERROR_SERVER_RESULT_ERROR;
										res.getChannelData().put("error", res.getErrorCode());
										res.getChannelData().put("error_description", res.getErrorDescription());
										channelData = res.getChannelData();
									}
								}
							} else {
								result2 = withErrorAndData(ResultCode.COMMON_ERROR_RESULT_TYPE_ERROR,
										new Exception("response result is null"), "/sso/api/v1/fidologin.do", null, request.getQueryString());
							}
						}

						// A non-"OK" transport code reaches this call with a null result and null
						// data.
						if (callback != null) {
							callback.onResult(result2, channelData);
						}
					}

					@Override
					public void onError(ResultCode resultCode) {
						if (callback != null) {
							callback.onResult(resultCode, null);
						}
					}
				})
		);
	}
}
