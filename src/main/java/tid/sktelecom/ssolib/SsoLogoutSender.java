/*
 * Builds and sends the logout request once the RSA key lookup reports back, acting as the
 * ResponseListener whose onResult receives a status code. On "OK" it creates one AES key and
 * encrypts with it either the access token or, if there is none, the SSO token. It wraps that key
 * with the RSA key built from the saved modulus and exponent, fills the device and body fields,
 * validates them for "2005" and posts JSON to the logout endpoint. SsoLogoutResponseHandler gets
 * the reply through a ResponseDispatcher and reads this object's fields. Each failure sets
 * SSOInterface.lastResult before the callback is told.
 */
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

class SsoLogoutSender implements SSOInterface.ResponseListener {
        final Context context;
        final boolean isLocalAutoLogin;
        final SSOInterface.ResultCallback callback;
        final SharedPrefStorage pref;
        final SSOToken ssoToken;
        final String ssoLoginID;

        /**
         * True routes the key-lookup outcome and the HTTP reply to notifyResult; false routes them
         * to finishLogout with the context.
         */
        final boolean isClose;
        final String accessToken;
        final SSORequest ssoRequest;

        SsoLogoutSender(final boolean isClose, final SSOInterface.ResultCallback callback, final Context context,
                final SharedPrefStorage pref, final String accessToken, final SSORequest ssoRequest,
                final SSOToken ssoToken, final String ssoLoginID, final boolean isLocalAutoLogin) {
            this.isClose = isClose;
            this.callback = callback;
            this.context = context;
            this.pref = pref;
            this.accessToken = accessToken;
            this.ssoRequest = ssoRequest;
            this.ssoToken = ssoToken;
            this.ssoLoginID = ssoLoginID;
            this.isLocalAutoLogin = isLocalAutoLogin;
        }

        @Override
        public void onResult( final String code, final String publicKey) {
            // Any code but "OK" means no RSA key is available, so the logout stops with
            // COMMON_ERROR_RSA_KEY_FAIL before anything is encrypted.
            if (!"OK".equals(code)) {
                SSOInterface.lastResult = ResultCode.COMMON_ERROR_RSA_KEY_FAIL;
                if (true == this.isClose) {
                    SSOInterface.notifyResult(this.callback);
                } else {
                    SSOInterface.finishLogout(this.context, this.callback, SSOInterface.lastResult);
                }
                return;
            }

            SSOToken ssoToken;
            String encryptedKey;
            try {
                // One AesCrypto instance both encrypts the token and supplies the key text that is
                // wrapped with RSA, so the token and session key match.
                AesCrypto aesCrypto = new AesCrypto(null);

                PublicKey rsaPublicKey = RsaUtil.createPublicKey(this.pref.getDecrypted("PREF_RSA_MODULUS",""),this.pref.getDecrypted("PREF_RSA_EXPONENT",""));

                // A non-empty access token takes priority: only it is sent, and ssoToken stays
                // null, so the response handler deletes no SSO token and starts no sync.
                if(!TextUtils.isEmpty(this.accessToken)) {
                    String encryptedToken = aesCrypto.encrypt(this.accessToken);
                    this.ssoRequest.getBodyData().setAccessToken(encryptedToken);
                    ssoToken = null;
                }else { //sso logout
                    ssoToken = this.ssoToken;
                    // When the caller gave no token, the one stored for ssoLoginID and the
                    // auto-login flag is loaded; if none is stored, no session fields are set.
                    if(ssoToken == null) {
                        ssoToken = SSOInterface.getDBHandler(SSOInterface.appContext).getTokenInfo(this.ssoLoginID, this.isLocalAutoLogin);
                    }

                    if (ssoToken != null) {//SSO 세션 아이디가 존재하는 경우만, SSO 로그인에 대한 토큰을 세팅한다.
                        String encryptedToken = aesCrypto.encrypt(ssoToken.getSSOToken());
                        this.ssoRequest.getBodyData().setSSOSessionID(ssoToken.getSessionID());
                        this.ssoRequest.getBodyData().setSSOToken(encryptedToken);
                    }
                }

                encryptedKey = RsaUtil.encryptRsa(aesCrypto.getKeyText(),rsaPublicKey);
            }  catch (Exception e) {
                SsoLog.error(e.getMessage());
                SSOInterface.lastResult = SSOInterface.buildError(ResultCode.COMMON_ERROR_ENCRYPT_FAIL, e, "/sso/api/v1/ssologout.do", this.ssoLoginID);
                SSOInterface.notifyResult(this.callback);
                return;
            }

            this.ssoRequest.setClientType("ANDROID");    //JSON 요청 타입 세팅.
            this.ssoRequest.getDeviceInfo().setImei(CommonUtil.getSerialNumber(SSOInterface.appContext));
            this.ssoRequest.getDeviceInfo().setDeviceId(CommonUtil.getOrCreateDeviceId(SSOInterface.appContext, true));
            this.ssoRequest.getDeviceInfo().setAppName(SSOInterface.appName);

            this.ssoRequest.getBodyData().setSessionKey(encryptedKey);
            this.ssoRequest.getBodyData().setKID(this.pref.getDecrypted("PREF_RSA_KID",null));


            this.ssoRequest.getBodyData().setLocalAutoLoginYN(this.isLocalAutoLogin ? "Y" : "N");

            if (!ServiceTypes.validateParams(this.ssoRequest,"2005")) {
                SSOInterface.lastResult = ResultCode.COMMON_ERROR_INVAILD_PARAM;
                SSOInterface.notifyResult(this.callback);
                return;
            }

            HttpRequest httpReq = new HttpRequest(SSOInterface.appContext);
            httpReq.addParams(this.ssoRequest.getJsonString());

            // The handler gets the local ssoToken chosen above, not the field, so it sees exactly
            // the token whose session was sent.
            httpReq.request("/sso/api/v1/ssologout.do", HttpRequest.SendType.SEND_TYPE_JSON, new ResponseDispatcher(new SsoLogoutResponseHandler(this, ssoToken)));

            // Stored after request() returns; SsoLogoutResponseHandler sets it back to null when
            // the reply arrives.
            SSOInterface.currentRequest = httpReq;
        }

        @Override
        public void onError(final ResultCode errorResult) {
            // Unlike the non-OK path, the lookup's own error code becomes the result.
            SSOInterface.lastResult = errorResult;

            // Like the success paths, isClose decides between notifyResult and finishLogout.
            if (true == this.isClose) {
                SSOInterface.notifyResult(this.callback);
            } else {
                SSOInterface.finishLogout(this.context, this.callback, errorResult);
            }
        }
    }
