/*
 * Keeps one process-wide record of the local camera (on or off, front or back, wide-angle,
 * mirrored) and drives the shared CameraCapturer from it. startCamera, pauseCamera and
 * updateCameraFacing send a request, set cameraStateChanging and return at once. The capturer's
 * listener later clears that flag and, for events carrying this class's TAG, commits the new
 * state, passes it to the active group session and notifies callbacks on the main thread. A pause
 * the user asks for is stored in SharedPreferences, so automatic starts keep honouring it after
 * the process restarts.
 */
package app.audio;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.skt.prod.together.R;
import com.skt.prod.together.application.TRTCGroupApplication;
import com.skt.prod.together.group.GroupSessionHandler;
import com.skt.prod.together.utils.AndroidUtils;
import com.skt.trtc.EngineFactory;
import com.skt.trtc.TrtcLog;
import com.skt.trtc.camera.CameraCapturer;
import com.skt.trtc.session.GroupSession;
import com.skt.trtc.utils.CommonUtils;
import com.skt.trtc.utils.DeviceInfoUtils;
import com.skt.trtc.utils.ThreadUtils2;

import java.util.ArrayList;

import org.webrtc.VideoRenderer;

public class CameraHandler {

    public interface CameraCallback {
        void onStateChanged(boolean isCameraOn, boolean isFrontCamera, boolean isWideAngle, boolean isInverse);
    }

    private static final String TAG = "CameraHandler";

    /**
     * Preference key for the user's explicit pause; the constructor reads it, and startCamera and
     * pauseCamera write it.
     */
    private static final String KEY_PAUSED_BY_USER = "KEY_PAUSED_BY_USER";

    /**
     * Every read and write of this list happens inside runnables handed to
     * ThreadUtils2.runOnMainThread, so adds, removes and notification loops all run on the main
     * thread.
     */
    private final ArrayList<CameraCallback> callbacks = new ArrayList<>();

    private final SharedPreferences preferences;

    private boolean cameraOn = false;
    private boolean frontCamera = true;
    private boolean inverse = false;
    private boolean wideAngle;
    private boolean pausedByUser;

    /**
     * Raised when a start, pause or switch request goes to the capturer. It is cleared by the
     * started, resumed, paused, failed or switch-done callback, or by a start the capturer
     * rejects. While it is raised, user starts, user pauses and facing switches are refused.
     */
    private boolean cameraStateChanging;

    private final CameraCapturer.CameraStateListener cameraListener = new CameraCapturer.CameraStateListener() {
        @Override
        public void onCameraStopped(String requesterId) {
            TrtcLog.debug(TAG, "onCameraStopped()");
        }

        @Override
        public void onCameraStarted(String requesterId) {
            TrtcLog.debug(TAG, "onCameraStarted()");
            cameraStateChanging = false;
            // Events from any requester clear cameraStateChanging, but only requests tagged with
            // TAG change cameraOn here.
            if (TAG.equals(requesterId)) {
                setCameraOn(true);
            }
        }

        @Override
        public void onCameraFailed(String requesterId, CameraCapturer.CameraError errorType, String errorDesc) {
            TrtcLog.error(TAG, "onCameraError(), errorType:" + "" + errorType + ", errorDesc:" + errorDesc);
            AndroidUtils.showShortToastRes(getContext(), R.string.camera_error);
            // Unlike the other callbacks, a failure turns the camera off without checking
            // requesterId, after showing a toast.
            cameraStateChanging = false;
            setCameraOn(false);
        }

        @Override
        public void onCameraSwitchDone(String requesterId, boolean isFrontCamera, boolean isWideAngle) {
            TrtcLog.debug(TAG, "onCameraChanged(), isFrontCamera:" + isFrontCamera);
            cameraStateChanging = false;
            if (TAG.equals(requesterId)) {
                // Facing is taken from what the capturer reports, not from the arguments given to
                // updateCameraFacing.
                CameraHandler.this.frontCamera = isFrontCamera;
                CameraHandler.this.wideAngle = isWideAngle;
                notifyListeners(cameraOn, frontCamera, wideAngle, inverse);
            }
        }

        @Override
        public void onCameraPausing(String requesterId) {
            TrtcLog.debug(TAG, "onCameraPausing()");
        }

        @Override
        public void onCameraResumed(String requesterId) {
            TrtcLog.debug(TAG, "onCameraResumed()");
            cameraStateChanging = false;
            if (TAG.equals(requesterId)) {
                setCameraOn(true);
            }
        }

        @Override
        public void onCameraPaused(String requesterId) {
            TrtcLog.debug(TAG, "onCameraPaused()");
            cameraStateChanging = false;
            if (TAG.equals(requesterId)) {
                setCameraOn(false);
            }
        }

        @Override
        public void onCameraStopping(String requesterId) {
            TrtcLog.debug(TAG, "onCameraStopping()");
        }
    };

