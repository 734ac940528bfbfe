/*
 * Supplies the pages of a PDF, read through a content Uri, as bitmaps for a screen-sharing view
 * pager. A Builder collects the context, Uri and view. start opens the document with PdfRenderer
 * and attaches a SharingAdapter sized to the page count. renderPage then turns one page at a time
 * into a bitmap, and stop releases the page, the renderer and the file descriptor and clears the
 * adapter's bitmaps. renderPage needs a successful start, because start creates the renderer.
 */
package com.skt.prod.together.screensharing.pdf;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.view.View;

import com.skt.prod.together.screensharing.PageSource;
import com.skt.prod.together.screensharing.SharingAdapter;
import com.skt.prod.together.screensharing.SharingViewPager;
import com.skt.trtc.TrtcLog;

import java.io.IOException;

public class PdfPageSource implements PageSource {

    private String tag = PdfPageSource.class.getSimpleName();
    private Context context;
    private Uri uri;
    private ParcelFileDescriptor fileDescriptor;
    private PdfRenderer renderer;
    private PdfRenderer.Page currentPage;
    private SharingViewPager viewPager;
    private SharingAdapter adapter;
    private int pageIndex;

    private PdfPageSource(Context context, Uri uri, View view) {
        this.context = context;
        this.uri = uri;
        // The view must be a SharingViewPager; any other View makes this cast throw during build.
        this.viewPager = (SharingViewPager) view;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void openRenderer() throws IOException {

        if(uri == null) {
            TrtcLog.debug(tag, "content uri is null");
        } else {
            fileDescriptor = context.getContentResolver().openFileDescriptor(uri, "r");
            if(fileDescriptor != null) {
                renderer = new PdfRenderer(fileDescriptor);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void closeResources() throws IOException {
        // Closed in dependency order: the open page, then the renderer that created it, then the
        // descriptor it reads from.
        if(currentPage != null) {
            currentPage.close();
            currentPage = null;
        }

        if(renderer != null) {
            renderer.close();
            renderer = null;
        }
        if (null  != fileDescriptor) {
            fileDescriptor.close();
        }
    }

    private void initViewPager() {
        adapter = new SharingAdapter(context ,this, renderer.getPageCount());
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(pageIndex);
    }

    @Override
    public Bitmap renderPage(int index) {
        // An index at or beyond the page count yields null instead of a bitmap.
        if (renderer.getPageCount() <= index) {
            return null;
        }

        // Make sure to close the current page before opening another one.
        if (null != currentPage) {
            currentPage.close();
        }
        // Use `openPage` to open a specific page in PDF.
        currentPage = renderer.openPage(index);

        // Scale the page so that its longer side is at most 1080 pixels.
        float minSide = Math.min(currentPage.getHeight(), currentPage.getWidth());
        float maxSide = Math.max(currentPage.getHeight(), currentPage.getWidth());
        float curPageScale = minSide / maxSide;
        if (!(maxSide < 1080)) {
            maxSide = 1080;
        }
        // The numerator is the target area, maxSide times the scaled shorter side, so the square
        // root of its ratio to the page area is a linear scale. A 2160x1440 page gives maxSide
        // 1080 and a shorter side of 720, so sqrt(777600/3110400) = 0.5 and the bitmap is
        // 1080x720; a 612x792 page stays under 1080, so the ratio is 1.
        double resultRatio = Math.sqrt(maxSide * (curPageScale * maxSide) / (currentPage.getWidth() * currentPage.getHeight()));

        // Important: the destination bitmap must be ARGB (not RGB).
        // Specify the dimensions of the bit map according to the current page dimensions
        Bitmap bitmap = Bitmap.createBitmap((int)(currentPage.getWidth() * resultRatio), (int)(currentPage.getHeight() * resultRatio), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A new ARGB bitmap is transparent, so it is filled white first to give the page a paper
        // background wherever the PDF content leaves gaps.
        canvas.drawColor(Color.WHITE);

        // Specify the size of the bitmap you want to render.
        currentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

        return bitmap;
    }

    @Override
    public String getTypeName() {
        return "Pdf";
    }

    @Override
    public boolean start() {
        if(context == null) {
            TrtcLog.debug(tag, "context is null");
            return false;
        }

        if(uri == null) {
            TrtcLog.debug(tag, "content uri is null");
            return false;
        }

        if(viewPager == null) {
            TrtcLog.debug(tag, "view is null");
            return false;
        }

        // openRenderer must run before initViewPager, which reads the renderer's page count. Any
        // exception makes start return false, including the one from a null renderer when the
        // descriptor could not be opened. start also returns false on an SDK below Lollipop.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                openRenderer();
                initViewPager();;
                return true;
            }

        } catch (Exception e) {
            TrtcLog.debug(tag, e.getMessage());
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public void stop() {
        try {
            // A failed close is only logged, so the adapter below is still cleared.
            closeResources();

        } catch (IOException e) {
            e.printStackTrace();
        }

        if(adapter != null) {
            adapter.clearBitmaps();
            adapter = null;
        }
    }

    /**
     * The setters return the builder for chaining; build does no checks, so a null context, Uri or
     * view is reported later by start.
     */
    public static class Builder {

        private Context context;
        private Uri uri;
        private View view;

        public PdfPageSource build() {
            return new PdfPageSource(context, uri, view);
        }

        public Builder setUri(Uri uri) {
            this.uri = uri;
            return this;
        }

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setView(View view) {
            this.view = view;
            return this;
        }
    }
}
