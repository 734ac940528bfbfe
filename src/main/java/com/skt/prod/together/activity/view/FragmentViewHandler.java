package com.skt.prod.together.activity.view;

import android.view.View;

/**
 * BaseFragment.initView calls initViews, then setupListeners.
 */
public interface FragmentViewHandler {
    /**
     * 뷰 초기화 콜백
     */
    public void initViews();
    /**
     * 클릭 콜백
     * @param view 클릭된 뷰
     */
    public void onClick2(View view);
    /**
     * 리스너 설정
     */
    public void setupListeners();
}
