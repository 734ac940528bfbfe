/*
 * Builds the body of a single sign-on request: a BodyData object of string fields, a DeviceInfo
 * object, a client type and an oidc parameter map. SSORequestBuilder takes a LoginWithWebviewParam
 * and chained calls decide, mostly by service type code, which values it keeps, encodes, encrypts
 * or clears, and build() copies the result into a new SSORequest. Some builder methods read the
 * builder's own service_type, which only serviceType() assigns, so serviceType() has to run before
 * channelId() and ssoLoginId(). The oidc map is held by reference in the builder and in each
 * request it builds, and tmapId() and tworldId() move entries out of it into body fields.
 */
package tid.sktelecom.ssolib.model;

import android.net.Uri;
import android.text.TextUtils;

import java.net.URLEncoder;
import java.util.HashMap;

import tid.sktelecom.ssolib.ResultCode;
import tid.sktelecom.ssolib.common.AesCrypto;
import tid.sktelecom.ssolib.common.CommonUtil;
import tid.sktelecom.ssolib.common.DefaultConstants;
import tid.sktelecom.ssolib.common.SsoLog;
import tid.sktelecom.ssolib.exception.SSOException;

/**
 * A request is either assembled by SSORequestBuilder through the private constructor, or created
 * empty with the public constructor and filled through the setters, in which case the getters
 * below create missing parts on demand.
 */
public class SSORequest  extends SSOBaseModel {
    private BodyData body_data;
    private String client_type;
    private DeviceInfo device_info;
    private HashMap<String, String> oidc;

    public SSORequest() {
    }

    /**
     * Copies each builder field into a new DeviceInfo and a new BodyData, so calling build() twice
     * gives two requests with separate bodies but the same oidc map object, because only the map
     * reference is assigned.
     */
    private SSORequest(SSORequestBuilder builder) {
        this.oidc = builder.oidc;
        this.client_type = builder.client_type;
        this.device_info = new DeviceInfo();
        this.device_info.setImei(builder.imei);
        this.device_info.setDeviceId(builder.device_id);
        this.device_info.setAppName(builder.app_name);
        this.body_data = new BodyData();
        this.body_data.setServiceType(builder.service_type);
        this.body_data.setSSOSessionID(builder.sso_session_id);
        this.body_data.setSSOToken(builder.sso_token);
        this.body_data.setSessionKey(builder.session_key);
        this.body_data.setID(builder.id);
        this.body_data.setPW(builder.pw);
        this.body_data.setRecommendedID(builder.recommended_id);
        this.body_data.setLinkChannelID(builder.link_chnl_id);
        this.body_data.setUserDeviceName(builder.user_device_name);
        this.body_data.setSSOLoginID(builder.sso_login_id);
        this.body_data.setLoginID(builder.login_id);
        this.body_data.setKID(builder.kid);
        this.body_data.setUseType(builder.use_type);
        // The builder has no method that assigns sso_token_count, timestamp, client_app_name,
        // client_app_hash or use_type, so these arrive here as null in every built request.
        this.body_data.setSSOTokenCount(builder.sso_token_count);
        this.body_data.setIsWidget(builder.is_widget);
        this.body_data.setLocalAutoLoginYN(builder.local_auto_login_yn);
        this.body_data.setIsBackground(builder.is_background);
        this.body_data.setClientAppName(builder.client_app_name);
        this.body_data.setClientAppHash(builder.client_app_hash);
        this.body_data.setTimestamp(builder.timestamp);
        this.body_data.setChannelAgreeProcess(builder.chnl_agree_process_yn);
        this.body_data.setMultiAppLinkCode(builder.multi_app_link_code);
        this.body_data.setCode(builder.code);
        this.body_data.setAccessToken(builder.access_token);
        this.body_data.setSSOSessions(builder.sso_sessions);
        this.body_data.setCodeVerifier(builder.code_verifier);
        this.body_data.setCodeChallenge(builder.code_challenge);
        this.body_data.setEnableInapp(builder.enable_inapp);
        this.body_data.setUnifiedDeviceId(builder.unified_device_id);
        this.body_data.setRealNameYn(builder.real_name_yn);
        this.body_data.setEncryptedCi(builder.encrypted_ci);
        this.body_data.setOidcCode(builder.oidc_code);
        this.body_data.setRecoveryUnifiedDeviceId(builder.recovery_unified_device_id);
        this.body_data.setRecoveryAccessToken(builder.recovery_access_token);
    }

