/*
 * Reads one boolean flag from the app-private "PREFERENCE" shared preferences file on every call,
 * returning false when the key has never been written.
 */
package com.skt.prod.together.application;

import android.content.Context;
import android.content.SharedPreferences;

public class DebugViewPrefs {

    private Context context;

    DebugViewPrefs(Context context) {
        this.context = context;
    }

    public boolean isDebugViewEnabled() {
        SharedPreferences sharedPreferences = context.getSharedPreferences("PREFERENCE", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("KEY_ENABLE_DEBUG_VIEW_FOR_DURING_CALL", false);
    }
}
