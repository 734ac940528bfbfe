/*
 * Renders a whiteboard Stroke as one path on the canvas, using Shape to load the stroke's current
 * path first.
 */
package com.skt.prod.together.screensharing.drawing;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.skt.prod.together.screensharing.whiteboard.tool.Stroke;

public class CurveShape extends Shape {
    public CurveShape(Stroke model) {
        super(model);
    }

    @Override
    public void draw(Canvas canvas, Paint paint) {
        // Must run before drawPath, because it reloads path from the model.
        super.draw(canvas, paint);
        canvas.drawPath(path, paint);
    }

    @Override
    public String toString() {
        return "curv";
    }
}