    /**
     * Creates an empty BodyData when none exists, such as after the no-argument constructor or
     * setBodyData(null), so callers get a non-null body; the new object is kept and returned by
     * later calls.
     */
    public BodyData getBodyData() {
        if (this.body_data == null) {
            this.body_data = new BodyData();
        }
        return this.body_data;
    }

    public String getClientType() {
        return this.client_type;
    }

    /**
     * Same lazy creation as getBodyData; a new DeviceInfo also reads and encodes the device model
     * in its constructor.
     */
    public DeviceInfo getDeviceInfo() {
        if (this.device_info == null) {
            this.device_info = new DeviceInfo();
        }
        return this.device_info;
    }

    public HashMap<String, String> getOidc() {
        return this.oidc;
    }

    public void setBodyData(BodyData bodyData) {
        this.body_data = bodyData;
    }

    public void setClientType(String clientType) {
        this.client_type = clientType;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.device_info = deviceInfo;
    }

    public void setOidc(HashMap<String, String> oidc) {
        this.oidc = oidc;
    }

    /**
     * An inner, non-static class, so each instance is tied to an enclosing SSORequest. All values
     * are strings, and flags use "Y" or "N" text rather than booleans.
     */
    public class BodyData {
        private String access_token;
        private String chnl_agree_process_yn;
        private String client_app_hash;
        private String client_app_name;
        private String code;
        private String code_challenge;
        private String code_verifier;
        private String enable_inapp;
        private String encrypted_ci;
        private String id;
        private String is_background;
        private String is_widget;
        private String kid;
        private String link_chnl_id;
        private String local_auto_login_yn;
        private String login_id;
        private String multi_app_link_code;
        private String oidc_code;
        private String pw;
        private String real_name_yn;
        private String recommended_id;
        private String recovery_access_token;
        private String recovery_unified_device_id;
        private String service_type;
        private String session_key;
        /**
         * session_token, terms_chnl_id and terms_offer_stpl_id are not filled by the builder; they
         * are set only through their setters, and the two terms fields have no getter here.
         */
        private String session_token;
        private String sso_login_id;
        private String sso_session_id;
        private String sso_sessions;
        private String sso_token;
        private String sso_token_count;
        private String terms_chnl_id;
        private String terms_offer_stpl_id;
        private String timestamp;
        private String unified_device_id;
        private String use_type;
        private String user_device_name;
        /**
         * Filled with DefaultConstants.version when the body is created, so every body carries it
         * without the builder passing it.
         */
        private String sdk_version = DefaultConstants.version;

        public String getAccessToken() {
            return this.access_token;
        }

        public String getChannelAgreeProcess() {
            return this.chnl_agree_process_yn;
        }

        public String getClientAppHash() {
            return this.client_app_hash;
        }

        public String getClientAppName() {
            return this.client_app_name;
        }

        public String getCode() {
            return this.code;
        }

        public String getCodeChallenge() {
            return code_challenge;
        }

        public String getCodeVerifier() {
            return code_verifier;
        }

        public String getEnableInapp() {
            return enable_inapp;
        }

        public String getEncryptedCi() {
            return encrypted_ci;
        }

        public String getID() {
            return this.id;
        }

        public String getIsBackground() {
            return this.is_background;
        }

        public String getIsWidget() {
            return this.is_widget;
        }

        public String getKID() {
            return this.kid;
        }

        public String getLinkChannelID() {
            return this.link_chnl_id;
        }

        public String getLocalAutoLoginYN() {
            return this.local_auto_login_yn;
        }

        public String getLoginID() {
            return this.login_id;
        }

        public String getMultiAppLinkCode() {
            return this.multi_app_link_code;
        }

        public String getOidcCode() {
            return oidc_code;
        }

        public String getPW() {
            return this.pw;
        }

        public String getRealNameYn() {
            return real_name_yn;
        }

        public String getRecommendedID() {
            return this.recommended_id;
        }

        public String getRecoveryAccessToken() {
            return recovery_access_token;
        }

        public String getRecoveryUnifiedDeviceId() {
            return recovery_unified_device_id;
        }

