/*
 * Handles the reply to the SSO login call made by SsoLoginSender by parsing the JSON into an
 * SSOResponse. It then does one of three things: stores the decrypted SSO token, falls back to a
 * webview login for listed error codes, or records an error. Results travel through static state
 * on SSOInterface. lastResult is read as a precondition and then overwritten, channelData carries
 * server data to the caller, and notifyResult finally reports to the parent's callback. The
 * parent's fields supply the login ID, request, flags and link settings used to rebuild follow-up
 * login parameters, including a repeat login after a network error.
 */
package tid.sktelecom.ssolib;

import android.text.TextUtils;

import java.text.ParseException;

import tid.sktelecom.ssolib.common.AesCrypto;
import tid.sktelecom.ssolib.common.CommonUtil;
import tid.sktelecom.ssolib.common.DefaultConstants;
import tid.sktelecom.ssolib.common.JsonUtil;
import tid.sktelecom.ssolib.common.SsoLog;
import tid.sktelecom.ssolib.http.ResponseCallback;
import tid.sktelecom.ssolib.model.LoginWithUserIdParam;
import tid.sktelecom.ssolib.model.LoginWithWebviewParam;
import tid.sktelecom.ssolib.model.SSOResponse;

/**
 * Keeps the sending SsoLoginSender, the AES key used to decrypt the returned token, and the
 * request start time used for the elapsed-time log.
 */
class SsoLoginResponseHandler extends ResponseCallback {
    final SsoLoginSender parent;
    final String secretKey;
    final long startTime;

    SsoLoginResponseHandler(SsoLoginSender parent, String secretKey, long startTime) {
        this.parent = parent;
        this.secretKey = secretKey;
        this.startTime = startTime;
    }

