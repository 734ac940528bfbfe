/*
 * Carries the options of a login request as a mutable bean with no validation. String fields stay
 * null and boolean fields stay false until set, and each getter returns exactly the value last
 * set.
 */
package tid.sktelecom.ssolib.model;

public class LoginWithUserIdParam {
	/**
	 * The channel ID and name are stored as given, null included.
	 */
	private String linkChannelID;
	private String linkChannelName;
	private boolean linkIsRealName; //본인인증결과
	private boolean linkIsAgreeProcess;
	private String multiAppLinkCode; //멀티앱 연동코드
	private String mergeLoginID; //기존 SSO ID
	private boolean isBackground;
	private String serviceType;
	private boolean isLocalAutoLogin;
	/**
	 * Read through getSsoCallback, with a get prefix, not an is-prefixed getter.
	 */
	private boolean isSsoCallback;
	private String ssoLoginID; //Replace of ID
	/**
	 * Read by isRetry() and written by setRetry.
	 */
	private boolean isRetry;

	public boolean isRetry() {
		return isRetry;
	}
	public void setRetry(boolean isRetry) {
		this.isRetry = isRetry;
	}

	//--------------------------------------
	//배경화면 로그인 시도 여부
	public boolean isBackground() {
		return isBackground;
	}
	public void setBackground(boolean isBackground) {
		this.isBackground = isBackground;
	}
	
	//--------------------------------------
	//Local자동로그인 여부 
	public boolean isLocalAutoLogin() {
		return isLocalAutoLogin;
	}
	public void setLocalAutoLogin(boolean isLocalAutoLogin) {
		this.isLocalAutoLogin = isLocalAutoLogin;
	}

	//--------------------------------------
	public boolean getSsoCallback() {
		return isSsoCallback;
	}
	public void setSsoCallback(boolean isSsoCallback) {
		this.isSsoCallback = isSsoCallback;
	}
	
	//--------------------------------------
	//ID replace 값
	public String getSsoLoginID() {
		return ssoLoginID;
	}
	/**
	 * The replacement ID is stored unchanged, and null is kept as null.
	 */
	public void setSsoLoginID(String ssoLoginID) {
		this.ssoLoginID = ssoLoginID;
	}

	public String getLinkChannelID() {
		return linkChannelID;
	}
	public void setLinkChannelID(String linkChannelID) {
		this.linkChannelID = linkChannelID;
	}
	public String getLinkChannelName() {
		return linkChannelName;
	}
	public void setLinkChannelName(String linkChannelName) {
		this.linkChannelName = linkChannelName;
	}
	public boolean isLinkIsRealName() {
		return linkIsRealName;
	}
	public void setLinkIsRealName(boolean linkIsRealName) {
		this.linkIsRealName = linkIsRealName;
	}
	/**
	 * This boolean getter uses a get prefix, while the neighbouring isLinkIsRealName uses is, so
	 * callers must use each name as it stands.
	 */
	public boolean getLinkIsAgreeProcess() {
		return linkIsAgreeProcess;
	}
	public void setLinkIsAgreeProcess(boolean linkIsAgreeProcess) {
		this.linkIsAgreeProcess = linkIsAgreeProcess;
	}
	public String getServiceType() {
		return serviceType;
	}
	public void setServiceType(String serviceType) {
		this.serviceType = serviceType;
	}
	public String getMultiAppLinkCode() {
		return multiAppLinkCode;
	}
	public void setMultiAppLinkCode(String multiAppLinkCode) {
		this.multiAppLinkCode = multiAppLinkCode;
	}
	public String getMergeLoginID() {
		return mergeLoginID;
	}
	public void setMergeLoginID(String mergeLoginID) {
		this.mergeLoginID = mergeLoginID;
	}
	
	//--------------------------------------
	//로딩 팝업 출력 여부
	private boolean isShowLoadingPopup=false;
	public boolean isShowLoadingPopup() {
		return isShowLoadingPopup;
	}
	public void setShowLoadingPopup(boolean isShowLoadingPopup) {
		this.isShowLoadingPopup = isShowLoadingPopup;
	}
	
	//--------------------------------------
	private boolean isWidget=false;
	public boolean isWidget() {
		return isWidget;
	}
	public void setWidget(boolean isWidget) {
		this.isWidget = isWidget;
	}
	
}
