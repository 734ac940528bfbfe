/*
 * Click listener base class that drops any click arriving within minIntervalMillis of the last
 * accepted click and passes the rest to onSingleClick.
 */
package com.skt.prod.together.utils;

import android.view.View;

import com.skt.trtc.TrtcLog;

abstract public class OnClickNoDuplicateListener implements View.OnClickListener {
    /**
     * The field is static, so one timestamp is shared by every instance: an accepted click on one
     * button suppresses clicks on any other within the interval. Rejected clicks do not move it.
     * With the default 200 ms and clicks at 1000, 1150 and 1250 ms, only 1150 is dropped.
     */
    private static long lastClickTime = 0;
    private long minIntervalMillis = 200;

    public OnClickNoDuplicateListener() {
    }

    public OnClickNoDuplicateListener(long minIntervalMs) {
        minIntervalMillis = minIntervalMs;
    }

    private boolean isDuplicateClick() {
        long now = System.currentTimeMillis();
        if (now - lastClickTime < minIntervalMillis) {
            TrtcLog.debug("OnClickNoDuplicateListener", "It's duplicated run");
            return true;
        }

        lastClickTime = now;
        return false;
    }

    abstract public void onSingleClick(View view);

    @Override
    public void onClick(View view) {
        if (isDuplicateClick()) {
            return;
        }

        onSingleClick(view);
    }
}
