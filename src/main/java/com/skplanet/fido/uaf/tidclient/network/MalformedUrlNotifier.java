/*
 * Runs on the main looper after RequestTask fails to build a URL. It reports the failure to the
 * request's callback as an RpNetworkError carrying AuthenticatorStatus.NETWORK_ERROR's code, with
 * the exception's message as the detail and its toString as the body.
 */
package com.skplanet.fido.uaf.tidclient.network;

import com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator.AuthenticatorStatus;
import com.skplanet.fido.uaf.tidclient.network.data.RpNetworkError;

import java.net.MalformedURLException;

class MalformedUrlNotifier implements Runnable {

	final RequestTask requestTask;
	final MalformedURLException exception;

	MalformedUrlNotifier(final RequestTask requestTask, final MalformedURLException exception) {
		this.requestTask = requestTask;
		this.exception = exception;
	}

	@Override
	public void run() {
		RpNetworkError networkError = new RpNetworkError();
		networkError.setErrorCode(AuthenticatorStatus.NETWORK_ERROR.getCode());
		networkError.setErrorDetail(exception.getMessage());
		networkError.setErrorBody(exception.toString());
		requestTask.callBack.onFailure(networkError);
	}
}
