/*
 * Draws one frame's content using the given engine context.
 */
package com.skt.trtc.gfx;

public interface Renderer {
    void render(GfxContext context);
}
