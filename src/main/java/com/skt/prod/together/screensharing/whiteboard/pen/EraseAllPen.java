/*
 * A Pen that draws nothing: every touch and draw method is empty. hasDraw is true from
 * construction, so an instance counts as drawn as soon as it exists.
 */
package com.skt.prod.together.screensharing.whiteboard.pen;

import android.graphics.Canvas;

import com.skt.prod.together.screensharing.whiteboard.tool.Pen;

public class EraseAllPen implements Pen {
	
	private boolean drawn = false;
	
	public EraseAllPen() {
		markDrawn();
	}
	
	private void markDrawn() {
		drawn = true;
	}

	@Override
	public void touchDown(float x, float y) {		
	}

	@Override
	public void touchMove(float x, float y) {		
	}

	@Override
	public void lineTo(float x, float y) {		
	}

	@Override
	public void draw(Canvas canvas) {		
	}

	@Override
	public boolean hasDraw() {
		return drawn;
	}

	@Override
	public String toString() {		
		return "eraser all ： HasDraw is" + drawn;
	}

}
