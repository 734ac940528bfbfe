/*
 * Runs the portrait segmentation model with TensorFlow Lite; a native wrapper turns frames into
 * the input buffer and the output buffer into an int array. The constructor maps the model file
 * and sizes one input buffer and one output buffer from width and height, and infer reuses them
 * for every frame.
 */
package com.skt.trtc.tnn.backend;

import android.content.Context;

import com.skt.trtc.tnn.wrapper.TensorflowNativeWrapper;

import org.tensorflow.lite.Interpreter;

import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.util.Map;

public class TensorflowBackend extends BackendBase {

    public static final int segmentationId = SegmentationIds.portraitSegmentation;
    private Object[] inputBuffers = null;
    private Map<Integer,Object> outputBuffers = null;
    private Interpreter interpreter;
    TensorflowNativeWrapper nativeWrapper = null;

    public TensorflowBackend(Context context,String labelResourcePath,boolean useFloat16,int width,int height, boolean useNeon) {
        super(context,labelResourcePath,useFloat16,width,height,useNeon);
        nativeWrapper = new TensorflowNativeWrapper();
        nativeWrapper.init(width,height,useNeon);
        // The model must be at labelResourcePath/portrait_segmentation.tflite. If mapping fails,
        // the interpreter stays null, no buffers are allocated, and infer returns null.
        MappedByteBuffer portrait_model = mapModelFile(labelResourcePath+"/portrait_segmentation.tflite");

        Interpreter.Options options = new Interpreter.Options();
        options.setNumThreads(4);
        if( portrait_model != null ) interpreter = new Interpreter(portrait_model,options);

        int channel = 1;

        if( interpreter == null ) return;

        final int[] inputSizes = new int[1];
        // Sizes are in bytes at four per value, with three values per pixel in the input and one
        // in the output; for 256 by 256 that is 786432 and 262144 bytes.
        inputSizes[0] = width*1*height*3*4;
        final int[] outputSizes = new int[]{width*1*height*channel*4};

        inputBuffers = allocateBuffers(inputSizes);
        outputBuffers = allocateBufferMap(outputSizes);

        int[] prevMask = new int[height*width];

    }

    @Override
    public void close() {
        if( interpreter != null ) interpreter.close();
        // The native wrapper is released only when it reports loaded.
        if( nativeWrapper == null ||  !nativeWrapper.enabled ) return;
        nativeWrapper.deinit();
    }

    @Override
    public int[] infer(ByteBuffer frame) {
        // Returns null when the native wrapper is not enabled or no model was loaded; listeners
        // then receive a null result.
        if( nativeWrapper == null ||  !nativeWrapper.enabled ) return null;
        if( interpreter == null ) return null;

        ByteBuffer inputBuffer = (ByteBuffer) inputBuffers[0];

        // Position 0 before preProcess so the wrapper writes from the start; the output is rewound
        // before the run and again before postProcess so both begin at the start.
        inputBuffer.rewind();
        nativeWrapper.preProcess(frame,inputBuffer);

        ByteBuffer outputBuffer = (ByteBuffer)outputBuffers.get(0);
        outputBuffer.rewind();

        // Inputs and outputs are the buffers built in the constructor, so each call overwrites the
        // previous frame's data.
        interpreter.runForMultipleInputsOutputs(inputBuffers, outputBuffers);
        outputBuffer.rewind();

        return nativeWrapper.postProcess(outputBuffer);
    }
}
