/*
 * Handles the result of a web login at /auth/authorize.do, turning the returned JSON into stored
 * tokens and a result code. onResult maps the result code, parses the JSON and decrypts token
 * fields with the key shared with WebLoginSender. It then saves either an access token or an SSO
 * token entry and hands the remaining map on through SSOInterface.resultMap. Control then goes to
 * one of three places: the caller's callback via notifyResult, selectUserId for ID-selection
 * codes, or a second loginWithWebview with service type "93" when join-login slots were filled.
 * SSOInterface.lastResult and resultMap are static state that this handler resets and rewrites on
 * each result.
 */
package tid.sktelecom.ssolib;

import android.text.TextUtils;

import java.text.ParseException;
import java.util.HashMap;

import tid.sktelecom.ssolib.common.AesCrypto;
import tid.sktelecom.ssolib.common.CommonUtil;
import tid.sktelecom.ssolib.common.DefaultConstants;
import tid.sktelecom.ssolib.common.JsonUtil;
import tid.sktelecom.ssolib.common.SsoLog;
import tid.sktelecom.ssolib.model.LoginWithWebviewParam;
import tid.sktelecom.ssolib.model.SelectUserIdParam;

class WebLoginResultHandler implements SSOInterface.ResponseListener
{
	final WebLoginSender parent;
	/**
	 * AES key text used to decrypt sso_token and access_token.
	 */
	final String secretKey;
	final long startTime;
	/**
	 * Slot 0 receives a login ID and slot 1 a session ID for the follow-up join login; both are
	 * checked after the result is mapped.
	 */
	final String[] joinLoginToken;

	WebLoginResultHandler(final WebLoginSender parent, final String secretKey, final long startTime,
			final String[] joinLoginToken)
	{
		this.parent = parent;
		this.secretKey = secretKey;
		this.startTime = startTime;
		this.joinLoginToken = joinLoginToken;
	}

