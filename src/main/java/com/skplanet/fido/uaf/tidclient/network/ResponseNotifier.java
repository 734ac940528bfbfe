/*
 * Delivers a finished HTTP exchange to the request's callback on the main thread. Statuses from
 * 200 to 399 go to onResponse as an RpNetworkResponse. Every other status, including 1xx and 4xx
 * and above, goes to onFailure as an RpNetworkError carrying the code, body, headers and tag.
 */
package com.skplanet.fido.uaf.tidclient.network;

import com.skplanet.fido.uaf.tidclient.network.data.RpNetworkError;
import com.skplanet.fido.uaf.tidclient.network.data.RpNetworkResponse;

import java.util.Map;

class ResponseNotifier implements Runnable {

	final RequestTask requestTask;
	final int responseCode;
	final Map responseHeaders;
	final String responseBody;

	ResponseNotifier(final RequestTask requestTask, final int responseCode, final Map responseHeaders, final String responseBody) {
		this.requestTask = requestTask;
		this.responseCode = responseCode;
		this.responseHeaders = responseHeaders;
		this.responseBody = responseBody;
	}

	@Override
	public void run() {
		// A 302 counts as success here, so onResponse receives the Location value as its body. A
		// 404 goes to onFailure with the error-stream text as its body.
		if ((responseCode >= 200 && responseCode < 400)) {
			requestTask.callBack.onResponse(new RpNetworkResponse(responseCode, responseHeaders, responseBody, requestTask.tag));
		} else {
			RpNetworkError networkError = new RpNetworkError();
			networkError.setErrorCode(responseCode);
			networkError.setErrorBody(responseBody);
			networkError.setResponseHeader(responseHeaders);
			networkError.setTag(requestTask.tag);
			requestTask.callBack.onFailure(networkError);
		}
	}
}
