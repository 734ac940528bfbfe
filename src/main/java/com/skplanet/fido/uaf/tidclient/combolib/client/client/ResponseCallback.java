package com.skplanet.fido.uaf.tidclient.combolib.client.client;

import java.util.List;
import java.util.Map;

/**
 * Result of a UrlFetcher request. onResponse gets every HTTP answer and by default passes 2xx to
 * onSuccess and the rest to onFailure; onError gets transport failures.
 */
public abstract class ResponseCallback {
    public static final String TAG = "ResponseCallback";

    public void onResponse(int statusCode, Map<String, List<String>> headers, byte[] content) {
        if (statusCode >= 200 && statusCode < 300) {
            onSuccess(statusCode, headers, content);
        } else {
            onFailure(statusCode, headers, content);
        }
    }

    public void onSuccess(int statusCode, Map<String, List<String>> headers, byte[] response) {
    }

    public void onFailure(int statusCode, Map<String, List<String>> headers, byte[] content) {
    }

    public void onError(Throwable error) {
    }
}
