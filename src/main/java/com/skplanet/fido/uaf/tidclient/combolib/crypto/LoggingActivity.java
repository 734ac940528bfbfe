/*
 * Logs each onCreate, onResume, onPause and onDestroy at warning level, tagged with the runtime
 * subclass's simple name from getClass(), so activities that extend it log their lifecycle without
 * code of their own.
 */
package com.skplanet.fido.uaf.tidclient.combolib.crypto;

import android.app.Activity;
import android.os.Bundle;

import com.skplanet.fido.uaf.tidclient.util.DebugLog;

public class LoggingActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DebugLog.logWarning(getClass().getSimpleName(), " --- onCreate ---");
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		DebugLog.logWarning(getClass().getSimpleName(), " --- onDestroy ---");
	}
	@Override
	protected void onPause() {
		super.onPause();
		DebugLog.logWarning(getClass().getSimpleName(), " --- onPause ---");
	}
	@Override
	protected void onResume() {
		super.onResume();
		DebugLog.logWarning(getClass().getSimpleName(), " --- onResume ---");
	}

}
