package com.skt.prod.together.activity.view;

import android.os.Bundle;

/**
 * Callbacks a fragment host receives for attach, detach, release, results, parent assignment and
 * state.
 */
public interface FragmentCallback {

    public void onAttached();

    public void onDetached();

    public void onReleased();

    /**
     * 결과 데이터를 받음
     * @param data 데이터
     */
    public void onResult(Object data);


    /**
     * 부모 프래그먼트를 전달 받음
     * @param parentFragment 부모 프래그먼트
     */
    public void onParentSet(BaseFragment parentFragment);

    /**
     * 데이터 저장
     * @param outState 데이터
     */
    void onSaveState(Bundle outState);

    /**
     * 데이터 로드
     * @param savedInstanceState 데이터
     */
    void onRestoreState(Bundle savedInstanceState);
}
