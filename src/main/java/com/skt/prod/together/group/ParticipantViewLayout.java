/*
 * Hosts the pager of remote participant grids together with its page indicator and a jump-to-first
 * button. `initViews` inflates the layout and wires the pager once; every other method relies on
 * the views it sets. When a page is selected, the index is pushed to the active session, the
 * indicator, and the button's visibility. The sizing methods adjust the pager container and each
 * grid page for split and full modes, subtracting the indicator height plus half the configured
 * gap.
 */
package com.skt.prod.together.group;

import androidx.viewpager.widget.ViewPager;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.chahinem.pageindicator2.PageIndicator;
import com.skt.prod.together.R;
import com.skt.prod.together.utils.AndroidUtils;
import com.skt.prod.together.utils.OnClickNoDuplicateListener;
import com.skt.trtc.TrtcLog;
import com.skt.trtc.session.GroupSession;

import java.util.List;

public class ParticipantViewLayout extends LinearLayout {
    private static final String TAG = "ParticipantViewLayout";

    private LinearLayout participantViewpagerLayout;
    private LinearLayout pageIndicatorLayout;
    private PageIndicator pageIndicator = null;
    private RemoteParticipantViewPager viewPager = null;
    private ImageView moveToFirstPageButton;
    /**
     * Keeps the session, the pager, and the indicator on the same page index whenever the user
     * swipes or code changes the page.
     */
    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int position) {

        }

        @Override
        public void onPageSelected(int position) {
            TrtcLog.debug(TAG, "position " + position);
            GroupSession session = GroupSessionHandler.getInstance().getActiveSession();
            if (session != null ){
                session.setCurrentPage(position);
            }

            // The pager's `setCurrentItem` override first recycles that page's grid layout, so
            // selection always passes through that step.
            viewPager.setCurrentItem(position);
            pageIndicator.setSetIndex(position);
            updateMoveToFirstVisibility();
        }
    };

    public ParticipantViewLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * Indicator height plus half the gap dimension; for example, 40 px plus half of 16 px returns
     * 48. The indicator's layout height must be a fixed pixel value for this to hold.
     */
    private int getIndicatorHeightWithGap() {
        View indicatorLayout = findViewById(R.id.viewpager_indicator_layout);
        LayoutParams params = (LayoutParams) indicatorLayout.getLayoutParams();
        return params.height + (int) (getResources().getDimension(R.dimen.group_session_gap_between_page_indicator_and_speaking_view) / 2);
    }

    /**
     * The shortcut back to page 0 shows from the fifth page (index 4) onward and stays invisible,
     * but keeps its space, on earlier pages.
     */
    private void updateMoveToFirstVisibility() {
        int currentItem = this.viewPager.getCurrentItem();
        if ( currentItem >= 4) {
            moveToFirstPageButton.setVisibility(VISIBLE);
        } else {
            moveToFirstPageButton.setVisibility(INVISIBLE);
        }
    }

    /**
     * In split mode the pager container gets `height` minus half the gap, and each page gets the
     * full screen width and `height` minus the indicator height and gap. For example, with height
     * 800, gap 16 and indicator 40, that gives a container of 792 and pages of 752. Full mode sets
     * both back to `MATCH_PARENT`.
     */
    public void setSplitLayout(boolean isSplit, int height) {
        List<RemoteParticipantGridLayout> pageList = getPageList();
        LayoutParams params = (LayoutParams) participantViewpagerLayout.getLayoutParams();
        int margin = (int) (getResources().getDimension(R.dimen.group_session_gap_between_page_indicator_and_speaking_view) / 2);
        params.height = isSplit ? height - margin : LayoutParams.MATCH_PARENT;
        participantViewpagerLayout.setLayoutParams(params);
        int indicatorHeightWithGap = getIndicatorHeightWithGap();
        for (RemoteParticipantGridLayout page : pageList) {
            if (page != null) {
                FrameLayout.LayoutParams gridParams = (FrameLayout.LayoutParams) page.getLayoutParams();
                if (gridParams == null) {
                    return;
                }
                if (isSplit){
                    gridParams.width = AndroidUtils.getScreenWidth(getContext());
                    gridParams.height = height - indicatorHeightWithGap;
                }
                else {
                    gridParams.width = LayoutParams.MATCH_PARENT;
                    gridParams.height = LayoutParams.MATCH_PARENT;
                }
                page.setLayoutParams(gridParams);
            }
        }
    }

    /**
     * Guarded by `viewPager == null`, so repeated calls do nothing. It must run before any method
     * that touches the pager, indicator or button.
     */
    public void initViews(CameraTextureViewContainer cameraViewContainer, GestureDetector.OnGestureListener onGestureListener, GestureDetector.OnDoubleTapListener onDoubleTapListener) {
        if (viewPager == null) {

            // Inflated without a parent and then added, so the layout's root becomes this view's
            // only child.
            View rootView = LayoutInflater.from(getContext()).inflate(R.layout.participant_view_layout, null, false);
            addView(rootView);

            participantViewpagerLayout = findViewById(R.id.participant_viewpager_layout);
            viewPager = findViewById(R.id.remote_participant_viewpager);
            viewPager.initAdapter(cameraViewContainer);
            viewPager.initGestureDetector(getContext(), onGestureListener, onDoubleTapListener);
            moveToFirstPageButton = findViewById(R.id.btn_move_to_first_page);
            moveToFirstPageButton.setOnClickListener(new OnClickNoDuplicateListener() {
                @Override
                public void onSingleClick(View view) {
                    viewPager.setCurrentItem(0);
                }
            });
            pageIndicatorLayout = findViewById(R.id.pageIndicator_layout);
            viewPager.addOnPageChangeListener(pageChangeListener);
            pageIndicator = findViewById(R.id.pageIndicator);
            // The indicator starts at one page until `setParticipantPages` reports the real count.
            pageIndicator.setCount(1);
        }
    }

    /**
     * The adapter is rebuilt first, so the page count read afterward reflects the new list. With a
     * single page, both the indicator and the shortcut are hidden.
     */
    public void setParticipantPages(List<RemoteParticipantView> participantViewList) {
        viewPager.setParticipantPages(participantViewList);

        if (getPageSize() > 1) {
            pageIndicatorLayout.setVisibility(VISIBLE);
            updateMoveToFirstVisibility();
        } else {
            pageIndicatorLayout.setVisibility(GONE);
            moveToFirstPageButton.setVisibility(INVISIBLE);
        }

        pageIndicator.setCount(getPageSize());
    }

    /**
     * Grids get the given width minus this view's horizontal padding and the height minus the
     * indicator and gap. The pager's top margin is removed in split mode.
     */
    public void resizePages(boolean isSplit, int screenWidth, int screenHeight) {
        List<RemoteParticipantGridLayout> pageList = getPageList();
        int indicatorHeightWithGap = getIndicatorHeightWithGap();
        int interval = getPaddingLeft() + getPaddingRight();
        for (RemoteParticipantGridLayout page : pageList) {
            if (page != null) {
                page.setSplit(isSplit, screenWidth - interval, screenHeight - indicatorHeightWithGap);
            }
        }

        MarginLayoutParams params = (MarginLayoutParams) viewPager.getLayoutParams();
        params.topMargin = isSplit ? 0 : (int) getContext().getResources().getDimension(R.dimen.participant_layout_view_pager_top_margin);
        viewPager.setLayoutParams(params);
    }

    public List<RemoteParticipantGridLayout> getPageList() {
        return viewPager.getPageList();
    }

    public int getPageSize() {
        return viewPager.getPageSize();
    }

    /**
     * Re-selecting the current index sends it through the pager's override, which recycles that
     * page's grid layout.
     */
    public void refreshPage() {
        viewPager.setCurrentItem(viewPager.getCurrentItem());
    }

    /**
     * Forwards to the pager, whose `invalidate` pulls the current item back onto the last page
     * when pages were removed.
     */
    @Override
    public void invalidate() {
        super.invalidate();
        if(viewPager != null)
            viewPager.invalidate();
    }

    public void setCurrentItem(int position) {
        viewPager.setCurrentItem(position);
    }
}
