package tid.sktelecom.ssolib;

import android.content.Context;
import android.net.Uri;

import app.logs.ErrorLogSender;
import tid.sktelecom.ssolib.common.CommonUtil;
import tid.sktelecom.ssolib.common.DefaultConstants;
import tid.sktelecom.ssolib.common.SsoLog;

/**
 * The error report of one ResultCode: what failed (the throwable, the request URI, the login id
 * and the request data), sent to the error log (statlog) through ErrorLogSender.
 */
public class SSOErrorResult {

	private final String code;
	private final String subCode;
	private Throwable error;
	private String requestUri;
	private String loginId;
	private String requestData;

	SSOErrorResult(String code, String subCode) {
		this.code = code;
		this.subCode = subCode;
	}

	public Throwable getError() {
		return error;
	}

	public void setError(Throwable error) {
		this.error = error;
	}

	public String getRequestUri() {
		return requestUri;
	}

	public void setRequestUri(String requestUri) {
		this.requestUri = requestUri;
	}

	public void setLoginId(String loginId) {
		this.loginId = loginId;
	}

	public void setRequestData(String requestData) {
		this.requestData = requestData;
	}

	/** Sends the report and clears what it carried, so the next failure starts empty. */
	void send(Context context) {
		send(context, code, subCode, error, requestUri, loginId, requestData);
		error = null;
		requestUri = null;
		loginId = null;
		requestData = null;
	}

	static void send(Context context, String code, String subCode, Throwable error, String requestUri, String loginId, String requestData) {
		try {
			String host = Uri.parse(DefaultConstants.getHostUrl()).getHost();
			ErrorLogSender core = new ErrorLogSender(context, host == null ? "" : host);
			core.sendErrorList(new ErrorLogSender.ErrorListBuilder(context, code, subCode)
					.withSdkVersion(DefaultConstants.version)
					.withDeviceId(String.valueOf(CommonUtil.getOrCreateDeviceId(context, false)))
					.withSdkInfo(SSOInterface.clientId, SSOInterface.appName, false, false)
					.withCause(error)
					.withRequestUri(requestUri)
					.withLoginId(loginId)
					.withRequestData(requestData)
					.withBrowserInfo(null)
					.build());
		} catch (Exception e) {
			SsoLog.warn(e.toString());
		}
	}

	/** A report sent once, outside the ResultCode's shared report (Block Store failures). */
	public static class ErrorResultSender {
		private final ResultCode result;

		public ErrorResultSender(ResultCode result) {
			this.result = result;
		}

		public void send(Context context, Throwable throwable, String data) {
			SSOErrorResult.send(context, result.getCode(), result.getSubCode(), throwable, null, null, data);
		}
	}
}
