/*
 * Authentication operation that passes the server message to the FIDO client intent, optionally
 * with an origin, and registers the caller's callback at construction.
 */
package com.skplanet.fido.uaf.tidclient.operataion;

import android.app.Activity;
import android.content.Intent;

import com.skplanet.fido.uaf.tidclient.UafIntentType;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator.AuthenticatorStatus;

/**
 * Asynchronous UAF module Authentication operation.
 */
public class AuthenticateOperation extends AbstractOperation {

	private static final String logTag = "a";

	AuthenticateOperation(Activity activity, String message,
			OperationCallback callback, boolean explicit) {
		super(activity, 2, message, explicit);
		setOperationCallback(callback);
	}

	/**
	 * Must be called before execute, since the extra only reaches the client when the intent is
	 * launched.
	 */
	public void setOrigin(String origin) {
		mIntent.putExtra("origin", origin);
	}

	@Override
	protected String getTag() {
		return logTag;
	}

	@Override
	protected String getUafIntentType() {
		return UafIntentType.valueOf(3);
	}


	@Override
	protected void handleSuccess(Intent intent) {
		invokeOnError((short) AuthenticatorStatus.OK.getCode());
	}
}
