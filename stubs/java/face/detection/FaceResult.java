package face.detection;

/**
 * A plain stand-in for one face found by the native face detector: whether it was rejected
 * (needs attention) and whether its eyes were closed.
 */
public class FaceResult {
    public boolean rejected;
    public boolean blinking;
}
