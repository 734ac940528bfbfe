/*
 * Draws the engine's current scene node, and draws nothing while no scene is set.
 */
package com.skt.trtc.gfx;

import com.skt.trtc.gfx.scene.Node;

public class SceneRenderer implements Renderer {
    @Override
    public void render(GfxContext context) {
        Node scene = context.getEngine().getScene();
        if (scene != null) {
            scene.draw(context);
        }
    }
}
