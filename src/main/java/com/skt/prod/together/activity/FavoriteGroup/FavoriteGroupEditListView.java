/*
 * ListView that lets the user reorder rows by dragging. A press within 60 dp of the left edge
 * picks up the row under the finger as a DragItem. The DragItem's own detached row view is
 * measured and drawn over the list at the finger's height. On each move, hitTest finds the row
 * under the finger; if it holds another group, the two positions are swapped through the adapter.
 * The displaced row then animates by one row height, up or down depending on which half was hit.
 * Near the top or bottom edge a Timer scrolls the list, and release or cancel drops the item and
 * stops scrolling.
 */
package com.skt.prod.together.activity.FavoriteGroup;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.skt.prod.together.R;
import com.skt.prod.together.contact.provider.data.BaseContactItem;
import com.skt.prod.together.utils.AndroidUtils;
import com.skt.trtc.TrtcLog;
import com.skt.trtc.utils.ThreadUtils2;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class FavoriteGroupEditListView extends ListView {

    /**
     * Displaced rows still animating. Each one removes itself when it reaches its target, and
     * dispatchDraw draws them only while a drag is active.
     */
    private List<DragItem> movedItems = new ArrayList();
    /**
     * Bound to the looper of the thread that constructs the view; the settle animation is posted
     * to it.
     */
    private Handler handler = new Handler();
    private DragItem dragItem;

    /**
     * Pixels per timer tick. autoScroll sets it and resets it to 0 outside the edge bands.
     */
    int autoScrollDelta = 0;
    Timer scrollTimer = null;
    /**
     * Pixels per tick at the slowest speed; autoScroll multiplies it by one to three.
     */
    int scrollStep = 5;
    /**
     * Delay and period of the scroll timer, in milliseconds.
     */
    int scrollInterval = 15;

    /**
     * Height in pixels of the top and bottom bands that trigger auto-scroll; edgeStepSize divides
     * each band into speed steps.
     */
    int edgeSize = 500;
    int edgeStepSize = 100;

    public FavoriteGroupEditListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        resetAutoScroll();

    }

    class DragItem {
        View view = null;
        int touchOffset;
        int y;
        int position;
        FavoriteGroupEditAdapter adapter;
        BaseContactItem group;
        int targetY;

        public DragItem(int position, int y) {
            this.position = position;
            // touchOffset is the finger's distance below the row's top, so y holds the row's top.
            // For example, a finger at 340 on a row whose top is 300 gives offset 40 and y 300.
            // The row must be visible, since getChildAt takes an index relative to the first
            // visible position.
            this.touchOffset = y - ((ViewGroup) getChildAt(position - getFirstVisiblePosition())).getTop();
            this.y = y - this.touchOffset;

            // view is still null here, so the adapter inflates a fresh row that is not attached to
            // the list and can be drawn on its own.
            view = getAdapter().getView(position, view, FavoriteGroupEditListView.this);

            adapter = ((FavoriteGroupEditAdapter) getAdapter());
            // Reads the keyed tag that FavoriteGroupEditAdapter.getView sets on every row.
            group = (BaseContactItem) view.getTag(R.layout.favorite_group_edit_list_item);
            measureView();
        }

        /**
         * The detached row has never been laid out. It is measured at the list's inner width, at
         * its fixed height if its layout params give one and unconstrained otherwise, then laid
         * out at the origin.
         */
        private void measureView() {
            ViewGroup.LayoutParams lp = view.getLayoutParams();
            int height = lp.height;
            int mode = height > 0 ? View.MeasureSpec.EXACTLY : View.MeasureSpec.UNSPECIFIED;
            int theight = height > 0 ? height : 0;

            int wspec = View.MeasureSpec.makeMeasureSpec(FavoriteGroupEditListView.this.getWidth() - FavoriteGroupEditListView.this.getListPaddingLeft() - FavoriteGroupEditListView.this.getListPaddingRight(), View.MeasureSpec.EXACTLY);
            int hspec = View.MeasureSpec.makeMeasureSpec(theight, mode);

            view.measure(wspec, hspec);

            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }

        void updateY() {
            // dispatchDraw calls this before each draw, so the translation follows the latest y.
            view.setY(this.y);
        }

        public void onDrop() {
            this.group.setType(7);
            adapter.notifyDataSetChanged();
        }

        /**
         * Sets the group to type 12, so its row in the list shows the placeholder. Zone 2 moves
         * this view down by its height, any other zone moves it up. For example, with y 300 and
         * height 120, zone 2 targets 420 and zone 1 targets 180.
         */
        public void startSettle(int zone) {
            this.group.setType(12);
            adapter.notifyDataSetChanged();

            int height = view.getHeight();
            if (zone != 2) {
                height = -height;
            }

            targetY = this.y + height;

            handler.postDelayed(animateRunnable, 10);
        }

        Runnable animateRunnable = new Runnable() {
            @Override
            public void run() {
                // Steps 20 pixels every 10 ms and clamps at the target, so a 120-pixel move takes
                // six steps.
                if (y != targetY) {
                    if (y < targetY) {
                        y = y + 20;
                        if (y > targetY) y = targetY;
                    } else {
                        y = y - 20;
                        if (y < targetY) y = targetY;
                    }

                    invalidate();
                    handler.postDelayed(animateRunnable, 10);
                } else {
                    // At the target the group returns to type 7, and removing the item from
                    // movedItems stops it being drawn.
                    ThreadUtils2.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            onDrop();
                            movedItems.remove(DragItem.this);
                        }
                    });
                }
            }
        };

        public void onPickup() {
            this.group.setType(12);
            adapter.notifyDataSetChanged();
        }

        public void move(int y) {
            this.y = y - touchOffset;
            invalidate();
        }

        /**
         * Swaps the two positions in the presenter, then takes over the other item's position so
         * the next swap starts from the dragged row's new slot.
         */
        public void swapWith(DragItem item) {

            adapter.moveItem(position, item.position);
            this.position = item.position;
        }
    }

    /**
     * Does nothing outside any row or within the top or bottom eighth of a row. Groups are
     * compared with equals, so the dragged row's current slot is never swapped with itself.
     */
    private void hitTest(int x, int y) {
        int pos = pointToPosition(x, y);
        if (pos == INVALID_POSITION) return;

        int hit = getHitZone(y, pos);
        if (hit == 0) return;

        ViewGroup view = (ViewGroup) getChildAt(pos - getFirstVisiblePosition());
        BaseContactItem group = (BaseContactItem) view.getTag(R.layout.favorite_group_edit_list_item);
        if (!dragItem.group.equals(group)) {
            DragItem newItem = new DragItem(pos, y);
            movedItems.add(newItem);

            // The swap runs first, so dragItem.position already points at the hit slot when the
            // displaced row starts settling.
            dragItem.swapWith(newItem);
            newItem.startSettle(hit);
            TrtcLog.debug("FavoriteGroupEditListView", "hitTest hit :: mTargetPos " + newItem.position + "/ mPos : " + dragItem.position);
        }
    }

    /**
     * Past a band edge, each edgeStepSize pixels adds a step, capped at three. For example, on a
     * 1500-pixel list a finger at 1250 is 250 into the bottom band: diff 2, delta 15 per tick.
     * Outside both bands the delta is 0, so a running timer keeps ticking but scrolls nothing.
     */
    private void autoScroll(int y) {
        autoScrollDelta = 0;
        int bottom = getHeight() - edgeSize;
        int top = edgeSize;
        int diff = 0;
        if (y > bottom) {
            diff = (y - bottom) / edgeStepSize;
            if (diff > 2) diff = 2;
            autoScrollDelta = scrollStep * (diff + 1);
            startAutoScroll();
        } else if (y < top) {
            diff = (top - y) / edgeStepSize;
            if (diff > 2) diff = 2;
            autoScrollDelta = -scrollStep * (diff + 1);
            startAutoScroll();
        }
    }

    /**
     * For example, a row from 300 to 420 has edge 15 and an inner band from 315 to 405. y 390 is
     * nearer the bottom and gives 2, y 330 gives 1, and y 310 gives 0. A point exactly in the
     * middle gives 1.
     */
    private int getHitZone(int y, int pos) {
        ViewGroup view = (ViewGroup) getChildAt(pos - getFirstVisiblePosition());
        int top = view.getTop();
        int bottom = view.getBottom();
        int height = bottom - top;
        int edge = height / 8;

        int hit = 0;
        top += edge;
        bottom -= edge;

        if (top < y && y < bottom) {
            if (Math.abs(top - y) > Math.abs(bottom - y)) {
                hit = 2;
            } else {
                hit = 1;
            }
        }

        return hit;
    }

    /**
     * Called from the constructor, on drop and on detach, so the timer does not outlive a drag or
     * the view.
     */
    private void resetAutoScroll() {
        autoScrollDelta = 0;
        if (scrollTimer != null) {
            scrollTimer.cancel();
            scrollTimer = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        resetAutoScroll();
        super.onDetachedFromWindow();
    }

    /**
     * startAutoScroll assigns a new task before every schedule, since a TimerTask runs on the
     * timer's own thread and can be scheduled once.
     */
    TimerTask scrollTask = new TimerTask() {
        @Override
        public void run() {
            ThreadUtils2.runOnMainThread(scrollRunnable);
        }
    };

    /**
     * A TimerTask can be scheduled only once, hence the null check and a fresh task per timer.
     * Once started, the timer runs until resetAutoScroll cancels it.
     */
    private void startAutoScroll() {
        if (scrollTimer == null) {
            scrollTimer = new Timer();
            scrollTask = new TimerTask() {
                @Override
                public void run() {
                    ThreadUtils2.runOnMainThread(scrollRunnable);
                }
            };
            scrollTimer.schedule(scrollTask, scrollInterval, scrollInterval);
        }
    }

    Runnable scrollRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs on the main thread; a duration of 0 scrolls by the delta at once.
            if (autoScrollDelta != 0) smoothScrollBy(autoScrollDelta, 0);
        }
    };

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawn after the list's own children, so the floating rows appear above them.
        super.dispatchDraw(canvas);
        if (dragItem == null) return;

        canvas.save();
        for (DragItem item : movedItems) {
            item.updateY();
            drawChild(canvas, item.view, getDrawingTime());
        }

        // The dragged row is drawn last, above any settling rows.
        dragItem.updateY();
        drawChild(canvas, dragItem.view, getDrawingTime());
        canvas.restore();
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false keeps the list from intercepting, so the press goes to the children. If
        // no child consumes it, onTouchEvent receives it and, with dragItem set, takes the rest of
        // the gesture.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            int x = (int) ev.getX();
            int y = (int) ev.getY();
            //pickup 가능 영역을 받아와야함
            if (x < AndroidUtils.dpToPx(getContext(), 60.0F)) {
                int pos = pointToPosition(x, y);
                if (pos != INVALID_POSITION) {
                    dragItem = new DragItem(pos, y);
                    dragItem.onPickup();
                    TrtcLog.debug("FavoriteGroupEditListView", "ACTION_DOWN mTrasY : " + dragItem.y);
                    return false;
                }
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // While a drag is active every event is consumed, including those not handled below.
        if (dragItem != null) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    int x = (int) ev.getX();
                    int y = (int) ev.getY();
                    // The dragged row follows the finger first, then hitTest may swap, then the
                    // edge scrolling is updated.
                    dragItem.move(y);
                    hitTest(x, y);
                    autoScroll(y);
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // onDrop restores type 7 on the dragged group. Clearing dragItem also makes
                    // dispatchDraw skip any rows still settling.
                    dragItem.onDrop();
                    dragItem = null;
                    resetAutoScroll();
                    return true;
            }
            return true;

        } else {
            return super.onTouchEvent(ev);
        }
    }

}
