/*
 * Allocates direct NIO buffers in the platform's native byte order, sized in elements rather than
 * bytes, as the GL uploads in MeshFactory use them.
 */
package com.skt.trtc.gfx.math;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

public class BufferUtils
{
    public static ByteBuffer allocateNativeByteBuffer(int count)
    {
        ByteBuffer buffer = ByteBuffer.allocateDirect(count);
        buffer.order(ByteOrder.nativeOrder());
        return buffer;
    }

    public static FloatBuffer allocateFloatBuffer(int count)
    {
        // Four bytes per float, so count 6 allocates 24 bytes.
        int bufferSize = count * 4;
        return allocateNativeByteBuffer(bufferSize).asFloatBuffer();
    }

    public static IntBuffer allocateIntBuffer(int count)
    {
        int bufferSize = count * 4;
        return allocateNativeByteBuffer(bufferSize).asIntBuffer();
    }

    public static IntBuffer wrapIntBuffer(int[] array)
    {
        IntBuffer buffer = allocateIntBuffer(array.length);
        buffer.put(array);
        // Rewinds after the copy so readers start at element 0.
        buffer.rewind();
        return buffer;
    }

    public static ShortBuffer allocateShortBuffer(int count)
    {
        // Two bytes per short.
        int bufferSize = count * 2;
        return allocateNativeByteBuffer(bufferSize).asShortBuffer();
    }
}