    /**
     * The holder class is initialised on the first getInstance call, and JVM class initialisation
     * builds the instance exactly once.
     */
    private static class InstanceHolder {
        private static final CameraHandler instance = new CameraHandler();
    }

    public static CameraHandler getInstance() {
        return InstanceHolder.instance;
    }

    private CameraHandler() {
        // Preferences must exist before pausedByUser is read. wideAngle starts from front-lens
        // support because frontCamera starts true.
        preferences = getContext().getSharedPreferences(TAG, Context.MODE_PRIVATE);
        wideAngle = isWideAngleSupported(true);
        pausedByUser = preferences.getBoolean(KEY_PAUSED_BY_USER, false);
        getController().registerListener(cameraListener);
    }

    private void setCameraOn(boolean isCameraOn) {
        // Only real transitions propagate. For example, a resumed event while cameraOn is already
        // true returns here, before the session or the callbacks are touched.
        if (cameraOn == isCameraOn) {
            return;
        }
        TrtcLog.debug(TAG, "on: " + isCameraOn);
        cameraOn = isCameraOn;
        GroupSession groupSession = GroupSessionHandler.getInstance().getActiveSession();
        // With no active session, only the registered callbacks learn the new state.
        if (groupSession != null) {
            groupSession.setCameraOn(cameraOn);
        }
        notifyListeners(cameraOn, frontCamera, wideAngle, inverse);
    }

