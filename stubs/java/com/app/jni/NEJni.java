package com.app.jni;

import android.content.Context;

/**
 * A plain stand-in for the native hook com.app.jni.NEJni (its library is not part of the source):
 * the Application calls it first in onCreate. There is no native code here, so the call only
 * checks that it got a context and returns.
 */
public final class NEJni {
    private NEJni() {
    }

    public static void call__process2(Context context) {
        if (context == null) {
            throw new NullPointerException("context");
        }
    }
}
