/*
 * Holds mutable static settings for the library (version text, optional host override, timeout in
 * milliseconds, an enabled flag), fixed code arrays and the WebView process-type enum; getHostUrl
 * resolves which host to use.
 */
package tid.sktelecom.ssolib.common;

public class DefaultConstants {

    static final String SKID_HOST_URL = "https://auth.skt-id.co.kr";

    // ===================
    // About App Version
    // ===================
    public static String version = "1.1.50526";


    // host URL (null 이면 기본 host 사용)
    public static String hostUrl;

    // millisecond 정수값
    public static int timeoutMillis = 15000;


    public static boolean enabled = false;


    public enum WebViewProcessType {
        WEBVIEW_MAIN_PROCSS,
        WEBVIEW_MAIN_LOGIN_RESULT,
        WEBVIEW_MAIN_CLOSE,
        WEBVIEW_MAIN_CONNECTION_ERROR,
        WEBVIEW_MAIN_GET_GOOGLE_ACCOUNT,
        WEBVIEW_MAIN_SSL_VERIFY_FAIL,
        WEBVIEW_DIALOG_POPUP_OPEN,
        WEBVIEW_POPUP_OPEN,
        WEBVIEW_POPUP_CLOSE,
        WEBVIEW_POPUP_RESULT,
        WEBVIEW_REQUEST_PERSON_INFO,
        WEBVIEW_OPEN_TASK;
    }

    public static final String[] ssoCodes = { "5301" };

    public static final String[] otherCodes = { "3301" };
    public static final String[] fallbackCodes = { null };

    /**
     * Returns hostUrl when it is non-null, otherwise the default host constant; an empty string is
     * not null, so it would be returned as-is. Every call logs the chosen host at debug level.
     */
    public static String getHostUrl() {
        String hostUrl_;
        if (hostUrl != null) {
            SsoLog.debug("current host url : " + hostUrl);
            hostUrl_ = hostUrl;
        } else {
            SsoLog.debug("current host url : " + SKID_HOST_URL);
            hostUrl_ = SKID_HOST_URL;
        }
        return hostUrl_;
    }

    public static String perfTag = "_SSOPER_";

}
