/*
 * Drives the loading indicator and error reporting of an SSOWebView. Starting a page shows its
 * progress bar. A finished page, a load error or an SSL error cancels the pending timeout task and
 * hides the bar. The two error paths also report once to the view's resultCallback and then clear
 * it. Other WebViews get the default behaviour, apart from cache clearing and SSL cancellation.
 */
package tid.sktelecom.ssolib.http;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import tid.sktelecom.ssolib.common.DefaultConstants;
import tid.sktelecom.ssolib.common.SsoLog;

/**
 * WebView Client 모듈
 */
class SsoWebViewClient extends WebViewClient {

    @Override
    public void onLoadResource(WebView webView, String url) {
        super.onLoadResource(webView, url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // The SSOWebView fields timeoutHandler, timeoutTask, progressBar and resultCallback are
        // read directly and may each be null, so every use is guarded.
        if (view instanceof SSOWebView) {
            SSOWebView mWebView = (SSOWebView) view;

            //webview timeout 해제
            if (mWebView.timeoutHandler != null) {
                SsoLog.debug("remove handler runnable");
                // Removing the task keeps the timeout from firing after the page has loaded; if
                // the task was never posted, this does nothing.
                mWebView.timeoutHandler.removeCallbacks(mWebView.timeoutTask);
            }

            //프로그레스바 숨기기
            ProgressBar progressBar = mWebView.progressBar;
            if (progressBar != null) {
                // Progress is reset to zero so the bar starts empty when the next page shows it
                // again.
                progressBar.setProgress(0);
                mWebView.progressBar.setVisibility(View.INVISIBLE);
            }
        }

        // Clears the cache, including disk files, after every finished page and for any WebView,
        // so the next load comes from the network.
        view.clearCache(true);
        super.onPageFinished(view, url);
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap favicon) {
        if (webView instanceof SSOWebView) {
            final SSOWebView mWebView = (SSOWebView) webView;

            //프로그레스바 표시
            ProgressBar progressBar = mWebView.progressBar;
            if (progressBar != null) {
                // Only visibility changes here; progress keeps the value onPageFinished reset it
                // to.
                progressBar.setVisibility(View.VISIBLE);
            }
        }
        super.onPageStarted(webView, url, favicon);
    }

    @Override
    public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        if (webView instanceof SSOWebView) {
            final SSOWebView mWebView = (SSOWebView) webView;

            //webview timeout 해제
            if (mWebView.timeoutHandler != null) {
                SsoLog.debug("remove handler runnable");
                mWebView.timeoutHandler.removeCallbacks(mWebView.timeoutTask);
            }

            //프로그레스바 숨기기
            ProgressBar progressBar = mWebView.progressBar;
            if (progressBar != null) {
                progressBar.setVisibility(View.INVISIBLE);
            }

            SSOWebView.OnResultCallback resultCallback = mWebView.resultCallback;
            if (resultCallback != null) {
                resultCallback.onError(DefaultConstants.WebViewProcessType.WEBVIEW_MAIN_CONNECTION_ERROR, new Exception(description), failingUrl);
                // Clearing the callback means the caller is told only once, even if more errors
                // arrive for the same load; stopLoading then halts the failed page.
                mWebView.resultCallback = null;
                webView.stopLoading();
            }
        }

        super.onReceivedError(webView, errorCode, description, failingUrl);
        SsoLog.debug("errorCode=" + errorCode + ", description=" + description + ", failingUrl=" + failingUrl);
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView webView, HttpAuthHandler httpAuthHandler, String host, String realm) {
        super.onReceivedHttpAuthRequest(webView, httpAuthHandler, host, realm);
    }

    @Override
    public void onReceivedLoginRequest(WebView webView, String realm, String account, String args) {
        super.onReceivedLoginRequest(webView, realm, account, args);
    }

    @Override
    public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
        if (webView instanceof SSOWebView) {
            SSOWebView mWebView = (SSOWebView) webView;

            //webview timeout 해제
            if (mWebView.timeoutHandler != null) {
                SsoLog.debug("remove handler runnable");
                mWebView.timeoutHandler.removeCallbacks(mWebView.timeoutTask);
            }

            //프로그레스바 숨기기
            ProgressBar progressBar = mWebView.progressBar;
            if (progressBar != null) {
                progressBar.setVisibility(View.INVISIBLE);
            }

            if (mWebView.resultCallback != null) {
                // Unlike the connection error path, no failing URL is passed for an SSL error.
                mWebView.resultCallback.onError(DefaultConstants.WebViewProcessType.WEBVIEW_MAIN_SSL_VERIFY_FAIL, new Exception("onReceivedSslError"), null);
                mWebView.resultCallback = null;
            }
        }
        // Cancelling refuses the certificate and aborts the load for every WebView, SSOWebView or
        // not; the super method is not called.
        sslErrorHandler.cancel();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        return super.shouldOverrideUrlLoading(webView, url);
    }
}
