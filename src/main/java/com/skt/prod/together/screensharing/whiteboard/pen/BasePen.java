/*
 * Builds a smoothed freehand path from touches and hands painting to a replaceable Renderable,
 * which by default is a CurveShape built on this pen. touchDown resets the path and stores the
 * start in touchPoint, and touchMove adds curve segments. draw copies the last point into
 * touchPoint's end before rendering with the pen's paint.
 */
package com.skt.prod.together.screensharing.whiteboard.pen;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import com.skt.prod.together.screensharing.drawing.CurveShape;
import com.skt.prod.together.screensharing.whiteboard.tool.Pen;
import com.skt.prod.together.screensharing.whiteboard.tool.Renderable;
import com.skt.prod.together.screensharing.whiteboard.tool.Stroke;

abstract public class BasePen implements Pen, Stroke {
	private float lastX = 0, lastY = 0;
	private Path path = null;
	protected Paint paint = null;
	private boolean hasDraw = false;
	protected Bounds touchPoint = null;
	protected Renderable renderer = null;
	protected int strokeWidth;
	protected Paint.Style style;

	protected BasePen(int size, int color, Paint.Style style) {
		initPaint(size, color, style);
		touchPoint = new Bounds();
		renderer = new CurveShape(this);
		path = new Path();
	}

	private void drawQuad(float x, float y) {
		// Uses the previous point as the control point and the midpoint toward the new point as
		// the end. For example, going from (0,0) to (10,6) gives control (0,0) and end (5,3), so
		// the path trails the finger by half a step.
		path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
	}

	private boolean isMovedEnough(float x, float y) {
		float dx = Math.abs(x - lastX);
		float dy = Math.abs(y - lastY);

		// A move under 4 on both axes is dropped, so (0,0) to (3,3) adds nothing while (0,0) to
		// (4,0) does. The last point stays put until a move is large enough.
		if (dx >= 4.0F || dy >= 4.0F) {
			return true;
		} else {
			return false;
		}
	}

	private void saveTouchPoint(float x, float y) {
		touchPoint.startX = x;
		touchPoint.startY = y;
	}

	private void saveLastPoint(float x, float y) {
		lastX = x;
		lastY = y;
	}

	@Override
	public void touchMove(float x, float y) {
		if (isMovedEnough(x, y)) {
			drawQuad(x, y);
			saveLastPoint(x, y);
			hasDraw = true;
		}
	}

	@Override
	public void draw(Canvas canvas) {
		if (canvas != null) {
			touchPoint.endX = lastX;
			touchPoint.endY = lastY;
			renderer.draw(canvas, paint);
		}
	}

	@Override
	public Bounds getPen() {
		return touchPoint;
	}

	@Override
	public void setRenderer(Renderable renderer) {
		this.renderer = renderer;
	}

	@Override
	public boolean hasDraw() {
		return hasDraw;
	}

	@Override
	public void touchDown(float x, float y) {
		saveTouchPoint(x, y);
		path.reset();
		path.moveTo(x, y);
		saveLastPoint(x, y);
		// hasDraw turns true on touch down alone, so a tap with no move still counts as drawn.
		hasDraw = true;
	}

	@Override
	public Path getPath() {
		return path;
	}

	@Override
	public void lineTo(float x, float y) {
		path.lineTo(x, y);
	}

	protected void initPaint(int size, int color, Paint.Style style) {
		paint = new Paint();
		paint.setStrokeWidth(size);
		paint.setColor(color);

		strokeWidth = size;
		this.style = style;

		paint.setDither(true);
		paint.setAntiAlias(true);
		paint.setStyle(style);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setAntiAlias(true);
	}
}
