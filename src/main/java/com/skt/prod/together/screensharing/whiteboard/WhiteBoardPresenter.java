/*
 * Serves one blank white page as a PageSource. An off-screen ImageView, sized to the ViewPager, is
 * laid out once at a canvas size whose longer side is 1080. Each renderPage call draws that view
 * into a new bitmap. start installs a one-page SharingAdapter with this presenter as its source,
 * and stop clears that adapter's bitmaps, so start must run before stop.
 */
package com.skt.prod.together.screensharing.whiteboard;

import androidx.viewpager.widget.ViewPager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.skt.prod.together.screensharing.PageSource;
import com.skt.prod.together.screensharing.SharingAdapter;
import com.skt.trtc.TrtcLog;

public class WhiteBoardPresenter implements PageSource {
    Context context = null;
    ViewPager viewPager;
    ViewGroup.LayoutParams layoutParams;
    ImageView imageView;
    SharingAdapter pagerAdapter;
    private int canvasWidth = 1080;
    private int canvasHeight = 1080;

    int pageCount = 1;
    int currentPage = 0;

    public WhiteBoardPresenter(Context context, ViewPager viewPager) {
        this.context = context;
        this.viewPager = viewPager;
        // These are the pager's current dimensions, and fitViewSize measures the view at exactly
        // these values.
        int vpWidth = viewPager.getWidth();
        int vpHeight = viewPager.getHeight();
        Log.d("PaintPresenter", "PaintPresenter vpWidth :" + vpWidth + " vpHeight : " + vpHeight);
        layoutParams = new ViewGroup.LayoutParams(vpWidth, vpHeight);
        imageView = new ImageView(context, null);
        imageView.setId(View.generateViewId());
        imageView.setLayoutParams(layoutParams);
        imageView.setBackgroundColor(Color.parseColor("#ffffffff"));

        fitViewSize(imageView);
    }

    private void fitViewSize(View v) {
        ViewGroup.LayoutParams p = v.getLayoutParams();

        // getSize strips the mode bits, so the layout sizes become EXACTLY specs.
        final int widthSpec = View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.getSize(p.width), View.MeasureSpec.EXACTLY);
        final int heightSpec = View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.getSize(p.height), View.MeasureSpec.EXACTLY);

        v.measure(widthSpec, heightSpec);

        int measuredWidth = v.getMeasuredWidth();
        int measuredHeight = v.getMeasuredHeight();

        Log.d("PaintPresenter", "calcTitleViewSize measuredWidth :" + measuredWidth + " measuredHeight : " + measuredHeight);

        // The longer side becomes 1080, the other keeps the view's aspect ratio.
        float ascectRatio;
        // For example, a 720x1280 view is taller, so the ratio is 0.5625, canvasHeight is 1080 and
        // canvasWidth is 607 after 607.5 is truncated. A 1920x1080 view gives 1080x607, and a
        // square view takes the else branch and gives 1080x1080.
        if (measuredHeight > measuredWidth) {
            ascectRatio = (float) measuredWidth / measuredHeight;
            canvasHeight = 1080;
            canvasWidth = (int) (canvasHeight * ascectRatio);
        } else {
            ascectRatio = (float) measuredHeight / measuredWidth;
            canvasWidth = 1080;
            canvasHeight = (int) (canvasWidth * ascectRatio);
        }
        Log.d("PaintPresenter", "calcTitleViewSize ascectRatio :" + ascectRatio);
        Log.d("PaintPresenter", "calcTitleViewSize Width :" + canvasWidth + " Height : " + canvasHeight);

        // Laying the view out at the canvas size gives it bounds, which it needs in order to draw
        // while it is attached to no window.
        v.layout(0, 0, canvasWidth, canvasHeight);
    }

    private void setUpViewPager() {
        pagerAdapter = new SharingAdapter(context, this, pageCount);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(currentPage);

        TrtcLog.debug("PaintPresenter", "setUpViewPager currentPageNumber " + currentPage);

    }

    @Override
    public Bitmap renderPage(int pageNum) {
        return captureBitmap();
    }

    @Override
    public String getTypeName() {
        return "WhiteBoard";
    }

    @Override
    public boolean start() {
        setUpViewPager();
        return true;
    }

    public Bitmap captureBitmap() {
        Log.d("PaintPresenter", "Bitmap Width :" + canvasWidth + " Height : " + canvasHeight);

        // Each call allocates a new ARGB_8888 bitmap of width*height*4 bytes, about 4.7 MB at
        // 1080x1080.
        Bitmap bitmap = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.ARGB_8888);
        Canvas tempCanvas = new Canvas(bitmap);

        tempCanvas.save();

        imageView.draw(tempCanvas);

        tempCanvas.restore();

        return bitmap;
    }

    @Override
    public void stop() {
        pagerAdapter.clearBitmaps();
    }

}
