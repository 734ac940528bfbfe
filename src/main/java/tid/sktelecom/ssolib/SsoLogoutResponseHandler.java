/*
 * Handles the server's reply to the logout request posted by SsoLogoutSender, reading that
 * sender's fields for the login ID, access token, auto-login flag, context, callback and isClose.
 * On a reply it clears the pending request and records success. It deletes the stored access token
 * and, when an SSO token was sent, the stored SSO token, and it starts a server sync only for
 * tokens that are not local auto-login. On an error it still records success, and in both cases
 * isClose picks notifyResult or finishLogout.
 */
package tid.sktelecom.ssolib;

import android.text.TextUtils;

import tid.sktelecom.ssolib.common.SsoLog;
import tid.sktelecom.ssolib.db.TokenStore;
import tid.sktelecom.ssolib.http.ResponseCallback;
import tid.sktelecom.ssolib.model.SSOToken;

class SsoLogoutResponseHandler extends ResponseCallback {
        final SsoLogoutSender parent;
        /**
         * Token whose session was sent in the request; it is null when an access token was sent or
         * no stored token was found, and then token deletion and sync are skipped.
         */
        final SSOToken ssoTokenInfo;

        SsoLogoutResponseHandler(final SsoLogoutSender parent, final SSOToken ssoTokenInfo) {
            super();
            this.parent = parent;
            this.ssoTokenInfo = ssoTokenInfo;
        }

        @Override
        public void onResult(String code, String message) {
            SSOInterface.currentRequest = null;
            SSOInterface.lastResult = ResultCode.COMMON_SUCCESS;

            if (!TextUtils.isEmpty(parent.accessToken)) {
                //AccessToken이 존재하였다면, 도 AccessToken 을 로그아웃 하기 전에 삭제한다.
                SSOInterface.getDBHandler(SSOInterface.appContext).deleteAccessToken(parent.ssoLoginID);
            }

            if (ssoTokenInfo != null) {
                TokenStore dbHandler = SSOInterface.getDBHandler(SSOInterface.appContext);
                dbHandler.deleteToken(parent.ssoLoginID, parent.isLocalAutoLogin);

                if (parent.isLocalAutoLogin == false) {
                    //자동 로그인이 아니어야 서버 동기화를 한다.
                    SSOInterface.getSyncManager(SSOInterface.appContext).StartSync(new Object[]{2, ssoTokenInfo.getLoginID()});
                }
            }

            SsoLog.debug("logout isClose : " + parent.isClose);
            // isClose decides between notifyResult and finishLogout.
            if (true == parent.isClose) {
                SSOInterface.notifyResult(parent.callback);
            } else {
                SSOInterface.finishLogout(parent.context, parent.callback, SSOInterface.lastResult);
            }
        }

        @Override
        public void onError(ResultCode resultCode) {

            // 로그아웃 요청이 실패해도 성공으로 처리한다.
            SSOInterface.lastResult = ResultCode.COMMON_SUCCESS;

            if (true == parent.isClose) {
                SSOInterface.notifyResult(parent.callback);
            } else {
                SSOInterface.finishLogout(parent.context, parent.callback, SSOInterface.lastResult);
            }
        }
    }
