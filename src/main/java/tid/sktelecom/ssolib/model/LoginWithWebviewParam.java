/*
 * A mutable holder with one private field per login value and a plain getter and setter for each.
 * Nothing here validates, copies or links the values, so a caller fills in only what its login
 * path needs. Every other field stays null (strings) or false (booleans). Setters overwrite
 * without checks, so a later set of the same field replaces the earlier value. The boolean
 * accessors follow three naming patterns (isX; getIsX with setX; getX with setX), so code that
 * looks them up by name must use each as it stands.
 */
package tid.sktelecom.ssolib.model;

/**
 * Parameters of one web view, Custom Tab or token login: the LoginWithUserIdParam fields plus the
 * code exchange, session and device values that SSORequestBuilder copies into the request.
 */
public class LoginWithWebviewParam {
	private String serviceType;
	/**
	 * Only stored here; no setter consults it, so setServiceType changes serviceType whether this
	 * flag is true or false.
	 */
	private boolean serviceTypeChangeAble;
	/**
	 * The three login IDs are independent fields; setting one neither fills nor clears the others.
	 */
	private String loginID;
	private String ssoLoginID;
	private String mergeLoginID;
	private boolean localAutoLogin;
	/**
	 * Read with getIsWidget but written with setWidget; isBackground is split the same way
	 * (getIsBackground, setBackground).
	 */
	private boolean isWidget;
	private boolean isBackground;
	private String linkChannelName;
	private String linkChannelID;
	private boolean linkIsRealName;
	private boolean linkIsAgreeProcess;
	private String multiAppLinkCode;
	/**
	 * Reached only through isDontNeeedSessions and setDontNeeedSessions, whose spelling differs
	 * from this field's name.
	 */
	private boolean dontNeedSessions;
	private String sessionId;
	private String ssoToken;
	private String ssoSessions;
	private String sessionToken;
	private String accessToken;
	/**
	 * code, codeVerifier, codeChallenge and oidcCode are stored separately; nothing in this class
	 * derives one from another or checks that they agree.
	 */
	private String code;
	private String codeVerifier;
	private String codeChallenge;
	private String oidcCode;
	private String unifiedDeviceId;
	private String encryptedCi;
	/**
	 * The restore pair sits beside unifiedDeviceId and accessToken without replacing them, so one
	 * object can carry both the current and the restore values.
	 */
	private String restoreUnifiedDeviceId;
	private String restoreAccessToken;
	/**
	 * Separate from linkChannelID; each has its own accessors and neither falls back to the other
	 * when unset.
	 */
	private String channelId;
	private String termsOfferId;

	public String getServiceType() {
		return serviceType;
	}

	/**
	 * Stores the argument as given, null or empty included, as every setter in this class does.
	 */
	public void setServiceType(String serviceType) {
		this.serviceType = serviceType;
	}

	public boolean isServiceTypeChangeAble() {
		return serviceTypeChangeAble;
	}

	public void setServiceTypeChangeAble(boolean serviceTypeChangeAble) {
		this.serviceTypeChangeAble = serviceTypeChangeAble;
	}

	public String getLoginID() {
		return loginID;
	}

	public void setLoginID(String loginID) {
		this.loginID = loginID;
	}

	public String getSsoLoginID() {
		return ssoLoginID;
	}

	public void setSsoLoginID(String ssoLoginID) {
		this.ssoLoginID = ssoLoginID;
	}

	public String getMergeLoginID() {
		return mergeLoginID;
	}

	public void setMergeLoginID(String mergeLoginID) {
		this.mergeLoginID = mergeLoginID;
	}

	public boolean isLocalAutoLogin() {
		return localAutoLogin;
	}

	public void setLocalAutoLogin(boolean localAutoLogin) {
		this.localAutoLogin = localAutoLogin;
	}

	public boolean getIsWidget() {
		return isWidget;
	}

	public void setWidget(boolean isWidget) {
		this.isWidget = isWidget;
	}

	public boolean getIsBackground() {
		return isBackground;
	}

	public void setBackground(boolean isBackground) {
		this.isBackground = isBackground;
	}

	public String getLinkChannelName() {
		return linkChannelName;
	}

	public void setLinkChannelName(String linkChannelName) {
		this.linkChannelName = linkChannelName;
	}

	public String getLinkChannelID() {
		return linkChannelID;
	}

	public void setLinkChannelID(String linkChannelID) {
		this.linkChannelID = linkChannelID;
	}

	/**
	 * Like the other boolean getters, returns false until its setter has been called with true.
	 */
	public boolean getLinkIsRealName() {
		return linkIsRealName;
	}

	public void setLinkIsRealName(boolean linkIsRealName) {
		this.linkIsRealName = linkIsRealName;
	}

	public boolean getLinkIsAgreeProcess() {
		return linkIsAgreeProcess;
	}

	public void setLinkIsAgreeProcess(boolean linkIsAgreeProcess) {
		this.linkIsAgreeProcess = linkIsAgreeProcess;
	}

	public String getMultiAppLinkCode() {
		return multiAppLinkCode;
	}

	public void setMultiAppLinkCode(String multiAppLinkCode) {
		this.multiAppLinkCode = multiAppLinkCode;
	}

	public boolean isDontNeeedSessions() {
		return dontNeedSessions;
	}

	public void setDontNeeedSessions(boolean dontNeedSessions) {
		this.dontNeedSessions = dontNeedSessions;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getSsoToken() {
		return ssoToken;
	}

	public void setSsoToken(String ssoToken) {
		this.ssoToken = ssoToken;
	}

	public String getSsoSessions() {
		return ssoSessions;
	}

	public void setSsoSessions(String ssoSessions) {
		this.ssoSessions = ssoSessions;
	}

	public String getSessionToken() {
		return sessionToken;
	}

	public void setSessionToken(String sessionToken) {
		this.sessionToken = sessionToken;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getCodeVerifier() {
		return codeVerifier;
	}

	public void setCodeVerifier(String codeVerifier) {
		this.codeVerifier = codeVerifier;
	}

	public String getCodeChallenge() {
		return codeChallenge;
	}

	public void setCodeChallenge(String codeChallenge) {
		this.codeChallenge = codeChallenge;
	}

	public String getOidcCode() {
		return oidcCode;
	}

	public void setOidcCode(String oidcCode) {
		this.oidcCode = oidcCode;
	}

	public String getUnifiedDeviceId() {
		return unifiedDeviceId;
	}

	public void setUnifiedDeviceId(String unifiedDeviceId) {
		this.unifiedDeviceId = unifiedDeviceId;
	}

	public String getEncryptedCi() {
		return encryptedCi;
	}

	public void setEncryptedCi(String encryptedCi) {
		this.encryptedCi = encryptedCi;
	}

	public String getRestoreUnifiedDeviceId() {
		return restoreUnifiedDeviceId;
	}

	public void setRestoreUnifiedDeviceId(String restoreUnifiedDeviceId) {
		this.restoreUnifiedDeviceId = restoreUnifiedDeviceId;
	}

	public String getRestoreAccessToken() {
		return restoreAccessToken;
	}

	public void setRestoreAccessToken(String restoreAccessToken) {
		this.restoreAccessToken = restoreAccessToken;
	}

	public String getChannelId() {
		return channelId;
	}

	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}

	public String getTermsOfferId() {
		return termsOfferId;
	}

	public void setTermsOfferId(String termsOfferId) {
		this.termsOfferId = termsOfferId;
	}
}
