/*
 * Full-screen picker for virtual backgrounds, showing eleven thumbnails in a horizontal
 * RecyclerView. Position 0 is the no-background tile, and positions 1 to 10 match
 * VirtualBackgroundManager indices. A tap applies the choice through the manager, then
 * refreshSelection rereads the manager's index to move the check mark, so the manager rather than
 * the adapter owns the selection. A camera preview is bound to a TextureViewRenderer, with an
 * overlay shown while CameraHandler reports the camera off. The camera listener added in
 * onCreateView is removed in onDestroyView, and the right-hand text notifies the host activity.
 */
package com.skt.prod.together.group.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.audio.CameraHandler;
import com.skt.prod.together.R;
import com.skt.prod.together.activity.view.BaseFragment;
import com.skt.prod.together.widget.CustomLinearLayoutManager;
import com.skt.trtc.TrtcLog;
import com.skt.trtc.view.TextureViewRenderer;

import java.util.ArrayList;

public class VirtualBackgroundPickerFragment extends BaseFragment {
    /**
     * Used both by thumbnail taps and by refreshSelection to read the current index.
     */
    private final VirtualBackgroundManager selection = new VirtualBackgroundManager();
    private TextureViewRenderer cameraRenderer;
    private View cameraOffView;
    private VirtualBackgroundAdapter adapter;
    private ArrayList<VirtualBackgroundItem> items;

    /**
     * Keeps the camera-off overlay in step with the camera state. The null check is needed because
     * the listener is registered before cameraOffView is looked up.
     */
    private final CameraHandler.CameraCallback cameraListener = new CameraHandler.CameraCallback() {
        @Override
        public void onStateChanged(boolean cameraOn, boolean isFrontCamera, boolean isCameraInversed, boolean isWideAngle) {
            if (cameraOffView != null) {
                cameraOffView.setVisibility(cameraOn ? View.GONE : View.VISIBLE);
            }
        }
    };

    @Override
    public void onInitView() {
        setRightText(getString(R.string.common_dialog_done));
    }

    @Override
    public void onRightClick(View v) {
        notifyActivity();
    }

    @Override
    public void initViews() {
        setTitleText(getString(R.string.virtual_background));
    }

    @Override
    public void onClick2(View view) {
    }

    @Override
    public void setupListeners() {
        // The back control is hidden, so the right-hand text is the way out of this screen.
        setBackVisibility(View.GONE);
    }

