/*
 * Exposes a pen's path and bounds and lets its renderer be replaced.
 */
package com.skt.prod.together.screensharing.whiteboard.tool;

import android.graphics.Path;

import com.skt.prod.together.screensharing.whiteboard.pen.Bounds;

public interface Stroke {
    public void setRenderer(Renderable renderer);
    public Path getPath();
    public Bounds getPen();
}
