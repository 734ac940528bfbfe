/*
 * Holds an immutable placement for one layer, filled in by the nested builder and copied field by
 * field at build time. Changing the builder afterwards leaves earlier configs untouched. The
 * default values cover the whole frame at full opacity with rotation 0. getTransform hands back
 * either a provider's live matrix or a four-value array of the fixed rectangle.
 */
package com.skt.trtc.render;

/**
 * Placement of one video layer in a composed frame: position and size in percent, alpha, a
 * rotation code and mirroring (null: the view's own choice). Built with CameraConfigBuilder.
 */
public class CameraConfig {
    public final VideoLayer layer;
    public final int rotation;
    public final float left;
    public final float top;
    public final float width;
    public final float height;
    public final float alpha;
    /**
     * Boxed so that null can stand for no preference, unlike the primitive fields.
     */
    public final Boolean mirrored;
    public final TransformProvider transformProvider;

    private CameraConfig(CameraConfigBuilder b) {
        this.layer = b.layer;
        this.rotation = b.rotation;
        this.left = b.left;
        this.top = b.top;
        this.width = b.width;
        this.height = b.height;
        this.alpha = b.alpha;
        this.mirrored = b.mirrored;
        this.transformProvider = b.transformProvider;
    }

    /** The current placement: from the provider when there is one, else the fixed values. */
    public float[] getTransform() {
        // Without a provider, a fresh array {left, top, width, height} is built on each call, so
        // callers may change it; with the defaults it is {0, 0, 100, 100}.
        return transformProvider != null ? transformProvider.getTransformMatrix() : new float[] {left, top, width, height};
    }

    @Override
    public String toString() {
        // The provider is left out of the text.
        return "CameraConfig{" + layer + ", rot=" + rotation + ", " + left + "," + top + " " + width + "x" + height
                + ", alpha=" + alpha + ", mirrored=" + mirrored + "}";
    }

    public static class CameraConfigBuilder {
        private VideoLayer layer;
        private int rotation;
        private float left = 0;
        private float top = 0;
        private float width = 100;
        private float height = 100;
        private float alpha = 1;
        private Boolean mirrored;
        private TransformProvider transformProvider;

        /**
         * Each setter returns the builder for chaining, and a layer that is never set stays null.
         */
        public CameraConfigBuilder setLayer(VideoLayer layer) { this.layer = layer; return this; }
        public CameraConfigBuilder setRotation(int rotation) { this.rotation = rotation; return this; }
        public CameraConfigBuilder setLeft(float left) { this.left = left; return this; }
        public CameraConfigBuilder setTop(float top) { this.top = top; return this; }
        public CameraConfigBuilder setWidth(float width) { this.width = width; return this; }
        public CameraConfigBuilder setHeight(float height) { this.height = height; return this; }
        public CameraConfigBuilder setAlpha(float alpha) { this.alpha = alpha; return this; }
        public CameraConfigBuilder setMirrored(Boolean mirrored) { this.mirrored = mirrored; return this; }
        public CameraConfigBuilder setTransformProvider(TransformProvider provider) { this.transformProvider = provider; return this; }

        public CameraConfig build() {
            return new CameraConfig(this);
        }
    }
}
