package com.skt.trtc.view;

import com.skt.trtc.render.CameraConfig;

import org.webrtc.VideoRenderer;

import java.util.List;

/**
 * Receives composed decoration frames and, with the first of a layout, the layer placements.
 * A null frame with hasFrame false tells the consumer the decoration stopped.
 */
public interface FrameConsumer {
    void onFrameReady(VideoRenderer.I420Frame frame, List<CameraConfig> layouts, boolean hasFrame, boolean firstFrame);
}
