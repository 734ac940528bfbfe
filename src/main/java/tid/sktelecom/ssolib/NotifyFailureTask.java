/*
 * Hands SSOInterface's stored last result to the sync thread's callback on the main looper after a
 * login fails off the main thread.
 */
package tid.sktelecom.ssolib;

class NotifyFailureTask implements Runnable {

	final SyncStatusListener listener;

	NotifyFailureTask(final SyncStatusListener listener) {
		this.listener = listener;
	}

	@Override
	public void run() {
		SSOInterface.notifyResult(listener.thread.callback);
	}
}
