/*
 * A texture shader that plays a list of frame textures as a flipbook, with optional sounds tied to
 * frame indexes. Each bind activates the current frame, then advances the index by elapsed time
 * and plays the sound keyframe for the new index once. Sound paths prepared in the constructor are
 * released again in release.
 */
package com.skt.trtc.gfx;

import android.opengl.GLES20;

import com.skt.trtc.TrtcLog;
import com.skt.trtc.ar.SceneParser.SoundItem;
import com.skt.trtc.ar.SoundPlayerManager;

import java.util.ArrayList;

public class AnimatedTexture extends TextureShader {
    /**
     * Called only when an animation with neither loop nor pingPong set runs past its last frame
     * and restarts at frame 0.
     */
    public interface LoopListener {
        public void onLoop();
    }

    private ArrayList<Texture> frames;
    private int frameIndex = 0;
    /**
     * Starts at -1 so the first keyframe check always sees a change and can play the sound for
     * frame 0.
     */
    private int lastFrameIndex = -1;
    private float frameDuration = 0;
    private long lastFrameTime = 0;
    private boolean loop;
    private boolean pingPong;
    private ArrayList<SoundItem> effectKeyframes;
    private LoopListener loopListener;

    public AnimatedTexture(GlProgram resources, boolean loop, boolean pingpong, ArrayList<SoundItem> keyframes) {
        super(resources);

        frames = new ArrayList<Texture>();
        this.loop = loop;
        this.pingPong = pingpong;

        if (keyframes != null) {
            effectKeyframes = keyframes;
            for (SoundItem si : effectKeyframes) {
                SoundPlayerManager.getInstance().prepare(si.path);
            }
        }
    }

    /**
     * With a positive duration, the frame changes at most once per that many milliseconds,
     * measured from the last change. Example with 40: binds at 1000 (records the start), 1020 (too
     * early) and 1041 (advances, new start 1041). A duration of zero or less advances on every
     * bind.
     */
    private void advanceFrame() {
        if (frameDuration > 0) {
            long time = System.currentTimeMillis();
            if (lastFrameTime == 0) {
                lastFrameTime = time;
                return;
            }
            if ((time - lastFrameTime) < frameDuration) {
                return;
            }
            lastFrameTime = time;
        }

        // Past the end, loop wraps to 0, pingPong alone holds the last frame, and otherwise the
        // index wraps to 0 and the listener is told. With 3 frames, index 2 becomes 3 here.
        if (++frameIndex >= frames.size()) {
            if (loop) {
                frameIndex = 0;
            } else {
                if (pingPong) {
                    frameIndex = frames.size() - 1;
                } else {
                    frameIndex = 0;
                    if (loopListener != null) {
                        loopListener.onLoop();
                    }
                }
            }
        }
    }

    private void applyEffectKeyframe() {
        if (effectKeyframes != null) {
            // Sounds fire only when the index changes, so a held frame does not replay its sound.
            if (frameIndex != lastFrameIndex) {
                lastFrameIndex = frameIndex;

                // Only the first keyframe for this frame is played.
                for (SoundItem effectKeyframe : effectKeyframes) {
                    if (effectKeyframe.index == frameIndex) {
                        SoundPlayerManager.getInstance().play(effectKeyframe.path, false, (float) effectKeyframe.volume);
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void release() {
        TrtcLog.info("TextureAnimatedSha", "delete() " + this);
        if (frames != null) {
            for (Texture texture : frames) {
                if (texture != null) {
                    texture.release();
                }
            }
            frames.clear();
            frames = null;
        }
        if (effectKeyframes != null) {
            for (SoundItem si : effectKeyframes) {
                SoundPlayerManager.getInstance().release(si.path);
            }
        }
        super.release();
    }

    @Override
    public void bind(GfxContext context) {
        uploadMatrices(context.getMatrices());

        GLES20.glUniform1f(alphaLocation, alpha);

        // Skips an empty or released list. The frame activated here is the current one; the
        // advance that follows only affects the next bind.
        if ((frames != null) && (frames.size() > frameIndex)) {
            context.getTextures().activate(frames.get(frameIndex));

            advanceFrame();
            applyEffectKeyframe();

            GLES20.glUniform1i(textureLocation, 0);
        }
    }

    @Override
    public void drawFrame(GfxContext context, Texture value) {
        throw new RuntimeException("NOT REACHED");
    }

    public void addFrame(GfxContext context, Texture texture) {
        frames.add(texture);

        if (context.getResources().getShader() == this) {
            context.getTextures().activate(texture);
        }
    }

    public float getWidth() {
        return ((frames.size() != 0) && (frames.get(0) != null)) ? frames.get(0).getWidth() : 0;
    }

    public float getHeight() {
        return ((frames.size() != 0) && (frames.get(0) != null)) ? frames.get(0).getHeight() : 0;
    }

    public void setFrameDuration(float frameDuration) {
        this.frameDuration = frameDuration;
    }

    public void setLoopListener(LoopListener loopListener) {
        this.loopListener = loopListener;
    }
}
