/*
 * Draws an incoming-call control and turns a horizontal drag into an accept or reject result. The
 * view shows a central sound-off button with a ring, a reject button on the left, an accept button
 * on the right, animated dot-and-arrow trails between them, an idle pulse, and a sliding hint when
 * the user taps outside the centre. Bitmaps and colours load once on the first layout. Every
 * layout then recomputes all positions from the view centre and restarts the animation clocks.
 * onDraw runs five passes, each timed from elapsedRealtime stamps through elapsedFrame, and asks
 * for another frame while any pass is still animating. Touch handling moves dragState between
 * NONE, ACCEPT and REJECT by x-zones, reports the result to OnTriggerListener on release, and
 * holds it for adjustHookStateDelay; nothing is drawn until activate() is called.
 */
package com.skt.prod.together.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import com.skt.prod.together.R;
import com.skt.prod.together.utils.AndroidUtils;
import com.skt.trtc.TrtcLog;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Four inner helper objects each own the sizes, positions, paints and start times for one visual
 * element, and the outer view reads their fields directly while drawing. Their layout methods must
 * run in the order used by updateLayout, because buttons are placed from the arrow edges and the
 * hint is placed from the button centres.
 */
public class InComingDragWidget extends View {

    /**
     * Which side the finger currently selects during a drag. handleMove2 sets it, drawRing and
     * drawButtons render it, and handleUp2 turns ACCEPT into onTrigger(1) and REJECT into
     * onTrigger(2).
     */
    private enum DragState {
        REJECT,
        ACCEPT,
        NONE
    }

    /**
     * Which hint animation is playing after a tap outside the centre ring. NONE means no hint is
     * running, and it also gates the pulse and the ring.
     */
    private enum SwipeDirection {
        LEFT,
        RIGHT,
        NONE
    }

    /**
     * Nine-step easing table indexed by frame - 1 and ending at 1.0. It drives the label fade when
     * the buttons settle after a release and during the first eight frames of a press.
     */
    private static final float[] labelFadeCurve = new float[] {
            0.20987654f, 0.39506173f, 0.5555556f,
            0.691358f, 0.80246913f, 0.8888889f,
            0.9506173f, 0.9876543f, 1.0f};
    /**
     * Eighteen-step easing table, one value per frame of a 300 ms animation, ending at 1.0. It
     * sets the button circle alpha and how far the labels slide.
     */
    private static final float[] circleFadeCurve = new float[] {
            0.10802472f, 0.20987654f, 0.30555558f,
            0.39506173f, 0.4783951f, 0.5555556f,
            0.6265432f, 0.691358f, 0.75f,
            0.80246913f, 0.84876543f, 0.8888889f,
            0.9228395f, 0.9506173f, 0.9722222f, 0.9876543f,
            0.99691355f, 1.0f};
    /**
     * Eighteen-step scale table for the selected button's filled circle. Its values rise,
     * overshoot downward from 0.939 to about 0.70, then settle at 1.0, so the circle ends at
     * exactly radius + ringOffset.
     */
    private static final float[] radiusCurve = new float[] {
            0.031116806f, 0.124467224f, 0.28005126f, 0.4978689f,
            0.7779202f, 0.93940437f, 0.7979002f, 0.71862966f,
            0.70159274f, 0.7467894f, 0.8542197f, 0.9868611f,
            0.9140002f, 0.90337294f, 0.95497924f, 0.9666592f,
            0.95224f,
            1.0f
    };

    /**
     * State for the three growing dots and the arrow bitmap on each side of the centre. The dots
     * use colours and tint filters precomputed by loadArrows, so drawArrows only picks them by
     * frame index.
     */
    private class ArrowAnimation {
        /**
         * Eighteen lighter variants of the accept colour, with index 17 reaching full lightness.
         * The filters at the same index multiply the arrow bitmap by the same colour.
         */
        private int[] acceptColors = new int[18];
        private int[] rejectColors = new int[18];
        private PorterDuffColorFilter[] acceptFilters = new PorterDuffColorFilter[18];
        private PorterDuffColorFilter[] rejectFilters = new PorterDuffColorFilter[18];
        /**
         * Base motion colours. These are returned for any frame outside a dot's animation window.
         */
        private int acceptColor;
        private int rejectColor;
        /**
         * Centre x of the three dots on each side, ordered from nearest to farthest from the view
         * centre. The reject values mirror the accept values.
         */
        private float[] acceptArrowXs = new float[3];
        private float[] rejectArrowXs = new float[3];
        private float arrowBaseY;
        private float arrowCenterY;
        private Bitmap acceptArrowBitmap;
        private Bitmap rejectArrowBitmap;
        private Paint arrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private PorterDuffColorFilter arrowFilter;

        private float arrowStroke;
        private float arrowGap;
        private float arrowStep;

        /**
         * Clock base for the repeating 1200 ms arrow cycle. It is reset on every layout by
         * restart().
         */
        private long startTime;
        private float acceptArrowX;
        private float acceptArrowY;
        private float rejectArrowX;
        private float rejectArrowY;
        /**
         * Outermost x reached by each trail: the right edge of the accept arrow and the left edge
         * of the reject arrow. layoutButtons places the buttons just beyond these edges.
         */
        private float acceptArrowRight;
        private float rejectArrowRight;

        /**
         * Dot sizes come from a 1.5 dp stroke. The dot radius grows from arrowStroke to arrowGap
         * (1.6 x stroke), so arrowStep is 0.6 x stroke. Example at density 2: stroke 3 px, gap 4.8
         * px, step 1.8 px.
         */
        private ArrowAnimation() {
            arrowStroke = AndroidUtils.dpToPx(getContext(), 1.5f);
            arrowGap = arrowStroke * 1.6f;
            arrowStep = arrowGap - arrowStroke;
            arrowPaint.setDither(true);
            arrowPaint.setFilterBitmap(true);
            // Placeholder tint for the arrow paint. drawArrows replaces it with a per-frame filter
            // before each arrow bitmap is drawn.
            arrowFilter = new PorterDuffColorFilter(0, PorterDuff.Mode.MULTIPLY);
            arrowPaint.setColorFilter(arrowFilter);
        }

        /**
         * Must run before layoutArrows, which reads both arrow bitmaps' sizes. A bitmap that
         * failed to decode is null here, and layoutArrows would then throw inside onLayout's
         * catch.
         */
        private void loadArrows(Resources res) {
            acceptArrowBitmap = loadBitmap(res, R.drawable.v2_call_arrow_accept);
            rejectArrowBitmap = loadBitmap(res, R.drawable.v2_call_arrow_reject);
            rejectColor = ContextCompat.getColor(context, R.color.call_control_btn_reject_motion_color);
            acceptColor = ContextCompat.getColor(context, R.color.call_control_btn_accept_motion_color);

            // Generate colors, each step lighter towards white
            float[] hslRej = new float[3];
            // Colours are stepped in HSL so that only lightness changes while hue and saturation
            // stay fixed.
            float[] hslAcc = new float[3];
            int i;
            ColorUtils.colorToHSL(rejectColor, hslRej);
            // range is the lightness still left before white. Example: a base lightness of 0.4
            // gives a range of 0.6.
            float rangeRej = 1 - hslRej[2];
            ColorUtils.colorToHSL(acceptColor, hslAcc);
            float rangeAcc = 1 - hslAcc[2];
            float[] hslAccTmp = hslAcc.clone();
            float[] hslRejTmp = hslRej.clone();
            // Step i sets lightness to L + (i + 1) / 18 x range. With L = 0.4, i = 0 gives 0.433,
            // i = 8 gives 0.7, and i = 17 gives 1.0, which is white. The base colour itself never
            // appears in the array.
            for (i = 0; i < 18; i++) {
                hslAccTmp[2] = hslAcc[2] + (float)(i + 1) / 18 * rangeAcc;
                acceptColors[i] = ColorUtils.HSLToColor(hslAccTmp);
                acceptFilters[i] = new PorterDuffColorFilter(acceptColors[i], PorterDuff.Mode.MULTIPLY);
            }

            for (i = 0; i < 18; i++) {
                hslRejTmp[2] = hslRej[2] + (float)(i + 1) / 18 * rangeRej;
                rejectColors[i] = ColorUtils.HSLToColor(hslRejTmp);
                rejectFilters[i] = new PorterDuffColorFilter(rejectColors[i], PorterDuff.Mode.MULTIPLY);
            }
        }

