/*
 * Writes every extra of an Intent to the debug log, one chunked line per key, between start and
 * end marker lines, under the tag from getTag.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.client.util;

import android.content.Intent;
import android.os.Bundle;

import com.skplanet.fido.uaf.tidclient.util.DebugLog;

import java.util.Iterator;
import java.util.Set;

public class IntentLogger {
  /**
   * Dump the extras of an intent to the log.
   */
  public static void logIntentExtras(Class cls, Intent out) {
    if (out == null) {
      return;
    }
    String tag = getTag(cls);
    Bundle bundle = out.getExtras();
    // A null intent, or one with no extras, logs nothing, not even the markers.
    if (bundle == null) {
      return;
    }
    Set<String> keys = bundle.keySet();
    Iterator<String> it = keys.iterator();
    DebugLog.logChunked(tag, "Dumping Intent start");
    while (it.hasNext()) {
      String key = it.next();
      DebugLog.logChunked(tag, "[" + key + "=" + bundle.get(key) + "]");
    }
    DebugLog.logChunked(tag, "Dumping Intent end");
  }

  /**
   * get logging tag
   */
  public static String getTag(Class cs) {
    // The class argument is unused, so every caller gets the same tag.
    return "SKPFIDOClient";
  }
}
