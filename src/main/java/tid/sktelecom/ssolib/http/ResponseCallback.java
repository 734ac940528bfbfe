/*
 * Delivers the outcome of an HTTP request to the caller. Subclasses implement onResult for a
 * successful body and onError for failures. notifyError, called by ResponseDispatcher, turns a
 * textual result code into a ResultCode, reports it with the failure details, then passes it on to
 * onError.
 */
package tid.sktelecom.ssolib.http;

import android.text.TextUtils;

import tid.sktelecom.ssolib.ResultCode;
import tid.sktelecom.ssolib.common.DefaultConstants;

public abstract  class ResponseCallback {

    protected static class ErrorInfo {
        private Throwable throwable;
        private String url;

        protected ErrorInfo(Throwable throwable, String url) {
            this.throwable = throwable;
            if (!TextUtils.isEmpty(url)) {
                // Keeps the URL relative to the host by removing the host prefix; for a null or
                // empty URL the field stays null.
                this.url = url.replace(DefaultConstants.getHostUrl(), "");
            }
        }
    }

    /**
     * on receive response
     * @param resultCode
     * @param message
     */
    public abstract void onResult(String resultCode, String message);

    /**
     * notify error occurrence
     * @param resultCode
     * @param errorInfo
     */
    void notifyError(String resultCode, ResponseCallback.ErrorInfo errorInfo) {
        // Any code other than "SSL_VERIFY_FAIL", including "FAIL" or null, is treated as a network
        // error.
        ResultCode code = ResultCode.COMMON_ERROR_NETWORK_ERROR;
        if ("SSL_VERIFY_FAIL".equals(resultCode)) {
            code = ResultCode.COMMON_ERROR_SSL_VERIFY_ERROR;
        }
        code.report(errorInfo.throwable, errorInfo.url);
        onError(code);
    }

    /**
     * on occurring error
     * @param resultCode
     */
    public abstract void onError(ResultCode resultCode);

}
