/*
 * Animates a view's height between 0 and its natural measured height by writing
 * LinearLayout.LayoutParams.height on every frame, so the view must be inside a LinearLayout.
 * collapse and expand share animatedFraction and the cached measuredHeight. Each new animation
 * pauses the opposite one and starts from the fraction it had reached, so reversing midway
 * continues from the current height. expand makes the view VISIBLE first, and collapse sets it
 * GONE when its animation ends.
 */
package com.skt.prod.together.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;

public class HeightAnimator {
    private final View view;

    private ValueAnimator showAnimator;
    private ValueAnimator hideAnimator;
    /**
     * Fraction of measuredHeight currently applied, from 0 to 1. Both animations update it on
     * every frame.
     */
    private float animatedFraction;
    /**
     * 0 means not measured yet. Once set, the height is cached and not re-measured.
     */
    private int measuredHeight;

    public HeightAnimator(View view) {
        this.view = view;
    }

    public void collapse() {
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        if (showAnimator != null) {
            showAnimator.pause();
        }

        // An already hidden view is left alone, and no animation is created.
        if (view.getVisibility() == View.VISIBLE) {
            if (measuredHeight == 0) {
                // Never expanded yet: the view is shown at its full measured height.
                measuredHeight = view.getMeasuredHeight();
                animatedFraction = 1;
            }
            // Example: with measuredHeight 200 and an expand paused at 0.4, the height animates
            // from 80 to 0 over 500 ms.
            hideAnimator = ValueAnimator.ofFloat(animatedFraction, 0);
            hideAnimator.setDuration(500);
            hideAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            hideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    animatedFraction = (float) animation.getAnimatedValue();

                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
                    layoutParams.height = (int) (measuredHeight * animatedFraction);
                    view.requestLayout();
                }
            });
            hideAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    view.setVisibility(View.GONE);
                }
            });

            hideAnimator.start();
        }
    }

    public void expand(boolean animate) {
        if (measuredHeight == 0) {
            view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            measuredHeight = view.getMeasuredHeight();
        }

        if (hideAnimator != null) {
            hideAnimator.pause();
        }

        view.setVisibility(View.VISIBLE);

        showAnimator = ValueAnimator.ofFloat(animatedFraction, 1);
        // When animate is false, the 1 ms run still goes through the update listener, so the
        // height is set through the same code path.
        showAnimator.setDuration(animate ? 500 : 1);
        showAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        showAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                animatedFraction = (float) animation.getAnimatedValue();

                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
                layoutParams.height = (int) (measuredHeight * animatedFraction);
                view.requestLayout();
            }
        });

        showAnimator.start();
    }
}
