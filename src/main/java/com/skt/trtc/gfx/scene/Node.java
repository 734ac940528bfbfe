/*
 * Base for scene elements that can be updated and drawn with a GfxContext.
 */
package com.skt.trtc.gfx.scene;

import com.skt.trtc.gfx.GfxContext;

public abstract class Node {
    public abstract void update();
    public abstract void draw(GfxContext ctx);
}
