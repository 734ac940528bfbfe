/*
 * Tracks whether the app is in the foreground and drives the camera through CameraHandler once
 * markStarted has been called. Before that call, lifecycle events only update inForeground, and
 * each foreground event also runs the update check. After it, a foreground event calls
 * startCamera(false) and a background event calls pauseCamera(false).
 */
package com.skt.prod.together.utils;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.skt.trtc.TrtcLog;

import app.audio.CameraHandler;

public class TLifecycleObserver implements LifecycleObserver {
    private boolean inForeground;
    private boolean started;

    private static class SingletonHolder {
        private static final TLifecycleObserver INSTANCE = new TLifecycleObserver();
    }

    public static TLifecycleObserver getInstance() {
        return TLifecycleObserver.SingletonHolder.INSTANCE;
    }

    private TLifecycleObserver() {
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    public boolean isInForeground() {
        return inForeground;
    }

    /**
     * Only the first call has an effect: it sets started and, if the app is already in the
     * foreground, starts the camera at once. Later calls only log.
     */
    public void markStarted() {
        TrtcLog.debug("TLifecycleObserver", "isStarted: " + started);
        if (started) {
            return;
        }
        started = true;

        if (inForeground) {
            stopPlayback();
        }
    }

    /**
     * Calls startCamera(false) and is used both by markStarted and by each foreground event after
     * start.
     */
    private void stopPlayback() {
        TrtcLog.debug("TLifecycleObserver", "");
        CameraHandler.getInstance().startCamera(false);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private void onAppBackgrounded() {
        TrtcLog.debug("TLifecycleObserver", "onAppBackgrounded()");
        inForeground = false;
        if (started) {
            CameraHandler.getInstance().pauseCamera(false);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private void onAppForegrounded() {
        TrtcLog.debug("TLifecycleObserver", "onAppForegrounded() isStarted: " + started);

        // The update check runs on every ON_START, even before markStarted has been called.
        VersionChecker.getInstance().checkForUpdate();

        inForeground = true;
        if (started) {
            stopPlayback();
        }
    }
}
