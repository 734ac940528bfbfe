/*
 * Declares the AR controller contract and its callback types. ArCallback reports errors, info,
 * warnings, JSON data, frontal-face JPEG bytes, layout changes and interaction requests.
 * JsonCallback returns one JSON result, and RgbaFrameListener, registered through
 * setFrameListener, receives RGBA bitmaps.
 */
package com.skt.trtc.ar;

import android.graphics.Bitmap;

import com.skt.trtc.ResultListener;
import com.skt.trtc.camera.CameraCapturer;
import com.skt.trtc.view.LayoutMode;

import org.json.JSONObject;

/**
 * Camera-side AR control. getVideoFrameListener hands back the camera frame listener;
 * start receives the engine and a result listener.
 */
public interface ArController {
    interface ArCallback {
        void onError(String msg);
        void onInfo(String msg);
        void onWarning(String msg);
        void onJsonData(JSONObject json);
        void onFrontalFaceCaptured(byte[] jpegEncodedBytes);
        void onLayoutChanged(LayoutMode layoutMode, boolean localMirrored);
        void onInteractionRequest(String contentId);
    }

    interface JsonCallback {
        void onJsonResult(JSONObject resultJson);
    }

    interface RgbaFrameListener {
        void onRgbaDataCaptured(Bitmap rgba);
    }

    CameraCapturer.VideoFrameListener getVideoFrameListener();
    void setFrameListener(RgbaFrameListener listener);
    ArEngine getEngine();
    void start(ArEngine proc, ResultListener l);
    boolean isRunning();
}
