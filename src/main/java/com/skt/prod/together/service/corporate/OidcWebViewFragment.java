/*
 * Shows the login page in a WebView and hands each finished page URL to the corporate client of
 * ZalviTiaClientManager. loadAuthorizeUrl turns AuthorizeParams into the authorize URL with its
 * query parameters and loads it through setUrl. JavaScript and pop-up windows are enabled, and
 * each pop-up opens in a separate WebView inside a dialog. Caching is turned off, so pages are
 * fetched from the network on every load.
 */
package com.skt.prod.together.service.corporate;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.skt.prod.together.R;
import com.skt.prod.together.activity.view.WebViewFragment;
import com.skt.prod.together.service.ZalviTiaClientManager;
import com.skt.trtc.TrtcLog;

import java.util.HashMap;

@SuppressLint("SetJavaScriptEnabled")
public class OidcWebViewFragment extends WebViewFragment {

    /**
     * Only finished pages are forwarded, and each URL is passed on unchanged; loading itself is
     * left to WebView's default handling.
     */
    private final WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            TrtcLog.debug("OidcWebViewFragment", "url: " + url);
            ZalviTiaClientManager.getInstance().getCorporateClient().onUrlLoaded(url);
        }
    };

    private final WebChromeClient webChromeClient = new WebChromeClient() {

        // Handles window.open requests, which only arrive because multiple windows are enabled. A
        // new WebView with the same JavaScript settings is shown in a dialog and handed back to
        // the opener through the WebViewTransport in resultMsg. Returning true tells WebView the
        // window was created.
        @Override
        public boolean onCreateWindow(final WebView webView, boolean isDialog, boolean isUserGesture, final Message resultMsg) {
            TrtcLog.debug("OidcWebViewFragment", "webView: " + webView);

            WebView newWebView = new WebView(webView.getContext());
            WebSettings webSettings = newWebView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            webSettings.setSupportMultipleWindows(true);

            final Dialog parameter = new Dialog(webView.getContext(), R.style.Dialog);
            parameter.setContentView(newWebView);
            parameter.show();

            // A plain WebViewClient keeps the pop-up's navigation inside the new view, and its
            // pages are not forwarded to onUrlLoaded.
            newWebView.setWebViewClient(new WebViewClient());
            newWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onCloseWindow(WebView window) {
                    // Dismissing the dialog is how a window.close from the pop-up page removes it.
                    parameter.dismiss();
                }
            });

            ((WebView.WebViewTransport) resultMsg.obj).setWebView(newWebView);
            // setWebView must run before sendToTarget, which delivers the new view to the opener.
            resultMsg.sendToTarget();

            return true;
        }


    };

    /**
     * After the base setup, hides the header and enables JavaScript and multiple windows, which
     * onCreateWindow needs. It then turns off caching and installs both clients, replacing any set
     * earlier.
     */
    @Override
    protected void initView() {
        super.initView();

        setHeaderVisibility(View.GONE);

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setAppCacheEnabled(false);

        mWebView.setWebChromeClient(webChromeClient);
        mWebView.setWebViewClient(webViewClient);
    }

    /**
     * Replaces the base listener setup with a single step that hides the back control.
     */
    @Override
    public void setupListeners() {
        setBackVisibility(View.GONE);
    }

    /**
     * Query order is client_id, response_type, scope, redirect_uri, nonce, state, then the extras.
     * Uri.Builder encodes each value, and a null extraParams adds nothing.
     */
    public void loadAuthorizeUrl(AuthorizeParams params) {
        Uri.Builder builder = Uri.parse(params.authorizeUrl).buildUpon()
                .appendQueryParameter("client_id", params.clientId)
                .appendQueryParameter("response_type", params.responseType)
                .appendQueryParameter("scope", params.scope)
                .appendQueryParameter("redirect_uri", params.redirectUri)
                .appendQueryParameter("nonce", params.nonce)
                .appendQueryParameter("state", params.state);

        Uri uri = builder.build();
        if (params.extraParams != null) {
            for (String key : params.extraParams.keySet()) {
                // Each extra key rebuilds the Uri. A key that is already present is appended a
                // second time rather than replaced, and HashMap iteration decides the order of the
                // extras.
                uri = uri.buildUpon().appendQueryParameter(key, params.extraParams.get(key)).build();
            }
        }

        setUrl(uri.toString());
    }

    /**
     * Holds the values loadAuthorizeUrl puts into the query: authorizeUrl is the base, redirectUri
     * goes out as redirect_uri, and extraParams may be null.
     */
    public static class AuthorizeParams {
        public String authorizeUrl;
        public String clientId;
        public String responseType;
        public String scope;
        public String redirectUri;
        public String nonce;
        public String state;
        public HashMap<String, String> extraParams;
    }
}
