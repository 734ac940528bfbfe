/*
 * A touch-driven tool contract with a start point, move and line extensions, painting, and a
 * drawn-state query.
 */
package com.skt.prod.together.screensharing.whiteboard.tool;

import android.graphics.Canvas;

public interface Pen {
	public void touchDown(float x, float y);
	public void touchMove(float x, float y);
	public void lineTo(float x, float y);
	public void draw(Canvas canvas);
	public boolean hasDraw();
}
