/*
 * Holds a result string and a result code, both null until their setters are called.
 */
package tid.sktelecom.ssolib.model;

public class HttpSyncResponse extends SSOBaseModel{

	private String mResult;
	private String mResultCode;

	public HttpSyncResponse() {
	}

	public String getResult() {
		return mResult;
	}
	
	public String getResultCode() {
		return mResultCode;
	}

	public void setResult(String result) {
		mResult = result;
	}

	public void setResultCode(String resultCode) {
		mResultCode = resultCode;
	}

}
