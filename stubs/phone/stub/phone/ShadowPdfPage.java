/*
 * Sizes each page from the width and height list its ShadowPdfRenderer parsed, and draws a
 * placeholder sheet; close clears the renderer's pageOpen so the next openPage can succeed.
 */
package stub.phone;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * A page of ShadowPdfRenderer's plain stand-in renderer (share part): its size in points, and a
 * rendering of a white sheet with a grey frame and "page N" drawn over the whole bitmap (or the
 * given clip).
 */
@Implements(PdfRenderer.Page.class)
public class ShadowPdfPage {
    private ShadowPdfRenderer document;
    private int index;
    private boolean closed;

    @Implementation
    protected void __constructor__(PdfRenderer renderer, int index) {
        this.document = ShadowPdfRenderer.of(renderer);
        this.index = index;
    }

    @Implementation
    protected int getIndex() {
        return index;
    }

    @Implementation
    protected int getWidth() {
        return document.pages.get(index)[0];
    }

    @Implementation
    protected int getHeight() {
        return document.pages.get(index)[1];
    }

    /**
     * The transform and renderMode are ignored, unlike the platform renderer, which maps the page
     * through the given matrix.
     */
    @Implementation
    protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
        if (closed) throw new IllegalStateException("Already closed");
        if (destination.getConfig() != Bitmap.Config.ARGB_8888) throw new IllegalArgumentException("Unsupported pixel format");
        Rect area = destClip != null ? destClip : new Rect(0, 0, destination.getWidth(), destination.getHeight());
        Canvas canvas = new Canvas(destination);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        canvas.drawRect(area, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(2, area.width() / 100f));
        paint.setColor(Color.GRAY);
        canvas.drawRect(area, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        paint.setTextSize(area.height() / 12f);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText("page " + (index + 1), area.exactCenterX(), area.exactCenterY(), paint);
    }

    @Implementation
    protected void close() {
        if (closed) throw new IllegalStateException("Already closed");
        closed = true;
        document.pageOpen = false;
    }

    @Implementation
    protected void finalize() {
    }
}
