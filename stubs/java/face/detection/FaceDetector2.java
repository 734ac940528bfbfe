package face.detection;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * A plain stand-in for the native face detector (face.detection), which is not available here.
 * init keeps nothing; detectFaces finds no face in any frame, so callers take their "no face" path.
 */
public class FaceDetector2 {

    public static void init(Context context, int threads) {
    }

    public static ArrayList<FaceResult> detectFaces(Bitmap bitmap) {
        return new ArrayList<>();
    }
}
