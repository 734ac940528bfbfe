/*
 * Declares the AR engine contract: a listener receives face state changes, mouth open/close events
 * and task status with a detected count, while setEnabled, setContentsId and hasModel configure
 * and query the engine.
 */
package com.skt.trtc.ar;

public interface ArEngine {
    enum FaceState {
        NO_STATE, NO_NEED, NOT_DETECTED, DETECTED
    }

    enum MouthEvent {
        NO_EVENT, MOUTH_CLOSED, MOUTH_OPENED
    }

    enum TaskStatus {
        STARTED, FINISHED, CANCELED, FAILED
    }

    interface ArEngineListener {
        void onStateChanged(FaceState newState);
        void onMouthEvent(MouthEvent event);
        void onStatusChanged(TaskStatus event, int detectedCount);
    }

    void setListener(ArEngine.ArEngineListener l);
    void setEnabled(boolean enable);
    void setContentsId(String contentsId);
    boolean hasModel(String model);
}
