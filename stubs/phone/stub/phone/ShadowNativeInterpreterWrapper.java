package stub.phone;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.util.Map;

/**
 * A plain stand-in for TensorFlow Lite's native interpreter (engine part: the portrait
 * segmentation model that TensorflowBackend runs), whose JNI library ships for Android only.
 * No model runs: every output tensor is filled with zeros, i.e. no person is found in the frame.
 * Registered in robolectric.properties (with org.tensorflow.lite instrumented).
 */
@Implements(className = "org.tensorflow.lite.NativeInterpreterWrapper", isInAndroidSdk = false)
public class ShadowNativeInterpreterWrapper {

    @Implementation
    protected void __constructor__(ByteBuffer model,
                                   @ClassName("org.tensorflow.lite.InterpreterImpl$Options") Object options) {
    }

    @Implementation
    protected void run(Object[] inputs, Map<Integer, Object> outputs) {
        for (Object out : outputs.values()) {
            if (out instanceof ByteBuffer) {
                ByteBuffer b = (ByteBuffer) out;
                b.clear();
                while (b.hasRemaining()) {
                    b.put((byte) 0);
                }
            }
        }
    }

    @Implementation
    protected void close() {
    }
}
