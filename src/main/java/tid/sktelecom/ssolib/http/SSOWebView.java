/*
 * A WebView set up for sign-in pages: each constructor clears cached and saved state and installs
 * the SSO web and chrome clients. setCallback() or registerCallback() store an OnResultCallback,
 * arm a read timeout that reports to it, and expose a WebViewInterface to page script under the
 * name AndroidAppSSO. Page script then reaches the callback through that bridge.
 */
package tid.sktelecom.ssolib.http;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;
import android.widget.ProgressBar;

import com.skplanet.fido.uaf.tidclient.util.WebBridge;

import tid.sktelecom.ssolib.common.DefaultConstants;
import tid.sktelecom.ssolib.common.DefaultConstants.WebViewProcessType;
import tid.sktelecom.ssolib.common.SsoLog;

import static tid.sktelecom.ssolib.common.DefaultConstants.WebViewProcessType.WEBVIEW_MAIN_CONNECTION_ERROR;

public class SSOWebView extends WebView {

    public SSOWebView(Context context) {
        super(context);
        setupWebView(context,null);
    }

    public SSOWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupWebView(context,null);
    }

    public SSOWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupWebView(context,null);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SSOWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setupWebView(context,null);
    }

    public SSOWebView(Context context,OnResultCallback onResultCallback) {
        super(context);
        setupWebView(context,onResultCallback);
    }

    /**
     * Clears history, form data and cache and turns off caching and form saving, so no earlier
     * session's data shows up in this view. A failure is logged and skips the remaining settings,
     * but the callback is still registered below.
     */
    private void setupWebView(Context context,OnResultCallback onResultCallback) {
        setWebViewClient(new SsoWebViewClient());
        setWebChromeClient(new SSOWebChromeClient(context));
        try {
            clearHistory();
            clearFormData();
            clearCache(true);
            getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            getSettings().setSaveFormData(false);

            String userAgent = getSettings().getUserAgentString();
            int version = Build.VERSION.SDK_INT;
            // From API 23 the user agent gets the ";RpClient_aos" suffix; older versions keep the
            // stock string.
            if (version >= Build.VERSION_CODES.M) {
                userAgent = userAgent + ";RpClient_aos";
            }
            getSettings().setUserAgentString(userAgent);
            WebViewDatabase.getInstance(context).clearFormData();
            if (version >= Build.VERSION_CODES.LOLLIPOP) {
                CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);
            }

            // Pins text zoom at 100 percent on API 15 and above, so the system font size does not
            // rescale the page.
            if (version > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                getSettings().setTextZoom(100);
            }
        } catch (Exception e) {
            SsoLog.debug(e.getMessage());
        }
        // Only the callback constructor registers here, which also starts the timeout.
        if(onResultCallback!=null)
            setCallback(onResultCallback);
    }

    protected ProgressBar progressBar = null;

    protected OnResultCallback resultCallback = null;
    protected Handler timeoutHandler = null;
    protected Runnable timeoutTask = null;

    /**
     * When isFromClient is true, any pending timeout is removed and a new one fires after 2 ×
     * DefaultConstants.timeoutMillis. new Handler() binds to the calling thread's Looper, so this
     * must be called on a thread that has one, such as the main thread.
     */
    public void registerCallback(final OnResultCallback resultCallback,boolean isFromClient) {
        this.resultCallback = resultCallback;
        if(isFromClient){
            if (timeoutHandler != null && timeoutTask != null) {
                timeoutHandler.removeCallbacks(timeoutTask);
            }
            timeoutHandler = new Handler();
            timeoutTask = new Runnable() {
                @Override
                public void run() {
                    try {
                        SsoLog.debug("read timeout");
                        // reads the callback currently registered on the view
                        OnResultCallback currentCallback = SSOWebView.this.resultCallback;
                        if (currentCallback != null) {
                            currentCallback.onError(WEBVIEW_MAIN_CONNECTION_ERROR, new Exception("SSOWebView read timeout"),null);
                        }
                        // Stops whatever page is still loading once the timeout error is reported.
                        stopLoading();
                    }catch (Exception e){
                        SsoLog.error(e.getMessage());
                    }
                }
            };
            timeoutHandler.postDelayed(timeoutTask, DefaultConstants.timeoutMillis*2);
        }

        // JavaScript is enabled here rather than in setupWebView, so page script runs only once a
        // callback is registered.
        getSettings().setJavaScriptEnabled(true);
        // The anonymous listener captures the resultCallback parameter, which shadows the field,
        // so this bridge forwards to the callback given in this call; each call adds a new bridge
        // under the same name.
        addJavascriptInterface(new WebViewInterface(new WebViewInterface.OnResultFromServer() {
            @Override
            public String onResult(WebViewProcessType type) {
                return resultCallback.onResult(type);
            }

            @Override
            public void onResult(WebViewProcessType type,  String jsonResult) {
                resultCallback.onResult(type,jsonResult);
            }

            @Override
            public void onResult(WebViewProcessType result, String returnType, String originUrl) {
                // Arguments pass by position: openTask supplies the origin URL then the JSON
                // result, which arrive as OnResultCallback's originUrl and jsonResult.
                resultCallback.onResult(result, returnType, originUrl);
            }
        }), "AndroidAppSSO");
    }

    public void setCallback(final OnResultCallback callback) {
        registerCallback(callback,true);
    }

    /**
     * Exposes a bridge bound to this view and the given activity to page script as rpclient,
     * alongside the AndroidAppSSO bridge.
     */
    public void setFIDOJavascript(Activity activity){
        WebBridge fido = new WebBridge(this);
        fido.setActivity(activity);
        addJavascriptInterface(fido, "rpclient");
    }

    public void setProgressBar(ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    /**
     * In this class onError is raised by the read timeout; the onResult overloads match the three
     * WebViewInterface listener shapes, and the String-returning one supplies getGoogleAccount's
     * answer.
     */
    public interface OnResultCallback {
        void onError(WebViewProcessType result, Throwable t, String url);
        String onResult(WebViewProcessType result);
        void onResult(WebViewProcessType result,  String jsonResult);
        void onResult(WebViewProcessType result, String originUrl, String jsonResult);
    }
}
