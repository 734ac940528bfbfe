package tid.sktelecom.ssolib.model;

/**
 * A command from the login page to the web view host.
 */
public interface WebViewType {
	String getAccountTitle();

	String getAccountUrl();

	SUB_WEBVIEW_TYPE getWebViewType();

	String[] getAccountApp();

	String getCallbackResult();

	boolean getIsSuccess();

	boolean shouldWebViewCallback();
}
