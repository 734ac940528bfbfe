/*
 * Interprets a sub web view command. "openWebview" gives the open type, with a URL and title read
 * from a percent-encoded JSON argument. "closeWebview" gives the close type, and any other name
 * leaves the type null. The other interface methods return fixed values: an empty app list, no
 * callback result, no success and no callback.
 */
package tid.sktelecom.ssolib.model;

import tid.sktelecom.ssolib.common.SsoLog;

import android.net.Uri;

import org.json.JSONObject;



public class WebViewDefault implements WebViewType {

    /** 계정 앱 URL */
    private String accountUrl;
    /** 계정 앱 타이틀 */
    private String accountTitle;
    /** WebViewType */
    private SUB_WEBVIEW_TYPE subWebViewType;

    public static final String ACCOUNT_NAME_GOOGLE = "google";
    public static final String ACCOUNT_TYPE_GOOGLE = "com.google";

    public WebViewDefault(String webViewType, String result) {

        if ("openWebview".equals(webViewType)) {
            subWebViewType = SUB_WEBVIEW_TYPE.OPEN_SUB_WEBVIEW;

            // The text is decoded before it is parsed. A missing key leaves its field null;
            // malformed JSON is logged and leaves both fields null, while the type stays
            // OPEN_SUB_WEBVIEW.
            String decodeUrl = Uri.decode(result);
            try {
                // result값 json parsing
                JSONObject json = new JSONObject(decodeUrl);
                if(json.has("url")){
                    accountUrl = json.getString("url");
                }
                if(json.has("title")){
                    accountTitle = json.getString("title");
                }
            }catch(Exception jp){
                SsoLog.error(SsoLog.getTag(), jp.getMessage());
            }
        } else if ("closeWebview".equals(webViewType)) {
            subWebViewType = SUB_WEBVIEW_TYPE.CLOSE_SUB_WEBVIEW;
        } else {
            SsoLog.debug(SsoLog.getTag(), "not support webViewType");
        }
    }

    @Override
    public String getAccountTitle() {
        return accountTitle;
    }

    @Override
    public String getAccountUrl() {
        return accountUrl;
    }

    @Override
    public SUB_WEBVIEW_TYPE getWebViewType() {
        return subWebViewType;
    }

    /**
     * Returns a new empty array rather than null, so callers can iterate it without a null check.
     */
    @Override
    public String[] getAccountApp() {
        return new String[0];
    }

    @Override
    public String getCallbackResult() {
        return null;
    }

    @Override
    public boolean getIsSuccess() {
        return false;
    }

    @Override
    public boolean shouldWebViewCallback() {
        return false;
    }
}