	@Override
	public void onResult(String resultCode, String resultString)
	{
		// Clears static state first so a map or error left by an earlier call does not carry into
		// this result.
		SSOInterface.resultMap = null;
		SSOInterface.lastResult = ResultCode.COMMON_SUCCESS;
		if ("OK".equals(resultCode))
		{
			HashMap map = null;
			try {
				map = JsonUtil.fromJson(resultString, HashMap.class);
			} catch (Exception ex) {
				SSOInterface.lastResult = SSOInterface.buildError(ResultCode.COMMON_ERROR_RESULT_TYPE_ERROR, ex, "/auth/authorize.do", parent.loginID, parent.ssoRequest.getQueryString());
				map = null;
			}
			
			if (map!= null)
			{
				// An absent "error" key or an empty-string value counts as success, and any other
				// value takes the error branch.
				if ((!map.containsKey("error")) || ("".equals(map.get("error")))) {
					// The value is cast to String, and whitespace-only values become null, as with
					// the session ID below.
					String loginId = map.containsKey("sso_login_id") ? ((String)map.get("sso_login_id")).trim() : null;
					if (loginId != null) {
						if (loginId.length() == 0) {
							loginId = null;
						}
					}
					String ssoSessionId = map.containsKey("sso_session_id") ? ((String)map.get("sso_session_id")).trim() : null;
					if (ssoSessionId != null) {
						if (ssoSessionId.length() == 0) {
							ssoSessionId = null;
						}
					}
					String ssoToken = null;
					if (map.containsKey("sso_token")) {
						try {
							// A decryption failure records an error but parsing continues; the key
							// is removed from the map either way, so resultMap does not carry the
							// token.
							ssoToken = new AesCrypto(this.secretKey).decrypt((String)map.get("sso_token")).trim();
						} catch (Exception ex) {
							SSOInterface.lastResult = SSOInterface.buildError(ResultCode.COMMON_ERROR_DECRYPT_FAIL, ex, "/auth/authorize.do", parent.loginID, parent.ssoRequest.getQueryString());
						}
						map.remove("sso_token");
					}
					
					String realNameYn = null;
					if (map.containsKey("sso_real_yn")) {
						realNameYn = ((String)map.get("sso_real_yn")).trim();
						map.remove("sso_real_yn");
						if (realNameYn.length() == 0) {
							realNameYn = null;
						}
					}
					
					String createDate = null;
					if (map.containsKey("sso_create_date")) {
						createDate = ((String)map.get("sso_create_date")).trim();
						map.remove("sso_create_date");
						if (createDate.length() == 0) {
							createDate = null;
						}
					}
					
					String isUpdate = null;
					if (map.containsKey("sso_refresh_yn")) {
						isUpdate = ((String)map.get("sso_refresh_yn")).trim();
						map.remove("sso_refresh_yn");
						if (isUpdate.length() == 0) {
							isUpdate = null;
						}
					}
					
					// A missing or blank refresh flag becomes "Y", which keeps
					// isAuthLocalAutoLogin false below.
					if (isUpdate == null) {
						isUpdate = "Y";
					}
					
					String visible_type = null;
					// Saved to preferences at the end even when token storage fails, and an empty
					// value is still saved.
					if (map.containsKey("visible_type")) {
						visible_type = ((String)map.get("visible_type")).trim();
						map.remove("visible_type");
					}
					
					// Unlike the other fields, this key stays in the map that becomes resultMap.
					String local_auto_login_yn = map.containsKey("local_auto_login_yn") ? ((String)map.get("local_auto_login_yn")).trim() : null;
					
					String accessToken = null;
					if (map.containsKey("access_token")) {
						accessToken = (String)map.get("access_token");
						try {
							// The access token is decrypted but not trimmed.
							accessToken = new AesCrypto(this.secretKey).decrypt(accessToken);
						} catch (Exception ex) {
							SSOInterface.lastResult = SSOInterface.buildError(ResultCode.COMMON_ERROR_DECRYPT_FAIL, ex, "/auth/authorize.do", parent.loginID, parent.ssoRequest.getQueryString());
						}
						map.remove("access_token");
					} 
					
					// These three default to "" rather than null because they are stored and
					// joined into the sync string below.
					String sso_mdn_id = "";
					if (map.containsKey("sso_mdn_id")) {
						sso_mdn_id = CommonUtil.trimOrEmpty((String)map.get("sso_mdn_id"));
						map.remove("sso_mdn_id");
					}
					
					String email_verified_yn = "";
					if (map.containsKey("email_verified_yn")) {
						email_verified_yn = CommonUtil.trimOrEmpty((String)map.get("email_verified_yn"));
						map.remove("email_verified_yn");
					}
					
					String mdn_verified_yn = "";
					if (map.containsKey("mdn_verified_yn")) {
						mdn_verified_yn = CommonUtil.trimOrEmpty((String)map.get("mdn_verified_yn"));
						map.remove("mdn_verified_yn");
					}
					
					// Any decryption error above blocks all storage, and the stored error stays as
					// the result.
					if (SSOInterface.lastResult == ResultCode.COMMON_SUCCESS) {
						SsoLog.logCall(DefaultConstants.perfTag, "API Call", "success", SSOInterface.appName, "/auth/authorize.do," + (System.currentTimeMillis() - this.startTime));
						// isAuthLocalAutoLogin is true only when the refresh flag is "N",
						// case-insensitive.
						boolean isAuthLocalAutoLogin = "N".equalsIgnoreCase(isUpdate);
						boolean localAutoLogin = "Y".equalsIgnoreCase(local_auto_login_yn);
						// A login ID with an access token takes priority, and the SSO token is not
						// stored on this path.
						if ((!TextUtils.isEmpty(loginId)) && (!TextUtils.isEmpty(accessToken))) {
							SSOInterface.getDBHandler(SSOInterface.appContext).saveAccessToken(loginId, accessToken);
							
							SSOInterface.lastResult = ResultCode.COMMON_SUCCESS;
							SSOInterface.resultMap = map;

						} else if ((ssoToken != null) && ((!isAuthLocalAutoLogin) || (localAutoLogin))) {
							// An SSO token is stored only when it is present and either the
							// refresh flag is not "N" or local auto-login is "Y". Example: refresh
							// "N" with local auto-login "N" skips to the final else.
							if ((loginId == null) || (ssoSessionId == null) || (realNameYn == null) || (createDate == null)) {
								SSOInterface.lastResult = SSOInterface.buildError(ResultCode.COMMON_ERROR_RESULT_NON_STANDARD_WEBVIEW, null, "/auth/authorize.do", parent.loginID, parent.ssoRequest.getQueryString());
							} else {
								long date;
								try {
									// An unparsable create date falls back to the current time.
									date = CommonUtil.parseDate("yyyyMMddHHmmss", createDate);
								} catch (ParseException ex) {
									SsoLog.error(ex.getMessage());
									date = System.currentTimeMillis();
								}
								
								SSOInterface.getDBHandler(SSOInterface.appContext).saveTokenEntry(loginId, ssoSessionId, ssoToken, realNameYn, date, localAutoLogin, sso_mdn_id, email_verified_yn, mdn_verified_yn);
								if (!localAutoLogin) {
									// Only tokens that are not local auto-login are synced, as one
									// colon-joined string in the order login ID, session, token,
									// real-name flag, date, MDN ID, email flag, MDN flag.
									SSOInterface.getSyncManager(SSOInterface.appContext).StartSync(new Object[] { Integer.valueOf(1),loginId + ":" + ssoSessionId + ":" + ssoToken + ":" + realNameYn + ":" + String.valueOf(date) + ":" + sso_mdn_id + ":" + email_verified_yn + ":" + mdn_verified_yn });
								}
								// A join login is queued only when in-app is enabled and the
								// request's service type is "20".
								if ("Y".equals(parent.ssoRequest.getBodyData().getEnableInapp()) && "20".equals(parent.ssoRequest.getBodyData().getServiceType())) {
									this.joinLoginToken[0] = loginId;
									this.joinLoginToken[1] = ssoSessionId;
								}
								SSOInterface.lastResult = ResultCode.COMMON_SUCCESS;
								SSOInterface.resultMap = map;

							}
						} else {
                            // No token is stored here, yet the result stays success and the map is
                            // still passed on.
                            SSOInterface.resultMap = map;
						}
					}
					if (visible_type != null) {
						parent.pref.saveEncrypted("PREF_VISIBLE_TYPE", visible_type);
					}
				} else {
					// Error "3899" restarts web login for the returned login_id with service type
					// "90" and returns without notifying, leaving the callback to the new flow.
					if ("3899".equals((String)map.get("error"))) {
						String username = (String)map.get("login_id");

						LoginWithWebviewParam param = new LoginWithWebviewParam();
						param.setSsoLoginID(username);
						param.setServiceType("90");
						parent.sso.loginWithWebview(parent.oidcParam, param, parent.callback);
						return;
					}
					
					SSOInterface.lastResult = ResultCode.COMMON_ERROR_SERVER_RESULT_ERROR;
					SSOInterface.resultMap = map;
				}
			} else {
				// Reached when parsing failed or when the JSON parsed to null.
				SSOInterface.lastResult = SSOInterface.buildError(ResultCode.COMMON_ERROR_RESULT_TYPE_ERROR, null, "/auth/authorize.do", parent.loginID, parent.ssoRequest.getQueryString());
			}
		}
		else if ("CANCEL".equals(resultCode)) {
			SSOInterface.lastResult = ResultCode.COMMON_ERROR_USER_CANCEL;
		} else if ("SSL_VERIFY_FAIL".equals(resultCode)) {
			SSOInterface.lastResult = ResultCode.COMMON_ERROR_SSL_VERIFY_ERROR;
		} else if ("FAIL".equals(resultCode)) {
			SSOInterface.lastResult = ResultCode.COMMON_ERROR_NETWORK_ERROR_WEBVIEW;
		} else if (("SELECTID".equals(resultCode)) || ("SELECTID_LOGOUT".equals(resultCode)) || ("NEWID".equals(resultCode))) {
			// ID-selection codes count as success here, and resultString carries the login ID, not
			// JSON.
			SSOInterface.lastResult = ResultCode.COMMON_SUCCESS;
		} else { 
			SSOInterface.lastResult = SSOInterface.buildError(ResultCode.COMMON_ERROR_RESULT_TYPE_ERROR, null, "/auth/authorize.do", parent.loginID, parent.ssoRequest.getQueryString());
		}
		
		if (SSOInterface.lastResult == ResultCode.COMMON_SUCCESS) {
			// The selection code and login ID, plus the sender's link channel details, go to
			// selectUserId, which takes over the callback.
			if (("SELECTID".equals(resultCode)) || ("SELECTID_LOGOUT".equals(resultCode)) || ("NEWID".equals(resultCode))) {
				SelectUserIdParam param = new SelectUserIdParam();
				param.setResultCode(resultCode);
				param.setLoginID(resultString);
				param.setLinkChannelName(parent.linkChannelName);
				param.setLinkChannelID(parent.linkChannelID);
				param.setLinkIsRealName(parent.linkIsRealName);
				parent.sso.selectUserId(parent.oidcParam, parent.loginWithWebviewParam.getIsWidget(), param, parent.callback);
			} else {
				// Without both join-login slots set, the result is reported to the caller now.
				if ((TextUtils.isEmpty(this.joinLoginToken[0])) || (TextUtils.isEmpty(this.joinLoginToken[1]))) {
					SSOInterface.notifyResult(parent.callback);
					return;
				}

				LoginWithWebviewParam param = new LoginWithWebviewParam();
				param.setServiceType("93");
				param.setServiceTypeChangeAble(false);
				param.setSsoLoginID(this.joinLoginToken[0]);
				param.setSessionId(this.joinLoginToken[1]);
				param.setLocalAutoLogin(parent.isLocalAutoLogin);
				// The second login is locked to service type "93" with the saved login and session
				// IDs. Its return value becomes lastResult, and no notify happens here.
				SSOInterface.lastResult = parent.sso.loginWithWebview(parent.oidcParam, param, parent.callback);
			}
		} else {
			SSOInterface.notifyResult(parent.callback);
		}
	}
	
	@Override
	public void onError(ResultCode errorResult)
	{
		// Errors are passed to the caller unchanged.
		SSOInterface.lastResult = errorResult;
		SSOInterface.notifyResult(parent.callback);
	}
}
