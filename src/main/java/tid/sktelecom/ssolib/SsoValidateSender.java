/*
 * Prepares and sends the SSO validate request once its listener reports OK, and treats any other
 * outcome as an RSA key failure. It loads the stored credential and AES-encrypts it into the
 * request body. The AES key is then RSA-encrypted with the saved modulus and exponent and sent as
 * the session key. After filling device info and checking the parameters, it posts JSON to the
 * validate endpoint. The reply goes to SsoValidateResponseHandler, which reads this sender's
 * fields and receives the access token. Every failure before the send sets lastResult and notifies
 * the callback directly.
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
import tid.sktelecom.ssolib.http.HttpRequest;
import tid.sktelecom.ssolib.http.ResponseDispatcher;
import tid.sktelecom.ssolib.model.SSORequest;
import tid.sktelecom.ssolib.model.SSOToken;
import tid.sktelecom.ssolib.db.SharedPrefStorage;

class SsoValidateSender implements SSOInterface.ResponseListener {
    final SSOInterface sso;
    final SSOInterface.ResultCallback callback;
    final Context context;
    final long startTime;
    final SharedPrefStorage pref;
    final SSORequest request;
    final String ssoLoginId;
    final boolean localAutoLogin;

    SsoValidateSender(SSOInterface sso, SSOInterface.ResultCallback callback, Context context, String ssoLoginId, boolean localAutoLogin, SharedPrefStorage pref, SSORequest request, long startTime) {
        this.sso = sso;
        this.callback = callback;
        this.context = context;
        this.ssoLoginId = ssoLoginId;
        this.localAutoLogin = localAutoLogin;
        this.pref = pref;
        this.request = request;
        this.startTime = startTime;
    }

    @Override
    public void onResult(String command, String result) {
        if (!"OK".equals(command)) {
            SSOInterface.lastResult = ResultCode.COMMON_ERROR_RSA_KEY_FAIL;
            SSOInterface.notifyResult(this.callback);
            return;
        }
        SSOToken ssoToken = null;
        // The access token is read in both modes. When migrated it is required; otherwise it is
        // sent alongside the SSO token only if present.
        String accessToken = SSOInterface.getDBHandler(this.context).getAccessToken(this.ssoLoginId);
        if (ServiceTypes.isMigrated(SSOInterface.appContext)) {
            if (TextUtils.isEmpty(accessToken)) {
                SSOInterface.lastResult = ResultCode.COMMON_ERROR_NO_TOKENS;
                SSOInterface.notifyResult(this.callback);
                return;
            }
        } else {
            ssoToken = SSOInterface.getDBHandler(SSOInterface.appContext).getTokenInfo(this.ssoLoginId, this.localAutoLogin);
            if (ssoToken == null) {
                SSOInterface.lastResult = ResultCode.COMMON_ERROR_NO_TOKENS;
                SSOInterface.notifyResult(this.callback);
                return;
            }
        }
        String encryptedText;
        try {
            // A single AesCrypto instance encrypts every token. Its key text is then
            // RSA-encrypted, so the server receives the key matching those ciphertexts.
            AesCrypto crypto = new AesCrypto(null);
            PublicKey publicKey = RsaUtil.createPublicKey(this.pref.getDecrypted("PREF_RSA_MODULUS", ""), this.pref.getDecrypted("PREF_RSA_EXPONENT", ""));
            if (!TextUtils.isEmpty(accessToken)) {
                String cipherText = crypto.encrypt(accessToken);
                this.request.getBodyData().setAccessToken(cipherText);
            }
            if (ssoToken != null) {
                String cipherText2 = crypto.encrypt(ssoToken.getSSOToken());
                // The session ID is sent in clear beside the encrypted token.
                this.request.getBodyData().setSSOSessionID(ssoToken.getSessionID());
                this.request.getBodyData().setSSOToken(cipherText2);
            }
            encryptedText = RsaUtil.encryptRsa(crypto.getKeyText(), publicKey);
        } catch (Exception e) {
            SsoLog.error(e.getMessage());
            // Any failure in key creation or either encryption aborts before the request is sent.
            SSOInterface.lastResult = SSOInterface.buildError(ResultCode.COMMON_ERROR_ENCRYPT_FAIL, e, null, this.ssoLoginId);
            SSOInterface.notifyResult(this.callback);
            return;
        }
        // These fields are filled after encryption so that the parameter check below sees the
        // complete request.
        this.request.setClientType("ANDROID");
        this.request.getDeviceInfo().setImei(CommonUtil.getSerialNumber(SSOInterface.appContext));
        this.request.getDeviceInfo().setDeviceId(CommonUtil.getOrCreateDeviceId(SSOInterface.appContext, true));
        this.request.getDeviceInfo().setAppName(SSOInterface.appName);
        this.request.getBodyData().setSessionKey(encryptedText);
        this.request.getBodyData().setKID(this.pref.getDecrypted("PREF_RSA_KID", null));
        this.request.getBodyData().setLocalAutoLoginYN(this.localAutoLogin ? "Y" : "N");
        // When the check fails, the request is never sent and the callback gets an
        // invalid-parameter result.
        if (!ServiceTypes.validateParams(this.request, "2004")) {
            SSOInterface.lastResult = ResultCode.COMMON_ERROR_INVAILD_PARAM;
            SSOInterface.notifyResult(this.callback);
            return;
        }
        HttpRequest httpRequest = new HttpRequest(SSOInterface.appContext);
        httpRequest.addParams(this.request.getJsonString());
        // The handler receives the access token as read from the database, possibly empty, and
        // uses that to choose which store to clear when validate_yn is N.
        httpRequest.request("/sso/api/v1/ssovalidate.do", HttpRequest.SendType.SEND_TYPE_JSON, new ResponseDispatcher(new SsoValidateResponseHandler(this, accessToken)));
    }

    @Override
    public void onError(ResultCode errorResult) {
        // Errors from the preceding step are passed to the callback unchanged.
        SSOInterface.lastResult = errorResult;
        SSOInterface.notifyResult(this.callback);
    }
}