    private void notifyListeners(final boolean cameraOn, final boolean frontCamera, final boolean wideAngle, final boolean isInverse) {
        // Values arrive as final parameters, so the posted runnable reports the state at call time
        // even if the fields change before it runs.
        ThreadUtils2.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                for (CameraCallback callback : callbacks) {
                    callback.onStateChanged(cameraOn, frontCamera, wideAngle, isInverse);
                }
            }
        });
    }

    private CameraCapturer getController() {
        return EngineFactory.getInstance().getCameraManager();
    }

    private Context getContext() {
        return TRTCGroupApplication.getInstance2();
    }

    private boolean checkCameraPermission() {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            TrtcLog.error(TAG, "failure - Permission 'android.permission.CAMERA' NOT granted.");
            return false;
        }
        return true;
    }

    public void removeListener(final CameraCallback listener) {
        ThreadUtils2.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                callbacks.remove(listener);
            }
        });
    }

    /**
     * Screens hand a renderer here when its surface goes away or before they release it; it stops
     * receiving camera frames.
     */
    public void setRenderer(VideoRenderer.Callbacks renderer) {
        removeRenderer(renderer);
    }

    public void removeRenderer(VideoRenderer.Callbacks renderer) {
        getController().removeRenderer(renderer);
    }

    /**
     * Applies the mirror and notifies on every call, even when the value is unchanged; setCameraOn
     * skips unchanged values.
     */
    public void setInverse(boolean isInverse) {
        TrtcLog.info(TAG, "isInverse: " + isInverse);
        inverse = isInverse;
        getController().setPreviewMirror(inverse);
        notifyListeners(cameraOn, frontCamera, wideAngle, inverse);
    }

    public void startCamera(boolean startByUser) {
        ThreadUtils2.checkMainThread();

        if (!checkCameraPermission()) {
            return;
        }
        // A pending change blocks only user starts; an automatic start still goes ahead and raises
        // the flag again.
        if (cameraStateChanging && startByUser) {
            TrtcLog.debug(TAG, "failed by camera state changing");
            return;
        }
        // An automatic start must not override a pause the user asked for.
        if (pausedByUser && !startByUser) {
            TrtcLog.debug(TAG, "failed by pausedByUser");
            return;
        }

        // Raised before the request. A false return lowers it again; otherwise the listener lowers
        // it.
        cameraStateChanging = true;

        if (getController().startCapture(TAG, EngineFactory.getInstance().getArManager().getVideoFrameListener(), frontCamera, wideAngle)) {
            // Only a successful user start clears and persists pausedByUser; an automatic start
            // leaves it as it is.
            if (startByUser) {
                pausedByUser = false;
                preferences.edit().putBoolean(KEY_PAUSED_BY_USER, pausedByUser).apply();
            }
            TrtcLog.debug(TAG, "Succeed pausedByUser: " + pausedByUser + ", startByUser: " + startByUser);
        } else {
            cameraStateChanging = false;
            TrtcLog.error(TAG, "Failed");
        }
    }

    public void updateCameraFacing(boolean isFrontFacing, boolean isWideAngle) {
        // Switches need the camera to be on and idle. A switch refused here is dropped, not
        // queued.
        if (cameraStateChanging) {
            TrtcLog.info(TAG, "canceled by isCameraStateChanging");
            return;
        }

        if (!cameraOn) {
            TrtcLog.info(TAG, "canceled by isCameraOn");
            return;
        }

        TrtcLog.debug(TAG, "isFrontFacing: "+isFrontFacing+", isWideAngle: "+isWideAngle+", isWideAngleCameraSupported: "+isWideAngleSupported(isFrontFacing));

        // For example, asking for a wide-angle back camera on a device whose only wide lens faces
        // front gives false, so the normal back camera is requested.
        isWideAngle = (isWideAngle && isWideAngleSupported(isFrontFacing));

        cameraStateChanging = true;
        getController().switchCamera(isFrontFacing, isWideAngle);
    }

    public void addListener(final CameraCallback listener) {
        ThreadUtils2.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (!callbacks.contains(listener)) {
                    callbacks.add(listener);
                }
                // Runs after each add, on the main thread, with the whole list.
                CommonUtils.checkListLeak(callbacks);
            }
        });
    }

    public void addRenderer(VideoRenderer.Callbacks renderer) {
        // Renderers are registered under TAG, the same requester id used for capture requests.
        getController().addRenderer(TAG, renderer);
    }

    public void setFrameRate(int fps) {
        // A zero or negative fps falls back to the capturer's current rate, so setFrameRate(0)
        // re-applies whatever rate is in use.
        int frameRate = fps > 0 ? fps : getController().getFrameRate();
        getController().adjustFrameRate(frameRate);
    }

    public boolean isCameraOn() {
        return cameraOn;
    }

    public boolean isFrontCamera() {
        return frontCamera;
    }

    public boolean isInverse() {
        return inverse;
    }

    public boolean isWideAngle() {
        return wideAngle;
    }

    public boolean hasWideAngleCamera() {
        // True if either the front or the back lens supports wide angle.
        return DeviceInfoUtils.hasWideAngleCamera(getContext(), true)
            || DeviceInfoUtils.hasWideAngleCamera(getContext(), false);
    }

    public boolean isWideAngleSupported(boolean isFrontFacing) {
        return DeviceInfoUtils.hasWideAngleCamera(getContext(), isFrontFacing);
    }

    public void pauseCamera(boolean pausedByUser) {
        ThreadUtils2.checkMainThread();

        // Only a user pause is refused while a change is pending; an automatic pause still goes
        // ahead.
        if (cameraStateChanging && pausedByUser) {
            TrtcLog.info(TAG, "pauseCamera has canceled by isCameraStateChanging");
            return;
        }

        // An already paused capturer returns here, before cameraStateChanging is raised for a
        // request that would change nothing.
        if (getController().getState() == CameraCapturer.CameraState.PAUSED) {
            TrtcLog.info(TAG, "already paused");
            return;
        }

        TrtcLog.debug(TAG, "pausedByUser: " + pausedByUser);
        cameraStateChanging = true;

        // Only user pauses are persisted. An automatic pause leaves the stored flag unchanged, so
        // a later automatic start still runs unless the user had paused.
        if (pausedByUser) {
            // The parameter shadows the field, so this. is needed to set the field.
            this.pausedByUser = pausedByUser;
            preferences.edit().putBoolean(KEY_PAUSED_BY_USER, pausedByUser).apply();
        }
        getController().pauseCapture(TAG);
    }
}
