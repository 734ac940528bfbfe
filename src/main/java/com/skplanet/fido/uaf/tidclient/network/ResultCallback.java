package com.skplanet.fido.uaf.tidclient.network;

import com.skplanet.fido.uaf.tidclient.network.data.RpNetworkError;
import com.skplanet.fido.uaf.tidclient.network.data.RpNetworkResponse;

/**
 * Result of a ServerConnection request, delivered on the main thread.
 */
public interface ResultCallback {
    void onResponse(RpNetworkResponse data);

    void onFailure(RpNetworkError reason);
}
