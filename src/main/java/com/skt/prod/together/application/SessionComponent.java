package com.skt.prod.together.application;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Made once by the Application (getSessionComponent). The call screen opens its debug panel only
 * when this reports it available, which is in a debuggable build.
 */
public class SessionComponent {
    private final boolean available;

    public SessionComponent(Context context) {
        available = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public boolean isAvailable() {
        return available;
    }
}
