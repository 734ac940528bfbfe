package androidx.window;

/**
 * A plain stand-in for the early alpha androidx.window DeviceState (not served by any artifact):
 * only the posture the app reads. A device without a hinge reports POSTURE_UNKNOWN.
 */
public final class DeviceState {
    public static final int POSTURE_UNKNOWN = 0;
    public static final int POSTURE_CLOSED = 1;
    public static final int POSTURE_HALF_OPENED = 2;
    public static final int POSTURE_OPENED = 3;
    public static final int POSTURE_FLIPPED = 4;

    private final int posture;

    public DeviceState(int posture) {
        this.posture = posture;
    }

    public int getPosture() {
        return posture;
    }
}