    @Override
    public void onResult(String result, String response) {
        // A non-OK result leaves lastResult untouched, so the notifyResult at the end reports
        // whatever earlier code stored there.
        if ("OK".equals(result)) {
            if (!TextUtils.isEmpty(response)) {
                SSOResponse ssoResponse = JsonUtil.fromJson(response, SSOResponse.class);
                if (ssoResponse == null) {
                    SSOInterface.lastResult = ResultCode.COMMON_ERROR_JSON_PARSE;
                }
                // Continues only while the shared lastResult still holds COMMON_SUCCESS. A null
                // parse first sets the JSON parse error, then falls into the else branch below,
                // which replaces it with a result-type error.
                if (SSOInterface.lastResult == ResultCode.COMMON_SUCCESS && ssoResponse != null) {
                    // A non-empty error code selects the webview fallbacks or the server-error
                    // path; a missing or empty code means the reply carries a token set.
                    if (ssoResponse.getErrorCode() != null && !"".equals(ssoResponse.getErrorCode())) {
                        // these error codes drop the stored token before falling back to the webview login
                        for (String code : DefaultConstants.ssoCodes) {
                            if (!code.equals(ssoResponse.getErrorCode())) {
                                continue;
                            }
                            SSOInterface.getDBHandler(SSOInterface.appContext).deleteToken(this.parent.ssoLoginID, this.parent.isLocalAutoLogin);
                            if (!this.parent.isLocalAutoLogin) {
                                // Non-local logins also push a tag 2 sync with the login ID, the
                                // same message the validate handler sends after deleting a token;
                                // tokens kept for local auto login are never synced.
                                SSOInterface.getSyncManager(SSOInterface.appContext).StartSync(new Object[]{2, this.parent.ssoLoginID});
                            }
                            // For service types 81, 82 and 1B the loop breaks instead. The token
                            // is still deleted, the otherCodes loop is still checked, and
                            // otherwise the reply ends as a server-result error.
                            if (!this.parent.ssoRequest.getBodyData().getServiceType().equals("81")
                                    && !this.parent.ssoRequest.getBodyData().getServiceType().equals("82")
                                    && !this.parent.ssoRequest.getBodyData().getServiceType().equals("1B")) {
                                // This removes qr_code from parent.oidcParam itself, so any
                                // later use of that map no longer sees it.
                                if (this.parent.oidcParam.containsKey("qr_code")) {
                                    this.parent.oidcParam.remove("qr_code");
                                }
                                LoginWithWebviewParam param = new LoginWithWebviewParam();
                                param.setServiceType(this.parent.ssoRequest.getBodyData().getServiceType());
                                // Unlike the otherCodes path, this one allows the webview to
                                // change the service type and does not pass dontNeedSessions.
                                param.setServiceTypeChangeAble(true);
                                param.setLoginID(this.parent.ssoLoginID);
                                param.setMergeLoginID(this.parent.mergeLoginID);
                                param.setLocalAutoLogin(this.parent.isLocalAutoLogin);
                                param.setLinkChannelName(this.parent.linkChannelName);
                                param.setLinkChannelID(this.parent.linkChannelID);
                                param.setLinkIsRealName(this.parent.linkIsRealName);
                                param.setMultiAppLinkCode(this.parent.multiAppLinkCode);
                                param.setLinkIsAgreeProcess(this.parent.isLinkAgreeProcess);
                                // loginWithWebview receives the caller's callback and its return
                                // value becomes lastResult; returning here skips the notifyResult
                                // at the end of the method.
                                SSOInterface.lastResult = this.parent.sso.loginWithWebview(this.parent.oidcParam, param, this.parent.callback);
                                return;
                            }
                            break;
                        }
                        // A code in otherCodes goes straight to the webview login without deleting
                        // stored tokens, and the service type is fixed.
                        for (String code : DefaultConstants.otherCodes) {
                            if (code.equals(ssoResponse.getErrorCode())) {
                                LoginWithWebviewParam param = new LoginWithWebviewParam();
                                param.setServiceType(this.parent.ssoRequest.getBodyData().getServiceType());
                                param.setServiceTypeChangeAble(false);
                                param.setLoginID(this.parent.ssoLoginID);
                                param.setMergeLoginID(this.parent.mergeLoginID);
                                param.setLocalAutoLogin(this.parent.isLocalAutoLogin);
                                param.setLinkChannelName(this.parent.linkChannelName);
                                param.setLinkChannelID(this.parent.linkChannelID);
                                param.setLinkIsRealName(this.parent.linkIsRealName);
                                param.setMultiAppLinkCode(this.parent.multiAppLinkCode);
                                param.setLinkIsAgreeProcess(this.parent.isLinkAgreeProcess);
                                // The flag is only ever set to true, leaving the param's default
                                // otherwise.
                                if (this.parent.dontNeedSessions) {
                                    param.setDontNeeedSessions(true);
                                }
                                SSOInterface.lastResult = this.parent.sso.loginWithWebview(this.parent.oidcParam, param, this.parent.callback);
                                return;
                            }
                        }
                        // Any other error code is reported as a server error, with the code and
                        // description copied into channelData under error and error_description
                        // for the caller to read.
                        SSOInterface.lastResult = ResultCode.COMMON_ERROR_SERVER_RESULT_ERROR;
                        ssoResponse.getChannelData().put("error", ssoResponse.getErrorCode());
                        ssoResponse.getChannelData().put("error_description", ssoResponse.getErrorDescription());
                        SSOInterface.channelData = ssoResponse.getChannelData();
                    } else {
                        String ssoToken;
                        try {
                            // The token is AES-decrypted with the key given to this handler. On
                            // failure lastResult holds a decrypt error and ssoToken stays null, so
                            // no token is saved below.
                            ssoToken = new AesCrypto(this.secretKey).decrypt(ssoResponse.getSSOTokenSet().getSSOToken());
                        } catch (Exception e) {
                            SSOInterface.lastResult = SSOInterface.buildError(ResultCode.COMMON_ERROR_DECRYPT_FAIL, e, "/sso/api/v1/ssologin.do", this.parent.ssoLoginID, this.parent.ssoRequest.getQueryString());
                            ssoToken = null;
                        }
                        String loginId = ssoResponse.getSSOTokenSet().getSSOLoginID();
                        String sessionID = ssoResponse.getSSOTokenSet().getSSOSessionID();
                        String realYN = ssoResponse.getSSOTokenSet().getSSORealYN();
                        String createDate = ssoResponse.getSSOTokenSet().getSSOCreateDate();
                        // Replies that lack the SSO-prefixed creation date fall back to the plain
                        // create date field.
                        if (createDate == null) {
                            createDate = ssoResponse.getSSOTokenSet().getCreateDate();
                        }
                        String refreshYN = ssoResponse.getSSOTokenSet().getSSORefreshYN();
                        // A missing refresh flag counts as refreshable.
                        if (refreshYN == null) {
                            refreshYN = "Y";
                        }
                        // These three values are trimmed, and null becomes an empty string, so
                        // they can be stored without null checks.
                        String mdnId = CommonUtil.trimOrEmpty(ssoResponse.getSSOTokenSet().getSsoMdnId());
                        String emailVerifiedYn = CommonUtil.trimOrEmpty(ssoResponse.getSSOTokenSet().getEmailVerifiedYn());
                        String mdnVerifiedYn = CommonUtil.trimOrEmpty(ssoResponse.getSSOTokenSet().getMdnVerifiedYn());
                        // Logs success and saves only if nothing above has replaced lastResult,
                        // such as the decrypt failure.
                        if (SSOInterface.lastResult == ResultCode.COMMON_SUCCESS) {
                            SsoLog.logCall(DefaultConstants.perfTag, "API Call", "success", SSOInterface.appName, "/sso/api/v1/ssologin.do," + (System.currentTimeMillis() - this.startTime));
                            // Any value other than N in either case counts as refreshable: n gives
                            // false, while null (now Y) or X gives true.
                            boolean refreshable = !"N".equalsIgnoreCase(refreshYN);
                            boolean localautologin = "Y".equalsIgnoreCase(ssoResponse.getSSOTokenSet().getLocalAutoLoginYN());
                            // A token is stored only when it decrypted and is either refreshable
                            // or marked for local auto login. Otherwise only the channel data is
                            // handed on, and lastResult stays success.
                            if (ssoToken != null && (refreshable || localautologin)) {
                                // All four of login ID, session ID, realYN and creation date must
                                // be present; any null makes the reply a non-standard-result error
                                // with nothing saved.
                                if (loginId != null && sessionID != null && realYN != null && createDate != null) {
                                    long createTime;
                                    try {
                                        // The creation date is a 14-digit yyyyMMddHHmmss string.
                                        // If it fails to parse, the token is still saved, stamped
                                        // with the current time.
                                        createTime = CommonUtil.parseDate("yyyyMMddHHmmss", createDate);
                                    } catch (ParseException e2) {
                                        SsoLog.error(e2.getMessage());
                                        createTime = System.currentTimeMillis();
                                    }
                                    SSOInterface.getDBHandler(SSOInterface.appContext).saveTokenEntry(loginId, sessionID, ssoToken, realYN, createTime, localautologin, mdnId, emailVerifiedYn, mdnVerifiedYn);
                                    if (!localautologin) {
                                        // The tag 1 sync payload joins the login ID, session ID,
                                        // decrypted token, realYN and creation millis with colons,
                                        // in that order.
                                        SSOInterface.getSyncManager(SSOInterface.appContext).StartSync(new Object[]{1, loginId + ":" + sessionID + ":" + ssoToken + ":" + realYN + ":" + String.valueOf(createTime)});
                                    }
                                    SSOInterface.lastResult = ResultCode.COMMON_SUCCESS;
                                    SSOInterface.channelData = ssoResponse.getChannelData();
                                } else {
                                    SSOInterface.lastResult = SSOInterface.buildError(ResultCode.COMMON_ERROR_RESULT_NON_STANDARD, null, "/sso/api/v1/ssologin.do", this.parent.ssoLoginID, this.parent.ssoRequest.getQueryString());
                                }
                            } else {
                                SSOInterface.channelData = ssoResponse.getChannelData();
                            }
                        }
                        // The visible type is saved encrypted whenever the token-set reply has
                        // one, even when decryption or saving failed above.
                        if (ssoResponse.getVisibleType() != null) {
                            this.parent.pref.saveEncrypted("PREF_VISIBLE_TYPE", ssoResponse.getVisibleType());
                        }
                    }
                } else {
                    // Reached both for a parse that returned null and for an earlier non-success
                    // lastResult; either way the result becomes a result-type error.
                    SSOInterface.lastResult = SSOInterface.buildError(ResultCode.COMMON_ERROR_RESULT_TYPE_ERROR, null, "/sso/api/v1/ssologin.do", this.parent.ssoLoginID, this.parent.ssoRequest.getQueryString());
                }
            } else {
                SSOInterface.lastResult = SSOInterface.buildError(ResultCode.COMMON_ERROR_RESULT_TYPE_ERROR, null, "/sso/api/v1/ssologin.do", this.parent.ssoLoginID, this.parent.ssoRequest.getQueryString());
            }
        }
        // Every path ends here except the two webview fallbacks.
        SSOInterface.notifyResult(this.parent.callback);
    }

