/*
 * Adds a token-set list to the inherited response fields, plus a read-only nested type for one
 * set. Field names keep the snake_case form that Gson matches by name by default.
 */
package tid.sktelecom.ssolib.model;

import java.util.List;

/**
 * Reply of ssotoken.do and clientvalidate.do: the response fields plus a list of token sets.
 */
public class SSOExtendedResponse extends SSOResponse {

	/**
	 * Declared as List<Object>, so its elements are untyped and callers must convert them to
	 * SSOTokenSet themselves; null when never filled.
	 */
	private List<Object> sso_token_set_list;

	public List<Object> getSsoTokenSetList() {
		return sso_token_set_list;
	}

	/**
	 * Only delegates to the inherited getValidateYN, so both spellings return the same value.
	 */
	public String getValidateYn() {
		return getValidateYN();
	}

	/**
	 * Has no setters and no constructor arguments, so its fields can be filled only by reflective
	 * parsing.
	 */
	public static class SSOTokenSet {
		private String sso_login_id;
		private String sso_session_id;
		private String sso_token;
		private String sso_create_date;
		private String sso_real_yn;
		private String create_date;
		private String email_verified_yn;
		private String mdn_verified_yn;
		private String sso_mdn_id;

		public String getSSOLoginID() {
			return sso_login_id;
		}

		public String getSSOSessionID() {
			return sso_session_id;
		}

		public String getSSOToken() {
			return sso_token;
		}

		public String getSSOCreateDate() {
			return sso_create_date;
		}

		public String getSSORealYN() {
			return sso_real_yn;
		}

		public String getCreateDate() {
			return create_date;
		}

		public String getEmailVerifiedYn() {
			return email_verified_yn;
		}

		public String getMdnVerifiedYn() {
			return mdn_verified_yn;
		}

		public String getSsoMdnId() {
			return sso_mdn_id;
		}
	}
}
