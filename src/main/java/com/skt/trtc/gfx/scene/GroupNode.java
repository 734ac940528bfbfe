/*
 * Holds an ordered list of child nodes and passes update and draw on to each child in the order it
 * was added.
 */
package com.skt.trtc.gfx.scene;

import com.skt.trtc.gfx.GfxContext;

import java.util.ArrayList;

public class GroupNode extends Node {
    private final ArrayList<Node> children = new ArrayList<>();

    public GroupNode(){

    }

    @Override
    public void update() {
        for(int i = 0; i < children.size(); i++){
            Node child = children.get(i);
            child.update();
        }
        // The list is emptied after updating, so children must be added again before the next draw
        // for them to be drawn.
        clearChildren();
    }

    @Override
    public void draw(GfxContext ctx) {
        for(int i = 0; i < children.size(); i++){
            Node child = children.get(i);
            child.draw(ctx);
        }
    }

    public void addChild(Node child){
        // A child equal to one already in the list is not added again.
        if(false == children.contains(child)) {
            children.add(child);
        }
    }

    public void clearChildren() {
        children.clear();
    }

    public void removeChild(Node child){
        children.remove(child);
    }
}
