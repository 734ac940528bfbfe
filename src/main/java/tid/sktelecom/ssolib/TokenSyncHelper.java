/*
 * Starts SSO token synchronisation on a background thread and validates a calling app against the
 * server. TokenSyncThread builds a service connection wired to SyncStatusListener and clears the
 * local token store. It then sends a GET_3RD request built from the OIDC client id, secret and
 * nonce; the listener picks the login path when the result arrives. verifyCallerApp checks SSO
 * availability and sends device data with an RSA-wrapped AES session key and an HMAC over the
 * caller's signature hash. It then decrypts the returned tokens with that same session key and
 * saves them through SSOInterface's DB handler.
 */
package tid.sktelecom.ssolib;

import android.content.Context;

import java.security.PublicKey;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import tid.sktelecom.ssolib.common.AesCrypto;
import tid.sktelecom.ssolib.common.CommonUtil;
import tid.sktelecom.ssolib.common.DefaultConstants;
import tid.sktelecom.ssolib.common.HmacSigner;
import tid.sktelecom.ssolib.common.JsonUtil;
import tid.sktelecom.ssolib.common.RsaUtil;
import tid.sktelecom.ssolib.common.ServiceTypes;
import tid.sktelecom.ssolib.common.SsoLog;
import tid.sktelecom.ssolib.http.SyncHttpClient;
import tid.sktelecom.ssolib.manager.ServiceConnectionManager;
import tid.sktelecom.ssolib.model.HttpSyncResponse;
import tid.sktelecom.ssolib.model.SSOBaseModel;
import tid.sktelecom.ssolib.model.SSOExtendedResponse;
import tid.sktelecom.ssolib.model.SSORequest;
import tid.sktelecom.ssolib.model.SSOThirdPartyRequest;
import tid.sktelecom.ssolib.model.SSOToken;
import tid.sktelecom.ssolib.db.SharedPrefStorage;

public class TokenSyncHelper {

	private Context context;

	private HashMap<String, String> oidcParams;

	private SSOInterface.ResultCallback callback;

	public TokenSyncHelper(Context context, HashMap<String, String> oidcParam, SSOInterface.ResultCallback callback) {
		this.context = context;
		this.oidcParams = oidcParam;
		this.callback = callback;
	}

	/**
	 * Each call starts a new thread and keeps no handle to it, so nothing stops two syncs from
	 * running at once.
	 */
	public void startTokenSync() {
		TokenSyncThread thread = new TokenSyncThread(context, oidcParams, callback);
		thread.start();
	}

	/**
	 * An inner class whose fields are read directly by SyncStatusListener and the tasks it posts.
	 */
	public class TokenSyncThread extends Thread {

		Context context;
		HashMap<String, String> oidcParams;
		SSOInterface.ResultCallback callback;

		public TokenSyncThread(Context context, HashMap<String, String> oidcParam, SSOInterface.ResultCallback callback) {
			this.context = context;
			this.oidcParams = oidcParam;
			this.callback = callback;
		}

		@Override
		public void run() {

			// The listener receives this same instance, so the follow-up login calls use it.
			final SSOInterface ssoInterface = new SSOInterface();

			ServiceConnectionManager scm = new ServiceConnectionManager(context, new SyncStatusListener(this, ssoInterface));
			scm.setMyTokens(null); // items: null - use tokens in SdkService tokenBag
			// The check below only logs whether the store is still empty after this call; it does
			// not change the flow.
			SSOInterface.getDBHandler(context).clearTokens(false);

			ArrayList<SSOToken> temp = SSOInterface.getDBHandler(context).getTokenList();
			if (temp != null && temp.size() > 0) {
				SsoLog.warn("_GET_3RD_, token database is not empty! count=" + temp.size());
			} else {
				SsoLog.warn("_GET_3RD_, token database is empty!");
			}

			// ---------------------------------------
			SSOThirdPartyRequest config = new SSOThirdPartyRequest();
			// HashMap.get gives null for any missing key, and that null is passed into the request
			// unchanged.
			config.setClientId(oidcParams.get("client_id"));
			config.setClientSecret(oidcParams.get("client_secret"));
			config.setNonce(oidcParams.get("nonce"));
			config.setServerUrl(DefaultConstants.getHostUrl());
			config.setTimestamp(Long.toString(System.currentTimeMillis()));
			String jsonConfig = config.getJsonString();
			// 4: GET_3RD sync type
			Object[] args = {4, jsonConfig};
			// The SyncStatusListener given to the manager above acts only on sync type 4, which
			// matches the type sent here.
			scm.StartSync(args);
		}
	}

