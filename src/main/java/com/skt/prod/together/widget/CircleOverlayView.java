/*
 * Covers its area with the reveal color and punches a transparent circle of the current radius
 * through it, while three staggered rings expand around a thumbnail. Ripples start after the first
 * changed layout, because their size depends on the measured width, and they repeat only while the
 * participant has both audio and camera on. The canceled flag, the ripple set and the dismiss set
 * together decide whether a new ripple may start. dismiss() stops the ripple and plays a grow,
 * shrink and open sequence on the radius, after which reset() is needed before ripples run again.
 */
package com.skt.prod.together.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Keep;

import com.skt.prod.together.R;
import com.skt.prod.together.utils.AndroidUtils;
import com.skt.trtc.TrtcLog;
import com.skt.trtc.session.Participant;

/**
 * Overlay that fills itself with a reveal color, clears a circle of the current radius and shows a ripple animation.
 */
public class CircleOverlayView extends RelativeLayout {

    private static final String LOG_TAG = "CircleOverlayView";
    private static final int RIPPLE_ANIMATION_DURATION = 2500;
    private static final int RIPPLE_CIRCLE_ANIMATION_DURATION = 1000;
    private static final int RIPPLE_ALIVE_ANIMATION_DURATION = 250;
    private AnimatorSet dismissAnimator;
    private ImageView thumbnailView;
    private TextView connectingText;
    /**
     * Fully transparent until setCircleRevealColor is called; it is used both for the overlay fill
     * and for the fixed inner disk of each ring.
     */
    private int circleRevealColor = 0x00000000;
    /**
     * -1 draws nothing, 0 fills the whole view, and a positive value leaves a see-through circle
     * of that many pixels at the center.
     */
    private int radius = 0;
    /**
     * Once true, a finishing ripple does not restart and startRippleAnimation returns at once;
     * only reset() clears it.
     */
    private boolean canceled = false;
    private Paint clearPaint;
    private Participant participant;
    private boolean hasLaidOut = false;
    private AnimatorSet rippleAnimator;
    private boolean showThumbnailOnAnimation = true;

    public CircleOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // A ViewGroup skips onDraw by default, and turning that off lets the fill and the cleared
        // circle be painted.
        setWillNotDraw(false);
        // Gives the CLEAR paint a layer of its own to erase, so the cleared circle turns
        // transparent and shows what is behind the view.
        setLayerType(LAYER_TYPE_HARDWARE, null);
        clearPaint = new Paint();
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        thumbnailView = (ImageView) findViewById(R.id.imageViewThumbnailOnCircleView);
        connectingText = (TextView) findViewById(R.id.textViewConnecting);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Runs only for the first layout that changes the bounds, so later layout passes do not
        // stack extra ripple sets.
        if (hasLaidOut || !changed) {
            return;
        }

