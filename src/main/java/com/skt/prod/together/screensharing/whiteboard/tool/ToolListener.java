/*
 * A listener with paired begin and end callbacks that take no arguments.
 */
package com.skt.prod.together.screensharing.whiteboard.tool;

public interface ToolListener {
    public void begin();
    public void end();
}
