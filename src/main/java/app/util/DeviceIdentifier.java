/*
 * Builds an "AN-"-prefixed device identifier and caches it for the life of the process. When the
 * Android ID is present and is not the one excluded value, the code appends the user serial number
 * to it and hashes the result into a name-based UUID. The same device and user then give the same
 * string across runs; otherwise a random UUID is used. getSerialNumber supplies the serial, or 0
 * when it is unavailable.
 */
package app.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Process;
import android.os.UserManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

public class DeviceIdentifier {
    private static final String logTag = "c.c.b.a.a.b.a";

    private static String cachedId;

    public static String getDeviceId(Context context) {
        if (cachedId == null) {
            String androidId = Settings.Secure.getString(
                    context.getContentResolver(), Settings.Secure.ANDROID_ID);

            // combine the Android ID with the user serial number; otherwise fall back to a random UUID, which is not persisted
            if (!TextUtils.isEmpty(androidId) && !"9774d56d682e549c".equals(androidId)) {
                // Appending the long, e.g. serial 10, turns "abc" into "abc10", so different users
                // on one device hash to different UUIDs.
                androidId += getSerialNumber(context);

                try {
                    // nameUUIDFromBytes gives a version 3, MD5-based UUID that is the same for the
                    // same bytes.
                    UUID uuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
                    cachedId = uuid.toString();
                } catch (UnsupportedEncodingException e) {
                    if (Logger.isLoggable(Log.ERROR)) {
                        Logger.logError(logTag, "UnsupportedEncodingException", e);
                    }
                }
            }

            if (cachedId == null) {
                cachedId = UUID.randomUUID().toString();
            }
            // The prefix is added on either path, giving "AN-" followed by the 36-character UUID
            // text.
            cachedId = String.format("AN-%s", cachedId);
        }

        return cachedId;
    }

    @SuppressLint("NewApi")
    private static long getSerialNumber(Context context) {
        // The user serial API needs API level 17; older releases and any thrown exception give 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                UserManager um = (UserManager) context.getSystemService(Context.USER_SERVICE);

                return um.getSerialNumberForUser(Process.myUserHandle());
            } catch (Exception e) {
                if (Logger.isLoggable(Log.ERROR)) {
                    Logger.logError(logTag, "UnsupportedEncodingException", e);
                }
            }
        }
        return 0;
    }
}