        public String getSSOLoginID() {
            return this.sso_login_id;
        }

        public String getSSOSessionID() {
            return this.sso_session_id;
        }

        public String getSSOSessions() {
            return sso_sessions;
        }

        public String getSSOToken() {
            return this.sso_token;
        }

        public String getSSOTokenCount() {
            return this.sso_token_count;
        }

        public String getServiceType() {
            return this.service_type;
        }

        public String getSessionKey() {
            return this.session_key;
        }

        public String getSessionToken() {
            return session_token;
        }

        public String getTimestamp() {
            return this.timestamp;
        }

        public String getUnifiedDeviceId() {
            return unified_device_id;
        }

        public String getUseType() {
            return this.use_type;
        }

        public String getUserDeviceName() {
            return this.user_device_name;
        }

        public void setAccessToken(String accessToken) {
            this.access_token = accessToken;
        }

        public void setChannelAgreeProcess(String channelAgreeProcess) {
            this.chnl_agree_process_yn = channelAgreeProcess;
        }

        public void setClientAppHash(String clientAppHash) {
            this.client_app_hash = clientAppHash;
        }

        public void setClientAppName(String clientAppName) {
            this.client_app_name = clientAppName;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public void setCodeChallenge(String codeChallenge) {
            code_challenge = codeChallenge;
        }

        public void setCodeVerifier(String codeVerifier) {
            code_verifier = codeVerifier;
        }

        public void setEnableInapp(String enableInapp) {
            enable_inapp = enableInapp;
        }

        public void setEncryptedCi(String encryptedCi) {
            encrypted_ci = encryptedCi;
        }

        public void setID(String id) {
            this.id = id;
        }

        public void setIsBackground(String isBackground) {
            this.is_background = isBackground;
        }

        public void setIsWidget(String isWidget) {
            this.is_widget = isWidget;
        }

        public void setKID(String kid) {
            this.kid = kid;
        }

        public void setLinkChannelID(String linkChannelID) {
            this.link_chnl_id = linkChannelID;
        }

        public void setLocalAutoLoginYN(String localAutoLoginYN) {
            this.local_auto_login_yn = localAutoLoginYN;
        }

        public void setLoginID(String loginID) {
            this.login_id = loginID;
        }

        public void setMultiAppLinkCode(String multiAppLinkCode) {
            this.multi_app_link_code = multiAppLinkCode;
        }

        public void setOidcCode(String oidcCode) {
            oidc_code = oidcCode;
        }

        public void setPW(String pw) {
            this.pw = pw;
        }

        public void setRealNameYn(String realNameYn) {
            real_name_yn = realNameYn;
        }

        public void setRecommendedID(String recommendedID) {
            this.recommended_id = recommendedID;
        }

        public void setRecoveryAccessToken(String recoveryAccessToken) {
            recovery_access_token = recoveryAccessToken;
        }

        public void setRecoveryUnifiedDeviceId(String recoveryUnifiedDeviceId) {
            recovery_unified_device_id = recoveryUnifiedDeviceId;
        }

        public void setSSOLoginID(String ssoLoginID) {
            this.sso_login_id = ssoLoginID;
        }

        public void setSSOSessionID(String ssoSessionID) {
            this.sso_session_id = ssoSessionID;
        }

        public void setSSOSessions(String ssoSessions) {
            sso_sessions = ssoSessions;
        }

        public void setSSOToken(String ssoToken) {
            this.sso_token = ssoToken;
        }

        public void setSSOTokenCount(String ssoTokenCount) {
            this.sso_token_count = ssoTokenCount;
        }

        public void setServiceType(String serviceType) {
            this.service_type = serviceType;
        }

        public void setSessionKey(String sessionKey) {
            this.session_key = sessionKey;
        }

        public void setSessionToken(String sessionToken) {
            session_token = sessionToken;
        }

        public void setTermsChannelId(String channelId) {
            terms_chnl_id = channelId;
        }

        public void setTermsOfferStlId(String stplId) {
            terms_offer_stpl_id = stplId;
        }

        public void setTimestamp(String timestamp) {
            this.timestamp = timestamp;
        }

        public void setUnifiedDeviceId(String unifiedDeviceId) {
            unified_device_id = unifiedDeviceId;
        }

        public void setUseType(String useType) {
            this.use_type = useType;
        }

        public void setUserDeviceName(String userDeviceName) {
            this.user_device_name = userDeviceName;
        }
    }

