/*
 * Shows a web page in a WebView and turns a JSON message posted by that page into this activity's
 * result. onCreate inflates the layout, wires the close button and configures the WebView, which
 * registers the script bridge as "rpclient". It then reads the URL, an optional cookie and a
 * pass-through value from the launching intent, sets the cookie for the URL's host and loads the
 * page. The bridge's postMessage finishes the activity with RESULT_OK for the "code" and
 * "accessToken" types and with RESULT_CANCELED for any other type or bad JSON; the close button
 * also cancels.
 */
package com.skplanet.fido.uaf.tidclient.scenes;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.skplanet.fido.uaf.tidclient.util.DebugLog;
import com.skplanet.fido.uaf.tidclient.util.JsonUtils;
import com.skplanet.fido.uaf.tidclient.util.LoggingActivity;

import org.json.JSONException;
import org.json.JSONObject;

import tid.sktelecom.ssolib.R;

public class RpCustomWebActivity extends LoggingActivity
{
	private static final String TAG = RpCustomWebActivity.class.getSimpleName();
	
	/**
	 * Assigned in initViews; configureWebView and onCreate dereference it, so initViews must run
	 * first.
	 */
	private WebView webView;
	/**
	 * Only assigned when the intent carries a non-empty cookie; otherwise it stays null.
	 */
	private CookieManager cookieManager;
	
	/**
	 * Copied from INTENT_FIDO_RESULT in onCreate and put back unchanged into every result intent
	 * the bridge builds; null when the extra is absent.
	 */
	private String fidoResult;
	
	/**
	 * initalize layouts
	 */
	private void initViews()
	{
		webView = (WebView)findViewById(R.id.webview);
		// Closing cancels without a data intent, so the caller sees RESULT_CANCELED with null
		// data.
		findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}
	
	/**
	 * JavaScript bridge exposed to the page as "rpclient"
	 */
	private class WebMessageBridge {
		WebMessageBridge() {
		}

		/**
		 * Expects a JSON object with a "functionType" key; for example
		 * {"functionType":"code","code":"abc"} finishes with RESULT_OK and extras
		 * INTENT_WEB_CALLBACK_TYPE "code", INTENT_WEB_CALLBACK_CODE "abc" and INTENT_FIDO_RESULT.
		 */
		@JavascriptInterface
		public void postMessage(String message)
		{
			DebugLog.logChunked(TAG, "postMessage : " + message);
			try {
				JSONObject params = new JSONObject(message);
				String functionType = JsonUtils.getStringValue(params, "functionType");
				Intent result = new Intent();
				// Type and fidoResult go in before branching, so even an unknown-type cancel
				// returns them to the caller.
				result.putExtra("INTENT_WEB_CALLBACK_TYPE", functionType);
				// extra param : fidoResult
				result.putExtra("INTENT_FIDO_RESULT", fidoResult);

				// TextUtils.equals is case-sensitive and a null type matches neither branch, so
				// "Code" or a missing key ends in the cancel path.
				if(TextUtils.equals(functionType, "code"))
				{
					result.putExtra("INTENT_WEB_CALLBACK_CODE", JsonUtils.getStringValue(params, "code"));
				}
				else if(TextUtils.equals(functionType, "accessToken"))
				{
					String accessToken = JsonUtils.getStringValue(params, "accessToken");
					String clientId = JsonUtils.getStringValue(params, "clientId");
					String sub = JsonUtils.getStringValue(params, "sub");
					String channelId = JsonUtils.getStringValue(params, "channelId");

					result.putExtra("INTENT_WEB_CALLBACK_ACCESS_TOKEN", accessToken);
					result.putExtra("INTENT_WEB_CALLBACK_CLIENT_ID", clientId);
					result.putExtra("INTENT_WEB_CALLBACK_SUB", sub);
					result.putExtra("INTENT_WEB_CALLBACK_CHANNEL_ID", channelId);
				}
				else
				{
					// Unlike the JSON failure below, this cancel still delivers the intent,
					// letting the caller read which type was sent.
					setResult(RESULT_CANCELED, result);
					finish();
					return;
				}

				setResult(RESULT_OK, result);
				finish();
			} catch (JSONException e) {
				DebugLog.logPrefixedError(TAG, "JSONException : " + e.getMessage());
				// Malformed JSON cancels with no data intent at all.
				setResult(RESULT_CANCELED);
				finish();
			}
		}
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void configureWebView()
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			// Remote content debugging is turned on only when the app is built debuggable; the
			// static call exists from KITKAT on.
			WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
		}
		
		// Needed for the page's script to reach rpclient.postMessage.
		webView.getSettings().setJavaScriptEnabled(true); // java script enable
		webView.getSettings().setSaveFormData(false);
		webView.getSettings().setSavePassword(false);
		webView.getSettings().setAllowFileAccess(false);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setAppCacheEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		// Every load goes to the network instead of the HTTP cache.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { 
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW); 
		}
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			webView.getSettings().setTextZoom(100);
		
		// Only logs page start and finish; with a client set and no override, links load inside
		// this WebView.
		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onPageFinished(WebView view, String url)
			{
				super.onPageFinished(view, url);
				DebugLog.logChunked(TAG, "onPageFinish : " + url);
			}
			
		    @Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
		    {
				super.onPageStarted(view, url, favicon);
				DebugLog.logChunked(TAG, "onPageStart : " + url);
			}
		});
		
		webView.setWebChromeClient(new WebChromeClient() {});
		
		// The page calls this as rpclient.postMessage(jsonString).
		webView.addJavascriptInterface(new WebMessageBridge(), "rpclient");
	}
	
	@Override
	public void onBackPressed()
	{
		// Back first walks the WebView history; the activity closes only when there is nothing to
		// go back to.
		if (webView == null || !webView.canGoBack()) {
			super.onBackPressed();
		} else {
			webView.goBack();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_in_web);
		
		initViews();
		
		configureWebView();
		
		// Runs after the WebView is already configured.
		if(getIntent() == null)
		{
			finish();
			return;
		}
		
		String url = getIntent().getStringExtra("INTENT_URL");
		String cookie = getIntent().getStringExtra("INTENT_COOKIE");
		fidoResult = getIntent().getStringExtra("INTENT_FIDO_RESULT");
		
		String host = Uri.parse(url).getHost();
		
		if(!TextUtils.isEmpty(cookie))
		{
			cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptCookie(true);
			cookieManager.setCookie(host, cookie);
			// The cookie is persisted before loading: CookieSyncManager.sync below LOLLIPOP,
			// CookieManager.flush from LOLLIPOP on.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				CookieSyncManager.createInstance(this).sync();
			} else {
				CookieManager.getInstance().flush();
			}
		}
		
		// Loaded after the cookie step so the first request can carry it.
		webView.loadUrl(url);
	}
}
