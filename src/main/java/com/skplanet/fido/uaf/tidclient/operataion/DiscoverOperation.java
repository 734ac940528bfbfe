/*
 * Discovery operation that sends no message and, on success, passes the reply's discoveryData
 * extra to the callback's onComplete.
 */
package com.skplanet.fido.uaf.tidclient.operataion;

import android.app.Activity;
import android.content.Intent;

import com.skplanet.fido.uaf.tidclient.UafIntentType;

/**
 * Asynchronous UAF module Discover operation.
 */
public class DiscoverOperation extends AbstractOperation {

	private static final String logTag = "b";
	
	DiscoverOperation(Activity activity, OperationCallback callback,
			boolean explicit) {
		super(activity, 0, explicit);
		setOperationCallback(callback);
	}

	@Override
	protected String getTag() {
		return logTag;
	}
	
	@Override
	protected String getUafIntentType() {
		return UafIntentType.valueOf(1);
	}

	@Override
	protected void handleSuccess(Intent intent) {
		// If the extra is missing, onComplete receives null.
		invokeOnComplete(intent.getStringExtra("discoveryData"));
	}
}