    /**
     * Also inner and non-static; the builder sets app name, device id and IMEI, while the device
     * model is only set by this constructor.
     */
    public class DeviceInfo {
        private String app_name;
        private String device_id;
        private String device_model;
        private String imei;

        /**
         * The model name is URL-encoded as UTF-8; any exception, including one from reading the
         * model, is swallowed, leaving device_model null instead of failing the request.
         */
        public DeviceInfo() {
            try {
                this.device_model = URLEncoder.encode(CommonUtil.getDeviceModel(), "utf-8");
            } catch (Exception e) {
            }
        }

        public String getAppName() {
            return this.app_name;
        }

        public String getDeviceId() {
            return this.device_id;
        }

        public String getImei() {
            return this.imei;
        }

        public void setAppName(String appName) {
            this.app_name = appName;
        }

        public void setDeviceId(String deviceId) {
            this.device_id = deviceId;
        }

        public void setImei(String imei) {
            this.imei = imei;
        }
    }

    /**
     * Holds raw values until build(). Most adder methods copy a value from loginWithWebviewParam
     * only when it is non-empty, so calling one never clears an earlier value; sessionKey,
     * deviceName and the two-argument ssoToken instead overwrite with null when the service type
     * does not match.
     */
    public static class SSORequestBuilder {
        private String access_token;
        private String app_name;
        private String chnl_agree_process_yn;
        private String client_app_hash;
        private String client_app_name;
        private String client_type;
        private String code;
        private String code_challenge;
        private String code_verifier;
        private String device_id;
        private String enable_inapp;
        private String encrypted_ci;
        private String id;
        private String imei;
        private String is_background;
        private String is_widget;
        private String kid;
        private String link_chnl_id;
        private String local_auto_login_yn;
        private String login_id;
        private LoginWithWebviewParam loginWithWebviewParam;
        private String multi_app_link_code;
        private String oidc_code;
        private HashMap<String, String> oidc;
        private String pw;
        private String real_name_yn;
        private String recommended_id;
        private String recovery_access_token;
        private String recovery_unified_device_id;
        private String service_type;
        private String session_key;
        private String sso_login_id;
        private String sso_session_id;
        private String sso_sessions;
        private String sso_token;
        private String sso_token_count;
        private String timestamp;
        private String unified_device_id;
        private String use_type;
        private String user_device_name;

        /**
         * loginWithWebviewParam is dereferenced at once, so it must not be null. The SSO login id
         * and login id are Uri-encoded here. Flags are "Y" when true and stay null when false,
         * never "N". The unified device id and the two recovery values are kept only when
         * non-empty, otherwise they stay null.
         */
        public SSORequestBuilder(HashMap<String, String> oidc, String imei, String deviceId, String unifiedDeviceId, String appName, LoginWithWebviewParam loginWithWebviewParam) {
            this.oidc = oidc;
            this.imei = imei;
            this.app_name = appName;
            this.local_auto_login_yn = "N";
            this.client_type = "ANDROID";
            this.loginWithWebviewParam = loginWithWebviewParam;
            this.sso_login_id = Uri.encode(loginWithWebviewParam.getSsoLoginID());
            this.login_id = Uri.encode(loginWithWebviewParam.getLoginID());
            this.encrypted_ci = loginWithWebviewParam.getEncryptedCi();
            this.device_id = deviceId;
            if (!TextUtils.isEmpty(unifiedDeviceId)) {
                this.unified_device_id = unifiedDeviceId;
            }
            if (loginWithWebviewParam.getIsWidget()) {
                this.is_widget = "Y";
            }
            if (loginWithWebviewParam.getIsBackground()) {
                this.is_background = "Y";
            }
            if (!TextUtils.isEmpty(loginWithWebviewParam.getRestoreUnifiedDeviceId())) {
                this.recovery_unified_device_id = loginWithWebviewParam.getRestoreUnifiedDeviceId();
            }
            if (!TextUtils.isEmpty(loginWithWebviewParam.getRestoreAccessToken())) {
                this.recovery_access_token = loginWithWebviewParam.getRestoreAccessToken();
            }
        }

