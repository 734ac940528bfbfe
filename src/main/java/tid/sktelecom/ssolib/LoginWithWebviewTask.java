/*
 * Runnable that SyncStatusListener posts to the main looper when no tokens are stored. It starts
 * web view login with service type "10" and the sync thread's OIDC params and callback.
 */
package tid.sktelecom.ssolib;

import tid.sktelecom.ssolib.model.LoginWithWebviewParam;

/**
 * Define the case where there is no token.
 */
class LoginWithWebviewTask implements Runnable {

	final SyncStatusListener listener;

	LoginWithWebviewTask(final SyncStatusListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		LoginWithWebviewParam loginParam = new LoginWithWebviewParam();
		loginParam.setServiceType("10");
		// lastResult is a static field shared with SyncStatusListener. Only a non-success result
		// is pushed to the callback here; success notifies nothing in this method.
		SSOInterface.lastResult = listener.ssoInterface.loginWithWebview(listener.thread.oidcParams, loginParam, listener.thread.callback);
		if (SSOInterface.lastResult != ResultCode.COMMON_SUCCESS) {
			SSOInterface.notifyResult(listener.thread.callback);
		}
	}
}
