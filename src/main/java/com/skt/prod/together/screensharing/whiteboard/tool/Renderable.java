/*
 * Draws a shape onto a canvas using a paint the caller supplies.
 */
package com.skt.prod.together.screensharing.whiteboard.tool;

import android.graphics.Canvas;
import android.graphics.Paint;

public interface Renderable {
	public void draw(Canvas canvas, Paint paint);
}
