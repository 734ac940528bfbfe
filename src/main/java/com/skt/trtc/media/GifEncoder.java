/*
 * Writes an animated GIF89a stream. start writes the logical screen descriptor and a looping
 * application extension, then keeps the stream. addImage and addImages each submit one job to a
 * thread pool: native quantize turns a bitmap into a palette plus pixel indices, native compress
 * packs the indices, and each job writes into its own byte buffer. finishEncode waits for the
 * jobs, copies their buffers to the kept stream in submission order and appends the trailer byte.
 * A semaphore limits unfinished jobs, and cancel sets a flag the other methods check and stops the
 * pool.
 */
package com.skt.trtc.media;

import android.graphics.Bitmap;

import com.skt.trtc.TrtcLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Encoding class for converting images to GIF.
 */
public class GifEncoder {
    private final static String LOG_TAG = "media.GifEncoder";
    /**
     * Block markers and flag values of the GIF89a format, written into the stream by start and the
     * encode methods.
     */
    private String HEADER_GIF = "GIF89a";
    private int EXTENSION_INTRODUCER = 33;
    private int APPLICATION_EXTENSION = 255;
    private String APPLICATION = "NETSCAPE2.0";
    private int SUB_BLOCK_SIZE = 3;
    private int SUB_BLOCK_ID = 1;
    private int BLOCK_TERMINATOR = 0;
    private int USER_INPUT_FLAG = 2;
    private int TRANSPARENT_COLOR_FLAG = 1;
    private int GRAPHICS_CONTROL_LABEL = 249;
    private int GRAPHICS_CONTROL_EXTENSION_BLOCK_SIZE = 4;
    private int IMAGE_SEPARATOR = 44;
    private int LOCAL_COLOR_TABLE_FLAG = 128;
    private int INTERLACE_FLAG = 64;
    private int SORT_FLAG = 32;

    private final int screenWidth;
    private final int screenHeight;
    private final int loopCount;
    /**
     * Bounded to 300 entries, but each unfinished job holds a submitSemaphore permit, so at most
     * MAXIMUM_POOL_SIZE jobs are ever pending.
     */
    private final LinkedBlockingQueue<Runnable> poolWorkQueue = new LinkedBlockingQueue<>(300);
    /**
     * Futures in submission order; finishEncode writes their results in this order, so frame order
     * is kept although jobs run in parallel.
     */
    private final ArrayList<Future<byte[]>> frameBuildList = new ArrayList<>();
    private final ThreadPoolExecutor threadPoolExecutor;
    private final Semaphore submitSemaphore;
    /**
     * Stream saved by start only after the whole header was written; finishEncode writes every
     * job's bytes and the trailer to it.
     */
    private OutputStream os;
    private boolean isCanceled = false;
    /**
     * Sum of per-job encode times, added to under a lock on this because jobs run on several pool
     * threads.
     */
    private long totalProcessingTime = 0;

    static {
        // Loads the native library that provides compress and quantize.
        System.loadLibrary("gif");
    }

    /**
     * Given the quantize buffer, a start offset past the 768 palette bytes and the remaining
     * length, returns the packed image data that encode writes unchanged.
     */
    private native byte[] compress(byte[] image, int startIndex, int length);
    /**
     * Returns a buffer whose first 256 * 3 bytes encode writes as the color table and whose rest
     * it passes to compress, or null.
     */
    private native byte[] quantize(Bitmap bitmap, int qFactor, int w, int h, byte[] prevPalette);

