/*
 * A BasePen with nothing added: size, color and style go straight to BasePen. toString lists the
 * renderer, the drawn state, the size and the style.
 */
package com.skt.prod.together.screensharing.whiteboard.pen;

import android.graphics.Paint;

import com.skt.prod.together.screensharing.whiteboard.tool.Pen;

public class PlainPen extends BasePen implements Pen {
	public PlainPen(int size, int color, Paint.Style style) {
		super(size, color, style);
	}

	@Override
	public String toString() {
		return "\tplainPen: " + "\tshap: " + renderer + "\thasDraw: " + hasDraw() + "\tsize: " + strokeWidth
				+ "\tstyle:" + style;
	}
}
