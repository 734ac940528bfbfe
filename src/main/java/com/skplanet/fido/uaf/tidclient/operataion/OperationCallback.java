package com.skplanet.fido.uaf.tidclient.operataion;

/**
 * Outcome of an Operation.
 */
public interface OperationCallback {
    void onComplete(String message);

    void onError(int errorCode);
}
