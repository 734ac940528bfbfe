package tid.sktelecom.ssolib.model;

import android.text.TextUtils;

import java.io.Serializable;

public class AccessTokenSet implements Serializable {
	private String accessToken;
	private String loginId;
	private String createDate;
	
	/**
	 * @return accessToken
	 */
	public String getAccessToken() {
		return accessToken;
	}
	/**
	 * @return createDate
	 */
	public String getCreateDate() {
		return createDate;
	}
	/**
	 * @return loginId
	 */
	public String getLoginId() {
		return loginId;
	}
	/**
	 * @param accessToken the accessToken to set
	 */
	public void setAccessToken(String accessToken) {
		this.accessToken = TextUtils.isEmpty(accessToken) ? "" : accessToken;
	}
	/**
	 * @param createDate the createDate to set
	 */
	public void setCreateDate(String createDate) {
		this.createDate = TextUtils.isEmpty(createDate) ? "" : createDate;
	}
	/**
	 * @param loginId the loginId to set
	 */
	public void setLoginId(String loginId) {
		this.loginId = TextUtils.isEmpty(loginId) ? "" : loginId;
	}
	
}
