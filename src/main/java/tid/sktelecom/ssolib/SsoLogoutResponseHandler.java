package tid.sktelecom.ssolib;

import android.text.TextUtils;

import tid.sktelecom.ssolib.common.SsoLog;
import tid.sktelecom.ssolib.db.TokenStore;
import tid.sktelecom.ssolib.http.ResponseCallback;
import tid.sktelecom.ssolib.model.SSOToken;

/**
 * Handles the logout response. Both success and error are reported to the caller as
 * COMMON_SUCCESS.
 */
class SsoLogoutResponseHandler extends ResponseCallback {
        final SsoLogoutSender this$0;
        final SSOToken val$ssoTokenInfo;

        SsoLogoutResponseHandler(final SsoLogoutSender this$0, final SSOToken val$ssoTokenInfo) {
            super();
            this.this$0 = this$0;
            this.val$ssoTokenInfo = val$ssoTokenInfo;
        }

        @Override
        public void onResult(String code, String message) {
            // Only the success path clears currentRequest. onError leaves it set.
            SSOInterface.currentRequest = null;
            SSOInterface.lastResult = ResultCode.COMMON_SUCCESS;

            if (!TextUtils.isEmpty(this$0.val$accessToken)) {
                //AccessToken이 존재하였다면, 도 AccessToken 을 로그아웃 하기 전에 삭제한다.
                SSOInterface.getDBHandler(SSOInterface.appContext).deleteAccessToken(this$0.val$ssoLoginID);
            }

            // This is null for an access-token logout, so the stored SSO token is only deleted,
            // and a sync started, for an SSO logout.
            if (val$ssoTokenInfo != null) {
                TokenStore dbHandler = SSOInterface.getDBHandler(SSOInterface.appContext);
                dbHandler.deleteToken(this$0.val$ssoLoginID, this$0.val$isLocalAutoLogin);

                if (this$0.val$isLocalAutoLogin == false) {
                    //자동 로그인이 아니어야 서버 동기화를 한다.
                    SSOInterface.getSyncManager(SSOInterface.appContext).StartSync(new Object[]{2, val$ssoTokenInfo.getLoginID()});
                }
            }

            SsoLog.debug("logout isClose : " + this$0.val$isClose);
            // isClose decides between notifyResult and finishLogout.
            if (true == this$0.val$isClose) {
                SSOInterface.notifyResult(this$0.val$callback);
            } else {
                SSOInterface.finishLogout(this$0.val$context, this$0.val$callback, SSOInterface.lastResult);
            }
        }

        @Override
        public void onError(ResultCode resultCode) {

            // 로그아웃 요청이 실패해도 성공으로 처리한다.
            SSOInterface.lastResult = ResultCode.COMMON_SUCCESS;

            if (true == this$0.val$isClose) {
                SSOInterface.notifyResult(this$0.val$callback);
            } else {
                SSOInterface.finishLogout(this$0.val$context, this$0.val$callback, SSOInterface.lastResult);
            }
        }
    }