    /**
     * Create a GifEncoder object
     * @param screenWidth  Screen width
     * @param screenHeight Screen height
     * @param loopCount    Loop count
     */
    public GifEncoder(int screenWidth, int screenHeight, int loopCount) {
        if (screenWidth <= 0 || screenHeight <= 0)
            throw new InvalidParameterException("Screen width or height is 0");
        if (loopCount < 0)
            throw new InvalidParameterException("Invalid loop count");

        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.loopCount = loopCount;

        final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
        // Example: 8 processors give core size max(2, min(7, 4)) = 4 and maximum max(8, 4) = 8; 1
        // processor gives core 2 and maximum 2.
        final int CORE_POOL_SIZE = Math.max(2, Math.min(CPU_COUNT - 1, 4));
        final int MAXIMUM_POOL_SIZE = Math.max(CPU_COUNT, CORE_POOL_SIZE);
        final int KEEP_ALIVE = 1;
        TrtcLog.info(LOG_TAG, "CPU_COUNT= " + CPU_COUNT + " / CORE_POOL_SIZE= " + CORE_POOL_SIZE + " / MAXIMUM_POOL_SIZE= " + MAXIMUM_POOL_SIZE);

        threadPoolExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE, TimeUnit.SECONDS, poolWorkQueue, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread th = new Thread(r, "trtc.GifEncoder");
                // Pool threads run one step below normal priority.
                th.setPriority(Thread.NORM_PRIORITY - 1);
                return th;
            }
        });

        // One permit per pool thread; a job holds it from submission until its encode returns, so
        // adders block once that many jobs are unfinished.
        submitSemaphore = new Semaphore(MAXIMUM_POOL_SIZE);
    }

    // Rounds up to the next power of two
    private int roundUpToPowerOfTwo(int w) {
        // Smearing the highest set bit of w - 1 into all lower bits, then adding 1, gives the
        // power of two: 256 becomes 255, stays 255, returns 256; 300 becomes 299, then 511,
        // returns 512.
        w -= 1;
        w |= (w >> 1);
        w |= (w >> 2);
        w |= (w >> 4);
        w |= (w >> 8);
        w |= (w >> 16);
        return w + 1;
    }

    /**
     * Returns the GIF color table size field n, where the table holds 2^(n+1) entries: for 256, k
     * doubles from 2 to 256 in seven steps, so it returns 7.
     */
    private int getColorTableSizeField(int paletteLength) {
        int i, k;
        for (i = 0, k = 2; k < paletteLength; i++) {
            k *= 2;
        }
        return i;
    }

    private void encode(final OutputStream os, Frame frame) throws IOException {
        long currTickTime = System.currentTimeMillis();
        // When canceled nothing is written, but the bitmap is still recycled and the time still
        // counted.
        if (!isCanceled) {
            int colorTableSize = 256;
            // 256 is already a power of two, so paletteLen is 256 and the size field is 7.
            int paletteLen = roundUpToPowerOfTwo(colorTableSize);

            int colorTableSizeField = getColorTableSizeField(paletteLen);

            // Centers the frame on the screen: a 480-wide bitmap on a 640-wide screen gets left
            // offset 80.
            int imageLeft = (screenWidth - frame.bitmap.getWidth()) / 2;
            int imageTop = (screenHeight - frame.bitmap.getHeight()) / 2;

            // Graphic Control Extension: introducer, label, a 4-byte body (packed flags, delay,
            // transparent index) and the block terminator.
            os.write(EXTENSION_INTRODUCER);
            os.write(GRAPHICS_CONTROL_LABEL);
            os.write(GRAPHICS_CONTROL_EXTENSION_BLOCK_SIZE);
            // 8 puts disposal method 2 in bits 2 to 4 of the packed byte; the transparency bit is
            // 0, so the index written below has no effect.
            os.write(8);             // Disposal method: restore to background
            // GIF delays count hundredths of a second, written as a little-endian 16-bit value.
            writeShort(os, frame.delay);
            os.write(0);             // TRANSPARENT_COLOR_INDEX
            os.write(BLOCK_TERMINATOR);

            // Image Descriptor: separator, then left, top, width and height as little-endian
            // 16-bit values.
            os.write(IMAGE_SEPARATOR);
            writeShort(os, imageLeft);
            writeShort(os, imageTop);
            writeShort(os, frame.bitmap.getWidth());
            writeShort(os, frame.bitmap.getHeight());

            // No previous palette is given, so each single frame gets its own palette.
            byte[] convertedBuffer = quantize(frame.bitmap, 20, frame.bitmap.getWidth(), frame.bitmap.getHeight(), null);
            if (convertedBuffer != null) {
                // 128 | 7 = 0x87: a local color table of 2^(7+1) = 256 entries follows, with no
                // interlace and no sorting.
                os.write(0 |    // Interlace flag
                        0 |     // Sort flag
                        0 |     // Reserved
                        LOCAL_COLOR_TABLE_FLAG | colorTableSizeField);

                os.write(convertedBuffer, 0, 256 * 3);

                // Pad up to a power of 2
                if (colorTableSize < paletteLen) {
                    // Not reached while colorTableSize and paletteLen are both 256.
                    byte[] emptyPalette = new byte[(paletteLen - colorTableSize)];
                    Arrays.fill(emptyPalette, (byte) 0x00);
                    os.write(emptyPalette, 0, (paletteLen - colorTableSize));
                }

                // Pixel indices start right after the 256 * 3 palette bytes.
                byte[] compressed = compress(convertedBuffer, colorTableSize * 3, (convertedBuffer.length - colorTableSize * 3));
                if (compressed != null && compressed.length > 0)
                    os.write(compressed);
            }
        }

        // The bitmap is recycled whether or not it was encoded, so a Frame cannot be used again
        // after being added.
        if (!frame.bitmap.isRecycled()) {
            frame.bitmap.recycle();
        }

        long ticktime = System.currentTimeMillis() - currTickTime;
        TrtcLog.info(LOG_TAG, "processing time= " + ticktime);

        synchronized (this) {
            totalProcessingTime += ticktime;
        }
    }

    /**
     * Encoding the image
     */
    private void encode(final OutputStream os, List<Frame> images) throws IOException {
        long currTickTime = System.currentTimeMillis();
        int colorTableSize = 256;
        int paletteLen = roundUpToPowerOfTwo(colorTableSize);
        int colorTableSizeField = getColorTableSizeField(paletteLen);

        byte[] prevPalette = null;

        for (Frame frame : images) {
            if (!isCanceled) {
                int imageLeft = (screenWidth - frame.bitmap.getWidth()) / 2;
                int imageTop = (screenHeight - frame.bitmap.getHeight()) / 2;
                os.write(EXTENSION_INTRODUCER);
                os.write(GRAPHICS_CONTROL_LABEL);
                os.write(GRAPHICS_CONTROL_EXTENSION_BLOCK_SIZE);
                os.write(8);            // Disposal method: restore to background
                writeShort(os, frame.delay);
                os.write(0);            // TRANSPARENT_COLOR_INDEX
                os.write(BLOCK_TERMINATOR);

                os.write(IMAGE_SEPARATOR);
                writeShort(os, imageLeft);
                writeShort(os, imageTop);
                writeShort(os, frame.bitmap.getWidth());
                writeShort(os, frame.bitmap.getHeight());

                byte[] convertedBuffer = quantize(frame.bitmap, 28, frame.bitmap.getWidth(), frame.bitmap.getHeight(), prevPalette);
                if (convertedBuffer != null) {
                    if (prevPalette == null) {
                        prevPalette = convertedBuffer;
                    }

                    os.write(0 |    // Interlace flag
                            0 |     // Sort flag
                            0 |     // Reserved
                            LOCAL_COLOR_TABLE_FLAG |
                            colorTableSizeField);

                    os.write(prevPalette, 0, 256 * 3);

                    // Pad up to a power of 2
                    if (colorTableSize < paletteLen) {
                        byte[] emptyPalette = new byte[(paletteLen - colorTableSize)];
                        Arrays.fill(emptyPalette, (byte) 0x00);
                        os.write(emptyPalette, 0, (paletteLen - colorTableSize));
                    }

                    byte[] compressed = compress(convertedBuffer, colorTableSize * 3, (convertedBuffer.length - colorTableSize * 3));
                    if (compressed != null && compressed.length > 0)
                        os.write(compressed);
                }
            }

            // Each frame's bitmap is recycled, including frames skipped after cancel.
            if (!frame.bitmap.isRecycled()) {
                frame.bitmap.recycle();
            }
        }

        long ticktime = System.currentTimeMillis() - currTickTime;
        TrtcLog.info(LOG_TAG, "processing time= " + ticktime);

        synchronized (this) {
            totalProcessingTime += ticktime;
        }
    }

    /**
     * Writing the header of GIF
     * @param os OutputStream
     */
    public void start(OutputStream os) {
        try {
            writeAsciiString(os, HEADER_GIF);
            writeShort(os, screenWidth);
            writeShort(os, screenHeight);
            os.write(0x10);
            os.write(0);
            os.write(0);

            os.write(EXTENSION_INTRODUCER);
            os.write(APPLICATION_EXTENSION);
            os.write(APPLICATION.length());
            writeAsciiString(os, APPLICATION);
            os.write(SUB_BLOCK_SIZE);
            os.write(SUB_BLOCK_ID);
            writeShort(os, loopCount);
            os.write(BLOCK_TERMINATOR);

            this.os = os;
        } catch (IOException e) {
            TrtcLog.error(LOG_TAG, "start(), Failed to write header. e= " + e);
        }
    }

    private void writeShort(OutputStream os, int s) throws IOException {
        // Little-endian, low byte first: 300 is written as 0x2C then 0x01; bits above 16 are
        // dropped.
        os.write(s & 0xFF);
        os.write((s >> 8) & 0xFF);
    }

    private void writeAsciiString(OutputStream os, String s) throws IOException {
        // OutputStream.write(int) keeps only the low 8 bits of each char, which is exact for ASCII
        // text.
        for (char c : s.toCharArray())
            os.write(c);
    }

    /**
     * Add an image
     * @param frame Frame
     * @throws InterruptedException
     */
    public void addImage(final Frame frame) throws InterruptedException {
        // A canceled encoder rejects new frames at once rather than submitting work to a stopped
        // pool.
        if (isCanceled)
            throw new InterruptedException("Encoding canceled");

        try {
            // Blocks while all permits are held by unfinished jobs.
            submitSemaphore.acquire();
            Future<byte[]> job = threadPoolExecutor.submit(new Callable<byte[]>() {
                @Override
                public byte[] call() throws IOException {
                    // Each job writes to its own buffer, so parallel jobs never interleave bytes
                    // in the shared stream.
                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    try {
                        encode(os, frame);
                    } finally {
                        // Released in finally so a failing encode still frees its permit.
                        submitSemaphore.release();
                    }
                    return os.toByteArray();
                }
            });

            frameBuildList.add(job);
        } catch (InterruptedException e) {
            throw e;
        } catch (Exception e) {
            // After cancel the pool rejects submissions, and that is reported as
            // InterruptedException; other submission failures are only logged and the frame is
            // dropped.
            if (isCanceled)
                throw new InterruptedException("Encoding canceled");
            else
                TrtcLog.error(LOG_TAG, "addBitmap(), Failed to submit job. e= " + e);
        }
    }

    /**
     * Add a list of images to be made to gif file
     * @param images List of Frame
     * @throws InterruptedException
     */
    public void addImages(final List<Frame> images) throws InterruptedException {
        if (isCanceled)
            throw new InterruptedException("Encoding canceled");

        try {
            submitSemaphore.acquire();
            Future<byte[]> job = threadPoolExecutor.submit(new Callable<byte[]>() {
                @Override
                public byte[] call() throws IOException {
                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    try {
                        encode(os, images);
                    } finally {
                        submitSemaphore.release();
                    }
                    return os.toByteArray();
                }
            });

            frameBuildList.add(job);
        } catch (InterruptedException e) {
            throw e;
        } catch (Exception e) {
            if (isCanceled)
                throw new InterruptedException("Encoding canceled");
            else
                TrtcLog.error(LOG_TAG, "addBitmap(), Failed to submit job. e= " + e);
        }
    }

    /**
     * Cancel the encoding
     */
    public void cancel() {
        isCanceled = true;

        // shutdownNow interrupts running jobs and drops queued ones.
        threadPoolExecutor.shutdownNow();
    }

    /**
     * Finish encoding the image list
     * @throws InterruptedException
     */
    public void finishEncode() throws InterruptedException {
        // shutdown stops new submissions while queued jobs still run; after the 10-second wait,
        // job.get below blocks on any job still running.
        threadPoolExecutor.shutdown();
        threadPoolExecutor.awaitTermination(10, TimeUnit.SECONDS);

        try {
            for (Future<byte[]> job : frameBuildList) {
                if (isCanceled) {
                    TrtcLog.error(LOG_TAG, "finishEncode(), is canceled");
                    break;
                }
                // An ExecutionException here ends the loop, the trailer is not written, and the
                // failure is thrown as InterruptedException.
                byte[] data = job.get();
                // A job canceled before encoding returns an empty buffer, which adds nothing.
                if (data.length > 0)
                    os.write(data);
            }

            if (isCanceled)
                throw new InterruptedException("Encoding canceled");

            // GIF trailer byte, written only after every job's data.
            os.write(0x3B);
        } catch (InterruptedException e) {
            throw e;
        } catch (Exception e) {
            TrtcLog.error(LOG_TAG, "finishEncode(), Failed to write gif. e= " + e);
            // Other failures, such as IOException from the stream, are rethrown as
            // InterruptedException with the original as cause.
            InterruptedException ie = new InterruptedException("Encoding failed");
            ie.initCause(e);
            throw ie;
        } finally {
            // Stops any job still running after an early exit.
            threadPoolExecutor.shutdownNow();
        }

        TrtcLog.info(LOG_TAG, "total processing time= " + totalProcessingTime);
    }

    /**
     * Frame class of the image. Contains bitmap and delay.
     */
    public static class Frame {
        /**
         * Recycled by encode once the frame is processed.
         */
        private Bitmap bitmap;
        /**
         * Frame delay in hundredths of a second, written as a 16-bit value.
         */
        private int delay;
    }
}
