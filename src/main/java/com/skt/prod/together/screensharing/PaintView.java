package com.skt.prod.together.screensharing;

import android.view.MotionEvent;

import com.skt.prod.together.screensharing.whiteboard.tool.History;

/**
 * Drawing surface of one page. The History it extends supplies canUndo and canRedo, which drive
 * the toolbar's undo and redo buttons. The listeners in this package ignore both onDataChanged
 * values and only refresh the buttons.
 */
public interface PaintView extends History {

    /**
     * 화면이 Ready 되었을때 통지한다.
     */
    interface OnReadyListener {
        /**
         * 화면이 준비되었을때 통지한다.
         * @param viewPaint 준비된 PaintView.
         * @param typeName Contents Type Name
         */
        void onReady(PaintView viewPaint, String typeName);
    }

    /**
     * 화면의 Data를 변경했을때 통지한다.
     */
    interface OnDataChangeListener {
        /**
         * Content 의 Data 가 변경됬다.
         */
        void onDataChanged(int x, int y);
    }

    /**
     * OnDataChangeListener 를 설정한다.
     * @param listener OnDataChangeListener 구현 객체
     */
    void setOnDataChangeListener(OnDataChangeListener listener);

    /**
     * 터치 이벤트를 처리한다.
     *
     * @param e MotionEvent
     * @return  true: 처리됨.
     */
    boolean onTouchEvent(MotionEvent e);

    /**
     * Pen Color를 설정한다.
     *
     * @param color 펜색
     */
    void setPenColor(int color);

    /**
     * Pen의 색을 반환한다.
     *
     * @return 현재 Pen 색상
     */
    int getPenColor();

    /**
     * 그리기 가능 여부를 설정한다.
     */
    void setEnable(boolean enable);

    /**
     * 그리기 가능 여부를 반환한다.
     */
    boolean getEnable();

    /**
     * Painter Type을 지정한다.
     */
    void setCurrentPainterType(int type);

    /**
     * View 가 사용하는 Bitmap 을 해제한다.
     */
    void reset();

    /**
     * 그린 내용을 모두 삭제한다.
     */
    void clearAll(boolean keepImage);

    /**
     * Low Memory 상태일경우 호출된다.
     */
    void onLowMemory();
}
