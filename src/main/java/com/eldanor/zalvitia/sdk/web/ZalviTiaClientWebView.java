/*
 * A RelativeLayout that wraps a WebView, a progress bar and a MessageView prompt, and passes
 * navigation calls through to the inner web view. When built, it inflates its layout, sets up the
 * web settings and installs a ZalviTiaClientWebViewClient with itself as the PageListener. After
 * that, a page start shows the progress bar, a finish hides it, and a reported timeout shows a
 * retry prompt. setZalviTiaClientSchemeInterface hands the host's handler to that client for
 * custom-scheme links. loadUrl keeps the last URL so reloadUrl and the retry button can load it
 * again.
 */
package com.eldanor.zalvitia.sdk.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import zalvitia.client.sdk.core.LayoutIds;
import zalvitia.client.ResourceIds;
import app.util2.Logger;

public class ZalviTiaClientWebView extends RelativeLayout implements PageListener {

    private WebView webView;
    private ProgressBar progressBar;
    private MessageView messageView;
    private ZalviTiaClientWebViewClient webViewClient;
    private ZalviTiaClientWebChromeClient chromeClient;

    /**
     * Set only through setActivity. If it is never set, the prompt's left button just hides the
     * prompt and finishes nothing.
     */
    private AppCompatActivity activity;

    /**
     * The last URL passed to loadUrl; it stays null until then.
     */
    private String url;

    public ZalviTiaClientWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initView(Context context, AttributeSet attrs) {

        View view = LayoutInflater.from(context).inflate(LayoutIds.meetusclient_view_meetusclient_web, this, true);
        webView = view.findViewById(ResourceIds.web_view);

        progressBar = view.findViewById(ResourceIds.progress_bar);
        messageView = view.findViewById(ResourceIds.message_view);

        LinearLayout horizontalLinear = view.findViewById(ResourceIds.horizontal_linear);
        View horizontalLeft = view.findViewById(ResourceIds.horizontal_left);
        View horizontalRight = view.findViewById(ResourceIds.horizontal_right);

        LinearLayout verticalLinear = view.findViewById(ResourceIds.vertical_linear);
        View verticalTop = view.findViewById(ResourceIds.vertical_top);
        View verticalBottom = view.findViewById(ResourceIds.vertical_bottom);

        webViewClient = new ZalviTiaClientWebViewClient();
        chromeClient = new ZalviTiaClientWebChromeClient();

        // The client reports page events back to this view. Without this call, the progress bar
        // and the retry prompt never change.
        webViewClient.setPageListener(this);

        WebSettings webViewSettings = webView.getSettings();
        // JavaScript, DOM storage and databases are turned on for loaded pages. File and content
        // access stay allowed, but pages loaded from file URLs may not read other files or other
        // origins.
        webViewSettings.setJavaScriptEnabled(true);
        webViewSettings.setAllowContentAccess(true);
        webViewSettings.setAllowFileAccess(true);
        webViewSettings.setAllowFileAccessFromFileURLs(false);
        webViewSettings.setAllowUniversalAccessFromFileURLs(false);
        webViewSettings.setDatabaseEnabled(true);
        webViewSettings.setUseWideViewPort(true);
        webViewSettings.setDomStorageEnabled(true);
        webViewSettings.setSupportZoom(true);

        webView.setDrawingCacheEnabled(false);
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);


        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(chromeClient);
    }

    @Override
    public void onPageStarted() {
        Logger.log(ZalviTiaClientWebView.class.getSimpleName(), "onPageStarted");
        // onPageStarted fires for each navigation, including the retry loads below, so the bar
        // reappears for each of them.
        progressBar.setVisibility(View.VISIBLE);

    }

    @Override
    public void onPageFinished() {
        Logger.log(ZalviTiaClientWebView.class.getSimpleName(), "onPageFinished");
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onReceivedErrorTimeout() {
        // The new Handler is bound to the calling thread's looper, which is the UI thread for
        // WebViewClient callbacks. The prompt is shown 300 ms later.
        Logger.log(ZalviTiaClientWebView.class.getSimpleName(), "onReceivedErrorTimeOut");
        // Ask the user whether to retry once the timeout has been reported
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Each timeout rebuilds the prompt and replaces its listener, so repeated timeouts
                // still leave only one listener. MessageView hides itself before either callback
                // runs.
                messageView
                        .setMessage("웹페이지에 연결할 수 없습니다.\n다시 시도하시겠습니까?.")
                        .setLeftButtonText("취소")
                        .setRightButtonText("확인")
                        .setListener(new MessageView.ButtonListener() {
                            @Override
                            public void onLeftClick() {
                                // Finishes the host only if setActivity was called; otherwise the
                                // prompt simply disappears.
                                if (activity != null) {
                                    activity.finish();
                                }
                            }

                            @Override
                            public void onRightClick() {

                                // If loadUrl was never called, this reloads whatever page is
                                // showing. Otherwise it loads the saved URL again through loadUrl,
                                // which stores it again.
                                if (TextUtils.isEmpty(url)) {
                                    reload();
                                } else {
                                    loadUrl(url);
                                }
                            }
                        })
                        .show();
            }
        }, 300);
    }

    /**
     * Returns false when there is no inner web view.
     */
    public boolean canGoBack() {
        if (webView != null) {
            return webView.canGoBack();
        }
        return false;
    }

    public int getProgress() {
        return webView.getProgress();
    }

    /**
     * Gives hosts the inner view so they can register JavaScript interfaces, as
     * ZalviTiaClientWebActivity does.
     */
    public WebView getWebView() {
        return webView;
    }

    public void goBack() {
        if (webView != null) {
            webView.goBack();
        }
    }

    /**
     * Loads the URL saved by loadUrl again, without logging or changing it. This differs from
     * reload, which reloads the page now shown, even one reached by following a link.
     */
    public void reloadUrl() {
        webView.loadUrl(url);
    }

    public void loadUrl(String url) {
        Logger.log(ZalviTiaClientWebView.class.getSimpleName(), "loadUrl url:" + url);
        // Stored before the null check, so the retry prompt has the URL even if the load is
        // skipped.
        this.url = url;
        if (webView != null) {
            webView.loadUrl(url);
        }
    }

    public void reload() {
        Logger.log(ZalviTiaClientWebView.class.getSimpleName(), "reload");
        if (webView != null) {
            webView.reload();
        }
    }

    public void stopLoading() {
        webView.stopLoading();
    }

    public void setActivity(AppCompatActivity activity) {
        this.activity = activity;
    }

    /**
     * The client calls this handler for custom-scheme links, so set it before loadUrl for links on
     * the first page to be handled.
     */
    public void setZalviTiaClientSchemeInterface(ZalviTiaClientSchemeInterface zalviTiaClientSchemeInterface) {
        if (webViewClient != null) {
            webViewClient.setSchemeInterface(zalviTiaClientSchemeInterface);
        }
    }
}
