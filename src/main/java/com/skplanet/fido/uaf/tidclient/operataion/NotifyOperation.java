/*
 * Notify operation that sends a message and a short response code to the FIDO client without
 * expecting a result.
 */
package com.skplanet.fido.uaf.tidclient.operataion;

import android.app.Activity;
import android.content.ActivityNotFoundException;

/**
 * Asynchronous UAF module Notify operation.
 */
public class NotifyOperation extends AbstractOperation {
	private static final String logTag = "c";

	NotifyOperation(Activity activity, String message, int responseCode, boolean explicit) {
		super(activity, 6, message, responseCode, explicit);
	}

	/**
	 * Uses startActivity instead of startActivityForResult, so no reply comes back and no callback
	 * is registered.
	 */
	@Override
	public boolean execute() {
		try {
			mActivity.startActivity(mIntent);
		} catch (ActivityNotFoundException e) {
			return false;
		}
		return true;
	}

	@Override
	protected String getTag() {
		return logTag;
	}
}
