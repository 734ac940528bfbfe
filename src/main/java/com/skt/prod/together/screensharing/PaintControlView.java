/*
 * Shows a drawing toolbar over the current page of a SharingViewPager and passes touches to that
 * page's PaintView while drawing is on. Nothing works until setSharingViewPager is called: before
 * that, getPaintView returns null, so clicks and touches are ignored. Every action goes to
 * whichever page the pager shows now; only penColor is kept across pages. When the adapter reports
 * its first page ready, the pager relays it to readyListener, which turns on drawing for
 * "WhiteBoard" content and hides the tools otherwise. Data changes and page selection both refresh
 * the undo and redo buttons from the current page's History.
 */
package com.skt.prod.together.screensharing;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.skt.prod.together.R;
import com.skt.prod.together.screensharing.whiteboard.tool.History;
import com.skt.prod.together.utils.AndroidUtils;
import com.skt.trtc.TrtcLog;

public class PaintControlView extends FrameLayout {

    /**
     * Fired from resetControls, so it runs whenever drawing is toggled off or a page that is not
     * "WhiteBoard" becomes ready.
     */
    public interface OnClosePaintControlListener {
        void onClose();
    }

    private OnClosePaintControlListener closeListener;

    private ImageView drawButton;
    private View pickColorButton;
    private ImageView undoButton;
    private ImageView redoButton;
    private ImageView eraseAllButton;
    private ImageView blackButton;
    private ImageView redButton;
    private ImageView blueButton;
    private ImageView greenButton;
    private ImageView yellowButton;

    private LinearLayout colorPickerLayout;

    /**
     * Last chosen pen color, black at first; applied to the page whenever drawing is turned on and
     * kept by updateColorSelection when a swatch is picked.
     */
    private int penColor;

    /**
     * -1 in touchDownTime means no tap is being tracked; a new ACTION_DOWN starts one and a large
     * move drops it.
     */
    private long touchDownTime = -1;
    private float touchDownX = -1;
    private float touchDownY = -1;

    private SharingViewPager viewPager;

    public PaintControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * Looks up the PaintView by the pager's current position; it is null with no pager, or when
     * the adapter has not built that page or has released it.
     */
    private PaintView getPaintView() {
        if (viewPager != null) {
            return ((SharingAdapter) viewPager.getAdapter()).getPaintView(viewPager.getCurrentItem());
        }
        return null;
    }

    /**
     * Inflates the toolbar into this view and wires every button to one shared click listener,
     * which tells them apart by view id.
     */
    private void initViews() {
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        View view = layoutInflater.inflate(R.layout.whiteboard_page, this);

        drawButton = (ImageView) view.findViewById(R.id.btn_control_draw);
        pickColorButton = view.findViewById(R.id.btn_pick_color);
        undoButton = (ImageView) view.findViewById(R.id.btn_undo_drawing);
        redoButton = (ImageView) view.findViewById(R.id.btn_redo_drawing);
        eraseAllButton = (ImageView) view.findViewById(R.id.btn_erease_all);
        // Undo and redo start disabled and stay that way until updateUndoRedoState reads a page's
        // History.
        undoButton.setEnabled(false);
        redoButton.setEnabled(false);

        drawButton.setOnClickListener(clickListener);
        pickColorButton.setOnClickListener(clickListener);
        undoButton.setOnClickListener(clickListener);
        redoButton.setOnClickListener(clickListener);
        eraseAllButton.setOnClickListener(clickListener);

        colorPickerLayout = (LinearLayout) view.findViewById(R.id.color_picker_layout);
        blackButton = (ImageView) view.findViewById(R.id.btn_pick_black);
        redButton = (ImageView) view.findViewById(R.id.btn_pick_red);
        blueButton = (ImageView) view.findViewById(R.id.btn_pick_blue);
        greenButton = (ImageView) view.findViewById(R.id.btn_pick_green);
        yellowButton = (ImageView) view.findViewById(R.id.btn_pick_yellow);

        blackButton.setOnClickListener(clickListener);
        redButton.setOnClickListener(clickListener);
        blueButton.setOnClickListener(clickListener);
        greenButton.setOnClickListener(clickListener);
        yellowButton.setOnClickListener(clickListener);

        penColor = getResources().getColor(R.color.share_pick_color_black);
    }

