package tid.sktelecom.ssolib.http;

import android.content.Context;
import android.webkit.WebChromeClient;

/**
 * The chrome client of the SSO web view: the platform's handling of dialogs and progress.
 */
public class SSOWebChromeClient extends WebChromeClient {

	private final Context context;

	public SSOWebChromeClient(Context context) {
		this.context = context;
	}
}
