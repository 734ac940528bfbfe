/*
 * Reports whether Android's Data Saver restricts this app's background data, and opens the system
 * screen where the app can be exempted. Both methods use only the application context and fall
 * back to harmless defaults below API level N.
 */
package com.skt.trtc.utils;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

public class DataSaverHelper {
    private Context context;

    public DataSaverHelper(Context context) {
        // Keeping the application context avoids holding on to an Activity, which is also why
        // startActivity later needs FLAG_ACTIVITY_NEW_TASK.
        this.context = context.getApplicationContext();
    }

    public boolean isBackgroundDataAllowed() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // A missing service, or a release before N where the restriction status query does not
        // exist, is reported as allowed.
        if (connectivityManager == null) {
            return true;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return true;
        }
        // Only the ENABLED status counts as restricted; the WHITELISTED and DISABLED statuses both
        // return true.
        return connectivityManager.getRestrictBackgroundStatus() != ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
    }

    public void openBackgroundDataSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return;
        }
        Intent intent = new Intent(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS,
                Uri.parse("package:" + context.getPackageName()));
        // Required because the context is not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
