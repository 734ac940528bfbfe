/*
 * Interprets a social-login web view command. "popupWebview" and "callbackWebview" set the
 * matching type, then parse a percent-encoded JSON result for login type, URL, title, success flag
 * and a comma-separated list of account apps. A popup whose login type is "naver" also gets the
 * matching account type and name and asks for a web view callback. Other command names are logged
 * and leave every field at its default.
 */
package tid.sktelecom.ssolib.model;

import tid.sktelecom.ssolib.common.SsoLog;

import android.net.Uri;

import org.json.JSONObject;



public class WebViewSocialLogin implements WebViewType {

    /** 소셜로그인 타입 */
    private String type;
    /** 소셜로그인 이메일 */
    private String email;
    /** 소셜로그인 isVerifiedEmail */
    private boolean isVerifiedEmail;
    /** 소셜로그인 auth_hash */
    private String authHash;
    /** 계정 앱의 연동 완료 여부 */
    private boolean success;
    /** 계정 앱 URL */
    private String accountUrl;
    /** 계정 앱 타이틀 */
    private String accountTitle;
    /** 연동 가능한 계정 Account Type */
    private String accountType;
    /** 연동 가능한 계정 이름 */
    private String accountName;
    /** WebViewType */
    private SUB_WEBVIEW_TYPE subWebViewType;
    /** 계정앱 callback 필요 여부 */
    private boolean shouldCallback;
    /** 계정앱 callback 메시지 값 */
    private String callbackResult;

    private String[] accountApp;

    private String loginType;

    public WebViewSocialLogin(String webViewType, String result) {

        if ("popupWebview".equals(webViewType)) {
            subWebViewType = SUB_WEBVIEW_TYPE.OPEN_SUB_POPUP;
        } else if("callbackWebview".equals(webViewType)) {
            subWebViewType = SUB_WEBVIEW_TYPE.CLOSE_SUB_CALLBACK;
            // Keeps the raw, still-encoded argument as the callback message; only the parsed
            // fields below come from the decoded text.
            this.callbackResult = result;
        } else {
            SsoLog.debug(SsoLog.getTag(), "not support webViewType");
            return;
        }

        // A parse failure is logged and ends reading at the failing key, so fields read before it
        // keep their values. A key absent from the JSON leaves its field null or false.
        String str = Uri.decode(result);
        try {
            //result값 json parsing
            JSONObject json = new JSONObject(str);

            if(json.has("loginType")){
                loginType = json.getString("loginType");
            }
            if(json.has("url")){
                accountUrl = json.getString("url");
            }
            if(json.has("title")){
                accountTitle = json.getString("title");
            }
            if(json.has("success")){
                success = json.getBoolean("success");
            }
            if(json.has("accountApp")){
                String accountAppStr = json.getString("accountApp");
                // Splits on commas with no trimming, so "a, b" gives ["a", " b"]; without this key
                // getAccountApp returns null.
                accountApp = accountAppStr.split(",");
            }
        } catch(Exception jp) {
            SsoLog.error(SsoLog.getTag(), jp.getMessage());
        }

        // Runs even when parsing failed, so a popup whose loginType was not read gets no account
        // type, no account name and no callback.
        if (subWebViewType == SUB_WEBVIEW_TYPE.OPEN_SUB_POPUP && WebViewSocialLogin.ACCOUNT_NAME_NAVER.equals(loginType)) {
            accountType = WebViewSocialLogin.ACCOUNT_TYPE_NAVER;
            accountName = WebViewSocialLogin.ACCOUNT_NAME_NAVER;
            shouldCallback = true;
        }
    }

    public static final String ACCOUNT_TYPE_NAVER = "com.nhn.android.naveraccount";
    public static final String ACCOUNT_NAME_NAVER = "naver";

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

    @Override
    public String[] getAccountApp() {
        return accountApp;
    }

    @Override
    public String getCallbackResult() {
        return callbackResult;
    }

    @Override
    public boolean getIsSuccess() {
        return success;
    }

    @Override
    public boolean shouldWebViewCallback() {
        return shouldCallback;
    }

    public String getType() {
        return type;
    }
}
