package tid.sktelecom.ssolib;

import android.content.Context;
import android.text.TextUtils;

import java.security.PublicKey;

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

/**
 * Runs once the RSA key request has answered. It builds an encrypted logout request and sends it
 * to /sso/api/v1/ssologout.do.
 */
class SsoLogoutSender implements SSOInterface.ResponseListener {
        final /* synthetic */ Context val$context;
        final /* synthetic */ boolean val$isLocalAutoLogin;
        final /* synthetic */ SSOInterface.ResultCallback val$callback;
        final /* synthetic */ SharedPrefStorage val$pref;
        final /* synthetic */ SSOToken val$ssoToken;
        final /* synthetic */ String val$ssoLoginID;

        final /* synthetic */ boolean val$isClose;
        final /* synthetic */ String val$accessToken;
        final /* synthetic */ SSORequest val$ssoRequest;

        SsoLogoutSender(final boolean val$isClose, final SSOInterface.ResultCallback val$callback, final Context val$context,
                final SharedPrefStorage val$pref, final String val$accessToken, final SSORequest val$ssoRequest,
                final SSOToken val$ssoToken, final String val$ssoLoginID, final boolean val$isLocalAutoLogin) {
            this.val$isClose = val$isClose;
            this.val$callback = val$callback;
            this.val$context = val$context;
            this.val$pref = val$pref;
            this.val$accessToken = val$accessToken;
            this.val$ssoRequest = val$ssoRequest;
            this.val$ssoToken = val$ssoToken;
            this.val$ssoLoginID = val$ssoLoginID;
            this.val$isLocalAutoLogin = val$isLocalAutoLogin;
        }

        @Override
        public void onResult( final String code, final String publicKey) {
            if (!"OK".equals(code)) {
                SSOInterface.lastResult = ResultCode.COMMON_ERROR_RSA_KEY_FAIL;
                if (true == this.val$isClose) {
                    SSOInterface.notifyResult(this.val$callback);
                } else {
                    SSOInterface.finishLogout(this.val$context, this.val$callback, SSOInterface.lastResult);
                }
                return;
            }

            SSOToken ssoToken;
            String encryptedKey;
            try {
                AesCrypto aesCrypto = new AesCrypto(null);

                PublicKey rsaPublicKey = RsaUtil.createPublicKey(this.val$pref.getDecrypted("PREF_RSA_MODULUS",""),this.val$pref.getDecrypted("PREF_RSA_EXPONENT",""));

                // When an access token is given, this is an access-token logout. ssoToken stays
                // null, so the response handler neither deletes a stored token nor starts a sync.
                if(!TextUtils.isEmpty(this.val$accessToken)) {
                    String encryptedToken = aesCrypto.encrypt(this.val$accessToken);
                    this.val$ssoRequest.getBodyData().setAccessToken(encryptedToken);
                    ssoToken = null;
                }else { //sso logout
                    ssoToken = this.val$ssoToken;
                    // A token passed in takes priority over the stored one. If neither exists, the
                    // request goes out without a session ID or token.
                    if(ssoToken == null) {
                        ssoToken = SSOInterface.getDBHandler(SSOInterface.appContext).getTokenInfo(this.val$ssoLoginID, this.val$isLocalAutoLogin);
                    }

                    if (ssoToken != null) {//SSO 세션 아이디가 존재하는 경우만, SSO 로그인에 대한 토큰을 세팅한다.
                        String encryptedToken = aesCrypto.encrypt(ssoToken.getSSOToken());
                        this.val$ssoRequest.getBodyData().setSSOSessionID(ssoToken.getSessionID());
                        this.val$ssoRequest.getBodyData().setSSOToken(encryptedToken);
                    }
                }

                // The AES key is RSA-wrapped only after all encryption is done with the same
                // instance. That key is sent below as the session key.
                encryptedKey = RsaUtil.encryptRsa(aesCrypto.getKeyText(),rsaPublicKey);
            }  catch (Exception e) {
                SsoLog.error(e.getMessage());
                SSOInterface.lastResult = SSOInterface.buildError(ResultCode.COMMON_ERROR_ENCRYPT_FAIL, e, "/sso/api/v1/ssologout.do", this.val$ssoLoginID);
                SSOInterface.notifyResult(this.val$callback);
                return;
            }

            this.val$ssoRequest.setClientType("ANDROID");    //JSON 요청 타입 세팅.
            this.val$ssoRequest.getDeviceInfo().setImei(CommonUtil.getSerialNumber(SSOInterface.appContext));
            this.val$ssoRequest.getDeviceInfo().setDeviceId(CommonUtil.getOrCreateDeviceId(SSOInterface.appContext, true));
            this.val$ssoRequest.getDeviceInfo().setAppName(SSOInterface.appName);

            this.val$ssoRequest.getBodyData().setSessionKey(encryptedKey);
            this.val$ssoRequest.getBodyData().setKID(this.val$pref.getDecrypted("PREF_RSA_KID",null));


            this.val$ssoRequest.getBodyData().setLocalAutoLoginYN(this.val$isLocalAutoLogin ? "Y" : "N");

            // Validation uses the fixed type 2005, not a service type from the request.
            if (!ServiceTypes.validateParams(this.val$ssoRequest,"2005")) {
                SSOInterface.lastResult = ResultCode.COMMON_ERROR_INVAILD_PARAM;
                SSOInterface.notifyResult(this.val$callback);
                return;
            }

            HttpRequest httpReq = new HttpRequest(SSOInterface.appContext);
            httpReq.addParams(this.val$ssoRequest.getJsonString());

            System.currentTimeMillis();
            httpReq.request("/sso/api/v1/ssologout.do", HttpRequest.SendType.SEND_TYPE_JSON, new ResponseDispatcher(new SsoLogoutResponseHandler(this, ssoToken)));

            // This is assigned after request() returns. The success handler sets it back to null.
            SSOInterface.currentRequest = httpReq;
        }

        @Override
        public void onError(final ResultCode errorResult) {
            SSOInterface.lastResult = errorResult;

            // Like the success paths, isClose decides between notifyResult and finishLogout.
            if (true == this.val$isClose) {
                SSOInterface.notifyResult(this.val$callback);
            } else {
                SSOInterface.finishLogout(this.val$context, this.val$callback, errorResult);
            }
        }
    }
