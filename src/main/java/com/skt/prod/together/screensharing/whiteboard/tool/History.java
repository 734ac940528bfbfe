/*
 * An undo/redo contract with clear, where each action is paired with a check query.
 */
package com.skt.prod.together.screensharing.whiteboard.tool;

public interface History {
    void clear();
    boolean canUndo();
    void undo();
    boolean canRedo();

    void redo();
}
