/*
 * Handles the reply to the SSO validate call built by SsoValidateSender and turns it into
 * SSOInterface.lastResult and channelData before notifying the sender's callback. A reply without
 * an error code counts as success, and its validate_yn is copied into channelData. When that flag
 * is N, the stored credential is removed. The accessToken passed in decides which store is
 * cleared: an empty one means the request used the SSO token table; otherwise the access token and
 * block-store data are removed.
 */
package tid.sktelecom.ssolib;

import android.text.TextUtils;

import tid.sktelecom.ssolib.common.DefaultConstants;
import tid.sktelecom.ssolib.common.JsonUtil;
import tid.sktelecom.ssolib.common.SsoLog;
import tid.sktelecom.ssolib.http.ResponseCallback;
import tid.sktelecom.ssolib.model.SSOResponse;

class SsoValidateResponseHandler extends ResponseCallback {
    final SsoValidateSender parent;
    final String accessToken;

    SsoValidateResponseHandler(SsoValidateSender parent, String accessToken) {
        this.parent = parent;
        this.accessToken = accessToken;
    }

    @Override
    public void onResult(String code, String response) {
        if ("OK".equals(code)) {
            // Elapsed time is logged for every OK transport result, before the body is checked.
            SsoLog.logCall(DefaultConstants.perfTag, "API Call", "success", SSOInterface.appName, "/sso/api/v1/ssovalidate.do," + (System.currentTimeMillis() - this.parent.startTime));
            if (!TextUtils.isEmpty(response)) {
                try {
                    SSOResponse ssoResponse = JsonUtil.fromJson(response, SSOResponse.class);
                    if (ssoResponse == null) {
                        SsoLog.error("response is null.");
                        SSOInterface.lastResult = ResultCode.COMMON_ERROR_JSON_PARSE;
                    } else if (ssoResponse.getErrorCode() == null || "".equals(ssoResponse.getErrorCode())) {
                        // validate_yn is how the caller learns whether the token is still valid,
                        // since lastResult is success either way.
                        ssoResponse.getChannelData().put("validate_yn", ssoResponse.getValidateYN());
                        if ("N".equalsIgnoreCase(ssoResponse.getValidateYN())) {
                            boolean localAutoLoginYN = "Y".equalsIgnoreCase(ssoResponse.getSSOTokenSet().getLocalAutoLoginYN());
                            // An empty access token means the request carried an SSO token, so
                            // that entry is deleted. Unless it was a local-auto-login token, the
                            // deletion is also synced.
                            if (TextUtils.isEmpty(this.accessToken)) {
                                SSOInterface.getDBHandler(SSOInterface.appContext).deleteToken(this.parent.ssoLoginId, localAutoLoginYN);
                                if (!localAutoLoginYN) {
                                    SSOInterface.getSyncManager(SSOInterface.appContext).StartSync(new Object[]{2, this.parent.ssoLoginId});
                                }
                            } else {
                                SsoLog.debug(SsoLog.getTag(), "deleteAccessTokenById : " + this.parent.ssoLoginId);
                                SSOInterface.getDBHandler(SSOInterface.appContext).deleteAccessToken(this.parent.ssoLoginId);
                                BlockStoreHandler.removeTidSdkData(SSOInterface.appContext);
                            }
                        }
                        // Even with validate_yn N the outcome is COMMON_SUCCESS.
                        SSOInterface.lastResult = ResultCode.COMMON_SUCCESS;
                        SSOInterface.channelData = ssoResponse.getChannelData();
                        if (ssoResponse.getVisibleType() != null) {
                            this.parent.pref.saveEncrypted("PREF_VISIBLE_TYPE", ssoResponse.getVisibleType());
                        }
                    } else {
                        SSOInterface.lastResult = ResultCode.COMMON_ERROR_SERVER_RESULT_ERROR;
                        ssoResponse.getChannelData().put("error", ssoResponse.getErrorCode());
                        ssoResponse.getChannelData().put("error_description", ssoResponse.getErrorDescription());
                        SSOInterface.channelData = ssoResponse.getChannelData();
                    }
                } catch (Exception e) {
                    // Any exception in this block, including those from the token deletions, is
                    // reported as a JSON parse error.
                    SsoLog.error(e.getMessage());
                    SSOInterface.lastResult = SSOInterface.buildError(ResultCode.COMMON_ERROR_JSON_PARSE, e, "/sso/api/v1/ssovalidate.do", this.parent.ssoLoginId, this.parent.request.getQueryString());
                }
            } else {
                SSOInterface.lastResult = SSOInterface.buildError(ResultCode.COMMON_ERROR_RESULT_TYPE_ERROR, null, "/sso/api/v1/ssovalidate.do", this.parent.ssoLoginId, this.parent.request.getQueryString());
            }
        }
        SSOInterface.notifyResult(this.parent.callback);
    }

    @Override
    public void onError(ResultCode code) {
        // Transport errors pass no API path to buildError, unlike the reply errors above.
        SSOInterface.lastResult = SSOInterface.buildError(code, null, null, this.parent.ssoLoginId);
        SSOInterface.notifyResult(this.parent.callback);
    }
}
