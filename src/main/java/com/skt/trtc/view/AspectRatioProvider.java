package com.skt.trtc.view;

/**
 * Gives the layout view's current width-to-height ratio (read by the decoration placement).
 */
public interface AspectRatioProvider {
    float getAspectRatio();
}
