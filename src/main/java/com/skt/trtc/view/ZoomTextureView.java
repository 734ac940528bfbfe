/*
 * A TextureView that zooms and pans its picture by building a Matrix and passing it to
 * setTransform. Pinch gestures and mouse-wheel scrolling both multiply saveScale, which is clamped
 * to 1..4. Each scale step recomputes scrollRange, which limits how far the content may be
 * shifted, and reports the new scale to the listener. Touch and wheel input act only while
 * zoomable is set. When the view is not zoomable, a fixed default scale is applied instead, but
 * only for very wide or very tall sizes. Those sizes come from updateViewSize, not from layout.
 */
package com.skt.trtc.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.TextureView;
import android.view.View;

public class ZoomTextureView extends TextureView {
    private Context context;

    private ScaleGestureDetector scaleDetector;

    /**
     * Cumulative zoom relative to the unzoomed picture; both scale paths keep it within 1..4, and
     * resetZoom sets it back to 1.
     */
    private float saveScale = 1.0f;

    /**
     * Set to 1 by a first finger down and to 2 by a second finger or by onScaleBegin; any finger
     * up clears it to 0.
     */
    private int touchMode = 0;                                  // Image Moving Mode (None, Drag, Zoom)

    /**
     * How far the content may be translated left (and, below, up): size times saveScale minus
     * size, e.g. a 1000 px width at scale 2 gives 1000. It is recomputed only during a scale step.
     */
    private float scrollRangeX;
    private float scrollRangeY;

    private Matrix matrix = new Matrix();

    private boolean zoomable;
    private float defaultScaleFactor = 1.0f;
    /**
     * Zero until updateViewSize is called, which keeps isExtremeAspect false until then.
     */
    private int viewWidth = 0;
    private int viewHeight = 0;

    private PointF lastTouch = new PointF();                    // Last touch point for panning
    private PointF startTouch = new PointF();                   // Last touch point for panning start

    /**
     * Allocated by the ZoomTouchListener constructor, which runs from the view constructor, so it
     * exists before any event arrives.
     */
    private float[] matrixValues;

    private ScaleChangeListener scaleChangeListener;
    private GestureDetector.OnDoubleTapListener doubleTapListener;

    public interface ScaleChangeListener {
        void onScaleChanged(float value);
    }

