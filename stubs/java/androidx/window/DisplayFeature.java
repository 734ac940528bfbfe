package androidx.window;

import android.graphics.Rect;

/**
 * A plain stand-in for the early alpha androidx.window DisplayFeature: a fold or hinge with its
 * bounds in the window.
 */
public final class DisplayFeature {
    public static final int TYPE_FOLD = 1;
    public static final int TYPE_HINGE = 2;

    private final Rect bounds;
    private final int type;

    public DisplayFeature(Rect bounds, int type) {
        this.bounds = new Rect(bounds);
        this.type = type;
    }

    public Rect getBounds() {
        return new Rect(bounds);
    }

    public int getType() {
        return type;
    }
}
