/*
 * Loading overlay that plays an animation on show and, on hide, keeps the overlay up for at least
 * 1500 ms after the latest show.
 */
package com.skt.prod.together.group.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.skt.prod.together.R;
import com.skt.trtc.utils.ThreadUtils2;

public class LayoutGroupSessionLoading extends FrameLayout {

    /**
     * Time of the latest show; it also marks which show a delayed hide belongs to.
     */
    private long startTime;
    public LayoutGroupSessionLoading(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public void hide() {
        // Must run on the main thread, as it reads and changes view state.
        ThreadUtils2.checkMainThread();
        // Hiding an overlay that is not visible does nothing.
        if (getVisibility() != VISIBLE) return;
        long interval = System.currentTimeMillis() - startTime;
        // Example: shown at t=0 and hidden at t=400, the hide is posted to run after 1100 ms.
        if (interval < 1500) {
            // Keep the loading screen visible for at least 1500 ms.
            final long shownAt = startTime;
            ThreadUtils2.postToMainDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            // If show ran again before the delayed hide fired, startTime no longer
                            // matches, so the stale hide is skipped.
                            if (startTime == shownAt) {
                                setVisibility(GONE);
                            }
                        }
                    },
                    1500 - interval);
        } else {
            setVisibility(GONE);
        }
    }

    public void show() {
        startTime = System.currentTimeMillis();
        setVisibility(VISIBLE);

        ImageView imageViewLoading = findViewById(R.id.imageViewLoading);
        // A fresh drawable is loaded and started on every show.
        AnimationDrawable animationDrawable = (AnimationDrawable) ContextCompat.getDrawable(getContext(),
                R.drawable.animation_group_session_loading);
        imageViewLoading.setImageDrawable(animationDrawable);
        animationDrawable.start();
    }
}
