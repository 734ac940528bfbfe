/*
 * Told by the engine after each surface creation, with its context and an id.
 */
package com.skt.trtc.gfx;

public interface SurfaceCreatedListener {
    void onSurfaceCreated(GfxContext context, int viewAndDrawableId);
}
