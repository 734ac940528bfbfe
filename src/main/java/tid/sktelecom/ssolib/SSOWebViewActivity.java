package tid.sktelecom.ssolib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.skplanet.fido.uaf.tidclient.WebViewInterface;
import com.skplanet.fido.uaf.tidclient.uafmessage.transport.common.DeviceInfo;

import tid.sktelecom.ssolib.common.DefaultConstants.WebViewProcessType;
import tid.sktelecom.ssolib.http.SSOWebView;

/**
 * Hosts the SSO login page (authorize.do) in an SSOWebView. The page's answer through the
 * AndroidAppSSO bridge goes to SSOInterface's waiting web login: loginResult as "OK" with the
 * result JSON, closeWebView or the back key as "CANCEL", a load failure as "FAIL" and a
 * certificate failure as "SSL_VERIFY_FAIL". The activity then closes.
 * The page also reaches the FIDO client: the RP client's bridge rpclient (SSOWebView's
 * setFIDOJavascript) and the UAF client's uafclient (discover, checkPolicy), whose operations
 * answer to this activity.
 */
public class SSOWebViewActivity extends Activity implements SSOWebView.OnResultCallback {

	static final String EXTRA_URL = "url";

	private SSOWebView webView;
	private WebViewInterface fidoClient;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		webView = new SSOWebView(this, this);
		setContentView(webView);
		webView.setFIDOJavascript(this);
		webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
		fidoClient = WebViewInterface.getInstance(webView, this, DeviceInfo.getDeviceInfo().toJson(), null);
		webView.addJavascriptInterface(fidoClient, "uafclient");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		fidoClient.setResult(requestCode, resultCode, data);
	}

	private void answer(String resultCode, String result) {
		SSOInterface.ResponseListener listener = SSOInterface.webViewListener;
		SSOInterface.webViewListener = null;
		if (listener != null) {
			listener.onResult(resultCode, result);
		}
		finish();
	}

	@Override
	public void onBackPressed() {
		answer("CANCEL", null);
	}

	@Override
	protected void onDestroy() {
		if (!isChangingConfigurations() && SSOInterface.webViewListener != null) {
			answer("CANCEL", null);
		}
		super.onDestroy();
	}

	@Override
	public void onError(WebViewProcessType result, Throwable t, String url) {
		runOnUiThread(() -> answer(result == WebViewProcessType.WEBVIEW_MAIN_SSL_VERIFY_FAIL ? "SSL_VERIFY_FAIL" : "FAIL", null));
	}

	@Override
	public String onResult(WebViewProcessType result) {
		return "";
	}

	@Override
	public void onResult(WebViewProcessType result, String jsonResult) {
		if (result == WebViewProcessType.WEBVIEW_MAIN_LOGIN_RESULT) {
			runOnUiThread(() -> answer("OK", jsonResult));
		} else if (result == WebViewProcessType.WEBVIEW_MAIN_CLOSE) {
			runOnUiThread(() -> answer("CANCEL", null));
		}
	}

	@Override
	public void onResult(WebViewProcessType result, String originUrl, String jsonResult) {
	}
}
