/*
 * Shows a page image with a drawing layer that replays a list of pen strokes, so undo, redo and
 * erase-all work by rebuilding the layer rather than editing pixels. Touches build one pen at a
 * time in onTouchEvent, addStroke commits it, and redrawLayer paints every committed pen into an
 * offscreen bitmap. onDraw copies that bitmap over the image and then draws the unfinished pen on
 * top. The strokes and undone lists form the edit history, and each change to them triggers a
 * redraw, an invalidate and a listener call with the stroke count.
 */
package com.skt.prod.together.screensharing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import com.skt.prod.together.screensharing.whiteboard.pen.EraseAllPen;
import com.skt.prod.together.screensharing.whiteboard.pen.EraserPen;
import com.skt.prod.together.screensharing.whiteboard.pen.PlainPen;
import com.skt.prod.together.screensharing.whiteboard.tool.Pen;

import java.util.ArrayList;

/**
 * One shared page (pdf_each_page's page_view): the page bitmap with a drawing layer on top. Strokes
 * are kept as pens so that undo and redo redraw the layer from the list; painter type 1 is the
 * plain pen and 2 the eraser, and clearAll adds an EraseAllPen that wipes what lies before it.
 */
public class SharingPageView extends AppCompatImageView implements PaintView {
    private static final int PEN_SIZE = 8;
    private static final int ERASER_SIZE = 40;

    /**
     * Committed pens in drawing order; the layer is always rebuilt from this list, so its order
     * decides what erasers and erase-all pens cover.
     */
    private final ArrayList<Pen> strokes = new ArrayList<>();
    /**
     * Pens taken off by undo, with the last undone at the end; it is cleared whenever a new stroke
     * is added, so redo only restores an unbroken chain of undos.
     */
    private final ArrayList<Pen> undone = new ArrayList<>();
    /**
     * The stroke under the finger, drawn straight onto the view canvas until ACTION_UP or
     * ACTION_CANCEL commits or drops it.
     */
    private Pen current;
    private Bitmap layer;
    private Canvas layerCanvas;
    private int penColor = Color.BLACK;
    private boolean enable;
    private int painterType = 1;
    private OnDataChangeListener dataChangeListener;
    private GestureDetector gestureDetector;

    public SharingPageView(Context context) {
        super(context);
    }

    public SharingPageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnDoubleTapListener(GestureDetector.OnDoubleTapListener listener) {
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener());
        gestureDetector.setOnDoubleTapListener(listener);
    }

    @Override
    public void setOnDataChangeListener(OnDataChangeListener listener) {
        dataChangeListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // While drawing is off, touches go only to the double-tap detector, and they are consumed
        // only if setOnDoubleTapListener has created one; while drawing is on, double taps are not
        // detected.
        if (gestureDetector != null && !enable) {
            gestureDetector.onTouchEvent(e);
        }
        if (!enable) {
            return gestureDetector != null;
        }
        float x = e.getX();
        float y = e.getY();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Painter type 2 gives the eraser; any other value, including the default 1, gives
                // the plain pen in the current color.
                current = painterType == 2 ? new EraserPen(ERASER_SIZE) : new PlainPen(PEN_SIZE, penColor, Paint.Style.STROKE);
                current.touchDown(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                if (current != null) {
                    current.touchMove(x, y);
                }
                break;
            case MotionEvent.ACTION_UP:
            // A cancelled gesture is finished like a lift, so its stroke is still committed; a pen
            // whose hasDraw is false is dropped without touching the history.
            case MotionEvent.ACTION_CANCEL:
                if (current != null) {
                    current.lineTo(x, y);
                    if (current.hasDraw()) {
                        addStroke(current);
                    }
                    current = null;
                }
                break;
            default:
                break;
        }
        invalidate();
        return true;
    }

    private void addStroke(Pen pen) {
        strokes.add(pen);
        undone.clear();
        redrawLayer();
        notifyDataChanged();
    }

    private void notifyDataChanged() {
        if (dataChangeListener != null) {
            // Reports the view's horizontal translation cut to an int along with the count of
            // committed strokes, for example 3 after three strokes and 2 after one undo.
            dataChangeListener.onDataChanged((int) getTranslationX(), strokes.size());
        }
    }

    /**
     * Returns false before layout gives the view a size, so redraws are skipped until then; a size
     * change replaces the bitmap with a new empty one.
     */
    private boolean ensureLayer() {
        if (getWidth() <= 0 || getHeight() <= 0) {
            return false;
        }
        if (layer == null || layer.getWidth() != getWidth() || layer.getHeight() != getHeight()) {
            layer = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            layerCanvas = new Canvas(layer);
        }
        return true;
    }

    private void redrawLayer() {
        if (!ensureLayer()) {
            return;
        }
        layer.eraseColor(Color.TRANSPARENT);
        for (Pen pen : strokes) {
            // An erase-all pen wipes whatever earlier pens drew, so with strokes A, B, erase-all,
            // C only C shows; undoing C and then the erase-all brings A and B back.
            if (pen instanceof EraseAllPen) {
                layer.eraseColor(Color.TRANSPARENT);
            } else {
                pen.draw(layerCanvas);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Rebuilds the layer when reset or onLowMemory has dropped it but strokes remain.
        if (layer == null && !strokes.isEmpty()) {
            redrawLayer();
        }
        if (layer != null) {
            canvas.drawBitmap(layer, 0, 0, null);
        }
        if (current != null && ensureLayer()) {
            current.draw(canvas);
        }
    }

    @Override
    public void setPenColor(int color) {
        penColor = color;
    }

    @Override
    public int getPenColor() {
        return penColor;
    }

    @Override
    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    @Override
    public boolean getEnable() {
        return enable;
    }

    @Override
    public void setCurrentPainterType(int type) {
        painterType = type;
    }

    @Override
    public void reset() {
        setImageBitmap(null);
        if (layer != null) {
            layer.recycle();
            layer = null;
            layerCanvas = null;
        }
    }

    @Override
    public void clearAll(boolean keepImage) {
        // The wipe is recorded as a stroke, so it can be undone like any other.
        addStroke(new EraseAllPen());
        invalidate();
    }

    @Override
    public void onLowMemory() {
        // Only the bitmap goes; the strokes stay, and onDraw rebuilds the layer from them on the
        // next draw.
        if (layer != null) {
            layer.recycle();
            layer = null;
            layerCanvas = null;
        }
    }

    @Override
    public void clear() {
        // Unlike clearAll, this empties both lists, so nothing can be undone or redone afterwards.
        strokes.clear();
        undone.clear();
        redrawLayer();
        invalidate();
        notifyDataChanged();
    }

    @Override
    public boolean canUndo() {
        return !strokes.isEmpty();
    }

    @Override
    public void undo() {
        if (strokes.isEmpty()) {
            return;
        }
        // Moves the most recent stroke onto the end of undone, so redo restores strokes in the
        // reverse order of undoing.
        undone.add(strokes.remove(strokes.size() - 1));
        redrawLayer();
        invalidate();
        notifyDataChanged();
    }

    @Override
    public boolean canRedo() {
        return !undone.isEmpty();
    }

    @Override
    public void redo() {
        if (undone.isEmpty()) {
            return;
        }
        strokes.add(undone.remove(undone.size() - 1));
        redrawLayer();
        invalidate();
        notifyDataChanged();
    }
}
