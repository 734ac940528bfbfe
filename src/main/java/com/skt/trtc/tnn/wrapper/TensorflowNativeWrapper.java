/*
 * Exposes a JNI library's init, teardown, pre-processing and post-processing entry points as
 * static methods; the library is loaded once, when the class initializes.
 */
package com.skt.trtc.tnn.wrapper;

import java.nio.ByteBuffer;

public class TensorflowNativeWrapper extends WrapperBase {

    static {
        System.loadLibrary("tensorflow_native_jni");
    }

    public static native void init(int deviceType, int threadNum, boolean isQuantized);
    public static native void deinit();
    public static native void preProcess(ByteBuffer inBuffer,  ByteBuffer outBuffer);
    public static native int[] postProcess(ByteBuffer buffer);
}
