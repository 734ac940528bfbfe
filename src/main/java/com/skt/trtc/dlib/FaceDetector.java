/*
 * Wraps a native face detection library: a static block tries to load it once, and the constructor
 * creates native detector state only when that load succeeded. Model setters, detection calls and
 * queries forward to native methods, passing the pixel format as its integer value and turning the
 * native result array into a list. release destroys the native state, and finalize calls release
 * during garbage collection.
 */
package com.skt.trtc.dlib;

import android.graphics.Bitmap;

import androidx.annotation.Keep;

import com.skt.trtc.render.PixelBufferReader;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

public class FaceDetector {
    /**
     * Set only after loadLibrary returns; the constructor, release, the two model setters and
     * setupFaceModelWithAddedDetector check it before calling native code.
     */
    private static boolean loaded;

    static {
        try {
            System.loadLibrary("android_dlib");
            loaded = true;
        } catch (UnsatisfiedLinkError e) {
            // Without the library, loaded stays false.
        }
    }

    public FaceDetector(boolean useAddedLandmarks) {
        if(loaded) {
            // The threshold passed from Java is always 0.0.
            this.jniCreate(useAddedLandmarks, 0.0D);
        }
    }

    public void release() {
        if(loaded) {
            this.jniDestroy();
        }
    }

    public boolean setLandmarksModel(String modelPath) {
        // Returns false without any native work when the library failed to load.
        return loaded?this.jniSetLandmarksModel(modelPath):false;
    }

    public boolean addFaceModel(String modelFile) {
        return loaded?this.jniAddFaceModel(modelFile):false;
    }

    @Keep
    private native boolean jniAddFaceModel(String modelFile);

    public VisionDetRet findContours(Bitmap bitmap) {
        return this.jniFindContours(bitmap, bitmap.getWidth(), bitmap.getHeight());
    }

    public List<VisionDetRet> detectFaces(ByteBuffer buffer, PixelBufferReader.PixelFormat format, int flip, int rotate, int width, int height, int stride) {
        VisionDetRet[] detRets = jniDetectFaces(buffer, format.getValue(), flip, rotate, width, height, stride);
        // Arrays.asList gives a fixed-size view backed by the native array, so add or remove on
        // the result throws UnsupportedOperationException.
        return Arrays.asList(detRets);
    }

    public VisionDetRet detectLandmarks(ByteBuffer buffer, PixelBufferReader.PixelFormat format, int flip, int rotate, int width, int height, int stride, int rect_index) {
        return this.jniDetectLandmarks(buffer, format.getValue(), flip, rotate, width, height, stride, rect_index);
    }

    public int getDetector() {
        return this.jniGetFDDetDetector();
    }

    public int getDetectionLevel() {
        return this.jniGetFDDetLevel();
    }

    public void setupFaceModelWithAddedDetector() {
        if(loaded) {
            this.jniSetupFaceModelWithAddedDetector();
        }
    }


    @Keep
    private native boolean jniSetLandmarksModel(String modelPath);

    @Keep
    private native VisionDetRet jniFindContours(Bitmap bitmap, int width, int height);

    @Keep
    private native VisionDetRet[] jniDetectFaces(ByteBuffer buffer, int format, int flip, int rotate, int width, int height, int stride);

    @Keep
    private native VisionDetRet
    jniDetectLandmarks(ByteBuffer buffer, int format, int flip, int rotate, int width, int height, int stride, int rect_index);


    @Keep
    private native int jniSetupFaceModelWithAddedDetector();

    @Keep
    private native int jniDestroy();

    @Keep
    private native int jniSetupFaceModel();

    @Keep
    private native int jniCreate(boolean useAddedLandmarks, double threshold);

    @Keep
    private native int jniGetFDDetDetector();

    @Keep
    private native int jniGetFDDetLevel();

    @Override
    protected void finalize() throws Throwable {
        // super.finalize runs before release here.
        super.finalize();
        this.release();
    }
}
