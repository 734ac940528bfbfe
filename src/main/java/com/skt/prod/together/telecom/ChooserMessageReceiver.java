/*
 * On boot completion, registers the self-managed telecom account again through
 * ZalviTiaCallManager, but only when the open communication platform reports support; other
 * broadcasts are only logged.
 */
package com.skt.prod.together.telecom;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.calllog.OpenCommunicationPlatformUtil;
import com.skt.trtc.TrtcLog;

public class ChooserMessageReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent) {
        TrtcLog.debug("ChooserMessageReceiver","ChooserMessageReceiver BroadcastReceiver start");
        TrtcLog.debug("ChooserMessageReceiver","ChooserMessageReceiver " + intent.getAction());
        if(Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {

            // registerPhoneAccount repeats this check. Doing it here first also keeps the
            // singleton from being created on devices without support.
            if(OpenCommunicationPlatformUtil.isOpenPlatformSupported(context)) {
                TrtcLog.debug("ChooserMessageReceiver", "ChooserMessageReceiver BroadcastReceiver registerPhoneAccount");
                ZalviTiaCallManager.getInstance().registerPhoneAccount();
            }

            TrtcLog.debug("ChooserMessageReceiver","ChooserMessageReceiver BroadcastReceiver ACTION_BOOT_COMPLETED end");

        }
        TrtcLog.debug("ChooserMessageReceiver","ChooserMessageReceiver BroadcastReceiver end");
    }
}