        /**
         * Delegates with a null unified device id, so unified_device_id stays null unless
         * unifiedDeviceId() later finds one in the param.
         */
        public SSORequestBuilder(HashMap<String, String> oidc, String imei, String deviceId, String appName, LoginWithWebviewParam loginWithWebviewParam) {
            this(oidc, imei, deviceId, null, appName, loginWithWebviewParam);
        }

        /**
         * Each isSet helper returns false for a null or empty code and otherwise matches the code
         * exactly against a fixed list of strings; for example "81" passes here while "10" does
         * not.
         */
        private boolean isSetChannelId(String serviceType) {
            if (TextUtils.isEmpty(serviceType)) {
                return false;
            }
            return serviceType.equals("80") || serviceType.equals("81") || serviceType.equals("82") || serviceType.equals("85") || serviceType.equals("87");
        }

        private boolean isSetSSOLoginId(String serviceType) {
            if (TextUtils.isEmpty(serviceType)) {
                return false;
            }
            return serviceType.equals("10") || serviceType.equals("80") || serviceType.equals("21") || serviceType.equals("40") || serviceType.equals("24") || serviceType.equals("70") || serviceType.equals("30") || serviceType.equals("31") || serviceType.equals("90") || serviceType.equals("55") || serviceType.equals("2A");
        }

        private boolean isSetSSOToken(String serviceType) {
            if (TextUtils.isEmpty(serviceType)) {
                return false;
            }
            return serviceType.equals("11") || serviceType.equals("81") || serviceType.equals("12") || serviceType.equals("82") || serviceType.equals("31") || serviceType.equals("21") || serviceType.equals("40") || serviceType.equals("24") || serviceType.equals("70") || serviceType.equals("55") || serviceType.equals("1B") || serviceType.equals("9B") || serviceType.equals("2A");
        }

        /**
         * Accepts every code that isSetSessionKey accepts plus "23", "90" and "92"; "90" and "92"
         * are already in that list, so "23" is the only code it adds.
         */
        private boolean isSetServiceType(String serviceType) {
            if (TextUtils.isEmpty(serviceType)) {
                return false;
            }
            return isSetSessionKey(serviceType) || serviceType.equals("23") || serviceType.equals("90") || serviceType.equals("92");
        }

        private boolean isSetSessionKey(String serviceType) {
            if (TextUtils.isEmpty(serviceType)) {
                return false;
            }
            return serviceType.equals("10") || serviceType.equals("11") || serviceType.equals("80") || serviceType.equals("81") || serviceType.equals("12") || serviceType.equals("82") || serviceType.equals("13") || serviceType.equals("30") || serviceType.equals("31") || serviceType.equals("21") || serviceType.equals("40") || serviceType.equals("24") || serviceType.equals("70") || serviceType.equals("20") || serviceType.equals("90") || serviceType.equals("92") || serviceType.equals("93") || serviceType.equals("85") || serviceType.equals("87") || serviceType.equals("55") || serviceType.equals("26") || serviceType.equals("1B") || serviceType.equals("9B") || serviceType.equals("2A") || serviceType.equals("1F");
        }

        /**
         * Keeps any earlier code_challenge when the param has none, since an empty value is
         * skipped rather than copied.
         */
        public SSORequestBuilder addCodeChallenge() {
            if (!TextUtils.isEmpty(this.loginWithWebviewParam.getCodeChallenge())) {
                this.code_challenge = this.loginWithWebviewParam.getCodeChallenge();
            }
            return this;
        }

        public SSORequestBuilder addCodeVerifier() {
            if (!TextUtils.isEmpty(this.loginWithWebviewParam.getCodeVerifier())) {
                this.code_verifier = this.loginWithWebviewParam.getCodeVerifier();
            }
            return this;
        }

        public SSORequest build() {
            return new SSORequest(this);
        }

