/*
 * Handles boot completion, a service-updated action and global-button presses by trying to
 * register the push observer. A global-button press only counts when its key code is 301. Any
 * other action or key code is just logged.
 */
package com.skt.prod.together.nugu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.skt.prod.together.group.GroupSessionHandler;
import com.skt.prod.together.service.AuthManager;
import com.skt.prod.together.utils.AndroidUtils;
import com.skt.trtc.TrtcLog;

public class NuguBroadcastReceiver extends BroadcastReceiver {
    private void connectPushServer() {
        TrtcLog.debug("NuguLog", "connectPushServer() ");
        // Registration needs three things: AndroidUtils.isNotNuguActive() must be false, the user
        // must be logged in, and NuguManager must judge the device a match. Because &&
        // short-circuits, NuguManager.getInstance(), which builds the singleton on first use, is
        // reached only when the first two hold.
        if (!AndroidUtils.isNotNuguActive() && AuthManager.getInstance().isLoggedIn() && NuguManager.getInstance().isNuguDevice()) {
            TrtcLog.debug("NuguLog", "connectPushServer startPushReceiver");
            GroupSessionHandler.getInstance().registerPushObserver();
        }
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        TrtcLog.debug("NuguLog", "NuguBroadcastReceiver BroadcastReceiver start");

        TrtcLog.debug("NuguLog", "NuguBroadcastReceiver " + intent.getAction());
        String action = intent.getAction();

        if (Intent.ACTION_BOOT_COMPLETED.equals(action) || "nugu.intent.action.startservice.ACTION_NUGU_SERVICE_UPDATED".equals(action)) {
            connectPushServer();

        } else if ("aria.intent.action.GLOBAL_BUTTON".equals(action)){
            // The key event comes from the EXTRA_KEY_EVENT extra. Only its key code is used, and
            // only 301 leads anywhere.
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            int buttonType = event.getKeyCode();
            TrtcLog.debug("NuguLog", "NuguBroadcastReceiver Global Button Type " + buttonType);
            switch(buttonType){
                case 301:
                    connectPushServer();
                    break;
            }
        }

        TrtcLog.debug("NuguLog", "NuguBroadcastReceiver BroadcastReceiver end");
    }
}
