/*
 * Listener for the outcome of an earlier step, whose failure is reported as an RSA key failure; on
 * success it builds and sends the SSO login request. onResult creates a fresh AES key and encrypts
 * the stored SSO token with it. It then encrypts the AES key with an RSA public key built from the
 * modulus and exponent in shared preferences. Next it fills device and body fields, filters the
 * service type, validates the request and posts it as JSON. The plain AES key and a start
 * timestamp go to SsoLoginResponseHandler. Each failure path stores a code in
 * SSOInterface.lastResult and notifies the caller's callback.
 */
package tid.sktelecom.ssolib;

import java.security.PublicKey;
import java.util.HashMap;

import tid.sktelecom.ssolib.common.AesCrypto;
import tid.sktelecom.ssolib.common.CommonUtil;
import tid.sktelecom.ssolib.common.RsaUtil;
import tid.sktelecom.ssolib.common.ServiceTypes;
import tid.sktelecom.ssolib.common.SsoLog;
import tid.sktelecom.ssolib.db.SharedPrefStorage;
import tid.sktelecom.ssolib.http.HttpRequest;
import tid.sktelecom.ssolib.http.ResponseDispatcher;
import tid.sktelecom.ssolib.model.SSORequest;
import tid.sktelecom.ssolib.model.SSOToken;

class SsoLoginSender implements SSOInterface.ResponseListener
{
	final SSOInterface sso;
	final SSOInterface.ResultCallback callback;
	final SharedPrefStorage pref;
	final SSOToken tokenInfo;
	final String ssoLoginID;
	final SSORequest ssoRequest;
	final boolean isLocalAutoLogin;
	final boolean isWidget;
	final boolean isBackground;
	final String serviceType;
	final String mergeLoginID;
	final String linkChannelID;
	final String multiAppLinkCode;
	final boolean isLinkAgreeProcess;
	final boolean isShowLoadingPopup;
	final HashMap oidcParam;
	final String linkChannelName;
	final boolean linkIsRealName;
	final boolean isSsoCallback;
	final boolean isRetry;
	final boolean dontNeedSessions;

	/**
	 * Captures every value the later asynchronous onResult needs; nothing is read from the caller
	 * after this point.
	 */
	SsoLoginSender(final SSOInterface sso, final SSOInterface.ResultCallback callback,
			final SharedPrefStorage pref, final SSOToken tokenInfo, final String ssoLoginID,
			final SSORequest ssoRequest, final boolean isLocalAutoLogin, final boolean isWidget,
			final boolean isBackground, final String serviceType, final String mergeLoginID,
			final String linkChannelID, final String multiAppLinkCode, final boolean isLinkAgreeProcess,
			final boolean isShowLoadingPopup, final HashMap oidcParam, final String linkChannelName,
			final boolean linkIsRealName, final boolean isSsoCallback, final boolean isRetry,
			final boolean dontNeedSessions)
	{
		this.sso = sso;
		this.callback = callback;
		this.pref = pref;
		this.tokenInfo = tokenInfo;
		this.ssoLoginID = ssoLoginID;
		this.ssoRequest = ssoRequest;
		this.isLocalAutoLogin = isLocalAutoLogin;
		this.isWidget = isWidget;
		this.isBackground = isBackground;
		this.serviceType = serviceType;
		this.mergeLoginID = mergeLoginID;
		this.linkChannelID = linkChannelID;
		this.multiAppLinkCode = multiAppLinkCode;
		this.isLinkAgreeProcess = isLinkAgreeProcess;
		this.isShowLoadingPopup = isShowLoadingPopup;
		this.oidcParam = oidcParam;
		this.linkChannelName = linkChannelName;
		this.linkIsRealName = linkIsRealName;
		this.isSsoCallback = isSsoCallback;
		this.isRetry = isRetry;
		this.dontNeedSessions = dontNeedSessions;
	}