        /**
         * Checks this.service_type, not the param, so serviceType() must be called first; if it
         * was not, the type is null, the check fails and nothing is set. The two flags are always
         * "Y" or "N", so their emptiness checks always pass and both are written whenever the type
         * qualifies; for example type "80" with agree process true and real name false gives "Y"
         * and "N".
         */
        public SSORequestBuilder channelId() {
            String linkChannelID = this.loginWithWebviewParam.getLinkChannelID();
            boolean linkIsAgreeProcess = this.loginWithWebviewParam.getLinkIsAgreeProcess();
            boolean linkIsRealName = this.loginWithWebviewParam.getLinkIsRealName();
            String agreeProcessYn = linkIsAgreeProcess ? "Y" : "N";
            String realNameYn = linkIsRealName ? "Y" : "N";
            String multiAppLinkCode = this.loginWithWebviewParam.getMultiAppLinkCode();
            if (this.isSetChannelId(this.service_type)) {
                if (!TextUtils.isEmpty(linkChannelID)) {
                    this.link_chnl_id = linkChannelID;
                }
                if (!TextUtils.isEmpty(agreeProcessYn)) {
                    this.chnl_agree_process_yn = agreeProcessYn;
                }
                if (!TextUtils.isEmpty(realNameYn)) {
                    this.real_name_yn = realNameYn;
                }
                if (!TextUtils.isEmpty(multiAppLinkCode)) {
                    this.multi_app_link_code = multiAppLinkCode;
                }
            }
            return this;
        }

        /**
         * Keeps deviceName only for types "10", "80", "30" and "90"; any other type, or a null or
         * empty one, stores null and replaces a value set by an earlier call.
         */
        public SSORequestBuilder deviceName(String deviceName) {
            String serviceType = this.loginWithWebviewParam.getServiceType();
            this.user_device_name = TextUtils.isEmpty(serviceType) ? null : (serviceType.equals("10") || serviceType.equals("80") || serviceType.equals("30") || serviceType.equals("90") ? deviceName : null);
            return this;
        }

        /**
         * Stores kid whatever the service type is.
         */
        public SSORequestBuilder kid(String kid) {
            this.loginWithWebviewParam.getServiceType();
            this.kid = kid;
            return this;
        }

        public SSORequestBuilder oidcCode() {
            if (!TextUtils.isEmpty(this.loginWithWebviewParam.getOidcCode())) {
                this.oidc_code = this.loginWithWebviewParam.getOidcCode();
            }
            return this;
        }

        /**
         * Copies the param's service type into the builder; channelId() and ssoLoginId() depend on
         * this field.
         */
        public SSORequestBuilder serviceType() {
            String serviceType = this.loginWithWebviewParam.getServiceType();
            this.loginWithWebviewParam.isServiceTypeChangeAble();
            this.loginWithWebviewParam.getLinkIsAgreeProcess();
            this.service_type = serviceType;
            return this;
        }

        /**
         * For example with type "12" the key is kept, and with "23" it becomes null, because "23"
         * is not in the session-key list.
         */
        public SSORequestBuilder sessionKey(String sessionKey) {
            String serviceType = this.loginWithWebviewParam.getServiceType();
            this.session_key = this.isSetSessionKey(serviceType) ? sessionKey : null;
            return this;
        }

        public SSORequestBuilder setAccessToken() {
            if (!TextUtils.isEmpty(this.loginWithWebviewParam.getAccessToken())) {
                this.access_token = this.loginWithWebviewParam.getAccessToken();
            }
            return this;
        }

        public SSORequestBuilder setCode() {
            if (!TextUtils.isEmpty(this.loginWithWebviewParam.getCode())) {
                this.code = this.loginWithWebviewParam.getCode();
            }
            return this;
        }

        /**
         * Copies the session id unencoded; a later two-argument ssoToken call either overwrites it
         * with an encoded value or clears it, so call order decides the final value.
         */
        public SSORequestBuilder setSessionId() {
            if (!TextUtils.isEmpty(this.loginWithWebviewParam.getSessionId())) {
                this.sso_session_id = this.loginWithWebviewParam.getSessionId();
            }
            return this;
        }

        public SSORequestBuilder setSsoToken() {
            if (!TextUtils.isEmpty(this.loginWithWebviewParam.getSsoToken())) {
                this.sso_token = this.loginWithWebviewParam.getSsoToken();
            }
            return this;
        }

        /**
         * Only for type "93", read from this.service_type, is the login id encoded again from the
         * param; for other types the value the constructor encoded is left as it is.
         */
        public SSORequestBuilder ssoLoginId() {
            String ssoLoginID = this.loginWithWebviewParam.getSsoLoginID();
            this.loginWithWebviewParam.getMergeLoginID();
            if ("93".equals(this.service_type)) {
                this.sso_login_id = Uri.encode(ssoLoginID);
            }
            return this;
        }

