/*
 * Builds ViewPager pages from a PageSource: each position inflates a page layout, renders its
 * bitmap into a SharingPageView and keeps the layout in a map by position. To limit memory,
 * building a page releases the bitmap of any page kept exactly three positions away. Data change
 * and double tap events go through fixed forwarders, so listeners set later by the pager still
 * reach every page. The ready listener fires once, for the first page built, and must already be
 * set by then.
 */
package com.skt.prod.together.screensharing;

import android.content.Context;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.skt.prod.together.R;
import com.skt.trtc.TrtcLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Contents 를 View Pager 의 Page 단위로 모아주는 Adapter.
 */
public class SharingAdapter extends PagerAdapter {

    private Context context;

    private PageSource pageSource;
    private int pageCount;

    private PaintView.OnReadyListener readyListener;

    private PaintView.OnDataChangeListener dataChangeListener;

    private GestureDetector.OnDoubleTapListener doubleTapListener;

    /**
     * Set by the first instantiateItem call, so onReady fires once per adapter even if pages are
     * destroyed and rebuilt.
     */
    private boolean firstPageShown = false;

    /**
     * Keys can map to null after a page's bitmap is released three positions away; getPaintView
     * then returns null for that position.
     */
    private Map<Integer, FrameLayout> pageLayouts = new HashMap<Integer, FrameLayout>();

    /**
     * 생성자.
     * @param context 문맥
     * @param pageSource PageSource
     * @param pageCount 페이지 갯수.
     */
    public SharingAdapter(Context context, PageSource pageSource, int pageCount) {
        // pageCount is fixed here; the pager calls renderPage only for positions from 0 to
        // pageCount - 1.
        super();
        this.context = context;
        this.pageSource = pageSource;
        this.pageCount = pageCount;
    }

    /**
     * Layout 의 Page 를 제거한다.
     * @param container ViewGroup  객체
     * @param position Position
     * @param object Object
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only detaches the page from the container; its entry in pageLayouts stays, so
        // getPaintView can still return it.
        container.removeView((FrameLayout) object);
    }

    /**
     * Page 갯수를 반환한다.
     */
    @Override
    public int getCount() {
        return pageCount;
    }

    /**
     * PaintView 의 page 를 생성한다.
     * @param container ViewGroup  객체
     * @param position Position
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        TrtcLog.debug("SharingAdapter", "instantiateItem position : " + position);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        FrameLayout layout = (FrameLayout) inflater.inflate(R.layout.pdf_each_page, container, false);
        final SharingPageView pageView = (SharingPageView) layout.findViewById(R.id.page_view);
        // The page's bitmap is rendered before the page is added, each time the pager builds this
        // position.
        pageView.setImageBitmap(pageSource.renderPage(position));

        pageLayouts.put(position, layout);
        // 3 페이지 떨어진 페이지의 Bitmap 을 해제한다.
        if (position >= 3) {
            int prevPos = position - 3;
            TrtcLog.debug("SharingAdapter", "instantiateItem prev pos : " + prevPos);
            if (pageLayouts.get(prevPos) != null) {
                SharingPageView prevPages = (SharingPageView) pageLayouts.get(prevPos).findViewById(R.id.page_view);
                prevPages.reset();
                pageLayouts.put(prevPos, null);
            }
        }
        // Also covers paging backwards: building position 1 while position 4 is kept resets page
        // 4.
        if (pageLayouts.get(position + 3) != null) {
            int nextPos = position + 3;
            TrtcLog.debug("SharingAdapter", "instantiateItem next pos : " + nextPos);
            SharingPageView nextPages = (SharingPageView) pageLayouts.get(nextPos).findViewById(R.id.page_view);
            nextPages.reset();
            pageLayouts.put(nextPos, null);

        }

        // Each page gets the adapter's forwarders, not the listeners, so a listener set later
        // still gets events from pages built before it.
        pageView.setOnDataChangeListener(dataChangeForwarder);
        pageView.setOnDoubleTapListener(doubleTapForwarder);

        container.addView(layout);

        // readyListener has no null check; SharingViewPager.setAdapter sets it before
        // super.setAdapter, so it exists when the first page is built.
        if(!firstPageShown) {
            firstPageShown = true;
            TrtcLog.debug("SharingAdapter", "instantiateItem position : " + position);
            readyListener.onReady(pageView, pageSource.getTypeName());
        }
        return layout;
    }

    /**
     * View 가 해당 page 객체인지 확인한다.
     * @param view View 객체
     * @param object page 객체
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page layout itself, so the check is on identity.
        return view == object;
    }

    /**
     * Parameter 에 해당하는 PaintView 의 객체를 반환한다.
     *
     * @param position View 객체 Position
     * @return Parameter 에 해당하는 Position 의 PaintView 객체
     */
    public PaintView getPaintView(int position) {
        // Returns the page only while its layout is kept; a page released three positions away, or
        // wiped by clearBitmaps, gives null.
        TrtcLog.debug("SharingAdapter", "getPaintView position " + position);
        FrameLayout layout = pageLayouts.get(position);
        if (layout != null) {
            return (PaintView) layout.findViewById(R.id.page_view);
        }
        return null;

    }

