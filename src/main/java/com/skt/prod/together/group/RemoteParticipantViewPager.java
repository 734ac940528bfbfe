/*
 * Pages through grids of remote participant views and lets pinch zoom switch off swiping. The
 * adapter built in `initAdapter` reports zoom scale through a callback that toggles
 * `pageScrollEnabled`, which both touch methods check. Every touch is first given to a gesture
 * detector for tap and double-tap handling. Page switches go through `setCurrentItem`, which
 * recycles the target page's grid first.
 */
package com.skt.prod.together.group;

import androidx.viewpager.widget.ViewPager;
import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.skt.trtc.TrtcLog;

import java.util.List;

public class RemoteParticipantViewPager extends ViewPager {
    private static final String TAG = "RemoteParticipantViewPager";

    RemoteParticipantViewPagerAdapter adapter = null;
    private boolean pageScrollEnabled = true;
    private GestureDetector gestureDetector;

    public RemoteParticipantViewPager(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * Keeps one offscreen page on each side. A scale above 1.1 disables swiping so panning a
     * zoomed view does not turn the page; the second callback turns swiping back on.
     */
    public void initAdapter(CameraTextureViewContainer cameraTextureViewContainer) {
        setOffscreenPageLimit(1);
        adapter = new RemoteParticipantViewPagerAdapter(getContext());
        adapter.setup(cameraTextureViewContainer, (float scale) -> {
            if (scale > 1.1) {
                pageScrollEnabled = false;
            } else {
                pageScrollEnabled = true;
            }
        }, () -> pageScrollEnabled = true);
        setAdapter(adapter);
    }

    public void setParticipantPages(List<RemoteParticipantView> participantViewList) {
        adapter.updateParticipants(participantViewList);
    }

    public void initGestureDetector(Context context, GestureDetector.OnGestureListener onGestureListener, GestureDetector.OnDoubleTapListener onDoubleTapListener) {
        gestureDetector = new GestureDetector(context, onGestureListener);
        gestureDetector.setOnDoubleTapListener(onDoubleTapListener);
    }

    public List<RemoteParticipantGridLayout> getPageList() {
        return adapter.getGridLayouts();
    }

    /**
     * Returns 0 until `initAdapter` has created the adapter.
     */
    public int getPageSize() {
        if (adapter == null) {
            TrtcLog.debug(TAG, "getPageSize fail!, need init for RemoteParticipantViewPagerAdapter");
            return 0;
        }
        return adapter.getCount();
    }

    /**
     * Clamps the current page after the page count shrinks; for example, 3 pages while on index 4
     * moves the pager to index 2.
     */
    @Override
    public void invalidate() {
        int pageSize = getPageSize();
        if (pageSize <= getCurrentItem()) {
            setCurrentItem(pageSize - 1, true);
        }
        super.invalidate();
    }

    /**
     * With swiping off, the pager never intercepts touches, so its children receive them.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (pageScrollEnabled) {
            return super.onInterceptTouchEvent(event);
        }
        return false;
    }

    /**
     * The gesture detector sees every event, whether or not swiping is enabled, so taps and double
     * taps still reach their listeners while zoomed.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try{
            gestureDetector.onTouchEvent(event);
        } catch (Exception e) {

        }
        if (pageScrollEnabled) {
            return super.onTouchEvent(event);
        }
        return false;
    }

    /**
     * Recycles the target page's grid layout before the pager switches to it.
     */
    @Override
    public void setCurrentItem(int item) {
        adapter.recycleGridLayout(item);
        super.setCurrentItem(item);
    }

    public void setPageScrollEnabled(boolean enabled) {
        pageScrollEnabled = enabled;
    }
}