    /**
     * Every click first resolves the current page and does nothing if there is none, so the
     * buttons have no effect before a page exists.
     */
    private View.OnClickListener clickListener = new OnClickListener() {
        public void onClick(View view) {
            PaintView paint = getPaintView();
            if (paint == null) return;
            switch (view.getId()) {
                case R.id.btn_control_draw:
                    // Toggles drawing on the current page only. Turning it on applies painter type
                    // 1 and the stored penColor, then shows the tools. Turning it off hides the
                    // picker and calls resetControls, which also fires the close listener.
                    if (paint.getEnable() == false) {
                        paint.setEnable(true);
                        paint.setCurrentPainterType(1);
                        paint.setPenColor(penColor);
                        drawButton.setSelected(true);
                        showControls();
                    } else {
                        paint.setEnable(false);
                        drawButton.setSelected(false);
                        colorPickerLayout.setVisibility(View.GONE);
                        resetControls();
                    }
                    break;
                case R.id.btn_pick_color:
                    if (colorPickerLayout.getVisibility() == View.VISIBLE) {
                        colorPickerLayout.setVisibility(View.GONE);
                    } else {
                        colorPickerLayout.setVisibility(View.VISIBLE);
                        // Opening the picker marks the swatch that matches the page's pen and
                        // copies that color into penColor.
                        updateColorSelection(paint.getPenColor());
                    }
                    break;
                case R.id.btn_erease_all:
                    paint.clearAll(false);
                    colorPickerLayout.setVisibility(View.GONE);
                    break;
                case R.id.btn_pick_black:
                    // Each swatch sets the pen on the current page, paints the picker button in
                    // that color and stores it in penColor, so the next page drawn on starts with
                    // it.
                    paint.setPenColor(getResources().getColor(R.color.share_pick_color_black));
                    pickColorButton.setBackgroundColor(paint.getPenColor());
                    updateColorSelection(paint.getPenColor());
                    break;
                case R.id.btn_pick_red:
                    paint.setPenColor(getResources().getColor(R.color.share_pick_color_red));
                    pickColorButton.setBackgroundColor(paint.getPenColor());
                    updateColorSelection(paint.getPenColor());
                    break;
                case R.id.btn_pick_blue:
                    paint.setPenColor(getResources().getColor(R.color.share_pick_color_blue));
                    pickColorButton.setBackgroundColor(paint.getPenColor());
                    updateColorSelection(paint.getPenColor());
                    break;
                case R.id.btn_pick_green:
                    paint.setPenColor(getResources().getColor(R.color.share_pick_color_green));
                    pickColorButton.setBackgroundColor(paint.getPenColor());
                    updateColorSelection(paint.getPenColor());
                    break;
                case R.id.btn_pick_yellow:
                    paint.setPenColor(getResources().getColor(R.color.share_pick_color_yellow));
                    pickColorButton.setBackgroundColor(paint.getPenColor());
                    updateColorSelection(paint.getPenColor());
                    break;
                case R.id.btn_undo_drawing:
                    paint.redo();
                    colorPickerLayout.setVisibility(View.GONE);
                    break;
                case R.id.btn_redo_drawing:
                    paint.undo();
                    colorPickerLayout.setVisibility(View.GONE);
                    break;
            }
        }
    };

    /**
     * The adapter fires this only once, for the first page it builds; the type name must equal
     * "WhiteBoard" exactly, so any other value hides the tools.
     */
    PaintView.OnReadyListener readyListener = new PaintView.OnReadyListener() {
        @Override
        public void onReady(PaintView viewPaint, String typeName) {
            TrtcLog.debug("PaintControlView", "viewPaint onReady and type : " + typeName + " -- viewPaint : " + viewPaint);
            if (typeName.compareTo("WhiteBoard") == 0) {
                //화이트보드로 들어왔을 때.
                viewPaint.setEnable(true);
                viewPaint.setCurrentPainterType(1);
                viewPaint.setPenColor(penColor);
                // The ready page also gets the data listener directly, so its edits refresh the
                // undo and redo buttons.
                viewPaint.setOnDataChangeListener(dataChangeListener);
                drawButton.setSelected(true);
                showControls();
            } else {
                drawButton.setSelected(false);
                resetControls();
            }
        }
    };

    /**
     * Both arguments are ignored; any change only re-reads undo and redo state from the current
     * page.
     */
    PaintView.OnDataChangeListener dataChangeListener = new PaintView.OnDataChangeListener() {
        @Override
        public void onDataChanged(int translationX, int historySize) {
            updateUndoRedoState();
        }
    };

