/*
 * List dialog whose scroll view is capped to fit the shared area while its GroupSessionActivity is
 * in tabletop mode, and wraps its content otherwise. show() registers it as a layout listener,
 * unregisters on dismiss, and posts one first pass with the activity's current mode and feature
 * top.
 */
package com.skt.prod.together.activity.view;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.base.activity.BaseFragmentActivity;

import com.skt.prod.together.R;
import com.skt.prod.together.group.GroupSessionActivity;
import com.skt.prod.together.utils.AndroidUtils;
import com.skt.trtc.TrtcLog;

import java.lang.ref.WeakReference;

public class SplitListDialog extends ListDialog implements BaseFragmentActivity.LayoutChangeListener {
    WeakReference<GroupSessionActivity> activityRef = null;

    public SplitListDialog(GroupSessionActivity callActivity) {
        super(callActivity);
        activityRef = new WeakReference<GroupSessionActivity>(callActivity);
    }

    @Override
    public void onLayoutChanged(boolean isTabletopMode, int sharedAreaHeight) {
        // In tabletop mode the scroll view is re-measured at its current width. The title, divider
        // and message dimensions and the navigation bar are then taken off the shared height to
        // get the room left for the list.
        if (isTabletopMode) {
            ViewGroup.LayoutParams params = scrollView.getLayoutParams();
            int heightMode = View.MeasureSpec.getMode(params.height);
            int heightSize = View.MeasureSpec.getSize(params.height);

            scrollView.measure(View.MeasureSpec.makeMeasureSpec(scrollView.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(heightSize, heightMode));

            Resources res = getContext().getResources();

            int notWantedTotalHeight = (int) (res.getDimension(R.dimen.text_message_title_text_height) + res.getDimension(R.dimen.text_message_text_message_divider_height) + res.getDimension(R.dimen.text_message_text_message_height));
            int navigationHeight = AndroidUtils.getNavigationBarHeight(getContext());

            // Example: shared 1000, fixed parts 300 and navigation bar 120 give needHeight 580;
            // content measuring 400 keeps WRAP_CONTENT, while content measuring 900 is set to 580.
            int needHeight = sharedAreaHeight - notWantedTotalHeight - navigationHeight;

            TrtcLog.debug("SplitListDialog", "mScrollView.getMeasuredHeight() " + scrollView.getMeasuredHeight());
            TrtcLog.debug("SplitListDialog", "needHeight " + needHeight);

            // The cast assumes the scroll view sits in a LinearLayout.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) scrollView.getLayoutParams();

            if (scrollView.getMeasuredHeight() < needHeight) {
                lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            } else {
                lp.height = needHeight;
            }

            scrollView.setLayoutParams(lp);
        } else {
            // Outside tabletop mode any earlier cap is cleared back to WRAP_CONTENT.
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) scrollView.getLayoutParams();
            lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            scrollView.setLayoutParams(lp);
        }
    }

    @Override
    public void show() {
        super.show();

        // activityRef is set only in the constructor, and the activity is read once here; the
        // posted pass below reuses this same reference.
        GroupSessionActivity callActivity = activityRef.get();
        callActivity.addLayoutListener(this);

        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (activityRef.get() != null) {
                    activityRef.get().removeLayoutListener(SplitListDialog.this);
                }
            }
        });

        // Applies the current mode once the first layout has given the scroll view its width, so
        // it does not wait for a layout change event.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                onLayoutChanged(callActivity.isTabletopMode(), callActivity.getFeatureTop());
            }
        });
    }
}