        /**
         * Restarts the arrow cycle from frame 1 by stamping the current time.
         */
        private void restart() {
            startTime = SystemClock.elapsedRealtime();
        }

        /**
         * Lays out both trails outward from the centre point (x, y). The first dot sits 45 dp + 10
         * dp + stroke from the centre, and each further dot is 8 dp + 2 strokes farther out.
         * Worked example at density 2 with x = 540: accept dots at 653, 675 and 697, and the
         * accept arrow's left edge at 712.
         */
        private void layoutArrows(float x, float y) {
            // Accept dots use arrowCenterY and reject dots use arrowBaseY. Both are set to the
            // same y here, so the two trails stay level.
            arrowCenterY = arrowBaseY = y;
            float arrowX = AndroidUtils.dpToPx(getContext(), 45f);
            float smallArrow = AndroidUtils.dpToPx(getContext(), 10f);
            float middleArrow = AndroidUtils.dpToPx(getContext(), 8f);
            float bigArrow = AndroidUtils.dpToPx(getContext(), 6f);
            acceptArrowXs[0] = x + arrowX + smallArrow + arrowStroke;
            rejectArrowXs[0] = x - arrowX - smallArrow - arrowStroke;

            acceptArrowXs[1] = acceptArrowXs[0] + arrowStroke + middleArrow + arrowStroke;
            rejectArrowXs[1] = rejectArrowXs[0] - arrowStroke - middleArrow - arrowStroke;

            acceptArrowXs[2] = acceptArrowXs[1] + arrowStroke + middleArrow + arrowStroke;
            rejectArrowXs[2] = rejectArrowXs[1] - arrowStroke - middleArrow - arrowStroke;

            // The arrow bitmap starts one stroke plus 6 dp past the last dot. On the reject side
            // its width is also subtracted, so the bitmap's right edge sits at the mirrored
            // position.
            acceptArrowX = acceptArrowXs[2] + arrowStroke + bigArrow;
            rejectArrowX = rejectArrowXs[2] - arrowStroke - bigArrow - rejectArrowBitmap.getWidth();

            // Integer half-height centres each arrow bitmap vertically on y.
            acceptArrowY = y - acceptArrowBitmap.getHeight() / 2;
            rejectArrowY = y - rejectArrowBitmap.getHeight() / 2;

            // rejectArrowRight is the reject arrow's left (outer) edge, despite its name, and
            // acceptArrowRight is the accept arrow's right edge. Both mark where the trails end
            // for button placement.
            rejectArrowRight = rejectArrowX;
            acceptArrowRight = acceptArrowX + acceptArrowBitmap.getWidth();
        }
    }

    /**
     * Idle pulse around the centre: a ring whose outer edge grows from maxRadius to 1.3 x
     * maxRadius while fading. It repeats every 1400 ms.
     */
    private class PulseAnimation {

        /**
         * 45 dp, the same as the outer edge of the centre ring, so the pulse starts flush with it.
         */
        private float maxRadius = AndroidUtils.dpToPx(getContext(), 45);
        private float expandedRadius;
        private float radiusStep;
        private float alphaStep;
        private long startTime;

        private void restart() {
            startTime = SystemClock.elapsedRealtime();
        }

        /**
         * Must run before the first drawPulse. radiusStep and alphaStep stay 0 until configure()
         * is called.
         */
        private void configure() {
            expandedRadius = maxRadius * 1.30f;
            // 84 frames per 1400ms cycle
            radiusStep = (expandedRadius - maxRadius) / 84f;
            // Alpha falls by 3 per frame, so the last frame (84) is drawn at 255 - 252 = 3.
            alphaStep = 3f;
        }
    }

    /**
     * Geometry, paints and timestamps for the two call buttons, their labels, and the central
     * sound-off control. It also holds dragState and the press, release and selection times that
     * the draw passes turn into animations.
     */
    private class CallButtons {
        private Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private String rejectLabel;
        private float rejectLabelX;
        private float rejectLabelBaseY;
        private String acceptLabel;
        private float acceptLabelX;
        private float acceptLabelY;
        private Paint secondLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        private Bitmap rejectBitmap;
        private Bitmap acceptBitmap;
        private Paint acceptPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private Paint rejectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Mute Btn
        private Bitmap controllerBitmap;
        private Bitmap controllerPressedBitmap;
        private Bitmap soundOffBitmap;
        private Bitmap soundOffPressedBitmap;
        private Paint muteOnPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private Paint muteOffPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float controllerX;
        private float controllerY;
        private float soundOffX;
        private float soundOffY;
        // Position
        private float rejectX;
        private float rejectY;
        private float acceptX;
        private float acceptY;
        private float rejectRight;
        private float acceptLeft;
        // Size
        private float radius;
        private float innerRadius;
        private float ringGrowth;
        private float ringOffset;
        // Red btn
        private int rejectColor;
        // Green btn
        private int acceptColor;
        /**
         * Width of the thin ring drawn around a selected button, given in raw pixels rather than
         * dp.
         */
        private float acceptStrokeWidth = 5;
        /**
         * A stroke ringStrokeWidth wide centred on ringMidRadius fills the band from ringInset to
         * outerRadius. With the constructor values that band runs from 16 dp to 45 dp.
         */
        private float ringStrokeWidth;
        private float ringInset;
        private float ringMidRadius;
        private float outerRadius;
        private int muteOffColor;
        private int muteOnColor;
        private int muteInactiveColor;
        private int controllerColor;

        // Layout
        private float rejectCenterX;
        private float rejectCenterY;
        private float acceptCenterX;
        private float acceptCenterY;
        private float labelOffset;
        private int padding;
        private int touchSlop;

        /**
         * Current selection during a drag. It persists after release until clearDragState runs.
         */
        private DragState dragState = DragState.NONE;
        /**
         * Distance from the view centre to the accept button centre. drawButtons divides the drag
         * distance by it, so dt reaches 1 when the finger is over a button centre.
         */
        private float centerOffset;
        /**
         * Timestamps that start each 300 ms button animation. releaseTime starts at 0, so the
         * first draws fall past frame 18 and show the static layout.
         */
        private long pressTime = 0;
        private long releaseTime = 0;
        private long acceptTime = 0;
        private long ringTime = 0;

        /**
         * All sizes are derived from a 23 dp button radius. innerRadius = 0.5 x radius is the most
         * a button shrinks, ringGrowth = 0.4 x radius is the most it grows, and ringOffset = 35 dp
         * - 23 dp = 12 dp is how far the selected circle expands.
         */
        private CallButtons() {
            radius = AndroidUtils.dpToPx(getContext(), 23);
            innerRadius = radius - 0.50f * radius;
            ringGrowth = 1.4f * radius - radius;
            ringOffset = AndroidUtils.dpToPx(getContext(), 35) - radius;
            touchSlop = AndroidUtils.dpToPx(getContext(), 15);

            outerRadius = AndroidUtils.dpToPx(getContext(), 45);
            ringInset = AndroidUtils.dpToPx(getContext(), 16);
            // ringMidRadius = 45 - (45 - 16) / 2 = 30.5 dp and ringStrokeWidth = 29 dp. A stroke
            // of that width centred there covers 16 dp to 45 dp.
            ringMidRadius = outerRadius - (outerRadius - ringInset) / 2;
            ringStrokeWidth = outerRadius - ringInset;

            acceptPaint.setDither(true);
            acceptPaint.setFilterBitmap(true);
            rejectPaint.setDither(true);
            rejectPaint.setFilterBitmap(true);
            muteOnPaint.setDither(true);
            muteOnPaint.setFilterBitmap(true);
            muteOffPaint.setDither(true);
            muteOffPaint.setFilterBitmap(true);
        }

