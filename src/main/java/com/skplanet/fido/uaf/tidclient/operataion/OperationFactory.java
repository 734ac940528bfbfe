/*
 * Static factory for the operations. Their constructors are package-private, so code outside this
 * package creates them only through these methods.
 */
package com.skplanet.fido.uaf.tidclient.operataion;

import android.app.Activity;

/**
 * Asynchronous operation factory.
 */
public final class OperationFactory {

	/**
	 * Creates Discover operation.
	 */
	public static Operation newDiscover(Activity activity, OperationCallback callback, boolean explicit) {
		return new DiscoverOperation(activity, callback, explicit);
	}

	/**
	 * Creates Notify operation.
	 */
	public static Operation newNotify(Activity activity, String message, int responseCode, boolean explicit) {
		return new NotifyOperation(activity, message, responseCode, explicit);
	}

	/**
	 * Creates Authenticate operation.
	 */
	public static Operation newAuthenticate(Activity activity, String message, OperationCallback callback, boolean explicit) {
		// Returned as Operation, so setOrigin needs a cast to AuthenticateOperation.
		return new AuthenticateOperation(activity, message, callback, explicit);
	}

	/**
	 * Creates Deregister operation.
	 */
	public static DeregisterOperation newDeregister(Activity activity, String message, String channelBindings, OperationCallback callback, boolean explicit) {
		// Returns the concrete type, unlike the other methods, so callers can chain setFidoType,
		// setUserName and setNextFidoType before execute.
		return new DeregisterOperation(activity, message, channelBindings, callback, explicit);
	}
}
