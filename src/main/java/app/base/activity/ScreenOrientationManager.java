/*
 * Keeps one shared orientation listener for the app and enables it only while desktop mode is on
 * and at least one screen holds it. acquire and release keep a reference count, paired by the base
 * activity's onResume and onPause, and refreshTabletMode re-reads desktop mode on configuration
 * changes.
 */
package app.base.activity;

import com.skt.prod.together.application.TRTCGroupApplication;
import com.skt.prod.together.utils.AndroidUtils;
import com.skt.trtc.TrtcLog;

import org.webrtc.ScreenOrientationListener;

public class ScreenOrientationManager {
    private static final String TAG = "ScreenOrientationManager";

    /**
     * The holder class defers construction until getInstance is first called.
     */
    private static class SingletonHolder {
        private static final ScreenOrientationManager instance = new ScreenOrientationManager();
    }

    public static ScreenOrientationManager getInstance() {
        return ScreenOrientationManager.SingletonHolder.instance;
    }

    private ScreenOrientationListener orientationListener;
    private int refCount;

    /**
     * Read once at construction and changed afterwards only by refreshTabletMode.
     */
    private boolean supportsOrientation;

    private ScreenOrientationManager() {
        TRTCGroupApplication app = TRTCGroupApplication.getInstance2();
        supportsOrientation = AndroidUtils.isDesktopMode(app);

        if (orientationListener == null) {
            orientationListener = new ScreenOrientationListener(app) {
                @Override
                public void onScreenOrientationChanged(int orientation) {
                    TrtcLog.debug(TAG, "onScreenOrientationChanged orientation: " + orientation);
                }
            };
        }
    }

    /**
     * Counts a holder only when desktop mode is on and orientation can be detected; otherwise the
     * call does nothing.
     */
    void acquire() {
        if (orientationListener != null
                && orientationListener.canDetectOrientation()
                && supportsOrientation) {
            refCount++;
            TrtcLog.debug(TAG, "refCount: " + refCount);
            orientationListener.enable();
        }
    }

    /**
     * Entering desktop mode acquires once and leaving releases every holder. Nothing happens when the mode
     * is unchanged.
     */
    void refreshTabletMode() {
        TRTCGroupApplication app = TRTCGroupApplication.getInstance2();
        boolean currentSupports = AndroidUtils.isDesktopMode(app);
        if (supportsOrientation != currentSupports) {
            supportsOrientation = currentSupports;
            TrtcLog.debug(TAG, "onConfigurationChanged(), dex:" + supportsOrientation);

            if(supportsOrientation) {
                acquire();
            } else {
                // refCount is zeroed first, so release takes it to -1, clamps it back to 0 and
                // disables the listener.
                refCount = 0;
                release();
            }
        }
    }

    /**
     * Disables the listener once the count reaches zero; extra releases are clamped at 0.
     */
    void release() {
        if (orientationListener != null
                && orientationListener.canDetectOrientation()) {
            refCount--;
            TrtcLog.debug(TAG, "refCount: " + refCount);

            if (refCount <= 0) {
                refCount = 0;
                orientationListener.disable();
            }
        }
    }
}
