package com.skt.prod.together.screensharing;

import android.graphics.Bitmap;

/**
 * Page 단위 Contents 를 제공하는 인터페이스.
 */
public interface PageSource {

    /**
     * Page Source 를 시작한다.
     */
    boolean start();

    /**
     * Page Source 를 종료한다.
     */
    void stop();

    /**
     * page 별 이미지를 반환한다.
     *
     * @param position page 위치.
     */
    Bitmap renderPage(int position);

    /**
     * ContentsSource type name 을 반환한다.
     * @return ContentSource type name
     */
    String getTypeName();
}
