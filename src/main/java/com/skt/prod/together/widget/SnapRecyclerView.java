/*
 * Keeps a list's items centred: a LinearSnapHelper snaps scrolling to the item nearest the centre,
 * and CenterItemDecoration pads the first item on the left and the last on the right so they can
 * reach the centre too. When scrolling goes idle, the scroll listener records the snapped adapter
 * position in snapPosition. On a configuration change the helpers are rebuilt and the list jumps
 * to snapPosition. A posted SnapRunnable then calls snapToTargetNow after the next layout, so the
 * remembered item is aligned again.
 */
package com.skt.prod.together.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

public class SnapRecyclerView extends RecyclerView {

    /**
     * Kept for getScreenWidth, which needs it to look up the window service.
     */
    private Context context;
    private SnapHelper snapHelper;

    /**
     * Adapter position of the last item the snap helper settled on; starts at 0 and is restored
     * after configuration changes.
     */
    private int snapPosition;
    private CenterItemDecoration decoration;

    public SnapRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context);
    }

    /**
     * Scrolls by the distance the snap helper reports for the view at snapPosition. Does nothing
     * when there is no layout manager, when that position is not currently laid out, or when the
     * item is already aligned.
     */
    private void snapToTarget() {
        LayoutManager snapManager = this.getLayoutManager();

        if (snapManager == null) {
            return;
        }

        View targetSnapView = snapManager.findViewByPosition(snapPosition);

        if (targetSnapView == null) {
            return;
        }

        int[] snapDistance = snapHelper.calculateDistanceToFinalSnap(snapManager, targetSnapView);

        if (snapDistance != null && (snapDistance[0] != 0 || snapDistance[1] != 0)) {
            this.scrollBy(snapDistance[0], snapDistance[1]);
        }
    }

    private void init(Context context) {
        this.context = context;
        this.resetHelpers();

        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Only the idle state is recorded, so positions passed through during a fling
                // never overwrite snapPosition.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    LayoutManager snapManager = SnapRecyclerView.this.getLayoutManager();
                    if (snapManager == null) {
                        return;
                    }
                    View snappedView = snapHelper.findSnapView(snapManager);
                    if (snappedView == null) {
                        return;
                    }
                    snapPosition = snapManager.getPosition(snappedView);
                }
            }
        });
    }

    /**
     * Removes the previous decoration before adding a fresh one so offsets are not applied twice.
     * Detaches the old snap helper first because SnapHelper.attachToRecyclerView throws when the
     * view already has a fling listener set.
     */
    private void resetHelpers() {
        if (decoration != null) {
            this.removeItemDecoration(decoration);
        }
        this.addItemDecoration(decoration = new CenterItemDecoration());

        if (snapHelper != null) {
            snapHelper.attachToRecyclerView((RecyclerView) null);
        }

        snapHelper = new androidx.recyclerview.widget.LinearSnapHelper();
        snapHelper.attachToRecyclerView(this);
    }

    public void snapToTargetNow() {
        this.snapToTarget();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.resetHelpers();
        // scrollToPosition only brings the item into the layout; exact centring needs the new
        // layout, so it is deferred with post.
        this.scrollToPosition(this.snapPosition);
        this.post(new SnapRunnable(this));
    }

    private class CenterItemDecoration extends ItemDecoration {
        CenterItemDecoration() {
        }

        private int getScreenWidth() {
            // Width in pixels of the default display, read on every call so it follows rotation.
            Display display = ((WindowManager) SnapRecyclerView.this.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            return size.x;
        }

        // 첫 항목과 마지막 항목이 화면 가운데 오도록 여백을 준다.
        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
            super.getItemOffsets(outRect, view, parent, state);

            ViewGroup.LayoutParams params = view.getLayoutParams();
            int screenWidth = this.getScreenWidth();
            // Inset that puts an item's centre at the screen centre: with a 1080 px screen and a
            // 600 px item, 540 - 300 = 240. Relies on params.width being a fixed pixel size.
            int margin = screenWidth / 2 - params.width / 2;

            int pos = parent.getChildAdapterPosition(view);
            if (pos == 0) {
                // The cast requires MarginLayoutParams. The item's own left margin is cleared so
                // the inset alone decides the gap.
                MarginLayoutParams marginParams = (MarginLayoutParams) params;
                marginParams.leftMargin = 0;
                outRect.left = margin;
            } else if (pos == state.getItemCount() - 1) {
                MarginLayoutParams marginParams = (MarginLayoutParams) params;
                marginParams.rightMargin = 0;
                outRect.right = margin;
            }
        }
    }
}
