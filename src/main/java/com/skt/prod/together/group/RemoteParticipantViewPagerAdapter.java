/*
 * Pages remote participant views through a ViewPager. Each page is a RemoteParticipantGridLayout
 * stored by position in gridLayouts, which sets the page count. Each grid is wrapped lazily in a
 * FrameLayout page cached in pageViews. setup() must run first to supply the camera container and
 * listeners, because attachCameraToPage refuses to work without the container. updateParticipants
 * then places the camera container on page 0 or 1, fills page 0 with a reduced quota, spreads the
 * rest over later pages and removes surplus trailing grids. It also attaches the scale listener to
 * the single page-0 renderer in one mode and notifies the LayoutChangeListener.
 */
package com.skt.prod.together.group;

import androidx.viewpager.widget.PagerAdapter;
import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.skt.prod.together.R;
import com.skt.trtc.TrtcLog;
import com.skt.trtc.view.TextureViewRenderer;
import com.skt.trtc.view.ZoomTextureView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RemoteParticipantViewPagerAdapter extends PagerAdapter {

    /**
     * Remembers the last scale renderer, so onLayoutChanged fires only when that renderer changes.
     */
    private TextureViewRenderer previousScaleRenderer;

    /**
     * Pages stay cached after destroyItem; they are dropped only by removeGridView.
     */
    private final Map<Integer, FrameLayout> pageViews = new HashMap<>();

    private final Map<Integer, RemoteParticipantGridLayout> gridLayouts = new HashMap<>();

    /**
     * The grid currently holding cameraContainer.
     */
    private RemoteParticipantGridLayout gridLayout;

    private TextureViewRenderer scaleRenderer;

    private CameraTextureViewContainer cameraContainer;

    private ZoomTextureView.ScaleChangeListener scaleListener;

    private LayoutChangeListener layoutListener;

    private final Context context;

    public RemoteParticipantViewPagerAdapter(Context context) {
        this.context = context;
    }

    public List<RemoteParticipantGridLayout> getGridLayouts() {
        return new ArrayList<>(gridLayouts.values());
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object view) {
        FrameLayout page = (FrameLayout) view;
        container.removeView(page);
    }

    @Override
    public int getCount() {
        // Counted by grids rather than pages, since a grid exists before its page is inflated.
        return gridLayouts.size();
    }

    @Override
    public int getItemPosition(Object object) {
        if (pageViews.containsValue(object)) {
            for (int position : pageViews.keySet()) {
                FrameLayout v = pageViews.get(position);
                if (v.equals(object)) {
                    return position;
                }
            }
        }
        // the page is no longer present
        return -2;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Relies on a grid existing at this position, which getCount guarantees because it counts
        // grids.
        FrameLayout page = pageViews.get(position);
        if (page == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            page = (FrameLayout) inflater.inflate(R.layout.participants_each_page, container, false);
            page.addView(gridLayouts.get(position));
            pageViews.put(position, page);
        }
        container.addView(page);
        return page;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @SuppressLint("InflateParams")
    public RemoteParticipantGridLayout getOrCreateGridLayout(int position) {
        RemoteParticipantGridLayout gridLayout = gridLayouts.get(position);
        if (gridLayout == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            gridLayout = (RemoteParticipantGridLayout) inflater.inflate(R.layout.participants_each_page_2nd, null, false);
            gridLayouts.put(position, gridLayout);
            gridLayout.setPosition(position);
            gridLayout.setCameraViewContainer(null);
            notifyDataSetChanged();
        }
        return gridLayout;
    }

    public void setup(CameraTextureViewContainer cameraTextureViewContainer, ZoomTextureView.ScaleChangeListener scaleChangeListener, RemoteParticipantViewPagerAdapter.LayoutChangeListener layoutChangeListener) {
        cameraContainer = cameraTextureViewContainer;
        // Called after cameraContainer is assigned so the container lands on page 0.
        // updateParticipants later needs layoutListener set, because it always calls it.
        attachCameraToPage(0);
        scaleListener = scaleChangeListener;
        layoutListener = layoutChangeListener;
    }

    private void attachCameraToPage(int index) {
        // The grid is created even when setup has not run yet.
        RemoteParticipantGridLayout boundGrid = getOrCreateGridLayout(index);
        if (cameraContainer == null) {
            TrtcLog.error("RemoteParticipantViewPagerAdapter", "fail!, need init for RemoteParticipantViewPagerAdapter");
            return;
        }
        if (gridLayout == boundGrid) {
            return;
        }
        // A view can only have one parent, so the container is removed from the old grid before
        // being added to the new one.
        if (gridLayout != null) {
            gridLayout.removeView(cameraContainer);
            gridLayout.setCameraViewContainer(null);
        }
        gridLayout = boundGrid;
        if (gridLayout.getCameraViewContainer() == null) {
            gridLayout.setCameraViewContainer(cameraContainer);
            gridLayout.addView(cameraContainer);
        }
    }

    public void updateParticipants(List<RemoteParticipantView> participants) {
        // Three modes decide where the camera goes and how many participants page 0 takes:
        // full-screen mode owned by self (camera on page 0, no participants), full-screen mode
        // owned by someone else (one participant on page 0, camera on page 1) and normal mode
        // (camera plus max-1 participants on page 0).
        boolean isCircleShowing = GroupSessionHandler.getInstance().getActiveSession().isFullScreenMode();
        boolean isSelfPageFull = GroupSessionHandler.getInstance().getActiveSession().isFullScreenOwnerLocal();
        int maxInOnePage = GroupSessionHandler.getInstance().getMaxParticipants();
        // item limit of the next page to fill; reset to maxInOnePage once that page is filled
        int pageMaxItem;
        int firstPageMaxItem;

        if (isCircleShowing) {
            if (isSelfPageFull) {
                attachCameraToPage(0);
                pageMaxItem = maxInOnePage;
                firstPageMaxItem = 0;
            } else {
                // Page 1 shares its slots with the camera, so its quota is one less.
                attachCameraToPage(1);
                pageMaxItem = maxInOnePage - 1;
                firstPageMaxItem = 1;
            }
        } else {
            firstPageMaxItem = maxInOnePage - 1;
            attachCameraToPage(0);
            pageMaxItem = maxInOnePage;
        }

        // 첫페이지에 표시할 콘텐츠를 선정한다.
        RemoteParticipantGridLayout grid = getOrCreateGridLayout(0);
        List<RemoteParticipantView> pageItems = new ArrayList<>();
        for (int i = 0; i < firstPageMaxItem && i < participants.size(); i++) {
            pageItems.add(participants.get(i));
        }
        grid.updateParticipants(pageItems);

        // The previous renderer's scale listener is cleared before a new one is chosen, so at most
        // one renderer reports scale changes.
        if (scaleRenderer != null) {
            scaleRenderer.setOnChangeScaleListener(null);
            scaleRenderer = null;
        }
        if (isCircleShowing && !isSelfPageFull && !pageItems.isEmpty()) {
            scaleRenderer = pageItems.get(0).getRenderer();
            scaleRenderer.setOnChangeScaleListener(scaleListener);
            if (scaleRenderer != previousScaleRenderer) {
                layoutListener.onLayoutChanged();
                previousScaleRenderer = scaleRenderer;
            }
        } else {
            layoutListener.onLayoutChanged();
            previousScaleRenderer = null;
        }

        grid.setPosition(0);

        pageItems = new ArrayList<>();

        int gridIndex;
        // When everyone fits on page 0, page 1 is still created or cleared with an empty list.
        if (firstPageMaxItem == participants.size()) {
            gridIndex = 1;
            getOrCreateGridLayout(gridIndex).updateParticipants(pageItems);
        } else {
            int pageInternalItemIdx = 0; // 두번째 페이지 이상의 페이지에서 인덱스를 의미함
            gridIndex = 1;
            // Example, max 4 in full-screen mode owned by someone else, 6 participants: page 0
            // gets participant 0, page 1 gets 1 to 3 (quota 3), and page 2 gets 4 and 5.
            for (int i = firstPageMaxItem; i < participants.size(); i++) {
                pageInternalItemIdx++;
                pageItems.add(participants.get(i));
                // A page is flushed when its quota is reached or at the last participant; later
                // pages then use the full quota.
                if ((pageInternalItemIdx == pageMaxItem) || (i == participants.size() - 1)) {
                    RemoteParticipantGridLayout gridLayout = getOrCreateGridLayout(gridIndex);
                    if (gridLayout != null) {
                        gridLayout.updateParticipants(pageItems);
                        gridLayout.setPosition(gridIndex);
                        gridIndex++;
                    }
                    pageItems = new ArrayList<>();
                    pageInternalItemIdx = 0;
                    pageMaxItem = maxInOnePage;
                }
                notifyDataSetChanged();
            }
        }

        // 그리드 뷰 갯수보다 참여자가 적은 경우 불필요한 그리드 뷰를 없앤다.
        int ppl = participants.size() - firstPageMaxItem;
        if (isCircleShowing && !isSelfPageFull) {
            // The camera occupies one slot on page 1 in this mode, so it counts as a participant.
            ppl++;
        }
        if (ppl <= 0) {
            ppl = 0; // 하나도 없는 경우
        }
        // Ceiling division using pageMaxItem's final value. Example: ppl 2 with pageMaxItem 4
        // gives 1 page beyond page 0.
        int newNum = ppl / pageMaxItem + (ppl % pageMaxItem != 0 ? 1 : 0);

        // getCount equals the number of grids, so this is the index of the last grid.
        int currentNum = getCount() - 1;
        if (currentNum > 0 && currentNum > newNum) {
            for (int n = currentNum; n > newNum; n--) {
                //비어있는 뷰 제거
                removeGridView(n);
            }
            notifyDataSetChanged();
        }
    }

    public void removeGridView(int position) {
        // Page 0 is never removed.
        if (position == 0) {
            TrtcLog.debug("RemoteParticipantViewPagerAdapter", "removeGridView return position " + position);
            return;
        }
        pageViews.remove(position);
        gridLayouts.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Restarts the renderers of the grid at this position if it exists.
     */
    public void recycleGridLayout(int position) {
        RemoteParticipantGridLayout layout = gridLayouts.get(position);
        if (layout != null) {
            layout.restartRenderers();
        }
    }

    public interface LayoutChangeListener {
        void onLayoutChanged();
    }

}
