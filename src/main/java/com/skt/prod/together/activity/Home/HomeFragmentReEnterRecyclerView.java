/*
 * Horizontal snapping list of rejoinable rooms, filled from ReEnterManager open-room updates. The
 * owning screen calls registerListener and unregisterListener to start and stop the updates. Each
 * update replaces the adapter's items and hides the view when the list is empty.
 */
package com.skt.prod.together.activity.Home;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.skt.prod.together.group.ReEnterManager;
import com.skt.prod.together.widget.SnapRecyclerView;

import java.util.List;

public class HomeFragmentReEnterRecyclerView extends SnapRecyclerView {

    /**
     * A single listener instance is used for both add and remove, so removeListener matches the
     * object that was registered.
     */
    private final ReEnterManager.OpenRoomListener groupListener = new ReEnterManager.OpenRoomListener() {
        @Override
        public void onOpenRoomsChanged(List<ReEnterManager.OpenRoomInfo> openRoomInfoList) {
            reEnterAdapter.setItems(openRoomInfoList);
            // An empty list hides the whole view, and it shows again once any room appears.
            setVisibility(openRoomInfoList.size() > 0 ? View.VISIBLE : View.GONE);
        }
    };
    private HomeFragmentReEnterAdapter reEnterAdapter;

    /**
     * This two-argument constructor used for layout inflation sets up the layout manager and
     * adapter.
     */
    public HomeFragmentReEnterRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupAdapter();
    }

    private void setupAdapter() {
        // Horizontal layout without reversing, so rooms scroll sideways in list order.
        setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        reEnterAdapter = new HomeFragmentReEnterAdapter();
        setAdapter(reEnterAdapter);
    }

    public void registerListener() {
        ReEnterManager.getInstance().addListener(groupListener);
    }

    public void unregisterListener() {
        ReEnterManager.getInstance().removeListener(groupListener);
    }
}
