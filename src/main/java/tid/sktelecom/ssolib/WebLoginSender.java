/*
 * Runs a web login once the RSA key lookup reports back: it builds an encrypted request body for
 * the given service type and opens it in a web view at the authorize endpoint. For type "20" with
 * exactly three stored tokens, onResult first starts a LastTokenRemover thread with the token
 * list. Using one fresh AES key, it encrypts the stored SSO token for loginID, the id and pw taken
 * out of oidcParam and, for refresh types, the access token, then wraps the key with RSA. It then
 * fills the device and body fields, maps the service type and sets fields that depend on the type.
 * After validating the body, it hands WebLoginResultHandler the AES key text and a start time.
 * Every failure sets SSOInterface.lastResult and calls notifyResult.
 */
package tid.sktelecom.ssolib;

import android.net.Uri;
import android.text.TextUtils;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.HashMap;

import tid.sktelecom.ssolib.common.AesCrypto;
import tid.sktelecom.ssolib.common.CommonUtil;
import tid.sktelecom.ssolib.common.DefaultConstants;
import tid.sktelecom.ssolib.common.RsaUtil;
import tid.sktelecom.ssolib.common.ServiceTypes;
import tid.sktelecom.ssolib.common.SsoLog;
import tid.sktelecom.ssolib.customtabs.CustomTabsHelper;
import tid.sktelecom.ssolib.db.SharedPrefStorage;
import tid.sktelecom.ssolib.model.LoginWithWebviewParam;
import tid.sktelecom.ssolib.model.SSORequest;
import tid.sktelecom.ssolib.model.SSOToken;

class WebLoginSender implements SSOInterface.ResponseListener {

        final LoginWithWebviewParam loginWithWebviewParam;
        /**
         * When false, a mobile-session type with no stored token fails with
         * COMMON_ERROR_NO_TOKENS; when true, the sent type may be mapped as described further
         * down.
         */
        final boolean isServiceTypeChangeAble;
        final String linkChannelName;
        final boolean linkIsRealName;
        final String linkChannelID;
        final boolean isLinkAgreeProcess;
        final String mergeLoginID;
        final String multiAppLinkCode;
        final String serviceType;
        final String loginID;
        final SSORequest ssoRequest;
        /**
         * Entries id, pw and recommended_id are copied into the body and then removed, so the map
         * later passed to openWebView no longer holds them.
         */
        final HashMap oidcParam;
        final SSOInterface.ResultCallback callback;
        final boolean isLocalAutoLogin;
        final SharedPrefStorage pref;
        /**
         * When true, no encrypted sessions string is added, even for types 11 and 81.
         */
        final boolean dontNeedSessions;
        final SSOInterface sso;

        WebLoginSender(final SSOInterface sso, final SSOInterface.ResultCallback callback, final String serviceType, final String loginID, final boolean isLocalAutoLogin, final SharedPrefStorage pref, final HashMap oidcParam, final SSORequest ssoRequest, final boolean isServiceTypeChangeAble, final boolean isLinkAgreeProcess, final String mergeLoginID, final String linkChannelID, final String multiAppLinkCode, final LoginWithWebviewParam loginWithWebviewParam, final boolean dontNeedSessions, final String linkChannelName, final boolean linkIsRealName) {
            this.sso = sso;
            this.callback = callback;
            this.serviceType = serviceType;
            this.loginID = loginID;
            this.isLocalAutoLogin = isLocalAutoLogin;
            this.pref = pref;
            this.oidcParam = oidcParam;
            this.ssoRequest = ssoRequest;
            this.isServiceTypeChangeAble = isServiceTypeChangeAble;
            this.isLinkAgreeProcess = isLinkAgreeProcess;
            this.mergeLoginID = mergeLoginID;
            this.linkChannelID = linkChannelID;
            this.multiAppLinkCode = multiAppLinkCode;
            this.loginWithWebviewParam = loginWithWebviewParam;
            this.dontNeedSessions = dontNeedSessions;
            this.linkChannelName = linkChannelName;
            this.linkIsRealName = linkIsRealName;
        }

