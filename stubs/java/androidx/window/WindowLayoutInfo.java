package androidx.window;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A plain stand-in for the early alpha androidx.window WindowLayoutInfo: the display features of
 * the window.
 */
public final class WindowLayoutInfo {
    private final List<DisplayFeature> displayFeatures;

    public WindowLayoutInfo(List<DisplayFeature> displayFeatures) {
        this.displayFeatures = Collections.unmodifiableList(new ArrayList<>(displayFeatures));
    }

    public List<DisplayFeature> getDisplayFeatures() {
        return displayFeatures;
    }
}