    @Override
    public void onError(ResultCode errorResult) {
        // Only a network error on a first attempt is retried. Any other error, or a network error
        // when the parent is already a retry, is reported as is.
        if (errorResult != ResultCode.COMMON_ERROR_NETWORK_ERROR || this.parent.isRetry) {
            SSOInterface.lastResult = errorResult;
            SSOInterface.notifyResult(this.parent.callback);
        } else {
            // The repeat rebuilds the login from the parent's fields. setRetry(true) marks it, so
            // the isRetry check above can stop a second network retry.
            LoginWithUserIdParam param = new LoginWithUserIdParam();
            param.setSsoLoginID(this.parent.ssoLoginID);
            param.setServiceType(this.parent.serviceType);
            param.setMergeLoginID(this.parent.mergeLoginID);
            param.setRetry(true);
            param.setWidget(this.parent.isWidget);
            param.setShowLoadingPopup(this.parent.isShowLoadingPopup);
            param.setLocalAutoLogin(this.parent.isLocalAutoLogin);
            param.setBackground(this.parent.isBackground);
            param.setLinkChannelID(this.parent.linkChannelID);
            param.setLinkChannelName(this.parent.linkChannelName);
            param.setLinkIsRealName(this.parent.linkIsRealName);
            param.setMultiAppLinkCode(this.parent.multiAppLinkCode);
            param.setLinkIsAgreeProcess(this.parent.isLinkAgreeProcess);
            SSOInterface.lastResult = this.parent.sso.login(this.parent.oidcParam, param, this.parent.callback);
        }
    }
}
