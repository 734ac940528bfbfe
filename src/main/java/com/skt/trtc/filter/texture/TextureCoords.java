/*
 * Builds texture coordinates for a full-screen quad. getRotation copies the table for the
 * requested quarter turn, then mirrors u and/or v by swapping 0 and 1.
 */
package com.skt.trtc.filter.texture;

import com.skt.trtc.gl.filter.Rotation;

/**
 * Texture coordinates of a full-screen quad (bottom-left, bottom-right, top-left, top-right) for
 * each quarter turn, optionally flipped.
 */
public class TextureCoords {
    public static final float[] NO_ROTATION = {0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f};
    public static final float[] ROTATED_90 = {1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f};
    public static final float[] ROTATED_180 = {1.0f, 0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 0.0f, 1.0f};
    public static final float[] ROTATED_270 = {0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 0.0f, 1.0f, 1.0f};

    private TextureCoords() {
    }

    public static float[] getRotation(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        float[] coords;
        // Any Rotation other than the three listed falls back to NO_ROTATION.
        switch (rotation) {
            case ROTATION_90:
                // The tables are public mutable arrays; cloning keeps the flips below from
                // altering them.
                coords = ROTATED_90.clone();
                break;
            case ROTATION_180:
                coords = ROTATED_180.clone();
                break;
            case ROTATION_270:
                coords = ROTATED_270.clone();
                break;
            default:
                coords = NO_ROTATION.clone();
                break;
        }
        // Even indices are u and odd indices are v. For example, NO_ROTATION flipped horizontally
        // gives {1,1,0,1,1,0,0,0}.
        for (int i = 0; i < coords.length; i += 2) {
            if (flipHorizontal) {
                coords[i] = flip(coords[i]);
            }
            if (flipVertical) {
                coords[i + 1] = flip(coords[i + 1]);
            }
        }
        return coords;
    }

    private static float flip(float value) {
        // Only an exact 0 becomes 1; every other value becomes 0. That is enough because the
        // tables hold only 0 and 1.
        return value == 0.0f ? 1.0f : 0.0f;
    }
}