        hasLaidOut = true;
        startRippleAnimation();
    }

    private AnimatorSet createRippleAnimator(final RippleView rippleView, int startRadius, int endRadius) {
        // The property name resolves by reflection to RippleView.setRadius(float), which is why
        // that setter is kept from shrinking.
        ObjectAnimator rippleCircleAnimator = ObjectAnimator.ofFloat(rippleView, "radius", startRadius, endRadius);
        rippleCircleAnimator.setInterpolator(new DecelerateInterpolator());
        rippleCircleAnimator.setDuration(RIPPLE_CIRCLE_ANIMATION_DURATION);

        // Fades the whole ring view, including its inner disk, from 15% opacity to invisible.
        ObjectAnimator rippleAliveAnimator = ObjectAnimator.ofFloat(rippleView, "alpha", 0.15f, 0f);
        rippleAliveAnimator.setInterpolator(new LinearInterpolator());
        rippleAliveAnimator.setDuration(RIPPLE_ALIVE_ANIMATION_DURATION);

        AnimatorSet rippleAnimatorSet = new AnimatorSet();
        rippleAnimatorSet.playTogether(rippleCircleAnimator, rippleAliveAnimator);

        return rippleAnimatorSet;
    }

    public void setParticipant(Participant participant) {
        this.participant = participant;
    }

    public void setCircleRevealColor(int color) {
        this.circleRevealColor = color;
    }

    public int getRadius() {
        return radius;
    }

    /**
     * A negative radius hides the overlay, zero fills it completely.
     */
    @Keep
    public void setRadius(int r) {
        radius = r;
        invalidate();
    }

    /**
     * Clears the canceled state, shows the children again and restarts the ripple animation.
     */
    public void reset() {
        TrtcLog.debug(LOG_TAG, "participant: " + this.participant);
        canceled = false;
        setRadius(0);
        dismissAnimator = null;
        setChildrenVisibility(VISIBLE);
        startRippleAnimation();
    }

    public void cancel() {
        // Only sets the flag: a running ripple completes its current cycle and then stops in its
        // end listener.
        canceled = true;
    }

    public void dismiss() {
        canceled = true;

        TrtcLog.debug(LOG_TAG, "participant: " + this.participant);
        // Without a running ripple there is nothing to animate from, so the overlay is hidden at
        // once.
        if (!isRippleRunning()) {
            setChildrenVisibility(GONE);
            setRadius(-1);
            return;
        }
        // The cancel listener runs here, setting canceled and removing the rings; the end callback
        // that follows then sees canceled and does not restart.
        rippleAnimator.cancel();
        // Fills the view completely so no gap shows before the sequence begins.
        setRadius(0);
        setChildrenVisibility(VISIBLE);
        dismissAnimator = new AnimatorSet();
        dismissAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                setChildrenVisibility(GONE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Once the opening reaches full size, the overlay stops drawing altogether.
                setRadius(-1);
            }
        });
        // Example at a density of 3: start 114 px, expand 228 px, shrink (int)(114 * 1.5) = 171
        // px, then open to the view height, 600 ms in total (220 + 100 + 280).
        int defaultStartRadius = AndroidUtils.dpToPx(getContext(), 38f);
        int defaultExpandRadius = defaultStartRadius * 2;
        // ofInt targets setRadius(int), which is kept for this reflective lookup.
        ObjectAnimator buttonSizeAnimation = ObjectAnimator.ofInt(this, "radius", defaultStartRadius, defaultExpandRadius);
        buttonSizeAnimation.setDuration(220);
        buttonSizeAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        int defaultShrinkRadius = (int) (defaultStartRadius * 1.5);
        ObjectAnimator buttonSizeAnimationShrink = ObjectAnimator.ofInt(this, "radius", defaultExpandRadius, defaultShrinkRadius);
        buttonSizeAnimationShrink.setDuration(100);
        buttonSizeAnimationShrink.setInterpolator(new AccelerateDecelerateInterpolator());
        ObjectAnimator fullSizeAnimation = ObjectAnimator.ofInt(this, "radius", defaultShrinkRadius, getHeight());
        fullSizeAnimation.setDuration(280);
        fullSizeAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        dismissAnimator.playSequentially(buttonSizeAnimation, buttonSizeAnimationShrink, fullSizeAnimation);
        dismissAnimator.start();
    }

    public void startRippleAnimation() {

        // Blocks a second concurrent cycle, any start after cancel or dismiss, and any start until
        // reset clears dismissAnimator.
        if (canceled || dismissAnimator != null || isRippleRunning()) {
            return;
        }

        TrtcLog.debug(LOG_TAG, "mIsCanceled: " + canceled + ", participant: " + this.participant);

        final FrameLayout rippleLayout = (FrameLayout) findViewById(R.id.ripple_layout);

        // Shared by all three rings: the white paint draws the growing circle, and the
        // reveal-color paint draws the fixed inner disk over it.
        Paint mStrokePaint = new Paint();
        mStrokePaint.setColor(Color.WHITE);
        mStrokePaint.setAntiAlias(true);
        mStrokePaint.setStyle(Paint.Style.FILL);
        mStrokePaint.setStrokeWidth(0);

        Paint mFillPaint = new Paint();
        mFillPaint.setColor(circleRevealColor);
        mFillPaint.setAntiAlias(true);
        mFillPaint.setStyle(Paint.Style.FILL);
        mFillPaint.setStrokeWidth(0);

        // Example: a 100 px thumbnail dimension gives an inner radius of 45 px.
        int mMinRadius = (int) ((45 / 100f) * (getResources().getDimension(R.dimen.circle_animation_thumbnail_size)));
        // Example: a 1080 px wide view at density 3 gives (1080 - 198) / 2 = 441 px, so each ring
        // grows from 45 to 441 px inside an 882 px square.
        int mMaxRadius = (getWidth() - AndroidUtils.dpToPx(getContext(), 66f)) / 2;

        RippleView rippleView1 = new RippleView(getContext(), mStrokePaint, mFillPaint, mMinRadius);
        RippleView rippleView2 = new RippleView(getContext(), mStrokePaint, mFillPaint, mMinRadius);
        RippleView rippleView3 = new RippleView(getContext(), mStrokePaint, mFillPaint, mMinRadius);

        // Each ring gets its own params object, sized to twice the outer radius and centered in
        // the ripple layout.
        FrameLayout.LayoutParams rippleParams = new FrameLayout.LayoutParams(mMaxRadius * 2, mMaxRadius * 2);
        rippleParams.gravity = Gravity.CENTER;
        rippleLayout.addView(rippleView1, rippleParams);
        rippleView1.setVisibility(VISIBLE);

        rippleParams = new FrameLayout.LayoutParams(mMaxRadius * 2, mMaxRadius * 2);
        rippleParams.gravity = Gravity.CENTER;
        rippleLayout.addView(rippleView2, rippleParams);
        rippleView2.setVisibility(VISIBLE);

        rippleParams = new FrameLayout.LayoutParams(mMaxRadius * 2, mMaxRadius * 2);
        rippleParams.gravity = Gravity.CENTER;
        rippleLayout.addView(rippleView3, rippleParams);
        rippleView3.setVisibility(VISIBLE);

        AnimatorSet rippleAnimator1 = createRippleAnimator(rippleView1, mMinRadius, mMaxRadius);
        AnimatorSet rippleAnimator2 = createRippleAnimator(rippleView2, mMinRadius, mMaxRadius);
        AnimatorSet rippleAnimator3 = createRippleAnimator(rippleView3, mMinRadius, mMaxRadius);
        // Staggers the rings half a second apart so they expand one after another.
        rippleAnimator2.setStartDelay(500);
        rippleAnimator3.setStartDelay(1000);

        rippleAnimator = new AnimatorSet();
        rippleAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                // Android calls onAnimationEnd right after onAnimationCancel, and setting canceled
                // here keeps that end callback from starting a new cycle.
                canceled = true;
                rippleLayout.removeAllViews();
                rippleAnimator = null;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Removes this cycle's rings, since each cycle adds three fresh views.
                rippleLayout.removeAllViews();
                rippleAnimator = null;
                // A missing participant counts as mic and camera off, which ends the loop.
                boolean micOn = participant != null && participant.isAudioEnabled();
                boolean cameraOn = participant != null && participant.isCameraOn();
                if (canceled || !micOn || !cameraOn) {
                    return;
                }
                // The field was nulled above, so isRippleRunning is false and the guard lets the
                // next cycle through.
                startRippleAnimation();
            }

        });
        // An AnimatorSet applies its duration to each child animation when the set starts, so the
        // three ring sets run for this length.
        rippleAnimator.setDuration(RIPPLE_ANIMATION_DURATION);
        rippleAnimator.playTogether(rippleAnimator1, rippleAnimator2, rippleAnimator3);
        rippleAnimator.start();


    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (radius >= 0) {
            canvas.drawColor(circleRevealColor);
        }
        if (radius > 0) {
            // Clears a circle centered in the view; a radius of zero skips this, leaving the fill
            // whole.
            canvas.drawCircle(this.getWidth() / 2.0f, this.getHeight() / 2.0f, radius, clearPaint);
        }
    }

    private boolean isRippleRunning() {
        return (rippleAnimator != null) && rippleAnimator.isRunning();
    }

    /**
     * 애니메이션 중에 썸네일을 보여줄지 설정한다.
     */
    public void setShowThumbnailOnAnimation(boolean visible) {
        showThumbnailOnAnimation = visible;
        // When no ripple runs, the new setting is applied the next time the children are made
        // visible.
        if (isRippleRunning()) {
            updateThumbnailLayout();
        }
    }

    private void updateThumbnailLayout() {
        // Either view may be absent from the inflated content, and then the layout is left
        // untouched.
        if ((connectingText == null) || (thumbnailView == null)) {
            return;
        }

        // A canceled overlay hides the thumbnail even when showing it is requested.
        int visible = (showThumbnailOnAnimation && !canceled) ? VISIBLE : GONE;
        thumbnailView.setVisibility(visible);

        RelativeLayout.LayoutParams layoutParams = (LayoutParams) connectingText.getLayoutParams();
        if (showThumbnailOnAnimation) {
            layoutParams.addRule(RelativeLayout.BELOW, R.id.imageViewThumbnailOnCircleView);
            // Passing 0 drops the centering rule so the text sits under the thumbnail.
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
        } else {
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, TRUE);
        }
        connectingText.setLayoutParams(layoutParams);
    }

    private void setChildrenVisibility(int visibility) {
        int childCount = getChildCount();
        for (int index = 0; index < childCount; ++index) {
            getChildAt(index).setVisibility(visibility);
        }
        // Showing all children would also reveal the thumbnail, so its visibility rule is applied
        // again afterwards.
        if (visibility == VISIBLE) {
            updateThumbnailLayout();
        }
    }

    private static class RippleView extends View {
        private final Paint mStrokePaint;
        private final Paint mFillPaint;
        private float mRadius;
        /**
         * Holds the constructor radius unchanged, and the disk drawn with it covers the center of
         * the growing circle.
         */
        private final float mMaxRadius;

        public RippleView(Context context, Paint mStrokePaint, Paint mFillPaint, float radius) {
            super(context);
            this.mStrokePaint = mStrokePaint;
            this.mFillPaint = mFillPaint;

            this.mRadius = radius;
            this.mMaxRadius = radius;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            final int centerX = this.getWidth() / 2;
            final int centerY = this.getHeight() / 2;

            // Drawn first, so the fixed disk painted next stays on top.
            canvas.drawCircle(centerX, centerY, mRadius, mStrokePaint);
            canvas.drawCircle(centerX, centerY, mMaxRadius, mFillPaint);
        }

        @Keep
        public void setRadius(float r) {
            this.mRadius = r;
            invalidate();
        }
    }
}