	@Override
	public void onResult(String resultCode,	String resultString)
	{
		// Any code other than "OK" stops here, before any key is created or any request is sent.
		if ("OK".equals(resultCode) == false) {
			SSOInterface.lastResult = ResultCode.COMMON_ERROR_RSA_KEY_FAIL;
			SSOInterface.notifyResult(this.callback);
			return;
		}
		
		// 암호화
		// AES Key 신규 생성
		AesCrypto aesCrypto = null;
		String encryptedSessionKey = null;
		String encryptedSsoToken = null;
		
		try
		{
			// The same instance encrypts the token and later supplies the plain key text, so one
			// key covers both the request and the handler given the response.
			aesCrypto = new AesCrypto(null);
			
			// RSA 암호화 공개키 생성 및 RSA Key로 AES Key 암호화 데이터 생성
			PublicKey key = RsaUtil.createPublicKey(this.pref.getDecrypted("PREF_RSA_MODULUS", ""), this.pref.getDecrypted("PREF_RSA_EXPONENT", ""));
			
			// AES 암호화 SSO TOKEN 데이터 생성
			encryptedSsoToken = (this.tokenInfo != null) ? aesCrypto.encrypt(this.tokenInfo.getSSOToken()) : null;
			// With no token info, encryptedSsoToken stays null, but the session key is still
			// encrypted and sent.
			encryptedSessionKey = RsaUtil.encryptRsa(aesCrypto.getKeyText(), key);
		}
		catch(Exception ex)
		{
			// An exception from key creation or from either encryption ends the flow with an
			// encrypt failure that carries the exception and the login ID.
			SsoLog.error(ex.getMessage());
			
			SSOInterface.lastResult = SSOInterface.buildError(ResultCode.COMMON_ERROR_ENCRYPT_FAIL, ex, null, this.ssoLoginID);
			SSOInterface.notifyResult(this.callback);
			return;
		}
		
		// The unencrypted key text goes to SsoLoginResponseHandler below together with the start
		// time.
		String plainSessionKey = aesCrypto.getKeyText();
		this.ssoRequest.setClientType("ANDROID");
		this.ssoRequest.getDeviceInfo().setImei(CommonUtil.getSerialNumber(SSOInterface.appContext));
		this.ssoRequest.getDeviceInfo().setDeviceId(CommonUtil.getOrCreateDeviceId(SSOInterface.appContext, true));
		this.ssoRequest.getDeviceInfo().setAppName(SSOInterface.appName);
		
		// The session ID comes from the same token info as the encrypted token, so both are null
		// together.
		this.ssoRequest.getBodyData().setSSOSessionID((this.tokenInfo != null) ? this.tokenInfo.getSessionID() : null);
		this.ssoRequest.getBodyData().setSSOToken(encryptedSsoToken);
		this.ssoRequest.getBodyData().setSessionKey(encryptedSessionKey);
		// Unlike the modulus and exponent, which default to "", the key ID defaults to null when
		// absent.
		this.ssoRequest.getBodyData().setKID(pref.getDecrypted("PREF_RSA_KID", null));
		this.ssoRequest.getBodyData().setLocalAutoLoginYN(this.isLocalAutoLogin ? "Y" : "N");
		
		if (this.isWidget) {
			this.ssoRequest.getBodyData().setIsWidget("Y");
		}
		
		if (this.isBackground) {
			this.ssoRequest.getBodyData().setIsBackground("Y");
		}
		
		// Only these seven types are forwarded, and any other, for example "20", is sent as null.
		// serviceType must not be null, or equals throws.
		if ((this.serviceType.equals("11")) || (this.serviceType.equals("12")) || (this.serviceType.equals("13")) || (this.serviceType.equals("31")) || (this.serviceType.equals("81")) || (this.serviceType.equals("82")) || (this.serviceType.equals("1B"))) {
			this.ssoRequest.getBodyData().setServiceType(this.serviceType);
		} else {
			this.ssoRequest.getBodyData().setServiceType(null);
		}
		
		// This reads the filtered body value, so the merge login ID replaces the login ID only
		// when "31" passed the filter above.
		if ("31".equals(this.ssoRequest.getBodyData().getServiceType())) {
			this.ssoRequest.getBodyData().setLoginID(this.mergeLoginID);
		}
		
		// Link channel fields and the Y/N agree flag are sent only for types "81" and "82".
		if ("81".equals(this.ssoRequest.getBodyData().getServiceType()) || "82".equals(this.ssoRequest.getBodyData().getServiceType()))
		{
			this.ssoRequest.getBodyData().setLinkChannelID(this.linkChannelID);
			this.ssoRequest.getBodyData().setMultiAppLinkCode(this.multiAppLinkCode);
			this.ssoRequest.getBodyData().setChannelAgreeProcess(this.isLinkAgreeProcess ? "Y" : "N");
		}
		
		// Validation is given the unfiltered serviceType field as well as the filled request, and
		// any failure is reported as an invalid parameter without sending anything.
		if (ServiceTypes.validateParams(this.ssoRequest, this.serviceType) == false) {
			SSOInterface.lastResult = ResultCode.COMMON_ERROR_INVAILD_PARAM;
			SSOInterface.notifyResult(this.callback);
			return;
		}
		
	    HttpRequest request = new HttpRequest(SSOInterface.appContext);
		request.setShowLoadingPopup(this.isShowLoadingPopup);
		request.addParams(this.ssoRequest.getJsonString());
		
		// Taken immediately before sending, so the handler can measure the request's elapsed time.
		final long getStartTime = System.currentTimeMillis();
		// The response reaches SsoLoginResponseHandler through a ResponseDispatcher, and that
		// handler gets this sender, the plain key and the start time.
		request.request("/sso/api/v1/ssologin.do", HttpRequest.SendType.SEND_TYPE_JSON,
				new ResponseDispatcher(new SsoLoginResponseHandler(this, plainSessionKey, getStartTime)));
	}

	@Override
	public void onError(ResultCode errorResult)
	{
		// Errors from the earlier step are passed to the caller unchanged.
		SSOInterface.lastResult = errorResult;
		SSOInterface.notifyResult(this.callback);
	}
}
