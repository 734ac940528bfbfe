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

/**
 * Runs once the key request (/auth/api/v1/keys.do) has answered. It builds the /auth/authorize.do
 * request and sends it. Every exit sets SSOInterface.lastResult, and every exit except a
 * successful send also calls notifyResult.
 */
class WebLoginSender implements SSOInterface.ResponseListener {

        final /* synthetic */ LoginWithWebviewParam val$loginWithWebviewParam;
        final /* synthetic */ boolean val$isServiceTypeChangeAble;
        final /* synthetic */ String val$linkChannelName;
        final /* synthetic */ boolean val$linkIsRealName;
        final /* synthetic */ String val$linkChannelID;
        final /* synthetic */ boolean val$isLinkAgreeProcess;
        final /* synthetic */ String val$mergeLoginID;
        final /* synthetic */ String val$multiAppLinkCode;
        final /* synthetic */ String val$serviceType;
        final /* synthetic */ String val$loginID;
        final /* synthetic */ SSORequest val$ssoRequest;
        final /* synthetic */ HashMap val$oidcParam;
        final /* synthetic */ SSOInterface.ResultCallback val$callback;
        final /* synthetic */ boolean val$isLocalAutoLogin;
        final /* synthetic */ SharedPrefStorage val$pref;
        final /* synthetic */ boolean val$dontNeedSessions;
        final /* synthetic */ SSOInterface this$0;

        WebLoginSender(final /* synthetic */ SSOInterface this$0, final /* synthetic */ SSOInterface.ResultCallback val$callback, final /* synthetic */ String val$serviceType, final /* synthetic */ String val$loginID, final /* synthetic */ boolean val$isLocalAutoLogin, final /* synthetic */ SharedPrefStorage val$pref, final /* synthetic */ HashMap val$oidcParam, final /* synthetic */ SSORequest val$ssoRequest, final /* synthetic */ boolean val$isServiceTypeChangeAble, final /* synthetic */ boolean val$isLinkAgreeProcess, final /* synthetic */ String val$mergeLoginID, final /* synthetic */ String val$linkChannelID, final /* synthetic */ String val$multiAppLinkCode, final /* synthetic */ LoginWithWebviewParam val$loginWithWebviewParam, final /* synthetic */ boolean val$dontNeedSessions, final /* synthetic */ String val$linkChannelName, final /* synthetic */ boolean val$linkIsRealName) {
            this.this$0 = this$0;
            this.val$callback = val$callback;
            this.val$serviceType = val$serviceType;
            this.val$loginID = val$loginID;
            this.val$isLocalAutoLogin = val$isLocalAutoLogin;
            this.val$pref = val$pref;
            this.val$oidcParam = val$oidcParam;
            this.val$ssoRequest = val$ssoRequest;
            this.val$isServiceTypeChangeAble = val$isServiceTypeChangeAble;
            this.val$isLinkAgreeProcess = val$isLinkAgreeProcess;
            this.val$mergeLoginID = val$mergeLoginID;
            this.val$linkChannelID = val$linkChannelID;
            this.val$multiAppLinkCode = val$multiAppLinkCode;
            this.val$loginWithWebviewParam = val$loginWithWebviewParam;
            this.val$dontNeedSessions = val$dontNeedSessions;
            this.val$linkChannelName = val$linkChannelName;
            this.val$linkIsRealName = val$linkIsRealName;
        }