    /**
     * Casts the layout params to FrameLayout.LayoutParams, so the view must already sit in a
     * FrameLayout; true gives a 60 dp bottom margin and false removes it.
     */
    public void setBottomSpacing(boolean bottomSpacing) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) this.getLayoutParams();
        if (!bottomSpacing) {
            layoutParams.bottomMargin = 0;
        } else {
            layoutParams.bottomMargin = AndroidUtils.dpToPx(getContext(), 60.0F);
        }
        this.setLayoutParams(layoutParams);
    }

    /**
     * Stores the color, clears all five swatches and then selects the first one whose resource
     * color matches; a color that matches none leaves no swatch selected.
     */
    private void updateColorSelection(int penColor) {
        this.penColor = penColor;
        blackButton.setSelected(false);
        redButton.setSelected(false);
        blueButton.setSelected(false);
        greenButton.setSelected(false);
        yellowButton.setSelected(false);
        if (getResources().getColor(R.color.share_pick_color_black) == penColor) {
            blackButton.setSelected(true);
        } else if (getResources().getColor(R.color.share_pick_color_red) == penColor) {
            redButton.setSelected(true);
        } else if (getResources().getColor(R.color.share_pick_color_blue) == penColor) {
            blueButton.setSelected(true);
        } else if (getResources().getColor(R.color.share_pick_color_green) == penColor) {
            greenButton.setSelected(true);
        } else if (getResources().getColor(R.color.share_pick_color_yellow) == penColor) {
            yellowButton.setSelected(true);
        }
    }

    /**
     * Tracks one touch as a possible tap. Either axis moving more than 10 px from the down point
     * drops it: down at (100,100) then a move to (105,112) gives diffY 12, so touchDownTime
     * becomes -1. Every path returns false.
     */
    private boolean trackTap(MotionEvent ev, PaintView paint) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            touchDownTime = System.currentTimeMillis();
            touchDownX = ev.getX();
            touchDownY = ev.getY();
        } else if (touchDownTime != -1 && ev.getAction() == MotionEvent.ACTION_MOVE) {
            float diffX = Math.abs(touchDownX - ev.getX());
            float diffY = Math.abs(touchDownY - ev.getY());
            if (diffX > 10 || diffY > 10) {
                touchDownTime = -1;
            }
        } else if (touchDownTime != -1 && ev.getAction() == MotionEvent.ACTION_UP) {
            System.currentTimeMillis();
        }
        return false;
    }

    /**
     * Handles touches only while the current page has drawing on; otherwise it returns false and
     * does not consume the event. Because trackTap returns false, an enabled page gets every
     * event.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        PaintView paint = getPaintView();
        if (paint == null) return false;
        if (paint.getEnable()) {
            if (trackTap(ev, paint)) {
                return true;
            } else {
                return paint.onTouchEvent(ev);
            }
        } else {
            return false;
        }
    }

    public void setOnClosePaintControlListener(OnClosePaintControlListener listener) {
        this.closeListener = listener;
    }

    /**
     * The pager must be set before anything else. It receives the ready and data listeners, and
     * the page change listener is added to the pager's list, so each call adds one more.
     */
    public void setSharingViewPager(SharingViewPager viewPager){
        this.viewPager = viewPager;
        this.viewPager.setOnReadyListener(readyListener);
        this.viewPager.setOnDataChangeListener(dataChangeListener);
        this.viewPager.addOnPageChangeListener(pageChangeListener);
    }

    /**
     * Only page selection matters: each page keeps its own History, so undo and redo enablement is
     * re-read whenever the shown page changes.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageSelected(int position) {
            updateUndoRedoState();
        }
    };

    /**
     * Brings the draw button's side margins back to 8 dp, hides every other control and then
     * notifies closeListener.
     */
    private void resetControls() {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)drawButton.getLayoutParams();
        layoutParams.setMargins(AndroidUtils.dpToPx(getContext(), 8.0F), 0, AndroidUtils.dpToPx(getContext(), 8.0F), 0);
        drawButton.setLayoutParams(layoutParams);

        drawButton.setSelected(false);
        pickColorButton.setVisibility(View.GONE);
        undoButton.setVisibility(View.GONE);
        redoButton.setVisibility(View.GONE);
        eraseAllButton.setVisibility(View.GONE);
        colorPickerLayout.setVisibility(View.GONE);

        if (closeListener != null) closeListener.onClose();
    }

    /**
     * Widens the draw button's margins to 20 dp left and 16 dp right, paints the picker button
     * with penColor, shows the tools and syncs undo and redo with the current page.
     */
    private void showControls() {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)drawButton.getLayoutParams();
        layoutParams.setMargins(AndroidUtils.dpToPx(getContext(), 20.0F), 0, AndroidUtils.dpToPx(getContext(), 16.0F), 0);
        drawButton.setLayoutParams(layoutParams);
        pickColorButton.setBackgroundColor(penColor);
        pickColorButton.setVisibility(View.VISIBLE);
        undoButton.setVisibility(View.VISIBLE);
        redoButton.setVisibility(View.VISIBLE);
        eraseAllButton.setVisibility(View.VISIBLE);

        updateUndoRedoState();
    }

    /**
     * The buttons' enabled state comes only from canUndo and canRedo of the current page's
     * History; with no page, nothing changes.
     */
    private void updateUndoRedoState() {
        History paint = getPaintView();
        if (paint == null) return;
        if (paint.canUndo()) {
            redoButton.setEnabled(true);
        } else {
            redoButton.setEnabled(false);
        }

        if (paint.canRedo()) {
            undoButton.setEnabled(true);
        } else {
            undoButton.setEnabled(false);
        }
    }
}
