/*
 * The local video source of a session. It forwards capture start to the wrapped camera capturer
 * and counts each camera frame as delivered or dropped, depending on the current Source.
 * startScreenCapture mirrors the display into an ImageReader through a MediaProjection.
 * startViewCapture redraws a View into a bitmap every 200 ms on the main thread. Both start by
 * calling stopCapture, and stopCapture releases everything and returns to CAMERA. All state is
 * guarded by the instance lock, while the reader, projection and view callbacks run on the main
 * looper.
 */
package com.skt.trtc.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import org.webrtc.CameraVideoCapturer;
import org.webrtc.VideoCapturer;

/**
 * The local video source every session sends: camera frames pass through it, and while a screen
 * (MediaProjection) or a view is being shared, its pictures are sent instead and camera frames
 * are dropped.
 */
public class ScreenCapturer implements VideoCapturer {
    public enum Source {
        CAMERA,
        SCREEN,
        VIEW,
    }

    /**
     * 200 ms between view redraws, about five pictures a second.
     */
    private static final int VIEW_CAPTURE_INTERVAL_MS = 200;

    private final CameraVideoCapturer cameraCapturer;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private Source source = Source.CAMERA;
    private MediaProjection mediaProjection;
    private VirtualDisplay virtualDisplay;
    private ImageReader imageReader;
    private View capturedView;
    private Bitmap viewBitmap;
    /**
     * Both counters are only touched under the instance lock; framesDelivered is also bumped by
     * the screen and view callbacks.
     */
    private long framesDelivered;
    private long framesDropped;
    private boolean disposed;

    /**
     * Runs on the main thread, as views must be drawn there. It reposts itself each time until
     * stopCapture removes it or capturedView becomes null.
     */
    private final Runnable viewCaptureTask = new Runnable() {
        @Override
        public void run() {
            View view;
            synchronized (ScreenCapturer.this) {
                // Read under the lock because stopCapture may clear it from another thread.
                view = capturedView;
            }
            if (view == null) {
                return;
            }
            // A view not yet laid out (size 0) is skipped, but the task is still reposted so it is
            // tried again.
            if (view.getWidth() > 0 && view.getHeight() > 0) {
                // The bitmap is reused while the view keeps its size and reallocated only when
                // width or height changes.
                if (viewBitmap == null || viewBitmap.getWidth() != view.getWidth() || viewBitmap.getHeight() != view.getHeight()) {
                    viewBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                }
                view.draw(new Canvas(viewBitmap));
                synchronized (ScreenCapturer.this) {
                    framesDelivered++;
                }
            }
            mainHandler.postDelayed(this, VIEW_CAPTURE_INTERVAL_MS);
        }
    };

    public ScreenCapturer(CameraVideoCapturer cameraCapturer) {
        this.cameraCapturer = cameraCapturer;
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        // Only the camera is started here; screen or view sharing is started separately and takes
        // priority over camera frames.
        cameraCapturer.startCapture(width, height, framerate);
    }

    /** A camera frame: sent unless a screen or view is being shared. */
    public synchronized void onTextureFrame(int textureId, boolean isOes, float[] transformMatrix, int width, int height,
                                            int rotation, int corruption, int transformMatrixType, long timestampNs) {
        // After dispose, or while sharing, each camera frame only raises framesDropped.
        if (disposed || source != Source.CAMERA) {
            framesDropped++;
            return;
        }
        framesDelivered++;
    }

    public synchronized void startScreenCapture(MediaProjection projection, float scale) {
        // Tears down any earlier share, so starting twice does not leak a display or reader.
        stopCapture();
        Context context = capturedContext();
        DisplayMetrics metrics = context != null ? context.getResources().getDisplayMetrics() : new DisplayMetrics();
        // Example: a 1080x2400 screen at scale 0.5 gives 540x1200. Without a context,
        // DisplayMetrics fields are 0, and the max makes the size 1x1.
        int width = Math.max(1, (int) (metrics.widthPixels * scale));
        int height = Math.max(1, (int) (metrics.heightPixels * scale));
        mediaProjection = projection;
        // Up to two buffers can be held at once.
        imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        imageReader.setOnImageAvailableListener(reader -> {
            // acquireLatestImage discards older queued images, and closing the image frees its
            // buffer slot for the next one.
            android.media.Image image = reader.acquireLatestImage();
            if (image != null) {
                synchronized (ScreenCapturer.this) {
                    framesDelivered++;
                }
                image.close();
            }
        }, mainHandler);
        // With a null projection no virtual display is created, yet the source still becomes
        // SCREEN below, so camera frames are dropped.
        if (projection != null) {
            // The platform (target 34) lets a projection mirror only once a callback is registered;
            // when the system stops the projection, sharing ends.
            projection.registerCallback(new MediaProjection.Callback() {
                @Override
                public void onStop() {
                    synchronized (ScreenCapturer.this) {
                        // Guards against the onStop of an earlier projection: once stopCapture has
                        // cleared or replaced mediaProjection, the old callback does nothing.
                        if (mediaProjection == projection) {
                            stopCapture();
                        }
                    }
                }
            }, mainHandler);
            // The virtual display renders into the reader's surface, whose listener then counts
            // each picture.
            virtualDisplay = projection.createVirtualDisplay("trtc.ScreenCapturer", width, height, metrics.densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, mainHandler);
        }
        source = Source.SCREEN;
    }

    public synchronized void startViewCapture(View view) {
        stopCapture();
        capturedView = view;
        source = Source.VIEW;
        // Starts the view task's self-rescheduling loop.
        mainHandler.post(viewCaptureTask);
    }

    /** Ends screen or view sharing; camera frames are sent again. */
    @Override
    public synchronized void stopCapture() {
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
        if (mediaProjection != null) {
            // The onStop this triggers runs later on mainHandler and finds mediaProjection already
            // null, so it does not stop capture again.
            mediaProjection.stop();
            mediaProjection = null;
        }
        capturedView = null;
        // Removes a pending view task; a task already running sees capturedView null and does not
        // repost.
        mainHandler.removeCallbacks(viewCaptureTask);
        source = Source.CAMERA;
    }

    public synchronized Source getSource() {
        return source;
    }

    public synchronized long getFramesDelivered() {
        return framesDelivered;
    }

    @Override
    public synchronized void dispose() {
        stopCapture();
        // Set after stopCapture, so every later camera frame is dropped.
        disposed = true;
    }

    private static Context capturedContext() {
        // May return null before the engine has a context, which startScreenCapture handles.
        return com.skt.trtc.EngineFactory.getInstance().getContext();
    }
}
