/*
 * Vertical LinearLayout that inflates the call-end button layout into itself once XML inflation
 * finishes. It shows a Chronometer counting the time since the call connected.
 */
package com.skt.prod.together.widget;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Chronometer;
import android.widget.LinearLayout;

import com.skt.prod.together.R;

/**
 * 통화 종료 뷰를 정의한다.
 *
 */
public class VoipCallEndButton extends LinearLayout {

    private Chronometer callTimer;

    public VoipCallEndButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void initView() {
        setOrientation(LinearLayout.VERTICAL);

        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (li != null) {
            li.inflate(R.layout.voip_callend_button, this);
        }

        callTimer = (Chronometer) findViewById(R.id.chronometer);
    }

    /**
     * 통화가 연결된 시점을 기준으로 시간을 측정하여, 0(연결되지 않음)과 0보다 큰 값(연결됨)을 전달한다.
     */
    public void setCallStartTime(long startTime) {
        // Zero means not connected: the timer stops and is hidden but keeps its space, because
        // INVISIBLE is used rather than GONE.
        if (startTime == 0) {
            callTimer.stop();
            callTimer.setVisibility(INVISIBLE);
        } else {
            callTimer.setVisibility(VISIBLE);

            long cTime = System.currentTimeMillis();
            long elapsed = cTime - startTime;

            callTimer.stop();
            // startTime is wall-clock milliseconds; the elapsed span is moved onto the
            // elapsedRealtime base the Chronometer counts from. A call connected 90000 ms ago
            // shows 01:30 immediately.
            callTimer.setBase(SystemClock.elapsedRealtime() - elapsed);
            callTimer.start();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initView();
    }
}
