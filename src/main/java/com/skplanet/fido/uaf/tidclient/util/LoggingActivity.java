/*
 * Base Activity that logs a warning-level line for each of the create, resume, pause and destroy
 * callbacks, after the superclass has handled it, tagged with the concrete subclass's simple name.
 */
package com.skplanet.fido.uaf.tidclient.util;

import android.app.Activity;
import android.os.Bundle;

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