        public SSORequestBuilder ssoSessions() {
            String ssoSessions = this.loginWithWebviewParam.getSsoSessions();
            if (!TextUtils.isEmpty(ssoSessions)) {
                this.sso_sessions = ssoSessions;
            }
            return this;
        }

        /**
         * Only for type "93" does this store the token, unencoded; for other types it leaves
         * sso_token unchanged.
         */
        public SSORequestBuilder ssoToken(String ssoToken) {
            if ("93".equals(this.loginWithWebviewParam.getServiceType())) {
                this.sso_token = ssoToken;
            }
            return this;
        }

        /**
         * For a type in the token list, a null tokenInfo throws for "11", "81", "12", "82" and
         * "31" unless the type is changeable, and leaves the fields unchanged for the other listed
         * types. With a tokenInfo, both session id and token are Uri-encoded. For an unlisted
         * type, such as "10", both fields are cleared, which also removes values from
         * setSessionId() or setSsoToken() called before.
         */
        public SSORequestBuilder ssoToken(SSOToken tokenInfo, String ssoToken) {
            String serviceType = this.loginWithWebviewParam.getServiceType();
            boolean serviceTypeChangeAble = this.loginWithWebviewParam.isServiceTypeChangeAble();
            if (this.isSetSSOToken(serviceType)) {
                if ((serviceType.equals("11") || serviceType.equals("81") || serviceType.equals("12") || serviceType.equals("82") || serviceType.equals("31")) && tokenInfo == null && !serviceTypeChangeAble) {
                    // rethrow never returns; writing throw in front lets the compiler see that
                    // this branch ends here.
                    throw rethrow(new SSOException(ResultCode.COMMON_ERROR_NO_TOKENS));
                }
                if (tokenInfo != null) {
                    this.sso_session_id = Uri.encode(tokenInfo.getSessionID());
                    this.sso_token = Uri.encode(ssoToken);
                }
            } else {
                this.sso_session_id = null;
                this.sso_token = null;
            }
            return this;
        }

        /**
         * Moves recommended_id out of the oidc map into the body field, so the same map held by
         * built requests no longer has that key; oidc must not be null, and an empty value is left
         * in the map.
         */
        public SSORequestBuilder tmapId() {
            String recommendedId = this.oidc.get("recommended_id");
            if (!TextUtils.isEmpty(recommendedId)) {
                this.oidc.remove("recommended_id");
                this.recommended_id = recommendedId;
            }
            return this;
        }

        /**
         * Encrypts the id and pw entries with an AesCrypto keyed by secretKey and moves the
         * ciphertext into body fields, removing the plain entries from the shared oidc map. An
         * entry is removed before it is encrypted, so if encrypting fails the map has already lost
         * that entry.
         */
        public SSORequestBuilder tworldId(String secretKey) {
            try {
                AesCrypto aesCrypto = new AesCrypto(secretKey);
                String plainId = this.oidc.get("id");
                String plainPw = this.oidc.get("pw");
                if (!TextUtils.isEmpty(plainId)) {
                    this.oidc.remove("id");
                    this.id = aesCrypto.encrypt(plainId);
                }
                if (!TextUtils.isEmpty(plainPw)) {
                    this.oidc.remove("pw");
                    this.pw = aesCrypto.encrypt(plainPw);
                }
                return this;
            } catch (Exception e) {
                SsoLog.error(SsoLog.getTag(), e.getMessage());
                throw rethrow(new SSOException(ResultCode.COMMON_ERROR_ENCRYPT_FAIL, e, null, null, null));
            }
        }

        /**
         * Overrides a constructor-supplied unified device id only when the param holds a non-empty
         * one.
         */
        public SSORequestBuilder unifiedDeviceId() {
            if (!TextUtils.isEmpty(this.loginWithWebviewParam.getUnifiedDeviceId())) {
                this.unified_device_id = this.loginWithWebviewParam.getUnifiedDeviceId();
            }
            return this;
        }

        // Throws the given exception without declaring it on the builder methods.
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            // At each call site T is inferred as RuntimeException, and the cast is erased at run
            // time, so any Throwable, including a checked one, is thrown as it is with no
            // ClassCastException.
            throw (T) thrown;
        }
    }

}
