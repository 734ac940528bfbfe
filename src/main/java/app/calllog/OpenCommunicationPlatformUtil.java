/*
 * Asks the device dialer, through a content-provider call, whether this app's package is supported
 * and caches the answer for the process. Also exposes the intent extra and member key names used
 * with that dialer.
 */
package app.calllog;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.skt.prod.together.application.TRTCGroupApplication;
import com.skt.trtc.TrtcLog;

public class OpenCommunicationPlatformUtil {
    public static String VIDEO_CALL_INTENT_EXTRA = "com.samsung.telecom.extra.VIDEO_CALL_INTENT_NAME";
    public static String GROUP_VIDEO_CALL_INTENT_EXTRA = "com.samsung.telecom.extra.GROUP_VIDEO_CALL_INTENT_NAME";
    public static String MAX_PARTICIPANTS_EXTRA = "com.samsung.telecom.extra.OPEN_PLATFORM_GROUP_VIDEO_CALL_MAX_PARTICIPANTS";
    public static String KEY_MEMBERS = "members";

    /**
     * Null means not yet determined; once set, the value is never recomputed.
     */
    private static Boolean supported = null;

    public static boolean isOpenPlatformSupported(Context context) {
        // Older releases return false without touching the cache.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            TrtcLog.debug("OpenCommunicationPlatformUtil", "OpenCommunicationPlatformUtil isOpenPlatformSupported = false :: SDK_INT < Q");
            return false;
        }

        if (supported != null) {
            TrtcLog.debug("OpenCommunicationPlatformUtil", "OpenCommunicationPlatformUtil mAvailable = " + supported);
            return supported.booleanValue();
        }

        try {
            String packageName = TRTCGroupApplication.getInstance2().getPackageName();
            Bundle arg = new Bundle();
            arg.putString("package", packageName);
            ContentResolver contentResolver = context.getContentResolver();
            // Sends the package name under "package" to the "isSupported" method; a missing
            // "result" key reads as false.
            Bundle bundle = contentResolver.call("com.samsung.android.dialer.ocpsetting", "isSupported", null, arg) ;
            if (bundle != null) {
                supported = bundle.getBoolean("result", false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        TrtcLog.debug("OpenCommunicationPlatformUtil", "OpenCommunicationPlatformUtil isOpenPlatformSupported = " + supported);
        // A null bundle or a thrown exception leaves the field null, so a failed query is cached
        // as unsupported and not retried.
        if (supported == null) {
            supported = false;
        }
        return supported.booleanValue();
    }
}