        /**
         * Loads bitmaps, colours and paints; must run before layoutButtons, which measures the
         * bitmaps and labels. The two label texts are fixed literals here, not string resources.
         */
        private void loadAssets(Context context, Resources res) {

            acceptBitmap = loadBitmap(res, R.drawable.v2_btn_receive);

            rejectBitmap = loadBitmap(res, R.drawable.v2_btn_reject);

            rejectLabel = "거절";
            acceptLabel = "통화";

            rejectColor = ContextCompat.getColor(context, R.color.call_control_btn_reject_motion_color);
            acceptColor = ContextCompat.getColor(context, R.color.call_control_btn_accept_motion_color);
            controllerColor = ContextCompat.getColor(context, R.color.call_control_controller_btn_color);
            muteInactiveColor = ContextCompat.getColor(context, R.color.call_info_control_mute_inactive_img_color);

            labelPaint.setColor(ContextCompat.getColor(context, R.color.call_control_btn_call_txt_color));
            labelPaint.setTextSize(AndroidUtils.dpToPx(getContext(), 16));
            secondLabelPaint.setColor(ContextCompat.getColor(context, R.color.call_control_btn_call_txt_color));
            secondLabelPaint.setTextSize(AndroidUtils.dpToPx(getContext(), 16));
            controllerBitmap = loadBitmap(res, R.drawable.call_control_controller_btn);
            controllerPressedBitmap = loadBitmap(res, R.drawable.call_control_controller_btn_pressed);
            soundOffBitmap = loadBitmap(res, R.drawable.call_control_soundoff_btn);
            soundOffPressedBitmap = loadBitmap(res, R.drawable.call_control_soundoff_push_btn);
            muteOffColor = ContextCompat.getColor(context, R.color.call_control_btn_mute_off_ico_color);
            muteOnColor = ContextCompat.getColor(context, R.color.call_control_btn_mute_on_ico_color);
            // MULTIPLY filters tint the white-ish button bitmaps with the motion colours.
            // drawButtons switches to the unfiltered bitmapPaint when it wants a button shown
            // untinted.
            acceptPaint.setColorFilter(new PorterDuffColorFilter(acceptColor, PorterDuff.Mode.MULTIPLY));
            rejectPaint.setColorFilter(new PorterDuffColorFilter(rejectColor, PorterDuff.Mode.MULTIPLY));
            muteOnPaint.setColorFilter(new PorterDuffColorFilter(muteOnColor, PorterDuff.Mode.MULTIPLY));
            muteOffPaint.setColorFilter(new PorterDuffColorFilter(muteOffColor, PorterDuff.Mode.MULTIPLY));
        }

        private void markAcceptTime() {
            acceptTime = SystemClock.elapsedRealtime();
        }

        private void markRingTime() {
            ringTime = SystemClock.elapsedRealtime();
        }

        private void markPressTime() {
            pressTime = SystemClock.elapsedRealtime();
        }

        private void markReleaseTime() {
            releaseTime = SystemClock.elapsedRealtime();
        }

        /**
         * Places the buttons outside the trail ends. Each button centre sits 9 dp + radius beyond
         * its trail edge, and the sound-off and controller bitmaps are centred on (x, y). The
         * computed centres, edges and offsets feed the drag zones in handleMove2 and the scaling
         * in drawButtons.
         */
        private void layoutButtons(float x, float y, float acceptArrowRight, float rejectArrowRight) {
            controllerX = x - controllerBitmap.getWidth() / 2;
            controllerY = y - controllerBitmap.getHeight() / 2;
            soundOffX = x - soundOffBitmap.getWidth() / 2;
            soundOffY = y - soundOffBitmap.getHeight() / 2;

            int offsetX = soundOffBitmap.getWidth() / 2;
            int offsetY = soundOffBitmap.getHeight() / 2;

            float gap = AndroidUtils.dpToPx(getContext(), 21);
            float padding = AndroidUtils.dpToPx(getContext(), 9);
            float reject_x = rejectBitmap.getWidth();
            float reject_y = rejectBitmap.getHeight();
            float accept_x = acceptBitmap.getWidth();
            float accept_y = acceptBitmap.getHeight();

            // The left-hand padding is a local 9 dp value that shadows the padding field. Example:
            // rejectArrowRight = 368 px at density 2 puts the reject centre at 368 - 18 - 46 =
            // 304.
            rejectX = rejectArrowRight - padding - radius - reject_x / 2;
            rejectY = y - reject_y / 2;
            acceptX = acceptArrowRight + padding + radius - accept_x / 2;
            acceptY = y - accept_y / 2;

            // set draggable area
            acceptLeft = acceptX;
            // acceptLeft and rejectRight are the inner bitmap edges of each button. handleMove2
            // uses them as the thresholds for ACCEPT and REJECT.
            rejectRight = rejectX + reject_x;
            rejectCenterX = rejectX + reject_x / 2;
            rejectCenterY = rejectY + reject_y / 2;
            acceptCenterX = acceptX + accept_x / 2;
            acceptCenterY = acceptY + accept_y / 2;

            // Labels are centred horizontally under each button, and their baseline is the gap of
            // 21 dp below the bitmap.
            float w = labelPaint.measureText(rejectLabel);
            rejectLabelX = rejectX + reject_x / 2 - w / 2;
            rejectLabelBaseY = rejectY + reject_y + gap;
            w = labelPaint.measureText(acceptLabel);
            acceptLabelX = acceptX + accept_x / 2 - w / 2;
            acceptLabelY = acceptY + accept_y + gap;

            // labelOffset is the distance from button centre to label baseline. Animations scale
            // it by an easing value to slide labels between the centre and their resting place.
            labelOffset = rejectLabelBaseY - rejectCenterY;
            centerOffset = acceptCenterX - x;
        }
    }

    /**
     * Hint bitmap that fades in, slides from the centre toward one button, and fades out. It plays
     * after a tap to the left or right of the centre ring.
     */
    private class TouchHint {
        private float leftY;
        private float leftX;
        private float rightY;
        private float rightX;
        private Bitmap leftTouchBitmap;
        private Bitmap rightTouchBitmap;
        private long startTime;
        private Paint touchPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Set by handleDown2 and reset to NONE by drawTouchHint after frame 90.
         */
        private SwipeDirection direction = SwipeDirection.NONE;

        private void loadBitmaps(Resources res) {
            leftTouchBitmap = loadBitmap(res, R.drawable.v2_call_control_touch_left);
            rightTouchBitmap = loadBitmap(res, R.drawable.v2_call_control_touch_right);
        }

        private void markStartTime() {
            startTime = SystemClock.elapsedRealtime();
        }

