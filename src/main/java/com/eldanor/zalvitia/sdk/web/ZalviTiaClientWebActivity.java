/*
 * Loads the URL from the "extra.url" intent extra in a ZalviTiaClientWebView and lets the page
 * close the activity in two ways. One is a custom-scheme link, which is routed to
 * onZalviTiaClientScheme. The other is a call to sendResult through a JavaScript object registered
 * under ClientConstants.tag. "finish" and "close" end the activity on either path; "login", which
 * only the JavaScript path handles, is parsed and logged.
 */
package com.eldanor.zalvitia.sdk.web;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import zalvitia.client.ClientConstants;
import zalvitia.client.sdk.core.LayoutIds;
import zalvitia.client.ResourceIds;
import app.model.login.LoginResult;
import app.ui.BaseActivity;
import app.util2.Logger;

import com.google.gson.Gson;

import java.util.Map;

public class ZalviTiaClientWebActivity extends BaseActivity implements ZalviTiaClientSchemeInterface {

    private String url;
    private ZalviTiaClientWebView webView2;

    @Override
    public void onZalviTiaClientScheme(String path, Map<String, String> paramMap) {

        if ("finish".equalsIgnoreCase(path)) {
            finish();
        } else if ("close".equalsIgnoreCase(path)) {
            finish();
        }
    }

    @SuppressLint("JavascriptInterface")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.meetusclient_activity_meetusclient_web);

        Intent intent = getIntent();
        // If the extra is missing, the null value is passed on to loadUrl unchanged.
        url = intent.getStringExtra("extra.url");

        webView2 = findViewById(ResourceIds.meetusclient_web_view);

        // Registered before the load, so links on the first page are already routed here.
        webView2.setZalviTiaClientSchemeInterface(this);

        // The page can call this activity's @JavascriptInterface methods under the name in
        // ClientConstants.tag. It is added before loadUrl because WebView exposes an added object
        // only from the next page load on.
        webView2.getWebView().addJavascriptInterface(this, ClientConstants.tag);

        webView2.loadUrl(url);
    }

    /**
     * WebView calls JavaScript bridge methods on its own background thread, not the UI thread, so
     * finish is called from that thread here.
     */
    @JavascriptInterface
    public void sendResult(String path, String param) {

        Logger.log("ZalviTiaClientWebActivity", "sendResult path:" + path);
        Logger.log("ZalviTiaClientWebActivity", "sendResult param:" + param);

        if ("close".equalsIgnoreCase(path)) {
            finish();
        } else if ("finish".equalsIgnoreCase(path)) {
            finish();
        } else if ("login".equalsIgnoreCase(path)) {
            // The login result is only parsed and written to the log; nothing keeps it.
            Gson gson = new Gson();
            LoginResult loginResult = gson.fromJson(param, LoginResult.class);
            Logger.log("ZalviTiaClientWebActivity", "loginInfo:\n");
            Logger.log("ZalviTiaClientWebActivity", loginResult.toString());
        }
    }


}
