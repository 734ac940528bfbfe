/*
 * Base Renderable that wraps a Stroke model; each draw call reloads the bounds and the path from
 * the model, and subclasses then paint that path.
 */
package com.skt.prod.together.screensharing.drawing;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.skt.prod.together.screensharing.whiteboard.pen.Bounds;
import com.skt.prod.together.screensharing.whiteboard.tool.Renderable;
import com.skt.prod.together.screensharing.whiteboard.tool.Stroke;

public class Shape implements Renderable {
    protected Stroke model = null;
    protected Bounds bounds;

    /**
     * Package-private and refreshed on every draw, so subclasses in this package should read it
     * only after calling super.draw.
     */
    Path path;

    Shape(Stroke model) {
        this.model = model;
    }

    @Override
    public void draw(Canvas canvas, Paint paint) {
        bounds = model.getPen();
        path = model.getPath();
        float left = bounds.left;
        float top = bounds.top;
        float right = bounds.right;
        float bottom = bounds.bottom;

    }
}
