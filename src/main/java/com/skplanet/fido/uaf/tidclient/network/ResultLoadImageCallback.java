/*
 * One callback reports an image load: success flag, HTTP status, bitmap and tag together.
 */
package com.skplanet.fido.uaf.tidclient.network;

import android.graphics.Bitmap;

/**
 * Result of ServerConnection.loadUrlImage.
 */
public interface ResultLoadImageCallback {
    void onResponse(boolean success, int statusCode, Bitmap bitmap, Object tag);
}