        /**
         * Receives the button centre x values as rejectX and acceptX. leftY and rightY therefore
         * hold the x at which each hint bitmap is centred on its button, and drawTouchHint slides
         * horizontally from leftX to leftY or from rightX to rightY.
         */
        private void layoutTouch(float x, float rejectX, float acceptX) {
            // If a hint bitmap failed to load, the positions keep their previous values (0 on the
            // first layout).
            if (leftTouchBitmap != null && rightTouchBitmap != null) {
                leftX = x - leftTouchBitmap.getWidth() / 2;
                leftY = rejectX - leftTouchBitmap.getWidth() / 2;
                rightX = x - rightTouchBitmap.getWidth() / 2;
                rightY = acceptX - rightTouchBitmap.getWidth() / 2;
            }
        }
    }

    /**
     * Callback for the drag result. onTrigger gets 1 for accept or 2 for reject when the finger is
     * released inside a zone, and onCancel fires when a drag ends between the zones.
     */
    public interface OnTriggerListener {
        public void onTrigger(final int action);
        public void onCancel();
    }

    /**
     * Kept from the constructor. onLayout refuses to work if it is null.
     */
    private Context context;
    private boolean pressed = false;
    /**
     * Milliseconds between an accept or reject trigger and the delayed clearDragState. Default is
     * 2000 ms.
     */
    private long adjustHookStateDelay = 2000;
    private Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean initialized = false;
    /**
     * Id of the pointer being followed. Only ACTION_MOVE events whose first pointer has this id
     * update touchX.
     */
    private int pointerId = MotionEvent.INVALID_POINTER_ID;
    /**
     * True from a down inside the centre ring until up or cancel. It switches the draw passes from
     * the idle look to the drag look.
     */
    private boolean dragging = false;
    private OnTriggerListener triggerListener;
    /**
     * Last x of the tracked pointer in view coordinates. The ring follows it and the button
     * scaling is derived from it.
     */
    private float touchX;
    private float centerX;
    private float centerY;
    /**
     * True after an accept or reject release until the selection is cleared. While set,
     * ACTION_DOWN is ignored, the pulse stays hidden and the selected button stays expanded.
     */
    private boolean resetPending = false;
    /**
     * Chooses the pressed variants of the sound-off and controller bitmaps.
     */
    private boolean ringerSilenced = false;
    private PulseAnimation pulse = new PulseAnimation();
    private CallButtons buttons = new CallButtons();
    private TouchHint touchHint = new TouchHint();
    private ArrowAnimation arrows = new ArrowAnimation();
    /**
     * Gates all drawing. It is set by activate() and cleared by deactivate() or detach.
     */
    private boolean active = false;

