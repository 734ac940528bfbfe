/*
 * Answers device actions for one Activity. A call-key press shows a cancel/done confirmation
 * dialog, and an exit request releases the current group session on the main thread. The dialog is
 * built on the first key press and reused, so later presses show the same instance with the same
 * two buttons.
 */
package com.skt.prod.together.nugu;

import android.app.Activity;
import android.view.View;

import com.skt.prod.together.R;
import com.skt.prod.together.group.GroupSessionHandler;
import com.skt.prod.together.utils.OnClickNoDuplicateListener;
import com.skt.trtc.TrtcLog;
import com.skt.trtc.session.GroupSession;
import com.skt.trtc.utils.ThreadUtils2;

public class NuguDeviceActionListenerImpl implements NuguManager.NuguDeviceActionListener {
    private final Activity activity;

    public NuguDeviceActionListenerImpl(Activity activity) {
        this.activity = activity;
    }

    private NuguAlertDialog dialog = null;
    @Override
    public void onCallKeyDown() {
        TrtcLog.debug("NuguDeviceActionListenerImpl", "onNUGUCallKeyDown");
        if (activity == null) {
            return;
        }
        // The buttons must be added in this order because NuguAlertDialog styles the first as
        // cancel and the second as done.
        if (dialog == null) {
            dialog = new NuguAlertDialog(activity);
            dialog.addButtonByResId(R.string.common_dialog_cancel, new OnClickNoDuplicateListener() {
                @Override
                public void onSingleClick(View v) {
                    TrtcLog.debug("NuguDeviceActionListenerImpl", "onNUGUCallKeyDown Dialog cancel");
                }
            });
            // Done ends the call with NORMAL_CALL_CLEARING, then finishes and removes every app
            // task through NuguManager.
            dialog.addButtonByResId(R.string.common_dialog_done, new OnClickNoDuplicateListener() {
                @Override
                public void onSingleClick(View v) {
                    TrtcLog.debug("NuguDeviceActionListenerImpl", "onNUGUCallKeyDown Dialog done");
                    GroupSessionHandler.getInstance().releaseSession(GroupSession.CallEndReason.NORMAL_CALL_CLEARING, false);
                    NuguManager.getInstance().finishAllActivities();
                }
            });
        }
        dialog.show();
    }

    @Override
    public void onExit() {
        TrtcLog.debug("NuguDeviceActionListenerImpl", "onNUGUCallKeyDown Dialog done");
        // The release runs through ThreadUtils2.runOnMainThread. Unlike the done button, this path
        // finishes no activities.
        ThreadUtils2.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                GroupSessionHandler.getInstance().releaseSession(GroupSession.CallEndReason.NORMAL_CALL_CLEARING, false);

            }
        });

    }
}
