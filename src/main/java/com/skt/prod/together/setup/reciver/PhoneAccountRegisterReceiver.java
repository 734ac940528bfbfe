/*
 * Registers the telecom phone account again when the broadcast carries a vendor package-added
 * action, by delegating to the ZalviTiaCallManager singleton, which repeats its own OS and
 * platform checks; every other action is only logged.
 */
package com.skt.prod.together.setup.reciver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.skt.prod.together.telecom.ZalviTiaCallManager;
import com.skt.trtc.TrtcLog;

public class PhoneAccountRegisterReceiver extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        TrtcLog.debug("PhoneAccountRegisterReceiver","PhoneAccountRegisterReceiver start");
        if("com.samsung.intent.action.PACKAGE_ADDED".equals(action)) {
            // If nothing has called getInstance yet, this call also builds the singleton and its
            // phone account.
            ZalviTiaCallManager.getInstance().registerPhoneAccount();
            TrtcLog.debug("PhoneAccountRegisterReceiver","PhoneAccountRegisterReceiver " +
                    "com.samsung.intent.action.PACKAGE_ADDED" + " end");
        }
    }
}
