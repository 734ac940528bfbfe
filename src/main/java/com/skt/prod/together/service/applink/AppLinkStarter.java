/*
 * Routes an incoming intent's URI either to room deep-link handling or to the call app-link flow.
 * A URI saved before login is held in a static field shared by all instances. The next time
 * MainActivity handles an intent, that saved URI replaces the intent's URI and is then cleared.
 */
package com.skt.prod.together.service.applink;

import android.content.Intent;
import android.net.Uri;

import app.base.activity.BaseFragmentActivity;

import com.skt.prod.together.R;
import com.skt.prod.together.activity.Main.MainActivity;
import com.skt.prod.together.service.PcidManager;
import com.skt.prod.together.utils.AndroidUtils;
import com.skt.trtc.TrtcLog;

import java.util.HashMap;

public class AppLinkStarter {

    /**
     * Static, so a URI saved by one instance before login is seen by the instance that handles the
     * intent afterwards.
     */
    private static Uri savedUriForLogin;

    private void clearSavedUri() {
        TrtcLog.debug("AppLinkStarter", "");
        savedUriForLogin = null;
    }

    public AppLinkStarter() {
    }

    /**
     * Returns null for a null intent. Otherwise it returns a map that is empty when the URI is not
     * a call link or has no auth object.
     */
    public HashMap<String, String> getAuthParams(Intent intent) {
        if(intent == null) {
            return null;
        }
        return AppLinkPayloadManager.getInstance().parseAuthParams(intent.getData());
    }

    public boolean isCallIntent(Intent intent) {
        if(intent == null) {
            return false;
        }
        Uri uriData = intent.getData();
        return AppLinkPayloadManager.getInstance().isCallUri(uriData);
    }

    /**
     * Overwrites any earlier saved URI. A null intent leaves the saved URI unchanged, while an
     * intent without data clears it.
     */
    public void saveUriForLogin(Intent intent) {
        if(intent == null) {
            return;
        }
        savedUriForLogin = intent.getData();
        TrtcLog.debug("AppLinkStarter", "savedUriDataForAfterLogin: " + savedUriForLogin);
    }

    public void handleIntent(BaseFragmentActivity activity, Intent intent) {
        TrtcLog.debug("AppLinkStarter", "activity: " + activity + ", intent: " + intent);
        if(activity == null || intent == null) {
            return;
        }
        Uri uriData = intent.getData();
        // Clears the intent's data so that a second call with the same intent finds no URI to act
        // on.
        intent.setData(null);
        // The saved URI takes precedence, and the intent's own URI is dropped.
        if(activity instanceof MainActivity && savedUriForLogin != null) {
            AndroidUtils.showLongToastRes(activity, R.string.continue_scheduled_meeting);
            uriData = savedUriForLogin;
            clearSavedUri();
        }
        if(uriData == null) {
            return;
        }
        // The two checks are independent, so a URI matching both is passed to both handlers.
        if(PcidManager.getInstance().isRoomUri(uriData)) {
            PcidManager.getInstance().handleDeepLink(activity, uriData);
        }
        if(AppLinkPayloadManager.getInstance().isCallUri(uriData)) {
            AppLinkPayloadManager.getInstance().handleAppLink(activity, uriData);
        }

    }

}
