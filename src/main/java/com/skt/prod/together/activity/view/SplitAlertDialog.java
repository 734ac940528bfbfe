/*
 * Alert dialog that moves itself down from the screen centre while its GroupSessionActivity
 * reports tabletop mode, by half the shared-area height. On show it registers as a layout
 * listener, removes itself on dismiss, and applies the current mode straight away.
 */
package com.skt.prod.together.activity.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.WindowManager;

import app.base.activity.BaseFragmentActivity;

import com.skt.prod.together.group.GroupSessionActivity;
import com.skt.trtc.TrtcLog;

import java.lang.ref.WeakReference;

public class SplitAlertDialog extends AlertDialogHelper implements BaseFragmentActivity.LayoutChangeListener {
    /**
     * Held weakly so an open dialog does not keep the activity alive; it stays null when the plain
     * Activity constructor is used, and then no listener is registered.
     */
    WeakReference<GroupSessionActivity> activityRef = null;

    public SplitAlertDialog(Activity activity) {
        super(activity);
    }

    public SplitAlertDialog(GroupSessionActivity callActivity) {
        super(callActivity);
        activityRef = new WeakReference<GroupSessionActivity>(callActivity);
    }

    /**
     * Gravity stays CENTER, so y is an offset down from the centre and 0 means plain centring;
     * both callers run only after super.show().
     */
    private void positionWindow(int y) {
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.gravity = Gravity.CENTER;
        params.y = y;
        dialog.getWindow().setAttributes(params);
    }

    @Override
    public void onLayoutChanged(boolean isTabletopMode, int sharedAreaHeight) {
        TrtcLog.debug("SplitAlertDialog", "");

        if (isTabletopMode) {
            // Integer division: a shared area of 801 px gives an offset of 400.
            positionWindow(sharedAreaHeight / 2);
        } else {
            positionWindow(0);
        }
    }

    @Override
    public void show() {
        super.show();

        GroupSessionActivity callActivity = null;
        if (activityRef != null) {
            callActivity = activityRef.get();
            callActivity.addLayoutListener(this);
        }
        // Removal on dismiss pairs with the registration above, so the activity stops calling into
        // a closed dialog.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (activityRef != null && activityRef.get() != null) {
                    activityRef.get().removeLayoutListener(SplitAlertDialog.this);
                }
            }
        });

        if (callActivity != null && callActivity.isTabletopMode()) {
            int height = callActivity.getFeatureTop();
            positionWindow(height / 2);
        } else {
            positionWindow(0);
        }
    }
}
