package tid.sktelecom.ssolib.service;

/**
 * Told when a token sync with the peer apps has ended.
 */
public interface SyncDelegate {
	void syncStatus(int syncType, boolean status, String[] value);
}
