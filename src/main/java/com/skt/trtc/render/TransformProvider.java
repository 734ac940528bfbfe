package com.skt.trtc.render;

/**
 * Gives a layer's placement as {left, top, width, height} in percent of the view, computed when
 * asked so it follows the view's current shape.
 */
public interface TransformProvider {
    float[] getTransformMatrix();
}
