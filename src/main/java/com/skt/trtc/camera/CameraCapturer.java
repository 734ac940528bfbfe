/*
 * Declares the shared camera's contract. Callers name themselves with an owner string when they
 * start or pause capture. startCapture also hands over a VideoFrameListener that receives each
 * frame, either as bytes or as a GL texture. Renderers are attached per owner. State changes and
 * failures reach CameraStateListeners, tagged with the owner's name.
 */
package com.skt.trtc.camera;

import org.webrtc.CameraVideoCapturer;
import org.webrtc.VideoRenderer.Callbacks;

/**
 * The shared camera (served by CameraManager): one owner at a time starts, pauses and switches
 * it; renderers and a frame listener receive what it captures.
 */
public interface CameraCapturer {
    /**
     * Lifecycle reported by getState: idle, capturing, or held in PAUSED.
     */
    enum CameraState {
        IDLE,
        STARTED,
        PAUSED,
    }

    enum CameraError {
        START_FAIL,
        STOP_FAIL,
        PAUSE_FAIL,
        CHANGE_FAIL,
        INTERNAL_FAIL,
    }

    /**
     * The paired "-ing"/"-ed" callbacks mark the start and end of pausing and stopping.
     * onCameraFailed carries a CameraError and a text description.
     */
    interface CameraStateListener {
        void onCameraStarted(String ownerName);
        void onCameraResumed(String ownerName);
        void onCameraPausing(String ownerName);
        void onCameraPaused(String ownerName);
        void onCameraStopping(String ownerName);
        void onCameraStopped(String ownerName);
        void onCameraSwitchDone(String ownerName, boolean isFrontCamera, boolean isWideAngle);
        void onCameraFailed(String ownerName, CameraError error, String description);
    }

    interface VideoFrameListener {
        /**
         * Frame delivered as a byte array, with its size, rotation and facing, and a capture
         * timestamp in nanoseconds.
         */
        void onVideoFrameCapturedAsByteBuffer(byte[] data, int width, int height, int rotation, boolean isFrontCamera,
                                              long timestampNs, CameraVideoCapturer.VideoFrameResults results);
        /**
         * Frame delivered as a GL texture. isOESTexture tells the receiver whether to sample it as
         * an external OES texture or as a plain 2D texture.
         */
        void onVideoFrameCapturedAsTextureId(int textureId, boolean isOESTexture, int width, int height, int rotation,
                                             boolean isFrontCamera, long timestampNs, CameraVideoCapturer.VideoFrameResults results);
        void onVideoFramePaused();
        void onVideoFrameResumed();
        void onVideoFrameStarted();
        void onVideoFrameStopped();
    }

    CameraState getState();
    void adjustFrameRate(int frameRate);
    int getFrameRate();
    void registerListener(CameraStateListener listener);
    int getPreviewWidth();
    int getPreviewHeight();
    boolean addRenderer(String ownerName, Callbacks callbacks);
    void removeRenderer(Callbacks callbacks);
    boolean pauseCapture(String ownerName);
    /**
     * preferFrontCamera is a boxed Boolean, so callers may pass null.
     */
    boolean startCapture(String ownerName, VideoFrameListener videoFrameHooker, Boolean preferFrontCamera, boolean preferWideAngle);
    /**
     * Returns nothing. The facing and lens actually chosen arrive through onCameraSwitchDone.
     */
    void switchCamera(boolean preferFrontCamera, boolean preferWideAngle);
    void setPreviewMirror(boolean enabled);
}
