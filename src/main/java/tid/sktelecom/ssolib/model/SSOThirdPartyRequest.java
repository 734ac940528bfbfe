/*
 * Five snake_case fields that the inherited getJsonString and getQueryString write under those
 * exact names, for example a non-null nonce as nonce=value in the query text.
 */
package tid.sktelecom.ssolib.model;

/**
 * The settings handed to peer apps for a GET_3RD token sync, and back to verifyCallerApp.
 */
public class SSOThirdPartyRequest extends SSOBaseModel {
	private String client_id;
	private String client_secret;
	private String nonce;
	private String server_url;
	private String timestamp;

	public String getClientId() {
		return client_id;
	}

	public void setClientId(String clientId) {
		this.client_id = clientId;
	}

	public String getClientSecret() {
		return client_secret;
	}

	public void setClientSecret(String clientSecret) {
		this.client_secret = clientSecret;
	}

	public String getNonce() {
		return nonce;
	}

	public void setNonce(String nonce) {
		this.nonce = nonce;
	}

	/**
	 * server_url and timestamp have setters but no getters, so they leave this object only through
	 * the inherited serialisation.
	 */
	public void setServerUrl(String serverUrl) {
		this.server_url = serverUrl;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
}