	// Validates the calling app with the server and stores the SSO tokens it returns.
	public static boolean verifyCallerApp(final Context context, final String clientPackageName, final SSOThirdPartyRequest config) {

		// This value is sent as the request timestamp and embedded in the signed message. It is
		// also the base for every elapsed time in the perf logs.
		long startTime = System.currentTimeMillis();
		String url = "/sso/api/v1/clientvalidate.do";

		// SSO must be usable before the caller is validated
		ResultCode resultCode = SSOInterface.checkAvailability(new SSORequest());
		if (ResultCode.COMMON_SUCCESS != resultCode)
			return false;

		SSORequest request = new SSORequest();

		String ssoAppName = context.getApplicationInfo().packageName;
		String sso_imei = CommonUtil.getSerialNumber(context);
		String sso_deviceId = CommonUtil.getOrCreateDeviceId(context, false);

		//request - client, oidc
		HashMap<String, String> oidc = new HashMap<String, String>();
		oidc.put("client_id", config.getClientId());
		oidc.put("client_secret", config.getClientSecret());
		oidc.put("nonce", config.getNonce());

		request.setClientType("ANDROID");
		request.setOidc(oidc);
		request.getDeviceInfo().setImei(sso_imei);
		request.getDeviceInfo().setDeviceId(sso_deviceId);
		request.getDeviceInfo().setAppName(ssoAppName);

		String aes_key, encrypted_aes_key, encrypted_deviceId;
		SharedPrefStorage storage = new SharedPrefStorage(context);
		try {
			// Any exception from reading the key parts, building the RSA key or encrypting returns
			// false before any network call.
			String mod = storage.getDecrypted("PREF_RSA_MODULUS", "");
			String exp = storage.getDecrypted("PREF_RSA_EXPONENT", "");

			// The session key generated here is sent RSA-encrypted. Its text is kept in aes_key so
			// the tokens in the response can be decrypted with the same key.
			AesCrypto aes = new AesCrypto(null);
			PublicKey rsa = RsaUtil.createPublicKey(mod, exp);
			encrypted_aes_key = RsaUtil.encryptRsa(aes.getKeyText(), rsa);
			encrypted_deviceId = aes.encrypt(SSOInterface.getDBHandler(context).getUnifiedDeviceId());
			aes_key = aes.getKeyText();
		} catch (Exception e) {
			SsoLog.warn(e.toString());
			return false;
		}

		String timestamp = Long.toString(startTime);

		request.getBodyData().setClientAppName(clientPackageName);

		// message to sign: clientId#T<signature hash>#I<timestamp>#D
		String clientSigHash = CommonUtil.hashSha256(CommonUtil.getPackageSignature(context, clientPackageName));
		// Example: client id "abc", signature hash "h" and startTime 1000 give "abc#Th#I1000#D".
		String signedMsg = config.getClientId() + "#T" + clientSigHash + "#I" + startTime + "#D";
		String privateKey = "CLIENT_HASH_KEY_PLACEHOLDER";

		HmacSigner sig = new HmacSigner();
		String signedMsg_bak;
		try {
			// A signing failure leaves the hash empty, but the request is still sent.
			signedMsg_bak = sig.sign(signedMsg, privateKey);
		} catch (Exception e) {
			SsoLog.warn(e.toString());
			signedMsg_bak = "";
		}

		request.getBodyData().setKID(storage.getDecrypted("PREF_RSA_KID", null));
		request.getBodyData().setUnifiedDeviceId(encrypted_deviceId);
		request.getBodyData().setSessionKey(encrypted_aes_key);
		request.getBodyData().setClientAppHash(signedMsg_bak);
		request.getBodyData().setTimestamp(timestamp);

		SsoLog.logCall(DefaultConstants.perfTag, "verifyCallerApp", "start", ssoAppName, url + "," + (System.currentTimeMillis() - startTime));

		// The JSON that is sent comes from a copy made before validateParams checks the original.
		// If validation fails, the method returns false without making a request.
		SSOBaseModel requestFixed = (SSORequest) request.clone();
		boolean validateCode = ServiceTypes.validateParams(request, url);
		if (!validateCode)
			return false;

		SyncHttpClient http = new SyncHttpClient(context);
		http.setUrl(url);
		http.addParams(requestFixed.getJsonString());

		HttpSyncResponse res = http.requestSync();
		if (res != null && res.getResult() != null) {
			SSOExtendedResponse response = JsonUtil.fromJson(res.getResult(), SSOExtendedResponse.class);
			if (response != null) {
				// A non-empty error code fails immediately, whatever the validate flag says.
				if (response.getErrorCode() != null && !"".equals(response.getErrorCode())) {
					// fail:response.getErrorCode()
					SsoLog.logCall(DefaultConstants.perfTag, "verifyCallerApp", "response.getErrorCode()=" + response.getErrorCode(), ssoAppName, "/sso/api/v1/applist.do," + (System.currentTimeMillis() - startTime));
					return false;
				}

				String validateFlag = response.getValidateYn();

				// Round-trips through JSON so the list becomes typed SSOTokenSet entries.
				String jsonstr = JsonUtil.toJson(response.getSsoTokenSetList());

				List<SSOExtendedResponse.SSOTokenSet> ssoTokenSet = JsonUtil.fromJsonArray(jsonstr, SSOExtendedResponse.SSOTokenSet[].class);

				// Only an exact "Y" with a non-null list leads to saving; any other flag falls
				// through to the log and returns false.
				if (ssoTokenSet != null && "Y".equals(validateFlag)) {
					try {
						AesCrypto aes = new AesCrypto(aes_key);

						for (int i = 0; i < ssoTokenSet.size(); i++) {
							SSOExtendedResponse.SSOTokenSet tokenSet = ssoTokenSet.get(i);

							// Decrypts with the session key sent in this request.
							String ssoToken = aes.decrypt(tokenSet.getSSOToken());
							String ssoLoginId = tokenSet.getSSOLoginID();
							String ssoSessionId = tokenSet.getSSOSessionID();
							String ssoRealYN = tokenSet.getSSORealYN();
							String ssoCreateDate = tokenSet.getSSOCreateDate();
							String ssoMdnId = CommonUtil.trimOrEmpty(tokenSet.getSsoMdnId());
							String emailVerifiedYn = CommonUtil.trimOrEmpty(tokenSet.getEmailVerifiedYn());
							String mdnVerifiedYn = CommonUtil.trimOrEmpty(tokenSet.getMdnVerifiedYn());

							// If the primary create date is missing, the entry's other create date
							// is used instead.
							if (ssoCreateDate == null) {
								ssoCreateDate = tokenSet.getCreateDate();
							}

							// An entry with a null token or missing fields is logged and skipped;
							// the rest are still processed.
							if (ssoToken == null) {
								SsoLog.logCall(DefaultConstants.perfTag, "verifyCallerApp", "validate_yn=" + response.getValidateYn(), ssoAppName, "/sso/api/v1/clientvalidate.do," + (System.currentTimeMillis() - startTime));
								continue;
							}
							if (ssoLoginId == null || ssoSessionId == null || ssoRealYN == null || ssoCreateDate == null) {
								SsoLog.logCall(DefaultConstants.perfTag, "verifyCallerApp", "validate_yn=" + response.getValidateYn(), ssoAppName, "/sso/api/v1/clientvalidate.do," + (System.currentTimeMillis() - startTime));
								continue;
							}

							//token DB 저장
							long createTimestamp;
							try {
								// Expects 14 digits from year to second. On a parse error the
								// current time is used, so the entry is still saved.
								createTimestamp = CommonUtil.parseDate("yyyyMMddHHmmss", ssoCreateDate);
							} catch (ParseException e) {
								SsoLog.error(e.getMessage());
								createTimestamp = System.currentTimeMillis();
							}

							SSOInterface.getDBHandler(context).saveTokenEntry(ssoLoginId, ssoSessionId, ssoToken, ssoRealYN, createTimestamp, false, ssoMdnId, emailVerifiedYn, mdnVerifiedYn);
						}

						// Returns true once the loop ends, even if the list was empty or every
						// entry was skipped.
						return true;
					} catch (Exception e) {
						// An exception abandons the remaining entries; entries already saved are
						// not removed here, and the method returns false.
						SsoLog.warn(e.toString());
						// falls through to the failure log below
					}
				}

				SsoLog.logCall(DefaultConstants.perfTag, "verifyCallerApp", "validate_yn=" + response.getValidateYn(), ssoAppName, "/sso/api/v1/clientvalidate.do," + (System.currentTimeMillis() - startTime));
			} else {
				// fail:response=null
				SsoLog.logCall(DefaultConstants.perfTag, "verifyCallerApp", "fail:response=null", ssoAppName, "/sso/api/v1/clientvalidate.do," + (System.currentTimeMillis() - startTime));
			}
		} else {
			// fail:res=null or result=null
			SsoLog.logCall(DefaultConstants.perfTag, "verifyCallerApp", "fail:res=null or result=null", ssoAppName, "/sso/api/v1/clientvalidate.do," + (System.currentTimeMillis() - startTime));
		}
		// Every path that does not reach the true return ends here.
		return false;
	}
}