        @Override
        public void onResult(final String resultCode, final String result) {
            // A non-OK code from the key lookup is reported as an encryption failure for the keys
            // endpoint.
            if (!"OK".equals(resultCode)) {
                SSOInterface.lastResult = SSOInterface.buildError(ResultCode.COMMON_ERROR_ENCRYPT_FAIL, null, "/auth/api/v1/keys.do", null);
                SSOInterface.notifyResult(this.callback);
                return;
            }
            ArrayList<SSOToken> tokenList;
            Thread newSync;
            // Because && short-circuits, getTokenList runs only for type "20". With exactly 3
            // stored tokens, the remover thread runs while encryption proceeds and is joined
            // before the token count is sent.
            if ("20".equals(this.serviceType) && (tokenList = SSOInterface.getDBHandler(SSOInterface.appContext).getTokenList()).size() == 3) {
                newSync = new Thread(new LastTokenRemover(this, tokenList));
                newSync.start();
            } else {
                newSync = null;
            }
            SSOToken tokenInfo = null;
            // A null or empty loginID leaves tokenInfo null, so no SSO session or token is sent,
            // and a mobile-session type may fail further down.
            if (this.loginID != null && !"".equals(this.loginID)) {
                tokenInfo = SSOInterface.getDBHandler(SSOInterface.appContext).getTokenInfo(this.loginID, this.isLocalAutoLogin);
            }
            AesCrypto aesCrypto;
            String encryptedSsoToken = null;
            String encryptedSessionKey;
            String encryptedAccessToken = null;
            try {
                aesCrypto = new AesCrypto(null);
                // Any exception from building the key, encrypting or the String casts below lands
                // in the catch as COMMON_ERROR_ENCRYPT_FAIL.
                final PublicKey key = RsaUtil.createPublicKey(this.pref.getDecrypted("PREF_RSA_MODULUS", ""), this.pref.getDecrypted("PREF_RSA_EXPONENT", ""));
                if (tokenInfo != null) {
                    encryptedSsoToken = aesCrypto.encrypt(tokenInfo.getSSOToken());
                }
                encryptedSessionKey = RsaUtil.encryptRsa(aesCrypto.getKeyText(), key);
                final String id = (String) this.oidcParam.get("id");
                final String pw = (String) this.oidcParam.get("pw");
                // Only non-empty values are encrypted into the body; an empty id or pw stays in
                // oidcParam.
                if (id != null && id.length() > 0) {
                    this.oidcParam.remove("id");
                    this.ssoRequest.getBodyData().setID(aesCrypto.encrypt(id));
                }
                if (pw != null && pw.length() > 0) {
                    this.oidcParam.remove("pw");
                    this.ssoRequest.getBodyData().setPW(aesCrypto.encrypt(pw));
                }
                // The access token is encrypted here for every refresh type, but it is sent
                // further down only when the app is migrated and the result is non-empty.
                if (ServiceTypes.isRefreshType(this.serviceType)) {
                    encryptedAccessToken = aesCrypto.encrypt(SSOInterface.getDBHandler(SSOInterface.appContext).getAccessToken(this.loginID));
                }
            }
            catch (Exception ex) {
                SsoLog.error(ex.getMessage());
                SSOInterface.lastResult = SSOInterface.buildError(ResultCode.COMMON_ERROR_ENCRYPT_FAIL, ex, null, this.loginID);
                SSOInterface.notifyResult(this.callback);
                return;
            }
            // Kept because the session token encryption and WebLoginResultHandler both reuse this
            // same AES key.
            final String keyText = aesCrypto.getKeyText();
            this.ssoRequest.setClientType("ANDROID");
            this.ssoRequest.getDeviceInfo().setImei(CommonUtil.getSerialNumber(SSOInterface.appContext));
            this.ssoRequest.getDeviceInfo().setDeviceId(CommonUtil.getOrCreateDeviceId(SSOInterface.appContext, true));
            this.ssoRequest.getDeviceInfo().setAppName(SSOInterface.appName);
            // Looked up before any branching; a null result later sets EnableInapp to "N", and any
            // other result sets it to "Y".
            final String packageNameToUse = CustomTabsHelper.getPackageNameToUse(SSOInterface.appContext);
            // 토큰 동기화 스레드가 끝난 뒤 토큰 개수를 세팅한다.
            if (newSync != null) {
                try {
                    // join waits for the remover thread, so getTokenCount reads the count after
                    // the thread's work is done.
                    newSync.join();
                    this.ssoRequest.getBodyData().setSSOTokenCount(String.valueOf(SSOInterface.getDBHandler(SSOInterface.appContext).getTokenCount()));
                }
                catch (Exception ex) {
                }
            }
            this.ssoRequest.getBodyData().setLocalAutoLoginYN(this.isLocalAutoLogin ? "Y" : "N");
            // Only login-flow types carry the stored session and token; every other type has both
            // cleared.
            if (ServiceTypes.isLoginFlowType(this.serviceType)) {
                // A mobile-session type needs a stored token unless its type can be changed, so
                // without one it fails before the web view opens.
                if (ServiceTypes.isMobileSessionType(this.serviceType) && tokenInfo == null && !this.isServiceTypeChangeAble) {
                    SSOInterface.lastResult = ResultCode.COMMON_ERROR_NO_TOKENS;
                    SSOInterface.notifyResult(this.callback);
                    return;
                }
                if (ServiceTypes.isRefreshType(this.serviceType)) {
                    // Migrated apps send the access token instead of the SSO session and use the
                    // unified device ID when one is stored; an empty access token means neither is
                    // sent.
                    if (ServiceTypes.isMigrated(SSOInterface.appContext)) {
                        if (!TextUtils.isEmpty(encryptedAccessToken)) {
                            this.ssoRequest.getBodyData().setAccessToken(encryptedAccessToken);
                            final String unifiedDeviceId = SSOInterface.getDBHandler(SSOInterface.appContext).getUnifiedDeviceId();
                            if (!TextUtils.isEmpty(unifiedDeviceId)) {
                                this.ssoRequest.getDeviceInfo().setDeviceId(unifiedDeviceId);
                            }
                        }
                    }
                    else if (tokenInfo != null) {
                        // The session ID and the encrypted token are URL-encoded with Uri.encode
                        // before they go into the body.
                        this.ssoRequest.getBodyData().setSSOSessionID(Uri.encode(tokenInfo.getSessionID()));
                        this.ssoRequest.getBodyData().setSSOToken(Uri.encode(encryptedSsoToken));
                    }
                }
                else if (tokenInfo != null) {
                    this.ssoRequest.getBodyData().setSSOSessionID(Uri.encode(tokenInfo.getSessionID()));
                    this.ssoRequest.getBodyData().setSSOToken(Uri.encode(encryptedSsoToken));
                }
            }
            else {
                this.ssoRequest.getBodyData().setSSOSessionID(null);
                this.ssoRequest.getBodyData().setSSOToken(null);
            }
            // This test uses the caller's serviceType, whereas the KID test further down uses the
            // type after mapping; for example, 11 sent as 10 may differ between the two.
            if (ServiceTypes.isBaseType(this.serviceType)) {
                this.ssoRequest.getBodyData().setSessionKey(Uri.encode(encryptedSessionKey));
            }
            else {
                this.ssoRequest.getBodyData().setSessionKey(null);
            }
            // Which service type is sent depends on isServiceTypeChangeAble. When it is set, 11,
            // 12 and 1B are sent as 10, 81 and 82 as 80, and 31 as 30. Every check below reads the
            // type from the body, not serviceType.
            if (ServiceTypes.isUnifiedType(this.serviceType)) {
                if (!this.serviceType.equals("11") && !this.serviceType.equals("12") && !this.serviceType.equals("1B")) {
                    if (!this.serviceType.equals("81") && !this.serviceType.equals("82")) {
                        if (this.serviceType.equals("31")) {
                            String serviceType;
                            if (this.isServiceTypeChangeAble) {
                                serviceType = "30";
                            }
                            else {
                                serviceType = this.serviceType;
                            }
                            this.ssoRequest.getBodyData().setServiceType(serviceType);
                        }
                        else {
                            // Any other unified type is sent unchanged.
                            this.ssoRequest.getBodyData().setServiceType(this.serviceType);
                        }
                    }
                    else {
                        String serviceType2;
                        if (this.isServiceTypeChangeAble) {
                            serviceType2 = "80";
                        }
                        else {
                            serviceType2 = this.serviceType;
                        }
                        this.ssoRequest.getBodyData().setServiceType(serviceType2);
                        // ChannelAgreeProcess is set only when 81 or 82 is sent unchanged; a
                        // mapped 80 leaves it unset.
                        if (!this.isServiceTypeChangeAble) {
                            this.ssoRequest.getBodyData().setChannelAgreeProcess(this.isLinkAgreeProcess ? "Y" : "N");
                        }
                    }
                }
                else {
                    String serviceType3;
                    if (this.isServiceTypeChangeAble) {
                        serviceType3 = "10";
                    }
                    else {
                        serviceType3 = this.serviceType;
                    }
                    this.ssoRequest.getBodyData().setServiceType(serviceType3);
                }
                // The device name goes only with 10, 80, 30 or 92 as sent. For example, 11 is sent
                // as 10 with isServiceTypeChangeAble and carries it, but without the flag it stays
                // 11 and has the field cleared.
                if (this.ssoRequest.getBodyData().getServiceType().equals("10") || this.ssoRequest.getBodyData().getServiceType().equals("80") || this.ssoRequest.getBodyData().getServiceType().equals("30") || this.ssoRequest.getBodyData().getServiceType().equals("92")) {
                    this.ssoRequest.getBodyData().setUserDeviceName(CommonUtil.getUrlEncodedDeviceName(SSOInterface.appContext));
                }
                else {
                    this.ssoRequest.getBodyData().setUserDeviceName(null);
                }
                if (ServiceTypes.isBaseType(this.ssoRequest.getBodyData().getServiceType())) {
                    this.ssoRequest.getBodyData().setKID(this.pref.getDecrypted("PREF_RSA_KID", null));
                }
                else {
                    this.ssoRequest.getBodyData().setKID(null);
                }
                // For secure types, 30 and 31 put mergeLoginID in LoginID and add SSOLoginID only
                // for a non-empty loginID. 80 puts loginID in LoginID, and every other secure type
                // puts it in SSOLoginID.
                if (ServiceTypes.isSecureType(this.ssoRequest.getBodyData().getServiceType())) {
                    if (!this.ssoRequest.getBodyData().getServiceType().equals("30") && !this.ssoRequest.getBodyData().getServiceType().equals("31")) {
                        if (this.ssoRequest.getBodyData().getServiceType().equals("80")) {
                            this.ssoRequest.getBodyData().setLoginID(Uri.encode(this.loginID));
                        }
                        else {
                            this.ssoRequest.getBodyData().setSSOLoginID(Uri.encode(this.loginID));
                        }
                    }
                    else {
                        this.ssoRequest.getBodyData().setLoginID(Uri.encode(this.mergeLoginID));
                        if (this.loginID != null && this.loginID.length() > 0) {
                            this.ssoRequest.getBodyData().setSSOLoginID(Uri.encode(this.loginID));
                        }
                    }
                }
                else {
                    this.ssoRequest.getBodyData().setSSOLoginID(null);
                }
                // Link channel and multi-app code are sent only for platform types and only when
                // non-empty.
                if (ServiceTypes.isPlatformType(this.ssoRequest.getBodyData().getServiceType())) {
                    if (this.linkChannelID != null && this.linkChannelID.length() > 0) {
                        this.ssoRequest.getBodyData().setLinkChannelID(this.linkChannelID);
                    }
                    if (this.multiAppLinkCode != null && this.multiAppLinkCode.length() > 0) {
                        this.ssoRequest.getBodyData().setMultiAppLinkCode(this.multiAppLinkCode);
                    }
                }
                final String recommendedId = (String) this.oidcParam.get("recommended_id");
                if (recommendedId != null && recommendedId.length() > 0) {
                    this.oidcParam.remove("recommended_id");
                    this.ssoRequest.getBodyData().setRecommendedID(recommendedId);
                }
                // 92 is the only type that sends no EnableInapp.
                if (!this.ssoRequest.getBodyData().getServiceType().equals("92")) {
                    this.ssoRequest.getBodyData().setEnableInapp((packageNameToUse == null) ? "N" : "Y");
                }
                if (this.ssoRequest.getBodyData().getServiceType().equals("35")) {
                    // loginWithWebviewParam is dereferenced for 35 here and for 21, 26 and 2A
                    // further down, so it must be non-null for those types.
                    this.ssoRequest.getBodyData().setEncryptedCi(this.loginWithWebviewParam.getEncryptedCi());
                }
                // The check reads the type as sent, so 11 or 81 mapped to 10 or 80 never carries
                // sessions. An encryption failure here is reported as COMMON_ERROR_DECRYPT_FAIL.
                if (!this.dontNeedSessions && (this.ssoRequest.getBodyData().getServiceType().equals("11") || this.ssoRequest.getBodyData().getServiceType().equals("81"))) {
                    final String sessions = this.sso.getSessions();
                    try {
                        if (!TextUtils.isEmpty(sessions)) {
                            this.ssoRequest.getBodyData().setSSOSessions(aesCrypto.encrypt(sessions));
                        }
                    }
                    catch (Exception ex) {
                        SSOInterface.lastResult = SSOInterface.buildError(ResultCode.COMMON_ERROR_DECRYPT_FAIL, ex, null, this.loginID);
                        SSOInterface.notifyResult(this.callback);
                        return;
                    }
                }
                if ("26".equals(this.ssoRequest.getBodyData().getServiceType()) || "21".equals(this.ssoRequest.getBodyData().getServiceType())) {
                    final String sessionToken = this.loginWithWebviewParam.getSessionToken();
                    try {
                        if (!TextUtils.isEmpty(sessionToken)) {
                            // The session token is decoded to bytes and encrypted with an
                            // AesCrypto rebuilt from keyText, so it uses the same key as the rest
                            // of the body.
                            this.ssoRequest.getBodyData().setSessionToken(new AesCrypto(keyText).encryptBytes(CommonUtil.decodeToBytes(sessionToken)));
                        }
                    }
                    catch (Exception ex) {
                        SsoLog.error(ex.getMessage());
                        SSOInterface.lastResult = SSOInterface.buildError(ResultCode.COMMON_ERROR_ENCRYPT_FAIL, ex, null, this.loginID);
                        SSOInterface.notifyResult(this.callback);
                        return;
                    }
                }
                if ("2A".equals(this.ssoRequest.getBodyData().getServiceType())) {
                    final String channelId = this.loginWithWebviewParam.getChannelId();
                    final String termsOfferId = this.loginWithWebviewParam.getTermsOfferId();
                    this.ssoRequest.getBodyData().setTermsChannelId(channelId);
                    this.ssoRequest.getBodyData().setTermsOfferStlId(termsOfferId);
                }
                // Validation runs against the type as sent, after every field has been set.
                if (!ServiceTypes.validateParams(this.ssoRequest, this.ssoRequest.getBodyData().getServiceType())) {
                    SSOInterface.lastResult = ResultCode.COMMON_ERROR_INVAILD_PARAM;
                    SSOInterface.notifyResult(this.callback);
                    return;
                }
                // This start time and a two-element array go to WebLoginResultHandler with
                // keyText; the same start time gives the elapsed ms logged when opening fails.
                final long currentTimeMillis = System.currentTimeMillis();
                final String[] array = new String[2];
                // The openWebView result is stored as lastResult; only a non-success value is
                // reported here.
                if ((SSOInterface.lastResult = this.sso.openWebView(this.ssoRequest, "/auth/authorize.do", this.oidcParam, new WebLoginResultHandler(this, keyText, currentTimeMillis, array))) != ResultCode.COMMON_SUCCESS) {
                    SsoLog.logCall(DefaultConstants.perfTag, "API Call", "fail", SSOInterface.appName, "/auth/authorize.do [" + SSOInterface.lastResult.getCode() + "]," + (System.currentTimeMillis() - currentTimeMillis));
                    SSOInterface.notifyResult(this.callback);
                }
                return;
            }
            // Reached only when the service type is not a unified type.
            SsoLog.debug(SsoLog.getTag(), "not match serviceType:" + this.serviceType);
            this.ssoRequest.getBodyData().setServiceType(null);
            SSOInterface.lastResult = SSOInterface.buildError(ResultCode.COMMON_ERROR_INVAILD_PARAM, new Exception("not match serviceType:" + this.serviceType), null, null);
            SSOInterface.notifyResult(this.callback);
        }

        @Override
        public void onError(final ResultCode lastResult) {
            // The lookup's error goes straight to notifyResult; there is no isClose choice as in
            // the logout flow.
            SSOInterface.lastResult = lastResult;
            SSOInterface.notifyResult(this.callback);
        }
    }