    /**
     * 콘텐츠들의 Bitmap 객체들을 Clear 시킨다.
     */
    public void clearBitmaps() {
        // Resets every kept page and then empties the map, so getPaintView returns null everywhere
        // until the pager builds pages again.
        Iterator iterator = pageLayouts.keySet().iterator();

        while (iterator.hasNext()) {
            int key = (Integer) iterator.next();
            FrameLayout pageLayout = pageLayouts.get(key);
            if (pageLayout != null) {
                TrtcLog.debug("SharingAdapter", " onClearBitmap Page Pos : " + key);
                PaintView pageView = (PaintView) pageLayout.findViewById(R.id.page_view);
                pageView.reset();
            }
        }
        pageLayouts.clear();
    }

    /**
     * Low Memory 상태일경우 호출된다.
     */
    public void releaseLowMemory() {
        // Unlike clearBitmaps, the map entries are kept; each kept page only gets onLowMemory.
        Iterator iterator = pageLayouts.keySet().iterator();

        while (iterator.hasNext()) {
            int key = (Integer) iterator.next();
            FrameLayout pageLayout = pageLayouts.get(key);
            if (pageLayout != null) {
                TrtcLog.debug("SharingAdapter", " onClearBitmap Page Pos : " + key);
                PaintView pageView = (PaintView) pageLayout.findViewById(R.id.page_view);
                pageView.onLowMemory();
            }
        }
    }

    /**
     * Rendering 준비가 되었을때, 통지한다.
     * @param listener OnReadyListener 객체.
     */
    void setOnReadyListener(PaintView.OnReadyListener listener){
        readyListener = listener;
    }

    /**
     * data 가 변경되었을때, 통지한다.
     * @param listener OnDataChangeListener 객체.
     */
    void setOnDataChangeListener(PaintView.OnDataChangeListener listener){
        dataChangeListener = listener;
    }

    /**
     * Double Tab 리스너를 설정한다.
     */
    void setOnDoubleTapListener(GestureDetector.OnDoubleTapListener listener) {
        doubleTapListener = listener;
        TrtcLog.debug("SharingAdapter", "setOnDoubleTapListener " + doubleTapListener);
    }

    /**
     * Sends page data changes to whatever listener is set at the time the event fires; with none
     * set, the event is dropped.
     */
    private PaintView.OnDataChangeListener dataChangeForwarder = new PaintView.OnDataChangeListener() {
        @Override
        public void onDataChanged(int translationX, int historySize) {
            if(dataChangeListener != null) dataChangeListener.onDataChanged(translationX, historySize);
        }
    };

    /**
     * Each callback returns false when no double tap listener is set, so the event counts as
     * unhandled.
     */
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
}
