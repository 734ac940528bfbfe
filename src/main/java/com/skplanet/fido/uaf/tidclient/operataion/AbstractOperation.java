/*
 * Builds and launches the FIDO operation intent shared by the concrete operations, and turns the
 * returned activity result into a callback. A constructor chain creates the intent and adds
 * extras, and subclass setters may add more. execute then launches the intent with the stored
 * request code. setResult checks the reply before calling handleSuccess or passing an error code
 * to the registered OperationCallback. Subclasses that expect a result must override
 * getUafIntentType and handleSuccess, because the base versions throw.
 */
package com.skplanet.fido.uaf.tidclient.operataion;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.skplanet.fido.uaf.tidclient.UafIntentType;
import com.skplanet.fido.uaf.tidclient.combolib.authenticator.authenticator.AuthenticatorStatus;
import com.skplanet.fido.uaf.tidclient.util.DebugLog;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Abstract class for Operations.
 */
abstract class AbstractOperation implements Operation {

	/**
	 * Fully qualified activity class that the intent is pinned to.
	 */
	private static final String SKP_FIDO_COMBO_CLASS_NAME = "com.skplanet.fido.uaf.tidclient.combolib.ComboActivity";

	/**
	 * getTag runs here during superclass construction, before subclass instance fields are set, so
	 * overrides must return constants such as static final strings.
	 */
	private String TAG = getTag();
	protected Activity mActivity;
	protected Intent mIntent;

	private OperationCallback mOperationCallback;
	private int mRequestCode;

	/*
	 * Constructor for abstract class of Operations.
	 */
	AbstractOperation(Activity activity, int uafIntentType, boolean explicit) {
		this.mActivity = activity;

		mIntent = new Intent("org.fidoalliance.intent.FIDO_OPERATION");
		mIntent.setType("application/fido.uaf_client+json");

		// setClassName with a Context resolves the class inside that context's own package, so the
		// intent targets this activity bundled in the host app rather than any installed FIDO
		// client.
		mIntent.setClassName(mActivity, SKP_FIDO_COMBO_CLASS_NAME);
		
		mIntent.putExtra("UAFIntentType",
				UafIntentType.valueOf(uafIntentType));
	}

	AbstractOperation(Activity activity, int uafIntentType, String message,
			boolean explicit) {
		this(activity, uafIntentType, explicit);
		mIntent.putExtra("message", message);
	}

	AbstractOperation(Activity activity, int uafIntentType, String message,
			String channelBindings, boolean explicit) {
		this(activity, uafIntentType, message, explicit);
		mIntent.putExtra("channelBindings", channelBindings);
		
	}

	AbstractOperation(Activity activity, int uafIntentType, String message,
			int responseCode, boolean explicit) {
		this(activity, uafIntentType, message, explicit);
		// Stored as a short extra, so codes outside -32768..32767 wrap, e.g. 70000 becomes 4464.
		mIntent.putExtra("responseCode", (short) responseCode);
	}

	/*
	 * Return error code return from SKP FIDO client.
	 */
	private int getErrorCode(Intent intentData) {
		if (intentData == null) {
			DebugLog.logVerbose(TAG, "Intent data is null");
			return AuthenticatorStatus.ERR_UNKNOWN.getCode();
		}
		// The reply must echo the UAFIntentType this operation expects and carry a non-empty
		// componentName; any failed check yields ERR_UNKNOWN rather than the reply's own code.
		String uafIntentType = intentData.getStringExtra("UAFIntentType");
		if (uafIntentType == null || !uafIntentType.equals(getUafIntentType())) {
			DebugLog.logChunked(TAG, "UafIntentType is null or received UafIntentType differs from request");
			return AuthenticatorStatus.ERR_UNKNOWN.getCode();
		}
		String componentName = intentData.getStringExtra("componentName");
		if (componentName == null || componentName.equals("")) {
			DebugLog.logChunked(TAG, "Invalid component name of FIDO Client");
			return AuthenticatorStatus.ERR_UNKNOWN.getCode();
		}
		
		// A reply that passes the checks but lacks errorCode also counts as ERR_UNKNOWN.
		return intentData.getIntExtra("errorCode", AuthenticatorStatus.ERR_UNKNOWN.getCode());
	}