    public ZoomTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initListeners();
    }

    /**
     * Replaces the current transform with a uniform scale about the measured centre, but only in
     * the extreme-aspect, non-zoomable case; otherwise the matrix is left as it is.
     */
    private void applyDefaultScale() {
        if (isExtremeAspect()) {
            matrix.reset();
            int w = getMeasuredWidth();
            int h = getMeasuredHeight();
            matrix.postScale(defaultScaleFactor, defaultScaleFactor, w * 0.5f, h * 0.5f);
            setTransform(matrix);
            invalidate();
        }
    }

    private void initListeners() {
        setOnTouchListener(new ZoomTouchListener());
        setOnGenericMotionListener(new MotionListener());
    }

    // True when not zoomable and the size is at least 16:9 wide or at most 9:16 tall
    private boolean isExtremeAspect() {
        // Example: 1920x1080 gives 1920*9/16 = 1080 >= 1080, so true; 1080x1920 gives 1080*16/9 =
        // 1920 <= 1920, so true; a square size matches neither branch.
        return !zoomable && (viewWidth > viewHeight && viewWidth * 9f / 16f >= viewHeight || viewWidth < viewHeight && viewWidth * 16f / 9f <= viewHeight);
    }

    private void resetZoom() {
        saveScale = 1.0f;
        // Resetting to identity first means the default scale is applied once and is not
        // multiplied onto an earlier zoom.
        matrix.reset();
        setTransform(matrix);
        invalidate();
        applyDefaultScale();
    }

    public float getSaveScale() {
        return saveScale;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        resetZoom();
    }

    public void setDefaultScaleFactor(float factor) {
        defaultScaleFactor = factor;
        applyDefaultScale();
    }

    public void setOnChangeScaleListener(ScaleChangeListener scaleChangeListener) {
        this.scaleChangeListener = scaleChangeListener;
    }

    public void setOnDoubleTapListener(GestureDetector.OnDoubleTapListener doubleTapListener) {
        this.doubleTapListener = doubleTapListener;
    }

    public void setZoomable(boolean zoomable) {
        // Acting only on a real change keeps repeated calls with the same value from discarding
        // the current zoom.
        if (this.zoomable != zoomable) {
            this.zoomable = zoomable;
            resetZoom();
        }
    }

    // Only the width and height are used
    protected void updateViewSize(int x, int y, int width, int height) {
        this.viewWidth = width;
        this.viewHeight = height;
        // Reapplies the default scale, because a new size can move the view into or out of the
        // extreme-aspect case.
        applyDefaultScale();
    }

    private class ZoomTouchListener implements OnTouchListener {
        private long lastDownTime;

        ZoomTouchListener() {
            // Creates the shared values array and the scale detector along with the listener.
            matrixValues = new float[9];
            scaleDetector = new ScaleGestureDetector(context,new ScaleListener());
        }

        public boolean onTouch(View v, MotionEvent event) {
            if (!zoomable) {
                // Returning false leaves the event unconsumed, so other handlers can still receive
                // it.
                return false;
            }

            // The detector is fed first so that onScaleBegin and onScale can update touchMode and
            // the matrix before the translation is read.
            scaleDetector.onTouchEvent(event);
            matrix.getValues(matrixValues);
            float x = matrixValues[Matrix.MTRANS_X];
            float y = matrixValues[Matrix.MTRANS_Y];
            PointF currentTouch = new PointF(event.getX(), event.getY());

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    lastTouch.set(event.getX(), event.getY());
                    startTouch.set(lastTouch);
                    lastDownTime = System.currentTimeMillis();
                    touchMode = 1;
                    break;

                case MotionEvent.ACTION_POINTER_DOWN:
                    lastTouch.set(event.getX(), event.getY());
                    startTouch.set(lastTouch);
                    touchMode = 2;
                    break;

                case MotionEvent.ACTION_MOVE:
                    // Panning runs during a two-finger gesture, or with one finger once the
                    // picture is zoomed above 1.
                    if (touchMode == 2 || (touchMode == 1 && saveScale > 1.0f)) {
                        float deltaX = currentTouch.x - lastTouch.x;
                        float deltaY = currentTouch.y - lastTouch.y;
                        // Keeps the translation within -scrollRange..0. Example: at y = -50, a
                        // deltaY of 80 would give 30, so deltaY becomes 50 and y ends at 0. With a
                        // range of 1000 at y = -950, a deltaY of -100 becomes -50, so y ends at
                        // -1000.
                        if (y + deltaY > 0) {
                            deltaY = -y;
                        } else if (y + deltaY < -scrollRangeY) {
                            deltaY = -(y + scrollRangeY);
                        }
                        if (x + deltaX > 0) {
                            deltaX = -x;
                        } else if (x + deltaX < -scrollRangeX) {
                            deltaX = -(x + scrollRangeX);
                        }
                        matrix.postTranslate(deltaX, deltaY);
                        // Deltas are measured from the last move that was applied, so each move
                        // adds only the new offset.
                        lastTouch.set(currentTouch.x, currentTouch.y);
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    touchMode = 0;
                    // A press released within 100 ms is reported through onSingleTapConfirmed.
                    // With no break, the case falls through to the pointer-up case, which only
                    // clears touchMode again.
                    if (doubleTapListener != null && System.currentTimeMillis() - lastDownTime < 100) {
                        doubleTapListener.onSingleTapConfirmed(event);
                    }
                case MotionEvent.ACTION_POINTER_UP:
                    touchMode = 0;
                    break;
            }

            // The transform is reapplied on every handled event, including those that left the
            // matrix unchanged.
            setTransform(matrix);
            invalidate();
            return true;
        }

        private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float mScaleFactor = detector.getScaleFactor();
                float origScale = saveScale;
                // If the product leaves 1..4, the factor is recomputed so the matrix lands exactly
                // on the clamp. Example: 3.5 times 1.5 is 5.25, so saveScale becomes 4 and the
                // factor 4/3.5, about 1.143.
                saveScale *= mScaleFactor;
                if (saveScale > 4f) {
                    saveScale = 4f;
                    mScaleFactor = 4f / origScale;
                } else if (saveScale < 1f) {
                    saveScale = 1f;
                    mScaleFactor = 1f / origScale;
                }

                float width = (float) getWidth();
                float height = (float) getHeight();
                scrollRangeX = (width * saveScale - width);
                scrollRangeY = (height * saveScale - height);

                // With a non-zero size, the translation is pulled back into -scrollRange..0 on
                // each axis only while shrinking, so zooming out leaves no uncovered margin.
                if (width > 0 && height > 0) {

                    matrix.postScale(mScaleFactor, mScaleFactor, detector.getFocusX(), detector.getFocusY());
                    matrix.getValues(matrixValues);
                    float x = matrixValues[Matrix.MTRANS_X];
                    float y = matrixValues[Matrix.MTRANS_Y];
                    if (mScaleFactor < 1) {
                        if (x < -scrollRangeX) {
                            matrix.postTranslate(-(x + scrollRangeX), 0);
                        } else if (x > 0) {
                            matrix.postTranslate(-x, 0);
                        }
                        if (y < -scrollRangeY) {
                            matrix.postTranslate(0, -(y + scrollRangeY));
                        } else if (y > 0) {
                            matrix.postTranslate(0, -y);
                        }
                    }

                } else {

                    matrix.postScale(mScaleFactor, mScaleFactor, detector.getFocusX(), detector.getFocusY());
                    if (mScaleFactor < 1) {
                        matrix.getValues(matrixValues);
                        float x = matrixValues[Matrix.MTRANS_X];
                        float y = matrixValues[Matrix.MTRANS_Y];
                        // Here width or height is zero; only one axis is clamped. That is the y
                        // axis if the width is positive, otherwise the x axis.
                        if (mScaleFactor < 1) {
                            if (getWidth() > 0) {
                                if (y < -scrollRangeY) {
                                    matrix.postTranslate(0, -(y + scrollRangeY));
                                } else if (y > 0) {
                                    matrix.postTranslate(0, -y);
                                }
                            } else {
                                if (x < -scrollRangeX) {
                                    matrix.postTranslate(-(x + scrollRangeX), 0);
                                } else if (x > 0) {
                                    matrix.postTranslate(-x, 0);
                                }
                            }
                        }
                    }
                }

                if (scaleChangeListener != null) {
                    // The listener receives the clamped scale after every step.
                    scaleChangeListener.onScaleChanged(saveScale);
                }

                return true;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // Entering zoom mode lets the next moves pan even at scale 1.
                touchMode = 2;
                return true;
            }
        }
    }

    private class MotionListener implements OnGenericMotionListener {

        /**
         * Uses the same clamping as onScale and scales about the pointer, but does not pull the
         * translation back into range.
         */
        public void zoomAt(float scaleFactor, float x, float y) {
            float origScale = saveScale;
            saveScale *= scaleFactor;
            if (saveScale > 4f) {
                saveScale = 4f;
                scaleFactor = 4f / origScale;
            } else if (saveScale < 1) {
                saveScale = 1f;
                scaleFactor = 1f / origScale;
            }

            matrix.postScale(scaleFactor, scaleFactor, x, y);

            float width = (float) getWidth();
            float height = (float) getHeight();
            scrollRangeX = (width * saveScale - width);
            scrollRangeY = (height * saveScale - height);

            if (scaleChangeListener != null) {
                scaleChangeListener.onScaleChanged(saveScale);
            }
        }

        @Override
        public boolean onGenericMotion(View v, MotionEvent event) {
            if (!zoomable) {
                return false;
            }

            PointF currentTouch = new PointF(event.getX(), event.getY());

            // Only pointer-class sources such as a mouse are handled; other generic motion is left
            // unconsumed.
            if ((event.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_SCROLL:
                        // Each notch zooms in or out by 10%. Scrolling out at scale 1 gives 0.9,
                        // which clamps back to 1 with a factor of 1, so nothing changes.
                        if (event.getAxisValue(MotionEvent.AXIS_VSCROLL) > 0.0f) {
                            zoomAt(1.1f, currentTouch.x, currentTouch.y);
                        } else {
                            zoomAt(0.9f, currentTouch.x, currentTouch.y);
                        }
                        setTransform(matrix);
                        invalidate();
                        return true;
                }
            }
            return false;
        }
    }
}