    public InComingDragWidget(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Resources are not touched here; they are loaded on the first onLayout, once the view has a
     * size.
     */
    public InComingDragWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    /**
     * Converts time since a stamp into a 1-based frame number: frame = limit x elapsed / duration
     * + 1, using integer division. Example: 750 ms into a 1500 ms, 90-frame animation gives 45 + 1
     * = 46. With repeat the elapsed time wraps, so frames stay in 1..limit. Without repeat they
     * keep growing after the animation ends, and callers compare against the limit.
     */
    private int elapsedFrame(long time, long duration, int limit, boolean repeat) {
        long value = SystemClock.elapsedRealtime() - time;
        if (repeat) {
            value = value % duration;
        }
        int frame = (int) (limit * value / duration) + 1;
        // Guards against a negative elapsed time if a stamp lies ahead of the clock.
        if (frame < 0) {
            frame = 0;
        }
        return frame;
    }

    /**
     * Plays the 1500 ms, 90-frame tap hint: frames below 30 fade in, frames 30 to 59 slide toward
     * the button, and frames 60 to 89 fade out at the far position. It returns true while a hint
     * is active so onDraw keeps requesting frames.
     */
    private boolean drawTouchHint(Canvas canvas) {
        SwipeDirection direction = touchHint.direction;
        if (direction == SwipeDirection.NONE) {
            return false;
        }
        long elapsed = elapsedFrame(touchHint.startTime, 1500, 90, false);
        float progX = 0;
        Bitmap bitmap;
        float x;
        if (touchHint.direction == SwipeDirection.LEFT) {
            bitmap = touchHint.leftTouchBitmap;
            x = touchHint.leftX;
            if (elapsed < 30) {
                touchHint.touchPaint.setAlpha((int)((float)elapsed / 30 * 255));
            } else if (elapsed < 60) {
                // Linear slide. Example: frame 45 is halfway, so the bitmap is drawn at leftX plus
                // half the distance to leftY.
                progX = (float)(elapsed - 30) / 30 * (touchHint.leftY - touchHint.leftX);
            } else if (elapsed >= 60) {
                progX = touchHint.leftY - touchHint.leftX;
                touchHint.touchPaint.setAlpha((int)((1 - (float)(elapsed - 60) / 30) * 255));
            }
        } else {
            bitmap = touchHint.rightTouchBitmap;
            x = touchHint.rightX;
            if (elapsed < 30) {
                touchHint.touchPaint.setAlpha((int)((float)elapsed / 30 * 255));
            } else if (elapsed < 60) {
                touchHint.touchPaint.setAlpha(255);
                progX = (float)(elapsed - 30) / 30 * (touchHint.rightY - touchHint.rightX);
            } else if (elapsed >= 60) {
                progX = touchHint.rightY - touchHint.rightX;
                touchHint.touchPaint.setAlpha((int)((1 - (float)(elapsed - 60) / 30) * 255));
            }
        }
        // The bitmap's top edge is drawn at the vertical centre of the view.
        canvas.drawBitmap(bitmap, x + progX, centerY, touchHint.touchPaint);
        // Clearing the direction ends the hint and lets the pulse and idle ring resume on the next
        // frame.
        if (elapsed >= 90) {
            touchHint.direction = SwipeDirection.NONE;
        }
        return true;
    }

    /**
     * Drawn only when idle, not awaiting reset and with no hint playing. It returns true in that
     * case so the pulse keeps animating.
     */
    private boolean drawPulse(Canvas canvas) {
        boolean doInvalidate = false;
        if (!dragging && !resetPending) {
            if (touchHint.direction == SwipeDirection.NONE) {
                // Frames repeat 1..84 over 1400 ms. Example: frame 42 gives radius = maxRadius +
                // 0.15 x maxRadius and alpha 255 - 126 = 129.
                long frames = elapsedFrame(pulse.startTime, 1400, 84, true);
                float radius = pulse.maxRadius + pulse.radiusStep * frames;
                fillPaint.setStyle(Paint.Style.STROKE);
                float strokeWidth = radius - pulse.maxRadius;
                fillPaint.setStrokeWidth(strokeWidth);
                fillPaint.setColor(buttons.controllerColor);
                int alpha = 255 - (int) (pulse.alphaStep * frames);
                fillPaint.setAlpha(alpha);

                // Drawing the stroke centred at radius - stroke / 2 keeps its inner edge at
                // maxRadius while the outer edge grows.
                canvas.drawCircle(centerX, centerY, radius - strokeWidth / 2, fillPaint);
                doInvalidate = true;
            }
        }
        return doInvalidate;
    }

    /**
     * Draws the ring around the centre or around the selected button. Called with x = centerX and
     * y = touchX, so x ends up as the ring's centre x. It returns true only while a button's ring
     * is closing in.
     */
    private boolean drawRing(Canvas canvas, float x, float y) {
        boolean doInvalidate = false;
        // Also entered while a hint plays. When no drag is active in that case, the inner check
        // draws nothing, which hides the ring during the hint.
        if (dragging || resetPending || touchHint.direction != SwipeDirection.NONE) {
            if (touchHint.direction == SwipeDirection.NONE) {
                // Follow the finger once it leaves the slop around the center
                if (Math.abs(x - y) >= buttons.touchSlop) {
                    x = y;
                }

                // Between the zones the grey ring is drawn at the finger x, or at the centre while
                // the finger is within touchSlop (15 dp).
                if (buttons.dragState == DragState.NONE) {
                    fillPaint.setStyle(Paint.Style.STROKE);
                    fillPaint.setStrokeWidth(buttons.ringStrokeWidth);
                    fillPaint.setColor(buttons.muteInactiveColor);
                    canvas.drawCircle(x, centerY, buttons.ringMidRadius, fillPaint);
                } else if (buttons.dragState == DragState.ACCEPT) {
                    // Six frames over 100 ms. Frames 1 to 5 draw a stroke whose outer edge stays
                    // at outerRadius while its inner edge moves outward; for example, frame 3
                    // leaves a stroke of 14.5 dp. From frame 6 onward the ring is replaced by a
                    // thin accept-coloured outline.
                    float frame = elapsedFrame(buttons.ringTime, 100, 6, false);
                    if (frame < 6) {
                        float width = buttons.ringInset + (buttons.outerRadius - buttons.ringInset) * (frame / 6);
                        float innerStroke = buttons.outerRadius - width;
                        fillPaint.setStyle(Paint.Style.STROKE);
                        fillPaint.setColor(buttons.muteInactiveColor);
                        fillPaint.setStrokeWidth(innerStroke);
                        canvas.drawCircle(buttons.acceptCenterX, centerY, buttons.outerRadius - innerStroke / 2f, fillPaint);
                        doInvalidate = true;
                    } else {
                        fillPaint.setStyle(Paint.Style.STROKE);
                        fillPaint.setStrokeWidth(buttons.acceptStrokeWidth);
                        fillPaint.setColor(buttons.acceptColor);
                        canvas.drawCircle(buttons.acceptCenterX, centerY, buttons.outerRadius - buttons.acceptStrokeWidth / 2f, fillPaint);
                    }
                } else {
                    // REJECT
                    int frame = elapsedFrame(buttons.ringTime, 100, 6, false);
                    if (frame < 6) {
                        float width = buttons.ringInset + (buttons.outerRadius - buttons.ringInset) * (frame / 6f);
                        float innerStroke = buttons.outerRadius - width;
                        fillPaint.setStyle(Paint.Style.STROKE);
                        fillPaint.setColor(buttons.muteInactiveColor);
                        fillPaint.setStrokeWidth(innerStroke);
                        canvas.drawCircle(buttons.rejectCenterX, centerY, buttons.outerRadius - innerStroke / 2f, fillPaint);
                        doInvalidate = true;
                    } else {
                        fillPaint.setStyle(Paint.Style.STROKE);
                        fillPaint.setStrokeWidth(buttons.acceptStrokeWidth);
                        fillPaint.setColor(buttons.rejectColor);
                        canvas.drawCircle(buttons.rejectCenterX, centerY, buttons.outerRadius - buttons.acceptStrokeWidth / 2f, fillPaint);
                    }
                }
            }
        } else {
            // Idle ring in controller colour filling 16 dp to 45 dp around the centre.
            if (!pressed) {
                fillPaint.setStyle(Paint.Style.STROKE);
                fillPaint.setStrokeWidth(buttons.ringStrokeWidth);
                fillPaint.setColor(buttons.controllerColor);
                canvas.drawCircle(centerX, centerY, buttons.ringMidRadius, fillPaint);
            } else {
                if (ringerSilenced) {
                    canvas.drawBitmap(buttons.controllerPressedBitmap, buttons.controllerX, buttons.controllerY, bitmapPaint);
                } else {
                    canvas.drawBitmap(buttons.controllerBitmap, buttons.controllerX, buttons.controllerY, bitmapPaint);
                }
            }
        }
        return doInvalidate;
    }

    // Step 1..18 rising over the first 18 frames of the window, then falling back
    private ColorFilter getAcceptFilter(float frame, int start, int stop) {
        // Maps a frame inside [start, stop] to a tint step that rises for 18 frames and then falls
        // back. Frames outside the window return step 0, the lightest-but-one shade. Example with
        // start 36: frame 45 returns step 9 (index 8) and frame 60 returns 18 - 6 = 12 (index 11).
        if (frame < start || frame > stop) {
            return arrows.acceptFilters[0];
        }
        float offset = frame - start;
        int i;
        if (offset <= 18) {
            i = (int) offset;
        } else {
            i = 18 - (int) (offset - 18);
        }
        // Clamps the step to 1..18 so that offsets 0 and 36 both map to index 0.
        if (i > 18) {
            i = 18;
        } else if (i < 1) {
            i = 1;
        }
        return arrows.acceptFilters[i - 1];
    }

    /**
     * Same rising-then-falling step as getAcceptFilter, but it returns the plain colour for the
     * dots. Outside the window it returns the untinted base colour rather than step 0.
     */
    private int getAcceptColor(float frame, int start, int stop) {
        if (frame < start || frame > stop) {
            return arrows.acceptColor;
        }
        float offset = frame - start;
        int i;
        if (offset <= 18) {
            i = (int) offset;
        } else {
            i = 18 - (int) (offset - 18);
        }
        if (i > 18) {
            i = 18;
        } else if (i < 1) {
            i = 1;
        }
        return arrows.acceptColors[i - 1];
    }

    /**
     * Reject-side twin of getAcceptFilter, using rejectFilters.
     */
    private ColorFilter getRejectFilter(float frame, int start, int stop) {
        if (frame < start || frame > stop) {
            return arrows.rejectFilters[0];
        }
        float offset = frame - start;
        int i;
        if (offset <= 18) {
            i = (int) offset;
        } else {
            i = 18 - (int) (offset - 18);
        }
        if (i > 18) {
            i = 18;
        } else if (i < 1) {
            i = 1;
        }
        return arrows.rejectFilters[i - 1];
    }

    /**
     * Reject-side twin of getAcceptColor, using rejectColors and rejectColor.
     */
    private int getRejectColor(float frame, int start, int stop) {
        if (frame < start || frame > stop) {
            return arrows.rejectColor;
        }
        float offset = frame - start;
        int i;
        if (offset <= 18) {
            i = (int) offset;
        } else {
            i = 18 - (int) (offset - 18);
        }
        if (i > 18) {
            i = 18;
        } else if (i < 1) {
            i = 1;
        }
        return arrows.rejectColors[i - 1];
    }

    /**
     * The dot radius rises linearly from arrowStroke to arrowGap over 18 frames, then falls back
     * over the next 18. Example at density 2 with start 0: frame 9 gives 3 + 0.5 x 1.8 = 3.9 px,
     * and frame 27 also gives 3.9 px.
     */
    private float getArrowRadius(float frame, int start, int stop) {
        if (frame < start || frame > stop) {
            return arrows.arrowStroke;
        }
        float offset = frame - start;
        if (offset <= 18) {
            return arrows.arrowStroke + (offset / 18) * arrows.arrowStep;
        } else {
            return arrows.arrowGap - ((offset - 18) / 18) * arrows.arrowStep;
        }
    }

    /**
     * Animates both trails only while nothing is selected, and returns true so the cycle
     * continues. Once a side is selected the trails are not drawn at all.
     */
    private boolean drawArrows(Canvas canvas) {
        if (buttons.dragState == DragState.NONE) {
            // Frames repeat 1..54 over 1200 ms, about 22 ms per frame.
            int frames = elapsedFrame(arrows.startTime, 1200, 54, true);
            float[] arrowRadius;
            int[] accColors;
            int[] rejectColors;
            ColorFilter rejectFilter;
            ColorFilter acceptFilter;
            arrowRadius = new float[3];
            accColors = new int[3];
            rejectColors = new int[3];
            // The three dots use windows offset by 12 frames, so the growth ripples outward from
            // the dot nearest the centre.
            arrowRadius[0] = getArrowRadius(frames, 0, 36);
            arrowRadius[1] = getArrowRadius(frames, 12, 48);
            arrowRadius[2] = getArrowRadius(frames, 24, 60);
            accColors[0] = getAcceptColor(frames, 0, 36);
            accColors[1] = getAcceptColor(frames, 12, 48);
            accColors[2] = getAcceptColor(frames, 24, 60);
            // Because frames stop at 54, the arrow tint window 36..72 only reaches its rising half
            // before the cycle wraps.
            acceptFilter = getAcceptFilter(frames, 36, 72);
            rejectColors[0] = getRejectColor(frames, 0, 36);
            rejectColors[1] = getRejectColor(frames, 12, 48);
            rejectColors[2] = getRejectColor(frames, 24, 60);
            rejectFilter = getRejectFilter(frames, 36, 72);

            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setAlpha(255);

            // The paint is shared between the two sides, so its filter must be set before each
            // arrow bitmap is drawn.
            arrows.arrowPaint.setColorFilter(acceptFilter);
            canvas.drawBitmap(arrows.acceptArrowBitmap, arrows.acceptArrowX, arrows.acceptArrowY, arrows.arrowPaint);

            fillPaint.setColor(accColors[0]);
            canvas.drawCircle(arrows.acceptArrowXs[0], arrows.arrowCenterY, arrowRadius[0], fillPaint);
            fillPaint.setColor(accColors[1]);
            canvas.drawCircle(arrows.acceptArrowXs[1], arrows.arrowCenterY, arrowRadius[1], fillPaint);
            fillPaint.setColor(accColors[2]);
            canvas.drawCircle(arrows.acceptArrowXs[2], arrows.arrowCenterY, arrowRadius[2], fillPaint);
            arrows.arrowPaint.setColorFilter(rejectFilter);

            canvas.drawBitmap(arrows.rejectArrowBitmap, arrows.rejectArrowX, arrows.rejectArrowY, arrows.arrowPaint);

            fillPaint.setColor(rejectColors[0]);
            canvas.drawCircle(arrows.rejectArrowXs[0], arrows.arrowBaseY, arrowRadius[0], fillPaint);
            fillPaint.setColor(rejectColors[1]);
            canvas.drawCircle(arrows.rejectArrowXs[1], arrows.arrowBaseY, arrowRadius[1], fillPaint);
            fillPaint.setColor(rejectColors[2]);
            canvas.drawCircle(arrows.rejectArrowXs[2], arrows.arrowBaseY, arrowRadius[2], fillPaint);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Draws the sound-off control and both buttons. There are three modes: the idle settle after a
     * release, the press-in and drag scaling while dragging, and the expanded selected button. It
     * returns true only while a 300 ms animation is still in progress.
     */
    private boolean drawButtons(Canvas canvas) {
        if (ringerSilenced) {
            canvas.drawBitmap(buttons.soundOffPressedBitmap, buttons.soundOffX, buttons.soundOffY, bitmapPaint);
        } else {
            canvas.drawBitmap(buttons.soundOffBitmap, buttons.soundOffX, buttons.soundOffY, buttons.muteOffPaint);
        }

        if (!dragging && !resetPending) {
            // Measured from the last cancelled drag. Outside frames 1..17 the static layout is
            // drawn.
            int elapsed = elapsedFrame(buttons.releaseTime, 300, 18, false);
            float labelAlpha = 0;
            if (elapsed > 0 && elapsed < 18) {
                int labelFade = 18 - elapsed;
                float alphaSlope;
                // Labels stay transparent for frames 1 to 8. From frame 9 to 17 they fade in via
                // labelFadeCurve run backwards; for example, frame 17 uses 1 - 0.21 = 0.79.
                if (labelFade > 0 && labelFade <= 9) {
                    alphaSlope = labelFadeCurve[labelFade - 1];
                    labelAlpha = 1 - alphaSlope;
                }

                // Example: at frame 1, d = 0.108, so the circles draw at alpha 228 and the labels
                // sit about 11% of labelOffset below the button centres.
                float d = circleFadeCurve[elapsed - 1];
                // 255 -> 0
                int alpha = 255 - (int) (255 * d);
                fillPaint.setStyle(Paint.Style.FILL);
                fillPaint.setColor(buttons.rejectColor);
                fillPaint.setAlpha(alpha);
                canvas.drawCircle(buttons.rejectCenterX, buttons.rejectCenterY, buttons.radius, fillPaint);
                fillPaint.setColor(buttons.acceptColor);
                fillPaint.setAlpha(alpha);
                canvas.drawCircle(buttons.acceptCenterX, buttons.acceptCenterY, buttons.radius, fillPaint);

                canvas.drawBitmap(buttons.rejectBitmap, buttons.rejectX, buttons.rejectY, buttons.rejectPaint);
                canvas.drawBitmap(buttons.acceptBitmap, buttons.acceptX, buttons.acceptY, buttons.acceptPaint);

                buttons.secondLabelPaint.setAlpha((int) (255 * labelAlpha));
                float labelY = buttons.labelOffset * d;
                canvas.drawText(buttons.rejectLabel, buttons.rejectLabelX, buttons.rejectCenterY + labelY, buttons.secondLabelPaint);
                canvas.drawText(buttons.acceptLabel, buttons.acceptLabelX, buttons.acceptCenterY + labelY, buttons.secondLabelPaint);
                return true;
            } else {
                // The static idle state is fully opaque labels at their baseline with tinted
                // button bitmaps.
                buttons.secondLabelPaint.setAlpha(255);
                canvas.drawBitmap(buttons.rejectBitmap, buttons.rejectX, buttons.rejectY, buttons.rejectPaint);
                canvas.drawBitmap(buttons.acceptBitmap, buttons.acceptX, buttons.acceptY, buttons.acceptPaint);

                canvas.drawText(buttons.rejectLabel, buttons.rejectLabelX, buttons.rejectLabelBaseY, buttons.secondLabelPaint);
                canvas.drawText(buttons.acceptLabel, buttons.acceptLabelX, buttons.acceptLabelY, buttons.secondLabelPaint);
            }
        } else {
            // dt is the drag distance as a fraction of centre-to-button distance, negative to the
            // left. Example: centerOffset 200 px and dx 100 px give dt 0.5, so the reject circle
            // draws at alpha 127 and radius 0.75 x radius, and the accept circle at 1.2 x radius.
            float dx = touchX - centerX;
            float dt = dx / buttons.centerOffset; // 0 -> 1
            int alphaRed, alphaGreen;
            float reject_radius, accept_radius;
            if(dx == 0) {
                alphaRed = alphaGreen = 255;
                reject_radius = accept_radius = buttons.radius;
            } else if(dx > 0) {
                alphaRed = (int) (255 - dt * 255);
                alphaGreen = 255;
                reject_radius = buttons.radius - buttons.innerRadius * dt;
                accept_radius = buttons.radius + buttons.ringGrowth * dt;
            } else {
                alphaRed = 255;
                // With dt negative, multiplying by -1 mirrors the rightward formulas onto the
                // reject side.
                alphaGreen = (int) (255 - dt * -1 * 255);
                reject_radius = buttons.radius + buttons.ringGrowth * dt * -1;
                accept_radius = buttons.radius - buttons.innerRadius * dt * -1;
            }
            // A selected button is drawn as a filled circle that bounces out to radius +
            // ringOffset (35 dp) over 18 frames from the selection time.
            if (buttons.dragState != DragState.NONE) {
                if (buttons.dragState == DragState.ACCEPT) {
                    fillPaint.setStyle(Paint.Style.FILL);
                    fillPaint.setAlpha(255);
                    fillPaint.setColor(buttons.acceptColor);
                    // acceptTime is stamped on entry to either selection, so this frame count
                    // restarts every time the finger crosses into a zone.
                    int frame = elapsedFrame(buttons.acceptTime, 300, 18, false);
                    boolean doInvalidate = false;
                    if (frame > 0 && frame <= 18) {
                        float k = radiusCurve[frame - 1];
                        float width = buttons.radius + buttons.ringOffset * k;
                        doInvalidate = true;
                        canvas.drawCircle(buttons.acceptCenterX, buttons.acceptCenterY, width, fillPaint);
                    } else {
                        canvas.drawCircle(buttons.acceptCenterX, buttons.acceptCenterY, buttons.radius + buttons.ringOffset, fillPaint);
                    }
                    fillPaint.setStyle(Paint.Style.STROKE);
                    // The selected button's bitmap is drawn with the unfiltered paint, while the
                    // other button keeps its coloured tint.
                    canvas.drawBitmap(buttons.acceptBitmap, buttons.acceptX, buttons.acceptY, bitmapPaint);
                    canvas.drawBitmap(buttons.rejectBitmap, buttons.rejectX, buttons.rejectY, buttons.rejectPaint);
                    return doInvalidate;
                } else {
                    // REJECT
                    fillPaint.setStyle(Paint.Style.FILL);
                    fillPaint.setAlpha(255);
                    fillPaint.setColor(buttons.rejectColor);
                    // Reject-side twin of the accept bounce; it shares the acceptTime stamp.
                    int frame = elapsedFrame(buttons.acceptTime, 300, 18, false);
                    boolean doInvalidate = false;
                    if (frame > 0 && frame <= 18) {
                        float k = radiusCurve[frame - 1];
                        float width = buttons.radius + buttons.ringOffset * k;
                        doInvalidate = true;
                        canvas.drawCircle(buttons.rejectCenterX, buttons.rejectCenterY, width, fillPaint);
                    } else {
                        canvas.drawCircle(buttons.rejectCenterX, buttons.rejectCenterY, buttons.radius + buttons.ringOffset, fillPaint);
                    }
                    fillPaint.setStyle(Paint.Style.STROKE);
                    canvas.drawBitmap(buttons.rejectBitmap, buttons.rejectX, buttons.rejectY, bitmapPaint);
                    canvas.drawBitmap(buttons.acceptBitmap, buttons.acceptX, buttons.acceptY, buttons.acceptPaint);
                    return doInvalidate;
                }
            } else {
                // dragging
                int frameCount = elapsedFrame(buttons.pressTime, 300, 18, false);
                if (frameCount > 0 && frameCount <= 18) {
                    // From frame 9, alphaSlope is 1, so the labels are fully transparent for the
                    // rest of the drag.
                    float alphaSlope = frameCount < 9 ? labelFadeCurve[frameCount - 1] : 1;
                    float alpha = circleFadeCurve[frameCount - 1];
                    fillPaint.setStyle(Paint.Style.FILL);
                    fillPaint.setColor(buttons.rejectColor);
                    fillPaint.setAlpha((int) (alpha * 255));
                    canvas.drawCircle(buttons.rejectCenterX, buttons.rejectCenterY, reject_radius, fillPaint);
                    fillPaint.setColor(buttons.acceptColor);
                    fillPaint.setAlpha((int) (alpha * 255));
                    canvas.drawCircle(buttons.acceptCenterX, buttons.acceptCenterY, accept_radius, fillPaint);
                    canvas.drawBitmap(buttons.rejectBitmap, buttons.rejectX, buttons.rejectY, bitmapPaint);
                    canvas.drawBitmap(buttons.acceptBitmap, buttons.acceptX, buttons.acceptY, bitmapPaint);
                    buttons.secondLabelPaint.setAlpha(255 - (int) (alphaSlope * 255));
                    float textY = buttons.labelOffset * alpha;
                    canvas.drawText(buttons.rejectLabel, buttons.rejectLabelX, buttons.rejectLabelBaseY - textY, buttons.secondLabelPaint);
                    canvas.drawText(buttons.acceptLabel, buttons.acceptLabelX, buttons.acceptLabelY - textY, buttons.secondLabelPaint);
                    return true;
                }
                // After the press-in, the circle alpha and radius follow the finger through dt. No
                // further frames are requested because each move already invalidates.
                fillPaint.setStyle(Paint.Style.FILL);
                fillPaint.setColor(buttons.rejectColor);
                fillPaint.setAlpha(alphaRed);
                canvas.drawCircle(buttons.rejectCenterX, buttons.rejectCenterY, reject_radius, fillPaint);
                fillPaint.setColor(buttons.acceptColor);
                fillPaint.setAlpha(alphaGreen);
                canvas.drawCircle(buttons.acceptCenterX, buttons.acceptCenterY, accept_radius, fillPaint);
                canvas.drawBitmap(buttons.rejectBitmap, buttons.rejectX, buttons.rejectY, bitmapPaint);
                canvas.drawBitmap(buttons.acceptBitmap, buttons.acceptX, buttons.acceptY, bitmapPaint);
            }
        }
        return false;
    }

    /**
     * The passes draw in a fixed order from bottom to top layer: ring, arrows, buttons, hint, then
     * pulse. The combined |= runs every pass even when an earlier one already asked for another
     * frame.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (!active) {
            return;
        }
        // A null controller bitmap means resources are not loaded or failed to decode, so drawing
        // is skipped.
        if (buttons.controllerBitmap == null) {
            TrtcLog.warning("InComingDragWidget", "onDraw() not initialized");
            return;
        }
        if (canvas == null) {
            TrtcLog.warning("InComingDragWidget", "onDraw() canvas is null");
            return;
        }
        super.onDraw(canvas);
        boolean invalidate = false;

        invalidate |= drawRing(canvas, centerX, touchX);
        invalidate |= drawArrows(canvas);
        invalidate |= drawButtons(canvas);
        invalidate |= drawTouchHint(canvas);
        invalidate |= drawPulse(canvas);

        // invalidate() requests the next frame, so animations run for as long as any pass reports
        // progress.
        if (invalidate) {
            invalidate();
        }
    }

    /**
     * Clears a held selection and the reset guard together. Nothing changes when no side is
     * selected, so resetPending stays as it is in that case.
     */
    private void clearDragState() {
        if (buttons.dragState != DragState.NONE) {
            resetPending = false;
            buttons.dragState = DragState.NONE;
        }
    }

    /**
     * Decides what a press does from its x alone. A press left or right of the 45 dp centre ring
     * starts the matching hint (unless one is already playing). A press inside starts a drag and
     * restarts the pulse and press-in clocks.
     */
    private void handleDown2() {
        clearDragState();
        float centerLeft = centerX - buttons.outerRadius;
        float centerRight = centerX + buttons.outerRadius;

        float adjustedX = touchX;
        // Example at density 2 with centerX 540: outerRadius is 90 px, so x < 450 plays the left
        // hint and x > 630 plays the right hint.
        if (centerLeft > adjustedX) {
            TrtcLog.debug("InComingDragWidget", "handleDown() left");
            if (touchHint.direction == SwipeDirection.NONE){
                touchHint.direction = SwipeDirection.LEFT;
                touchHint.markStartTime();
            }
            return;
        }
        if (centerRight < adjustedX) {
            TrtcLog.debug("InComingDragWidget", "handleDown() right");
            if (touchHint.direction == SwipeDirection.NONE) {
                touchHint.direction = SwipeDirection.RIGHT;
                touchHint.markStartTime();
            }
            return;
        }
        touchHint.direction = SwipeDirection.NONE;

        dragging = true;
        pulse.restart();
        buttons.markPressTime();
    }

    /**
     * Places the finger into a zone and stamps the selection and ring clocks only when the zone
     * changes, so repeated moves inside a zone do not restart the animations. It returns false
     * when no drag is active, which makes the caller skip the redraw.
     */
    private boolean handleMove2(float motionX) {
        if (!dragging) {
            return false;
        }
        TrtcLog.debug("InComingDragWidget", "handleMove()");
        // Example: with acceptLeft 760 and rejectRight 320, x >= 760 selects ACCEPT, 320 < x < 760
        // selects NONE, and x <= 320 selects REJECT.
        float threshold = buttons.acceptLeft - buttons.padding;
        DragState nextState;
        if (motionX >= threshold) {
            if (buttons.dragState != DragState.ACCEPT) {
                nextState = DragState.ACCEPT;
                buttons.dragState = nextState;
                buttons.markAcceptTime();
                buttons.markRingTime();
            }
        } else {
            if (motionX > buttons.rejectRight + buttons.padding) {
                if (buttons.dragState != DragState.NONE) {
                    nextState = DragState.NONE;
                    buttons.dragState = nextState;
                }
            } else if (buttons.dragState != DragState.REJECT) {
                nextState = DragState.REJECT;
                buttons.dragState = nextState;
                buttons.markAcceptTime();
                buttons.markRingTime();
            }
        }
        return true;
    }

    /**
     * Reports the drag result on release. Inside a zone the listener is triggered, resetPending
     * freezes the selected look, and a delayed runnable clears it after adjustHookStateDelay.
     * Between the zones onCancel fires and the release animation begins.
     */
    private void handleUp2() {
        TrtcLog.debug("InComingDragWidget", "handleUp()");
        // Checked before dragging is cleared, so onCancel fires only for a real drag that ended
        // between the zones.
        if (dragging && buttons.dragState == DragState.NONE) {
            if (triggerListener != null) {
                triggerListener.onCancel();
            }
            buttons.markReleaseTime();
        }
        dragging = false;
        if (buttons.dragState == DragState.ACCEPT) {
            if (triggerListener != null) {
                triggerListener.onTrigger(1);
            }
            resetPending = true;
            // The runnable runs on the view's thread and redraws so the idle layout returns once
            // the hold expires.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    clearDragState();
                    postInvalidate();
                }
            }, adjustHookStateDelay);
        } else if (buttons.dragState == DragState.REJECT) {
            if (triggerListener != null) {
                triggerListener.onTrigger(2);
            }
            resetPending = true;
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    clearDragState();
                    postInvalidate();
                }
            }, adjustHookStateDelay);
        }
    }

    /**
     * Returns null instead of throwing when decoding fails; the catch includes Error, such as
     * OutOfMemoryError. Callers must tolerate null: onDraw and layoutTouch check for it.
     */
    public static Bitmap loadBitmap(Resources res, int resId) {
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeResource(res, resId, null);
        } catch (Exception | Error e) {
            TrtcLog.error("InComingDragWidget", "decodeResource error");
        }
        return bitmap;
    }

    /**
     * Runs once per view. TouchHint and ArrowAnimation read resources from getContext(), while
     * CallButtons also receives the stored context.
     */
    private void loadResources() {
        Resources res = getContext().getResources();
        touchHint.loadBitmaps(res);
        arrows.loadArrows(res);
        buttons.loadAssets(context, res);
    }

    /**
     * Recomputes every position from the current size. The order matters: arrows first, then
     * buttons from the arrow edges, then the hint from the button centres. It also restarts the
     * pulse and arrow cycles.
     */
    private void updateLayout() {
        int width = getWidth();
        int height = getHeight();
        centerX = width / 2.0f;
        centerY = height / 2.0f;

        // arrows
        arrows.layoutArrows(centerX, centerY);

        // Buttons
        buttons.layoutButtons(centerX, centerY, arrows.acceptArrowRight, arrows.rejectArrowRight);

        // Touch
        touchHint.layoutTouch(centerX, buttons.rejectCenterX, buttons.acceptCenterX);

        // Pulse
        pulse.configure();
        // configure() must precede the first drawPulse, otherwise radiusStep and alphaStep would
        // still be zero.
        pulse.restart();

        // Arrows
        arrows.restart();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching stops drawing. The onDraw early return also ends any self-invalidating
        // animation loop.
        deactivate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        TrtcLog.debug("InComingDragWidget", "onLayout() changed : " + changed + " left : " + left + " top : " + top + " right : " + right + " bottom : " + bottom);
        // Without a context the first layout cannot load resources, so the view stays unlaid out.
        if (context == null) {
            TrtcLog.error("InComingDragWidget", "Context is null.");
            return;
        }
        try {
            // After the first success the flag stays set, so later layouts only reposition and
            // never reload bitmaps.
            if (!initialized) {
                loadResources();
                initialized = true;
            }
            updateLayout();
            super.onLayout(changed, left, top, right, bottom);
        } catch (Exception e){
            StringWriter writer = new StringWriter();
            PrintWriter printWriter = new PrintWriter(writer);
            e.printStackTrace(printWriter);
            writer.toString();
            printWriter.close();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The action is compared without masking, so secondary-pointer down and up events fall to
        // the default case.
        int action = ev.getAction();
        boolean invalidate = false;
        try {
            switch (action) {
                case MotionEvent.ACTION_MOVE:
                    // Only follow the tracked pointer
                    if (ev.getPointerId(0) == pointerId) {
                        // MotionEvent.getX() is the first pointer's x, which is the one whose id
                        // was just matched.
                        touchX = ev.getX();
                        invalidate = handleMove2(touchX);
                    }
                    break;
                case MotionEvent.ACTION_DOWN:
                    // Presses are ignored while a triggered selection is being held.
                    if (!resetPending) {
                        // Start tracking this pointer
                        if (ev.getPointerCount() == 1 || (pointerId == MotionEvent.INVALID_POINTER_ID)) {
                            // A new pointer is adopted only for a single-finger press or when none
                            // is tracked. Otherwise touchX keeps the previous pointer's value.
                            pointerId = ev.getPointerId(0);
                            touchX = ev.getX(0);
                        }
                        handleDown2();
                        invalidate = true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // Forgetting the pointer first means later moves are ignored until the next
                    // down.
                    pointerId = MotionEvent.INVALID_POINTER_ID;
                    handleUp2();
                    invalidate = true;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    // Cancel forgets the pointer and ends any drag without a trigger.
                    pointerId = MotionEvent.INVALID_POINTER_ID;
                    // Cancel clears dragging and the selection directly, with no onCancel callback
                    // and no release animation.
                    if (dragging) {
                        dragging = false;
                        buttons.dragState = DragState.NONE;
                        invalidate = true;
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // Errors are logged and swallowed; any requested redraw still happens below.
            TrtcLog.error("InComingDragWidget", "onTouchEvent error");
        }
        if (invalidate) {
            invalidate();
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Enables drawing and drops any held selection left from a previous call. It does not restart
     * the pulse or arrow clocks; they keep running from the last layout.
     */
    public void activate() {
        TrtcLog.debug("InComingDragWidget", "activate");

        active = true;
        clearDragState();
        postInvalidate();
    }

    public void deactivate() {
        active = false;
    }

    /**
     * Affects only releases that happen after this call; holds already posted keep their old
     * delay.
     */
    public void setAdjustHookStateDelay(long delay) {
        adjustHookStateDelay = delay;
    }

    public void setOnTriggerListener(OnTriggerListener listener) {
        triggerListener = listener;
    }

    /**
     * Swaps the sound-off and controller bitmaps to their pressed variants. A redraw is requested
     * only while active, because onDraw draws nothing otherwise.
     */
    public void setRingerSilenced(boolean flag) {
        ringerSilenced = flag;
        if (active) {
            postInvalidate();
        }
    }
}
