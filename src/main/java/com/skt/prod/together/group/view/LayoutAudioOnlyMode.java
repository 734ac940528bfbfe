/*
 * FrameLayout that, once inflated, swaps its no-signal image between two frames indefinitely by
 * posting runnables to that image view.
 */
package com.skt.prod.together.group.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.skt.prod.together.R;

public class LayoutAudioOnlyMode extends FrameLayout {

    private Context context;
    private boolean frameToggle;

    public LayoutAudioOnlyMode(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
    }

    private void scheduleNoSignalFrame(ImageView imageViewNoSignal) {
        // With the toggle false, the code waits 1000 ms and then shows frame 01; with it true, it
        // waits 1500 ms and then shows frame 02. Frame 01 therefore stays for 1500 ms and frame 02
        // for 1000 ms.
        long frameDelay = frameToggle ? 1500 : 1000;
        imageViewNoSignal.postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        imageViewNoSignal.setImageDrawable(ContextCompat.getDrawable(context,
                                frameToggle ? R.drawable.ic_groupcall_screen_no_signal_sq_02 :
                                        R.drawable.ic_groupcall_screen_no_signal_sq_01));
                        frameToggle = !frameToggle;
                        // Each run posts the next one, so the cycle keeps going for as long as the
                        // posted runnables execute.
                        scheduleNoSignalFrame(imageViewNoSignal);
                    }
                }, frameDelay);
    }

    private void startNoSignalAnimation() {
        // Called from onFinishInflate, when the child image view already exists.
        ImageView imageViewNoSignal = findViewById(R.id.imageViewNoSignal);
        scheduleNoSignalFrame(imageViewNoSignal);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        this.startNoSignalAnimation();
    }
}