	private List<ResolveInfo> getListOfInstalledFIDOClient() {
		return mActivity.getPackageManager().queryIntentActivities(mIntent, PackageManager.MATCH_DEFAULT_ONLY);
	}

	private ComponentName getSelectedFIDOClientComponentName() {
		ComponentName componentName = null;
		
		List<ResolveInfo> resolveList = getListOfInstalledFIDOClient();

		// The first resolved FIDO client is taken
		if (resolveList.size() > 0) {
			ResolveInfo resolveInfo = resolveList.get(0);
			ActivityInfo activityInfo = resolveInfo.activityInfo;
			DebugLog.logChunked(TAG, "Package Name: " + activityInfo.packageName);
			DebugLog.logChunked(TAG, "Name: " + activityInfo.name);
			componentName = new ComponentName(activityInfo.packageName, activityInfo.name);
		}
		return componentName;
	}

	@Override
	public boolean execute() {
		try {
			// Uses the code from setRequestCode, or 0 if it was never set; returns false only when
			// no activity can handle the intent.
			mActivity.startActivityForResult(mIntent, mRequestCode);
		} catch (ActivityNotFoundException e) {
			return false;
		}
		return true;
	}

	@Override
	public Operation setRequestCode(int requestCode) {
		this.mRequestCode = requestCode;
		return this;
	}

	/**
	 * Takes the same arguments as Activity.onActivityResult. Success needs both an OK error code
	 * and RESULT_OK; if either fails, the error code goes to onError, e.g. RESULT_CANCELED with an
	 * OK code still goes to invokeOnError.
	 */
	@Override
	public void setResult(int requestCode, int resultCode, Intent intentData) {
		DebugLog.logVerbose(TAG, "setResult requestCode: " + requestCode
				+ ", resultCode: " + resultCode + ", IntentData: ");
		dumpIntent(intentData);
		int errorCode = getErrorCode(intentData);

		if (AuthenticatorStatus.OK.getCode() == errorCode
				&& Activity.RESULT_OK == resultCode) {
			handleSuccess(intentData);
		} else {
			invokeOnError(errorCode);
		}
	}

	public void dumpIntent(Intent intent) {
		// Logs nothing when the intent or its extras are null.
		Bundle bundle = intent != null ? intent.getExtras() : null;
		if (bundle != null) {
			Set<String> keySet = bundle.keySet();
			Iterator<String> iter = keySet.iterator();
			DebugLog.logVerbose(TAG, "Dumping Intent start");
			while (iter.hasNext()) {
				String key = iter.next();
				DebugLog.logVerbose(TAG, "[" + key + "=" + bundle.get(key) + "]");
			}
			DebugLog.logVerbose(TAG, "Dumping Intent end");
		}
	}

	/* Getter or Setter of implementation class */
	protected abstract String getTag();

	protected String getUafIntentType() {
		throw new UnsupportedOperationException();
	}

	protected void handleSuccess(Intent intent) {
		throw new UnsupportedOperationException();
	}

	/*
	 * Invoked when operation is succeed.
	 */
	protected void invokeOnComplete(String message) {
		// Requires setOperationCallback first; with no callback this and invokeOnError throw
		// NullPointerException.
		mOperationCallback.onComplete(message);
	}

	/*
	 * Invoked when error occurred in operation.
	 */
	protected void invokeOnError(int errorCode) {
		mOperationCallback.onError(errorCode);
	}

	/*
	 * Register operation callback when error occurred or done processing.
	 */
	protected void setOperationCallback(OperationCallback operationCallback) {
		mOperationCallback = operationCallback;
	}
}
