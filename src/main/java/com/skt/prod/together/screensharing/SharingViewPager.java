package com.skt.prod.together.screensharing;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * PageView 를 View Pager 단위로 모아주는 컨트롤.
 * SharingAdapter 를 통해서 View Pager 에 Page 단위로 등록된다.
 */
public class SharingViewPager extends ViewPager {

    /**
     * HORIZONTAL or VERTICAL. It is read from the layout attribute at construction and defaults to
     * HORIZONTAL.
     */
    private int swipeOrientation;
    private boolean initialized = false;

    private PaintView.OnReadyListener readyListener;
    private PaintView.OnDataChangeListener dataChangeListener;

    private GestureDetector.OnDoubleTapListener doubleTapListener;

    /**
     * 생성자.
     */
    public SharingViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
        initialized = false;
    }

    /**
     * SwipOrientation 을 적용시킨다.
     * 세로 방향일 때만 PageTransformer 를 설정한다.
     */
    private void applySwipeOrientation() {
        if (swipeOrientation == VERTICAL) {
            setPageTransformer(true, new SlideTransformer());
            setOverScrollMode(View.OVER_SCROLL_NEVER);
        }
    }

    /**
     * 해당 View 와 관련된 Attribute 을 읽는다.
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        // Index 0 of the styleable array is read as the orientation.
        TypedArray ta = context.obtainStyledAttributes(attrs, com.skt.prod.together.R.styleable.SharingViewPager);

        swipeOrientation = ta.getInteger(0, HORIZONTAL);

        // The TypedArray must not be touched after recycle, so the value is copied into
        // swipeOrientation first.
        ta.recycle();

        applySwipeOrientation();
    }

    /**
     * 가로세로의 영역을 서로 반전시킨다.
     */
    private MotionEvent swapTouchAxes(final MotionEvent event) {
        // Maps a point proportionally onto the other axis and mutates the event in place. On a
        // 1000x2000 view, (100, 500) becomes (250, 200), and swapping again gives (100, 500) back.
        final float width = getWidth();
        final float height = getHeight();

        final float swappedX = (event.getY() / height) * width;
        final float swappedY = (event.getX() / width) * height;

        event.setLocation(swappedX, swappedY);

        return event;
    }

    /**
     * 사용중인 Bitmap 을 클리어시킨다.
     */
    public void clearBitmaps(){
        if(getAdapter() != null){
            ((SharingAdapter) getAdapter()).clearBitmaps();
        }
    }

    /**
     * Low Memory 상태일 때 Bitmap 을 해제시킨다.
     */
    public void releaseLowMemory(){
        if(getAdapter() != null){
            ((SharingAdapter) getAdapter()).releaseLowMemory();
        }
    }

    @Override
    public int getCurrentItem() {
        if(!initialized) {
            initialized = true;
            setCurrentItem(super.getCurrentItem());
        }
        return super.getCurrentItem();
    }


    /**
     * 세로 방향일 때 Pager의 Touch event 를 가로세로로 바꾼다.
     */
    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev) {
        if(swipeOrientation == VERTICAL) {
            // Swap, let the base class decide on interception, then swap back so child views still
            // receive the original coordinates.
            swapTouchAxes(ev);
            boolean result = super.onInterceptTouchEvent(ev);
            swapTouchAxes(ev);

            return result;
        } else {
            return super.onInterceptTouchEvent(ev);
        }
    }

    /**
     * 세로 방향일 때 Pager의 Touch event 를 가로세로로 바꾼다.
     */
    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        if(swipeOrientation == VERTICAL) {
            // Swapped only once, so the base class handles vertical motion as if it were
            // horizontal.
            return super.onTouchEvent(swapTouchAxes(ev));
        } else {
            return super.onTouchEvent(ev);
        }
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        // Only a SharingAdapter is accepted; any other type throws ClassCastException. The
        // forwarders are installed before super.setAdapter so events from the first instantiated
        // page already reach this pager.
        SharingAdapter sharingAdapter = (SharingAdapter)adapter;

        sharingAdapter.setOnReadyListener(readyForwarder);
        sharingAdapter.setOnDataChangeListener(dataChangeForwarder);
        sharingAdapter.setOnDoubleTapListener(doubleTapForwarder);

        super.setAdapter(adapter);
    }

    /**
     * Current Page  를 설정한다.
     */
    @Override
    public void setCurrentItem(int item) {
        super.setCurrentItem(item);
    }

    /**
     * The forwarders let the outer listeners be set or replaced after setAdapter. A null listener
     * drops the event, and the double-tap callbacks then return false.
     */
    private PaintView.OnReadyListener readyForwarder = new PaintView.OnReadyListener() {
        @Override
        public void onReady(PaintView viewPaint, String typeName) {
            if(readyListener != null) readyListener.onReady(viewPaint, typeName);
        }
    };

    private PaintView.OnDataChangeListener dataChangeForwarder = new PaintView.OnDataChangeListener() {
        @Override
        public void onDataChanged(int translationX, int historySize) {
            if(dataChangeListener != null) dataChangeListener.onDataChanged(translationX, historySize);
        }
    };

    private GestureDetector.OnDoubleTapListener doubleTapForwarder = new GestureDetector.OnDoubleTapListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return  doubleTapListener != null ? doubleTapListener.onSingleTapConfirmed(e) : false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return doubleTapListener != null ? doubleTapListener.onDoubleTap(e) : false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return doubleTapListener != null ? doubleTapListener.onDoubleTapEvent(e) : false;
        }
    };

    /**
     * 화면이 Ready 되었을때 통지한다.
     */
    void setOnReadyListener(PaintView.OnReadyListener listener){
        readyListener = listener;
    }

    /**
     * 화면의 Data를 변경했을때 통지한다.
     */
    public void setOnDataChangeListener(PaintView.OnDataChangeListener listener){
        dataChangeListener = listener;
    }

    public void setOnDoubleTapListener(GestureDetector.OnDoubleTapListener listener) {
        doubleTapListener = listener;
    }

    public final static int HORIZONTAL = 0;
    public final static int VERTICAL   = 1;

    /**
     * Swipe 방향을 설정한다.
     * @param value the swipe orientation to be set - can be either HORIZONTAL or VERTICAL
     */
    public void setSwipeOrientation(final int value) {
        // Only the two constants are accepted. Anything else throws before any state changes.
        if (value != HORIZONTAL && value != VERTICAL) {
            throw new IllegalStateException("Swipe Orientation can be either CustomViewPager.HORIZONTAL or CustomViewPager.VERTICAL");
        }

        swipeOrientation = value;

        // applySwipeOrientation acts only for VERTICAL.
        applySwipeOrientation();
    }

    /**
     * Within [-1, 1] the page is shifted back by its width and moved by its height. On a 1080x1920
     * page at position 0.5, translationX is -540 and translationY is 960. Outside that range alpha
     * is 0.
     */
    private class SlideTransformer implements ViewPager.PageTransformer {

        @Override
        public void transformPage(View page, float position) {
            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                page.setAlpha(0);

            } else if (position <= 1) { // [-1,1]
                page.setAlpha(1);

                // Counteract the default slide transition
                page.setTranslationX(page.getWidth() * -position);

                //set Y position to swipe in from top
                float yPosition = position * page.getHeight();
                page.setTranslationY(yPosition);


            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                page.setAlpha(0);
            }
        }
    }
}
