package com.skt.prod.together.screensharing.whiteboard.pen;

/**
 * Touch bounds of one stroke: where it started and ended, and the box around it. BasePen fills the
 * start and end points; Shape reads the box.
 */
public class Bounds {
	public float startX, startY;
	public float endX, endY;
	public float left, top, right, bottom;
}