    /**
     * Must run after setContentViewLayout so the RecyclerView can be found. refreshSelection marks
     * the manager's current index before the first bind.
     */
    private void setupRecyclerView() {
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.virtualBackgroundPickerRecyclerView);
        // 0: horizontal orientation
        recyclerView.setLayoutManager(new CustomLinearLayoutManager(getContext(), 0, false));
        adapter = new VirtualBackgroundAdapter();
        recyclerView.setAdapter(adapter);
        adapter.refreshSelection();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Items are built in onCreate, before onCreateView, so they exist when the adapter binds.
        // Their order must match the manager's indices.
        populateItems();
    }

    private void populateItems() {
        items = new ArrayList<>();
        // This thumbnail value is not drawn; position 0 uses a fixed no-background drawable
        // instead.
        items.add(new VirtualBackgroundItem(0));
        items.add(new VirtualBackgroundItem(R.drawable.mobile_virtual_background_01_thumb));
        items.add(new VirtualBackgroundItem(R.drawable.mobile_virtual_background_02_thumb));
        items.add(new VirtualBackgroundItem(R.drawable.mobile_virtual_background_03_thumb));
        items.add(new VirtualBackgroundItem(R.drawable.mobile_virtual_background_04_thumb));
        items.add(new VirtualBackgroundItem(R.drawable.mobile_virtual_background_05_thumb));
        items.add(new VirtualBackgroundItem(R.drawable.mobile_virtual_background_06_thumb));
        items.add(new VirtualBackgroundItem(R.drawable.mobile_virtual_background_07_thumb));
        items.add(new VirtualBackgroundItem(R.drawable.mobile_virtual_background_08_thumb));
        items.add(new VirtualBackgroundItem(R.drawable.mobile_virtual_background_09_thumb));
        items.add(new VirtualBackgroundItem(R.drawable.mobile_virtual_background_10_thumb));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setContentViewLayout(R.layout.virtual_background_fragment);
        // Added here and removed in onDestroyView, which pairs one registration with each view
        // lifetime.
        CameraHandler.getInstance().addListener(cameraListener);

        // bind view
        setupRecyclerView();
        cameraRenderer = (TextureViewRenderer) findViewById(R.id.camera_view);
        setupRenderer(cameraRenderer);

        cameraOffView = findViewById(R.id.layout_camera_off);
        if (cameraOffView != null) {
            // Sets the overlay's initial state from the current camera state instead of waiting
            // for a callback.
            cameraOffView.setVisibility(CameraHandler.getInstance().isCameraOn() ? View.GONE : View.VISIBLE);
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        TrtcLog.debug("VirtualBackgroundPickerFragment", "onDestroyView " + this);
        CameraHandler.getInstance().removeListener(cameraListener);
        // The renderer is released after the listener is removed, once the view is torn down.
        releaseRenderer(cameraRenderer);
    }

    private static class VirtualBackgroundItem {
        private final int thumbnailRes;
        /**
         * Derived from the manager's index in refreshSelection; it is not set anywhere else.
         */
        public boolean selected;

        VirtualBackgroundItem(int res) {
            thumbnailRes = res;
        }
    }

    public static class VirtualBackgroundViewHolder extends RecyclerView.ViewHolder {
        private final ImageView thumbnail;
        private final ImageView selectedIcon;

        private VirtualBackgroundViewHolder(@NonNull View view) {
            super(view);
            thumbnail = view.findViewById(R.id.imageViewThumbnail);
            selectedIcon = view.findViewById(R.id.imageViewSelected);
        }
    }

    private class VirtualBackgroundAdapter extends RecyclerView.Adapter<VirtualBackgroundViewHolder> {
        @NonNull
        @Override
        public VirtualBackgroundViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.virtual_background_picker_recyclerview_item, parent, false);
            return new VirtualBackgroundViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull VirtualBackgroundViewHolder holder, int position) {
            // A position beyond the list is logged and left unbound.
            if (items.size() <= position) {
                TrtcLog.debug("VirtualBackgroundPickerFragment", "onBindViewHolder() list size is invalid");
                return;
            }

            VirtualBackgroundItem item = items.get(position);
            // Reset first because holders are recycled and may still show a previous item's check
            // mark.
            holder.selectedIcon.setVisibility(View.INVISIBLE);
            if (item.selected) {
                holder.selectedIcon.setVisibility(View.VISIBLE);
            }
            // Tapping position 0 always applies off, even when off is already selected. Other
            // tiles skip a tap on the current selection.
            if (position == 0) {
                holder.thumbnail.setImageDrawable(getContext().getDrawable(R.drawable.virtual_background_no_thumb));
                holder.thumbnail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        selection.selectBackground(0);
                        refreshSelection();
                    }
                });
            } else {
                holder.thumbnail.setImageDrawable(getContext().getDrawable(item.thumbnailRes));
                holder.thumbnail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // position is captured at bind time. notifyDataSetChanged rebinds every
                        // holder after each selection, so the captured value matches this fixed
                        // list.
                        if (selection.getSelectedIndex() == position) return;

                        selection.selectBackground(position);
                        refreshSelection();
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Marks only the item whose position equals the manager's index, rereading that index for
         * each item, and then rebinds every row. If the index is outside the list, no item is
         * marked.
         */
        public void refreshSelection() {
            for (int i = 0; i < items.size(); i++) {
                items.get(i).selected = false;
                if (i == selection.getSelectedIndex()) {
                    items.get(i).selected = true;
                }
            }
            adapter.notifyDataSetChanged();
        }
    }
}
