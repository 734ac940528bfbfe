/*
 * Base for inference backends: subclasses implement infer and close, and inherit helpers that
 * allocate direct, native-ordered byte buffers and map a model file read-only.
 */
package com.skt.trtc.tnn.backend;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Map;

public abstract class BackendBase extends SegmentationIds{
    /**
     * All arguments are ignored here; subclasses keep what they need.
     */
    public BackendBase(Context context,String labelResourcePath,boolean useFloat16,int width,int height,boolean useNeon){}
    public abstract int[] infer(ByteBuffer frame);
    public abstract void close();

    /**
     * Returns one direct buffer per size, in native byte order, at the same index as its size.
     */
    protected Object[] allocateBuffers(final int[] sizes) {
        final Object[] buffers = new Object[sizes.length];
        for (int i = 0; i < buffers.length; i++) {
            ByteBuffer byteBuffer = ByteBuffer.allocateDirect(sizes[i]);
            byteBuffer.order(ByteOrder.nativeOrder());
            buffers[i] = byteBuffer;
        }
        return buffers;
    }

    /**
     * Builds the same buffers as allocateBuffers but keys them by index 0 to n-1, the map form
     * that TensorflowBackend passes as interpreter outputs.
     */
    protected Map<Integer,Object> allocateBufferMap(final int[] sizes) {
        Map<Integer,Object> result  = new HashMap<>();
        for(int i=0;i<sizes.length;i++) {
            ByteBuffer byteBuffer = java.nio.ByteBuffer.allocateDirect(sizes[i]);
            byteBuffer.order(ByteOrder.nativeOrder());
            result.put(i,byteBuffer);
        }
        return result;
    }

    /**
     * Returns null if the file cannot be opened or mapped, after printing the stack trace; callers
     * must check for null.
     */
    protected MappedByteBuffer mapModelFile(String modelFileName) {


        File modelFile = null;

        MappedByteBuffer mapped = null;

        try {
            modelFile = new File(modelFileName);
            FileInputStream stream = new FileInputStream(modelFile);

            try {
                FileChannel fc = stream.getChannel();
                // The mapping covers the whole file and stays valid after the stream is closed in
                // finally.
                mapped = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                stream.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return mapped;

    }
}
