/*
 * Receives sync status from the service connection that TokenSyncThread sets up, and acts only on
 * GET_3RD results (type 4). When the token store is empty it posts web view login to the main
 * looper; otherwise it runs internal SSO login with the stored tokens. Failures are recorded in
 * SSOInterface.lastResult and reported through notifyResult, always from the main looper.
 */
package tid.sktelecom.ssolib;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

import tid.sktelecom.ssolib.common.SsoLog;
import tid.sktelecom.ssolib.model.SSOToken;
import tid.sktelecom.ssolib.service.SyncDelegate;

/**
 * Listen the token synchronization
 */
class SyncStatusListener implements SyncDelegate {

	final SSOInterface ssoInterface;
	/**
	 * The posted tasks read context, OIDC params and callback through this thread reference.
	 */
	final TokenSyncHelper.TokenSyncThread thread;

	SyncStatusListener(final TokenSyncHelper.TokenSyncThread thread, final SSOInterface ssoInterface) {
		this.thread = thread;
		this.ssoInterface = ssoInterface;
	}

	@Override
	public void syncStatus(int syncType, boolean syncStatus, String[] value) {
		SsoLog.debug("SyncTokenTask syncType=" + syncType + ", Status=" + syncStatus + ", Value=" + value);

		// GET_3RD의 callback 처리 듣고 default로 ssoLogin을 실행한다.
		if (syncType == 4) {

			SsoLog.debug("_GET_3RD_, run internalSsoLogin after GET_3RD");

			// tokenBag check
			ArrayList<SSOToken> tokens = SSOInterface.getDBHandler(thread.context).getTokenList();
			if (tokens.size() == 0) {
				SsoLog.debug("_GET_3RD_, token list empty.... loginWithWebview");
				// Posted rather than run here, because this callback may arrive off the main
				// thread, as the looper check below handles.
				new Handler(Looper.getMainLooper()).post(new LoginWithWebviewTask(this));
			} else {
				SsoLog.debug("_GET_3RD_, token list not empty.... internalSsoLogin");
				SSOInterface.lastResult = ssoInterface.internalSsoLogin(thread.context, thread.oidcParams, tokens, thread.callback);

				if (SSOInterface.lastResult != ResultCode.COMMON_SUCCESS) {
					// Calls notifyResult directly when already on the main looper and otherwise
					// posts it, so the callback always runs on the main thread.
					if (Looper.myLooper() == Looper.getMainLooper()) {
						SSOInterface.notifyResult(thread.callback);
					} else {
						new Handler(Looper.getMainLooper()).post(new NotifyFailureTask(this));
					}
				}

			}
		}
	}
}