        @Override
        public void onResult(final String resultCode, final String result) {
            if (!"OK".equals(resultCode)) {
                SSOInterface.lastResult = SSOInterface.buildError(ResultCode.COMMON_ERROR_ENCRYPT_FAIL, null, "/auth/api/v1/keys.do", null);
                SSOInterface.notifyResult(this.val$callback);
                return;
            }
            ArrayList<SSOToken> tokenList;
            Thread newSync;
            // The sync thread only starts for type 20 with exactly 3 stored tokens. The token list
            // is fetched only for type 20. The thread runs alongside the encryption below and is
            // joined before the token count is set.
            if ("20".equals(this.val$serviceType) && (tokenList = SSOInterface.getDBHandler(SSOInterface.appContext).getTokenList()).size() == 3) {
                newSync = new Thread(new LastTokenRemover(this, tokenList));
                newSync.start();
            } else {
                newSync = null;
            }
            SSOToken tokenInfo = null;
            if (this.val$loginID != null && !"".equals(this.val$loginID)) {
                tokenInfo = SSOInterface.getDBHandler(SSOInterface.appContext).getTokenInfo(this.val$loginID, this.val$isLocalAutoLogin);
            }
            AesCrypto aesCrypto;
            String encrypt = null;
            String encryptRsa;
            String encrypt2 = null;
            try {
                // One AES instance encrypts every field in this request. Its key text is wrapped
                // with the RSA key and sent as the session key, so each encrypted field must use
                // this same key.
                aesCrypto = new AesCrypto(null);
                final PublicKey key = RsaUtil.createPublicKey(this.val$pref.getDecrypted("PREF_RSA_MODULUS", ""), this.val$pref.getDecrypted("PREF_RSA_EXPONENT", ""));
                if (tokenInfo != null) {
                    encrypt = aesCrypto.encrypt(tokenInfo.getSSOToken());
                }
                encryptRsa = RsaUtil.encryptRsa(aesCrypto.getKeyText(), key);
                final String s3 = (String) this.val$oidcParam.get("id");
                final String s4 = (String) this.val$oidcParam.get("pw");
                if (s3 != null && s3.length() > 0) {
                    // id and pw are taken out of oidcParam so that only their AES-encrypted copies
                    // reach the request. The caller's map is changed in place.
                    this.val$oidcParam.remove("id");
                    this.val$ssoRequest.getBodyData().setID(aesCrypto.encrypt(s3));
                }
                if (s4 != null && s4.length() > 0) {
                    this.val$oidcParam.remove("pw");
                    this.val$ssoRequest.getBodyData().setPW(aesCrypto.encrypt(s4));
                }
                if (ServiceTypes.isRefreshType(this.val$serviceType)) {
                    encrypt2 = aesCrypto.encrypt(SSOInterface.getDBHandler(SSOInterface.appContext).getAccessToken(this.val$loginID));
                }
            }
            catch (Exception ex) {
                SsoLog.error(ex.getMessage());
                SSOInterface.lastResult = SSOInterface.buildError(ResultCode.COMMON_ERROR_ENCRYPT_FAIL, ex, null, this.val$loginID);
                SSOInterface.notifyResult(this.val$callback);
                return;
            }
            final String keyText = aesCrypto.getKeyText();
            // These device fields must be set before the refresh branch below. That branch may
            // replace the device ID with the unified device ID.
            this.val$ssoRequest.setClientType("ANDROID");
            this.val$ssoRequest.getDeviceInfo().setImei(CommonUtil.getSerialNumber(SSOInterface.appContext));
            this.val$ssoRequest.getDeviceInfo().setDeviceId(CommonUtil.getOrCreateDeviceId(SSOInterface.appContext, true));
            this.val$ssoRequest.getDeviceInfo().setAppName(SSOInterface.appName);
            final String packageNameToUse = CustomTabsHelper.getPackageNameToUse(SSOInterface.appContext);
            // 토큰 동기화 스레드가 끝난 뒤 토큰 개수를 세팅한다.
            if (newSync != null) {
                try {
                    // The count is read only after the sync has finished. If the join is
                    // interrupted or anything fails, the count is left unset and the request still
                    // goes out.
                    newSync.join();
                    this.val$ssoRequest.getBodyData().setSSOTokenCount(String.valueOf(SSOInterface.getDBHandler(SSOInterface.appContext).getTokenCount()));
                }
                catch (Exception ex) {
                }
            }
            this.val$ssoRequest.getBodyData().setLocalAutoLoginYN(this.val$isLocalAutoLogin ? "Y" : "N");
            if (ServiceTypes.isLoginFlowType(this.val$serviceType)) {
                // A mobile-session type needs a stored token unless its type may still be changed.
                // Without one, the call ends with COMMON_ERROR_NO_TOKENS.
                if (ServiceTypes.isMobileSessionType(this.val$serviceType) && tokenInfo == null && !this.val$isServiceTypeChangeAble) {
                    SSOInterface.lastResult = ResultCode.COMMON_ERROR_NO_TOKENS;
                    SSOInterface.notifyResult(this.val$callback);
                    return;
                }
                if (ServiceTypes.isRefreshType(this.val$serviceType)) {
                    if (ServiceTypes.isMigrated(SSOInterface.appContext)) {
                        // With access-token login, only the encrypted access token is sent, never
                        // the SSO session. If that token is empty, no credential is added at all.
                        if (!TextUtils.isEmpty(encrypt2)) {
                            this.val$ssoRequest.getBodyData().setAccessToken(encrypt2);
                            final String unifiedDeviceId = SSOInterface.getDBHandler(SSOInterface.appContext).getUnifiedDeviceId();
                            if (!TextUtils.isEmpty(unifiedDeviceId)) {
                                this.val$ssoRequest.getDeviceInfo().setDeviceId(unifiedDeviceId);
                            }
                        }
                    }
                    else if (tokenInfo != null) {
                        this.val$ssoRequest.getBodyData().setSSOSessionID(Uri.encode(tokenInfo.getSessionID()));
                        this.val$ssoRequest.getBodyData().setSSOToken(Uri.encode(encrypt));
                    }
                }
                else if (tokenInfo != null) {
                    this.val$ssoRequest.getBodyData().setSSOSessionID(Uri.encode(tokenInfo.getSessionID()));
                    this.val$ssoRequest.getBodyData().setSSOToken(Uri.encode(encrypt));
                }
            }
            else {
                // Types outside the login flow must not carry session data, so any values already
                // in the body are cleared.
                this.val$ssoRequest.getBodyData().setSSOSessionID(null);
                this.val$ssoRequest.getBodyData().setSSOToken(null);
            }
            // Only base types carry the RSA-wrapped AES key. The KID below is set from the same
            // base-type check, applied to the final service type.
            if (ServiceTypes.isBaseType(this.val$serviceType)) {
                this.val$ssoRequest.getBodyData().setSessionKey(Uri.encode(encryptRsa));
            }
            else {
                this.val$ssoRequest.getBodyData().setSessionKey(null);
            }
            // Which service type is sent depends on isServiceTypeChangeAble. When it is set, 11,
            // 12 and 1B are sent as 10, 81 and 82 as 80, and 31 as 30. Every check below reads the
            // type from the body, not val$serviceType.
            if (ServiceTypes.isUnifiedType(this.val$serviceType)) {
                if (!this.val$serviceType.equals("11") && !this.val$serviceType.equals("12") && !this.val$serviceType.equals("1B")) {
                    if (!this.val$serviceType.equals("81") && !this.val$serviceType.equals("82")) {
                        if (this.val$serviceType.equals("31")) {
                            String serviceType;
                            if (this.val$isServiceTypeChangeAble) {
                                serviceType = "30";
                            }
                            else {
                                serviceType = this.val$serviceType;
                            }
                            this.val$ssoRequest.getBodyData().setServiceType(serviceType);
                        }
                        else {
                            this.val$ssoRequest.getBodyData().setServiceType(this.val$serviceType);
                        }
                    }
                    else {
                        String serviceType2;
                        if (this.val$isServiceTypeChangeAble) {
                            serviceType2 = "80";
                        }
                        else {
                            serviceType2 = this.val$serviceType;
                        }
                        this.val$ssoRequest.getBodyData().setServiceType(serviceType2);
                        // The channel-agree flag is sent only when 81 or 82 is kept as it is.
                        if (!this.val$isServiceTypeChangeAble) {
                            this.val$ssoRequest.getBodyData().setChannelAgreeProcess(this.val$isLinkAgreeProcess ? "Y" : "N");
                        }
                    }
                }
                else {
                    String serviceType3;
                    if (this.val$isServiceTypeChangeAble) {
                        serviceType3 = "10";
                    }
                    else {
                        serviceType3 = this.val$serviceType;
                    }
                    this.val$ssoRequest.getBodyData().setServiceType(serviceType3);
                }
                if (this.val$ssoRequest.getBodyData().getServiceType().equals("10") || this.val$ssoRequest.getBodyData().getServiceType().equals("80") || this.val$ssoRequest.getBodyData().getServiceType().equals("30") || this.val$ssoRequest.getBodyData().getServiceType().equals("92")) {
                    this.val$ssoRequest.getBodyData().setUserDeviceName(CommonUtil.getUrlEncodedDeviceName(SSOInterface.appContext));
                }
                else {
                    this.val$ssoRequest.getBodyData().setUserDeviceName(null);
                }
                if (ServiceTypes.isBaseType(this.val$ssoRequest.getBodyData().getServiceType())) {
                    this.val$ssoRequest.getBodyData().setKID(this.val$pref.getDecrypted("PREF_RSA_KID", null));
                }
                else {
                    this.val$ssoRequest.getBodyData().setKID(null);
                }
                if (ServiceTypes.isSecureType(this.val$ssoRequest.getBodyData().getServiceType())) {
                    // For 30 and 31 the merge ID goes in LoginID, and the local login ID is added
                    // only when non-empty. Type 80 uses LoginID, and the other secure types use
                    // SSOLoginID.
                    if (!this.val$ssoRequest.getBodyData().getServiceType().equals("30") && !this.val$ssoRequest.getBodyData().getServiceType().equals("31")) {
                        if (this.val$ssoRequest.getBodyData().getServiceType().equals("80")) {
                            this.val$ssoRequest.getBodyData().setLoginID(Uri.encode(this.val$loginID));
                        }
                        else {
                            this.val$ssoRequest.getBodyData().setSSOLoginID(Uri.encode(this.val$loginID));
                        }
                    }
                    else {
                        this.val$ssoRequest.getBodyData().setLoginID(Uri.encode(this.val$mergeLoginID));
                        if (this.val$loginID != null && this.val$loginID.length() > 0) {
                            this.val$ssoRequest.getBodyData().setSSOLoginID(Uri.encode(this.val$loginID));
                        }
                    }
                }
                else {
                    this.val$ssoRequest.getBodyData().setSSOLoginID(null);
                }
                if (ServiceTypes.isPlatformType(this.val$ssoRequest.getBodyData().getServiceType())) {
                    if (this.val$linkChannelID != null && this.val$linkChannelID.length() > 0) {
                        this.val$ssoRequest.getBodyData().setLinkChannelID(this.val$linkChannelID);
                    }
                    if (this.val$multiAppLinkCode != null && this.val$multiAppLinkCode.length() > 0) {
                        this.val$ssoRequest.getBodyData().setMultiAppLinkCode(this.val$multiAppLinkCode);
                    }
                }
                final String s5 = (String) this.val$oidcParam.get("recommended_id");
                if (s5 != null && s5.length() > 0) {
                    this.val$oidcParam.remove("recommended_id");
                    this.val$ssoRequest.getBodyData().setRecommendedID(s5);
                }
                // Type 92 never gets the in-app flag. Otherwise it is N when CustomTabsHelper
                // finds no package.
                if (!this.val$ssoRequest.getBodyData().getServiceType().equals("92")) {
                    this.val$ssoRequest.getBodyData().setEnableInapp((packageNameToUse == null) ? "N" : "Y");
                }
                if (this.val$ssoRequest.getBodyData().getServiceType().equals("35")) {
                    this.val$ssoRequest.getBodyData().setEncryptedCi(this.val$loginWithWebviewParam.getEncryptedCi());
                }
                // Sessions are sent only for final types 11 and 81, and only when they are needed.
                // An empty sessions string leaves the field unset. A failure here is reported as
                // COMMON_ERROR_DECRYPT_FAIL.
                if (!this.val$dontNeedSessions && (this.val$ssoRequest.getBodyData().getServiceType().equals("11") || this.val$ssoRequest.getBodyData().getServiceType().equals("81"))) {
                    final String sessions = this.this$0.getSessions();
                    try {
                        if (!TextUtils.isEmpty(sessions)) {
                            this.val$ssoRequest.getBodyData().setSSOSessions(aesCrypto.encrypt(sessions));
                        }
                    }
                    catch (Exception ex5) {
                        SSOInterface.lastResult = SSOInterface.buildError(ResultCode.COMMON_ERROR_DECRYPT_FAIL, ex5, null, this.val$loginID);
                        SSOInterface.notifyResult(this.val$callback);
                        return;
                    }
                }
                if ("26".equals(this.val$ssoRequest.getBodyData().getServiceType()) || "21".equals(this.val$ssoRequest.getBodyData().getServiceType())) {
                    final String sessionToken = this.val$loginWithWebviewParam.getSessionToken();
                    try {
                        if (!TextUtils.isEmpty(sessionToken)) {
                            // The session token is decoded to bytes first. It is then encrypted
                            // with a cipher rebuilt from keyText, so it uses the same AES key as
                            // the other fields.
                            this.val$ssoRequest.getBodyData().setSessionToken(new AesCrypto(keyText).encryptBytes(CommonUtil.decodeToBytes(sessionToken)));
                        }
                    }
                    catch (Exception ex6) {
                        SsoLog.error(ex6.getMessage());
                        SSOInterface.lastResult = SSOInterface.buildError(ResultCode.COMMON_ERROR_ENCRYPT_FAIL, ex6, null, this.val$loginID);
                        SSOInterface.notifyResult(this.val$callback);
                        return;
                    }
                }
                if ("2A".equals(this.val$ssoRequest.getBodyData().getServiceType())) {
                    final String channelId = this.val$loginWithWebviewParam.getChannelId();
                    final String termsOfferId = this.val$loginWithWebviewParam.getTermsOfferId();
                    this.val$ssoRequest.getBodyData().setTermsChannelId(channelId);
                    this.val$ssoRequest.getBodyData().setTermsOfferStlId(termsOfferId);
                }
                // Validation must run last, against the final service type, after every field has
                // been set.
                if (!ServiceTypes.validateParams(this.val$ssoRequest, this.val$ssoRequest.getBodyData().getServiceType())) {
                    SSOInterface.lastResult = ResultCode.COMMON_ERROR_INVAILD_PARAM;
                    SSOInterface.notifyResult(this.val$callback);
                    return;
                }
                final long currentTimeMillis = System.currentTimeMillis();
                final String[] array = new String[2];
                // The send result is written straight into lastResult. Only a failed start is
                // reported here. When the call returns COMMON_SUCCESS, this method sends no
                // notification.
                if ((SSOInterface.lastResult = this.this$0.openWebView(this.val$ssoRequest, "/auth/authorize.do", this.val$oidcParam, new WebLoginResultHandler(this, keyText, currentTimeMillis, array))) != ResultCode.COMMON_SUCCESS) {
                    SsoLog.logCall(DefaultConstants.perfTag, "API Call", "fail", SSOInterface.appName, "/auth/authorize.do [" + SSOInterface.lastResult.getCode() + "]," + (System.currentTimeMillis() - currentTimeMillis));
                    SSOInterface.notifyResult(this.val$callback);
                }
                return;
            }
            // This point is reached only for non-unified types. The service type is cleared before
            // the error is reported.
            SsoLog.debug(SsoLog.getTag(), "not match serviceType:" + this.val$serviceType);
            this.val$ssoRequest.getBodyData().setServiceType(null);
            SSOInterface.lastResult = SSOInterface.buildError(ResultCode.COMMON_ERROR_INVAILD_PARAM, new Exception("not match serviceType:" + this.val$serviceType), null, null);
            SSOInterface.notifyResult(this.val$callback);
        }

        @Override
        public void onError(final ResultCode lastResult) {
            SSOInterface.lastResult = lastResult;
            SSOInterface.notifyResult(this.val$callback);
        }
    }
