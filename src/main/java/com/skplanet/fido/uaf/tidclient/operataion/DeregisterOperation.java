/*
 * Deregistration operation that sends the message and channel bindings to the FIDO client. The
 * caller can add FIDO type, user name, next type and origin as intent extras, and the reply's
 * message extra is delivered to onComplete.
 */
package com.skplanet.fido.uaf.tidclient.operataion;

import android.app.Activity;
import android.content.Intent;

import com.skplanet.fido.uaf.tidclient.RpClient;
import com.skplanet.fido.uaf.tidclient.UafIntentType;

/**
 * Asynchronous UAF module Deregister operation.
 */
public class DeregisterOperation extends AbstractOperation {

	private static final String logTag = "e";

	DeregisterOperation(Activity activity, String message,
			String channelBindings, OperationCallback callback, boolean explicit) {
		super(activity, 4, message, channelBindings, explicit);
		setOperationCallback(callback);
	}

	@Override
	protected String getTag() {
		return logTag;
	}

	@Override
	protected String getUafIntentType() {
		return UafIntentType.valueOf(5);
	}

	@Override
	protected void handleSuccess(Intent intent) {
		invokeOnComplete(intent.getStringExtra("message"));
	}

	/**
	 * These chainable setters write extras into the pending intent, so they take effect only if
	 * called before execute; a null fidoType throws NullPointerException.
	 */
	public DeregisterOperation setFidoType(RpClient.FidoType fidoType) {
		mIntent.putExtra("fidoType", fidoType.name());
		return this;
	}

	public DeregisterOperation setUserName(String userName) {
		mIntent.putExtra("userName", userName);
		return this;
	}

	/**
	 * A null type is sent as an empty string rather than left out.
	 */
	public DeregisterOperation setNextFidoType(RpClient.FidoType nextFidoType) {
		if (nextFidoType == null) {
			mIntent.putExtra("nextFidoType", "");
		} else {
			mIntent.putExtra("nextFidoType", nextFidoType.name());
		}
		return this;
	}

	public void setOrigin(String origin) {
		mIntent.putExtra("origin", origin);
	}
}
