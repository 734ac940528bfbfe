/*
 * Runs on the main looper after RequestTask hits an IOException. It turns the exception into an
 * RpNetworkError and delivers it to the request's callback through onFailure, tagged with the
 * request's tag.
 */
package com.skplanet.fido.uaf.tidclient.network;

import com.skplanet.fido.uaf.tidclient.network.data.RpNetworkError;

import java.io.IOException;

class IoExceptionNotifier implements Runnable {

	final RequestTask requestTask;
	final IOException exception;

	IoExceptionNotifier(final RequestTask requestTask, final IOException exception) {
		this.requestTask = requestTask;
		this.exception = exception;
	}

	@Override
	public void run() {
		RpNetworkError networkError = new RpNetworkError();
		// This fixed code 999 is set directly. MalformedUrlNotifier uses
		// AuthenticatorStatus.NETWORK_ERROR instead, so callers can tell the two failures apart by
		// code.
		networkError.setErrorCode(999);
		networkError.setErrorDetail(exception.getMessage());
		networkError.setErrorBody(exception.getLocalizedMessage());
		networkError.setTag(requestTask.tag);
		requestTask.callBack.onFailure(networkError);
	}
}
