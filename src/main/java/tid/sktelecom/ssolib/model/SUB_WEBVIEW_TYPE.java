package tid.sktelecom.ssolib.model;

/**
 * What a web view command asks the host to do with its sub web view.
 */
public enum SUB_WEBVIEW_TYPE {
	OPEN_SUB_WEBVIEW,
	OPEN_SUB_POPUP,
	CLOSE_SUB_WEBVIEW,
	CLOSE_SUB_CALLBACK
}
