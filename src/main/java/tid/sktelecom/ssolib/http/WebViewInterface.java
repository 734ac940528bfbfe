/*
 * Exposes native entry points to page JavaScript. Each @JavascriptInterface method logs its input,
 * and all but getHtml and openBrowser forward it to the OnResultFromServer listener tagged with a
 * WebViewProcessType, so one listener can tell the events apart. With a null listener those calls
 * do nothing. The WebView calls these methods on its own background thread, not the UI thread, so
 * a listener that touches views has to switch threads itself.
 */
package tid.sktelecom.ssolib.http;

import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import tid.sktelecom.ssolib.SSOInterface;
import tid.sktelecom.ssolib.common.DefaultConstants.WebViewProcessType;
import tid.sktelecom.ssolib.common.SsoLog;

import static tid.sktelecom.ssolib.common.DefaultConstants.WebViewProcessType.WEBVIEW_DIALOG_POPUP_OPEN;
import static tid.sktelecom.ssolib.common.DefaultConstants.WebViewProcessType.WEBVIEW_MAIN_CLOSE;
import static tid.sktelecom.ssolib.common.DefaultConstants.WebViewProcessType.WEBVIEW_MAIN_GET_GOOGLE_ACCOUNT;
import static tid.sktelecom.ssolib.common.DefaultConstants.WebViewProcessType.WEBVIEW_MAIN_LOGIN_RESULT;
import static tid.sktelecom.ssolib.common.DefaultConstants.WebViewProcessType.WEBVIEW_MAIN_PROCSS;
import static tid.sktelecom.ssolib.common.DefaultConstants.WebViewProcessType.WEBVIEW_OPEN_TASK;
import static tid.sktelecom.ssolib.common.DefaultConstants.WebViewProcessType.WEBVIEW_POPUP_CLOSE;
import static tid.sktelecom.ssolib.common.DefaultConstants.WebViewProcessType.WEBVIEW_POPUP_OPEN;
import static tid.sktelecom.ssolib.common.DefaultConstants.WebViewProcessType.WEBVIEW_POPUP_RESULT;
import static tid.sktelecom.ssolib.common.DefaultConstants.WebViewProcessType.WEBVIEW_REQUEST_PERSON_INFO;

public class WebViewInterface {

    /**
     * Set once by the constructor and may be null; every forwarding method checks it first.
     */
    private OnResultFromServer listener;

    public WebViewInterface(OnResultFromServer listener) {
        this.listener = listener;
    }

    /**
     * Only logs the HTML handed in by page script.
     */
    @JavascriptInterface
    public void getHtml(String html) {
        SsoLog.debug(SsoLog.getTag(), html);
    }

    @JavascriptInterface
    public void loginResult(String result) {
        SsoLog.debug(result);
        if (listener != null) {
            listener.onResult(WEBVIEW_MAIN_LOGIN_RESULT, result);
        }
    }

    /**
     * Shares WEBVIEW_MAIN_PROCSS with sendResult, so the listener cannot tell these two apart by
     * type.
     */
    @JavascriptInterface
    public void checkTokenResult(String result) {
        SsoLog.debug(result);
        if (listener != null) {
            listener.onResult(WEBVIEW_MAIN_PROCSS, result);
        }
    }

    @JavascriptInterface
    public void sendResult(String result) {
        SsoLog.debug("result = " + result);
        if (listener != null) {
            listener.onResult(WEBVIEW_MAIN_PROCSS, result);
        }
    }

    @JavascriptInterface
    public void popupResult(String result) {
        SsoLog.debug("popup result = " + result);
        if (listener != null) {
            listener.onResult(WEBVIEW_POPUP_RESULT, result);
        }
    }

    @JavascriptInterface
    public void openPopup(String url) {
        SsoLog.debug("url=" + url);
        if (listener != null) {
            listener.onResult(WEBVIEW_POPUP_OPEN, url);
        }
    }

    /**
     * Bypasses the listener and asks the system to open the URL with an app that handles
     * ACTION_VIEW, using the context from SSOInterface; failures, such as no matching app, are
     * logged and swallowed.
     */
    @JavascriptInterface
    public void openBrowser(String url) {
        SsoLog.debug("url=" + url);
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            SSOInterface.getContext().startActivity(intent);
        } catch (Exception e) {
            SsoLog.warn(e.getMessage());
        }
    }

    /**
     * The only event with two payload strings, passed as origin URL then JSON result.
     */
    @JavascriptInterface
    public void openTask(String originUrl, String jsonResult) {
        SsoLog.debug("openTask");
        if (listener != null) {
            listener.onResult(WEBVIEW_OPEN_TASK, originUrl, jsonResult);
        }
    }

    /**
     * Close events carry no payload, so the listener receives null as the JSON result.
     */
    @JavascriptInterface
    public void closeWebView() {
        SsoLog.debug("closeWebView");
        if (listener != null) {
            listener.onResult(WEBVIEW_MAIN_CLOSE, null);
        }
    }

    @JavascriptInterface
    public void closePopup() {
        SsoLog.debug("closePopup");
        if (listener != null) {
            listener.onResult(WEBVIEW_POPUP_CLOSE, null);
        }
    }

    /**
     * The only method that returns a value to script: the listener's answer goes straight back to
     * the page, and without a listener the page gets an empty string.
     */
    @JavascriptInterface
    public String getGoogleAccount() {
        SsoLog.debug("getGoogleAccount");
        if (listener != null) {
            return listener.onResult(WEBVIEW_MAIN_GET_GOOGLE_ACCOUNT);
        }
        return "";
    }

    @JavascriptInterface
    public void requestPersonInfo(String isAgreement) {
        SsoLog.debug("requestPersonInfo::result="+isAgreement);
        if (listener != null) {
            listener.onResult(WEBVIEW_REQUEST_PERSON_INFO,isAgreement);
        }
    }

    @JavascriptInterface
    public void openDialogPopup(String result) {
        SsoLog.debug("openDialogPopup::result="+result);
        if (listener != null) {
            listener.onResult(WEBVIEW_DIALOG_POPUP_OPEN,result);
        }
    }

    /**
     * The three overloads split events by payload: none but with a return value, one string, or
     * two strings.
     */
    public interface OnResultFromServer {
        String onResult(WebViewProcessType result);
        void onResult(WebViewProcessType result, String jsonResult);
        void onResult(WebViewProcessType result, String returnType, String originUrl);
    }
}
