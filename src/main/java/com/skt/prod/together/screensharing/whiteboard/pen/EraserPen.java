/*
 * Traces a smoothed freehand path the same way BasePen does, but as a standalone class. It paints
 * with DST_OUT, which clears the destination wherever the path lands; black only supplies full
 * alpha.
 */
package com.skt.prod.together.screensharing.whiteboard.pen;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import com.skt.prod.together.screensharing.whiteboard.tool.Pen;

public class EraserPen implements Pen {

	private float lastX = 0, lastY = 0;

	private Path path = null;

	private Paint paint = null;

	private boolean hasDraw = false;

	private int strokeWidth = 0;

	public EraserPen(int size) {

		path = new Path();

		paint = new Paint();
		paint.setStrokeWidth(size);

		strokeWidth = size;
		initPaint();

	}

	private void drawQuad(float x, float y) {
		// The control point is the previous point, and the end is the midpoint toward the new
		// point.
		path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
	}
	
	private boolean isMovedEnough(float x, float y) {
		float dx = Math.abs(x - lastX);
		float dy = Math.abs(y - lastY);
		
		if (dx >= 4.0F ||
			dy >= 4.0F) {
			return true;
		} else {
			return false;
		}
	}


	private void initPaint() {
		paint.setColor(Color.BLACK);
		paint.setDither(true);
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.SQUARE);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
	}
	
	@Override
	public void touchMove(float x, float y) {
		if (isMovedEnough(x, y)) {
			drawQuad(x, y);
			lastX = x;
			lastY = y;
			hasDraw = true;
		}
	}


	@Override
	public void draw(Canvas canvas) {
		if (canvas != null) {
			canvas.drawPath(path, paint);
		}
	}

	@Override
	public void lineTo(float x, float y) {
		path.lineTo(x, y);
	}
	
	@Override
	public boolean hasDraw() {
		return hasDraw;
	}

	/**
	 * Unlike BasePen, this touchDown leaves hasDraw unchanged, so a stroke counts only after a
	 * move of 4 or more on either axis. Once hasDraw is true, it stays true for later strokes.
	 */
	@Override
	public void touchDown(float x, float y) {
		path.reset();
		path.moveTo(x, y);
		lastX = x;
		lastY = y;
	}

	@Override
	public String toString() {
		
		return "eraser： size is" + strokeWidth;
	}
}
