/*
 * Watches navigation in the web view. URLs with the custom prefix are decoded, split into a path
 * and a query map and passed to the registered ZalviTiaClientSchemeInterface instead of being
 * loaded; all other URLs get the default handling. Page start and finish go to the PageListener,
 * and timeout errors go to its onReceivedErrorTimeout. Both listener fields are optional and are
 * set by the owning view.
 */
package com.eldanor.zalvitia.sdk.web;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.util2.Logger;
import app.util2.QueryParser;

import java.net.URLDecoder;
import java.util.Map;

public class ZalviTiaClientWebViewClient extends WebViewClient {

    private PageListener pageListener;
    private ZalviTiaClientSchemeInterface schemeInterface;

    /**
     * Returns true, which stops the WebView from loading the URL, whenever the URL starts with the
     * custom prefix. It returns false for any other URL.
     */
    private boolean shouldHandleScheme(String url) {
        try {
            // The switch has only a default branch. A null url throws a NullPointerException here,
            // and the catch turns that into false.
            switch (url) {
                default:
                    if (url.startsWith("meetusclient://")) {
                        // Keep literal plus signs from being decoded into spaces
                        String tUrl = url.replace("+", "%2B");
                        // Decoding after the replacement turns %2B back into a literal plus. For
                        // example, a+b%20c becomes a+b c instead of a b c.
                        tUrl = URLDecoder.decode(tUrl, "UTF-8");
                        handleZalviTiaClientScheme(tUrl);
                        return true;
                    }
                    break;
            }
        } catch (Exception e) {
            Logger.log("WebViewClient", "shouldHandleScheme error:" + e);
            // If decoding or the handler throws, a custom-scheme URL is still reported as handled,
            // so the WebView does not try to load it.
            return url != null && url.startsWith("meetusclient://");
        }

        return false;
    }

    /**
     * For example, the prefix followed by "send?param=x" gives the path "send"; QueryParser
     * receives that path and the whole remainder and builds the map.
     */
    private void handleZalviTiaClientScheme(String url) {
        Logger.log("WebViewClient", "handleZalviTiaClientScheme");

        // replaceAll takes a regular expression, and it removes every occurrence of the prefix,
        // not just the leading one.
        url = url.replaceAll("meetusclient://", "");
        Logger.log("WebViewClient", "handleZalviTiaClientScheme tUrl:" + url);

        // The map stays null when there is no "?", so a link such as close reaches the handler
        // with a null map.
        Map<String, String> paramMap = null;

        String tpUrl = url;
        if (tpUrl.contains("?")) {
            tpUrl = tpUrl.substring(0, tpUrl.indexOf("?"));
            paramMap = QueryParser.parseQueryParameters(tpUrl, url);
        }

        Logger.log("WebViewClient", "handleZalviTiaClientScheme path:" + tpUrl);

        if (schemeInterface != null) {
            schemeInterface.onZalviTiaClientScheme(tpUrl, paramMap);
        }
    }

    public void setSchemeInterface(ZalviTiaClientSchemeInterface schemeInterface) {
        this.schemeInterface = schemeInterface;
    }

    public void setPageListener(PageListener pageListener) {
        this.pageListener = pageListener;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Passed on without the URL, so the listener learns only that some page finished.
        if (pageListener != null) {
            pageListener.onPageFinished();
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (pageListener != null) {
            pageListener.onPageStarted();
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Logger.log("WebViewClient", "onReceivedError");

        Logger.log("WebViewClient", "onReceivedError errorCode:" + errorCode);
        Logger.log("WebViewClient", "onReceivedError description:" + description);
        Logger.log("WebViewClient", "onReceivedError failingUrl:" + failingUrl);

        // This is the older error callback. Only a timeout is passed on; any other error is just
        // logged.
        if (errorCode == WebViewClient.ERROR_TIMEOUT) {
            try {
                if (pageListener != null) {
                    pageListener.onReceivedErrorTimeout();
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        Logger.log("WebViewClient", "onReceivedError M");
        try {
            int errorCode = error.getErrorCode();
            Logger.log("WebViewClient", "onReceivedError M errorCode:" + errorCode);
            Logger.log("WebViewClient", "onReceivedError M description:" + error.getDescription());
            Logger.log("WebViewClient", "onReceivedError M failingUrl:" + request.getUrl().toString());
            // This newer callback also fires for subresources, so only a main-frame timeout shows
            // the prompt; a timed-out image does not.
            if (errorCode == WebViewClient.ERROR_TIMEOUT && request.isForMainFrame()) {
                if (pageListener != null) {
                    pageListener.onReceivedErrorTimeout();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * The request-based overload used on API 24 and above; the string overload below serves older
     * versions. Returning true cancels the load.
     */
    @TargetApi(24)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

        try {
            Logger.log("WebViewClient", "shouldOverrideUrlLoading url:" + request.getUrl().toString());
            if (shouldHandleScheme(request.getUrl().toString())) {
                return true;
            }
        } catch (Exception e) {
        }

        // Non-scheme URLs, and failures while reading the request, fall back to the default
        // handling, which lets the WebView load the URL.
        return super.shouldOverrideUrlLoading(view, request);
    }

    /**
     * The string-based overload for older versions; it makes the same decision through
     * shouldHandleScheme.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        try {
            Logger.log("WebViewClient", "shouldOverrideUrlLoading url:" + url);
            if (shouldHandleScheme(url)) {
                return true;
            }
        } catch (Exception e) {
        }


        return super.shouldOverrideUrlLoading(view, url);
    }
}
