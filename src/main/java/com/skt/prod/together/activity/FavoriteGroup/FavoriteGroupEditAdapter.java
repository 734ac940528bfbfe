/*
 * List adapter for the editable favorite group list. It keeps its own copy of the items, inflates
 * rows and binds each one through a private holder. A row shows either the group or an empty
 * placeholder, depending on the item's type (7 or 12). FavoriteGroupEditListView and the row's
 * touch catcher change that type on the shared item objects. The holder's ChangeListener then
 * calls notifyDataSetChanged, so every row rebinds. Delete taps and reorders go to the presenter
 * through selectFavorite and swapFavorites.
 */
package com.skt.prod.together.activity.FavoriteGroup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.skt.prod.together.R;
import com.skt.prod.together.activity.view.ContactThumbnailView;
import com.skt.prod.together.contact.provider.data.BaseContactItem;
import com.skt.prod.together.contact.provider.data.FavoriteData;
import com.skt.trtc.utils.ThreadUtils2;

import java.util.ArrayList;
import java.util.List;

public class FavoriteGroupEditAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private FavoriteGroupEditPresenter controller;
    /**
     * Declared as BaseContactItem, but getView casts every entry to FavoriteData, so only
     * FavoriteData may be stored here.
     */
    private List<BaseContactItem> items = new ArrayList<BaseContactItem>();
    /**
     * One listener is shared by every holder, so a type change from any row's touch redraws the
     * whole list.
     */
    private FavoriteGroupEditHolder.ChangeListener changeListener = new FavoriteGroupEditHolder.ChangeListener() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }
    };



    FavoriteGroupEditAdapter(Context context, LayoutInflater inflater, FavoriteGroupEditPresenter controller) {
        this.context = context;
        this.inflater = inflater;
        this.controller = controller;
    }

    /**
     * The copy happens on the main thread, so the caller's list must not change until the runnable
     * has taken it; FavoriteGroupEditFragment passes its own groups field.
     */
    public void setItems(List<FavoriteData> favorites) {
        ThreadUtils2.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                items.clear();
                items.addAll(favorites);
                notifyDataSetChanged();

            }
        });


    }

    /**
     * Only forwards the two positions to the presenter; this adapter's items stay as they are
     * until setItems is called again.
     */
    public void moveItem(int targetPos, int pos) {
        controller.swapFavorites(targetPos,pos);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        // Positions past the end return null, and getView then skips binding.
        if (getCount() - 1 >= i) {
            return items.get(i);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int i) {
        // All rows share id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        FavoriteGroupEditHolder holder;
        // A recycled view already carries its holder as the plain tag.
        if (view == null) {
            view = inflater.inflate(R.layout.favorite_group_edit_list_item, viewGroup, false);
            holder = FavoriteGroupEditHolder.create(view, controller, changeListener);
            view.setTag(holder);

        } else {
            holder = (FavoriteGroupEditHolder) view.getTag();
        }

        FavoriteData data = (FavoriteData) getItem(position);

        if (data != null) {
            holder.bindState(context, (BaseContactItem) getItem(position));
        }

        // The data is also stored as a tag keyed by the layout id, separate from the holder tag;
        // FavoriteGroupEditListView reads that keyed tag to learn which group a row shows.
        view.setTag(R.layout.favorite_group_edit_list_item, data);
        return view;
    }

    private static class FavoriteGroupEditHolder {


        FavoriteGroupEditPresenter controller;
        ChangeListener changeListener;
        LinearLayout pendingLayout;
        LinearLayout groupLayout;
        ImageView catcher;
        ContactThumbnailView thumbnails;
        TextView nameView;
        TextView countView;
        ImageView deleteButton;


        /**
         * bindItem sets the delete button's tag, so a tap hands the presenter the group this row
         * was last bound to.
         */
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FavoriteData data = (FavoriteData) view.getTag();
                controller.selectFavorite(data);
            }
        };

        /**
         * Pressing the catcher switches the item to type 12 (placeholder), and lifting switches it
         * back to type 7, each followed by a full rebind. Returning false means the event is not
         * consumed here.
         */
        View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                BaseContactItem item = (BaseContactItem) v.getTag();
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    item.setType(12);
                    changeListener.onChanged();
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {

                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    item.setType(7);
                    changeListener.onChanged();
                }

                return false;
            }
        };

        /**
         * The cast assumes every item is FavoriteData, which setItems guarantees.
         */
        private void bindItem(Context context, BaseContactItem baseItem) {
            final FavoriteData favorite = (FavoriteData) baseItem;
            thumbnails.setContactData(favorite);
            nameView.setText(favorite.name());
            //2명 이상인 경우에만 표시 하기 위해서.
            if (favorite.contacts.size() > 1) {
                countView.setVisibility(View.VISIBLE);
                countView.setText("(" + favorite.contacts.size() + ")");
            } else {
                countView.setVisibility(View.GONE);
            }
            deleteButton.setOnClickListener(clickListener);
            // The same group is tagged on the delete button, the group layout and the catcher, and
            // the click and touch listeners read it back from there.
            deleteButton.setTag(favorite);
            groupLayout.setTag(favorite);
            catcher.setTag(favorite);
        }

        /**
         * The touch listener calls the change listener passed here, so it must be supplied.
         */
        public static FavoriteGroupEditHolder create(View root, FavoriteGroupEditPresenter controller, ChangeListener listener) {
            FavoriteGroupEditHolder holder = new FavoriteGroupEditHolder();
            holder.controller = controller;
            holder.pendingLayout = root.findViewById(R.id.favoire_group_empty);
            holder.groupLayout = root.findViewById(R.id.favoire_group);
            holder.catcher = root.findViewById(R.id.group_catcher);
            holder.thumbnails = root.findViewById(R.id.contact_thumb_nails);
            holder.nameView = root.findViewById(R.id.favorite_group_name);
            holder.countView = root.findViewById(R.id.favorite_group_contact_count);
            holder.deleteButton = root.findViewById(R.id.group_delete);
            holder.changeListener = listener;
            return holder;
        }

        /**
         * Type 12 shows the placeholder, clears the catcher's touch listener and skips rebinding
         * the group fields. Any other type leaves the row's visibility and listeners as the
         * recycled view last had them.
         */
        public void bindState(Context context, BaseContactItem baseItem) {
            if (baseItem.getType() == 7) {
                pendingLayout.setVisibility(View.GONE);
                groupLayout.setVisibility(View.VISIBLE);
                catcher.setOnTouchListener(touchListener);
                bindItem(context, baseItem);
            } else if (baseItem.getType() == 12) {
                pendingLayout.setVisibility(View.VISIBLE);
                groupLayout.setVisibility(View.GONE);
                catcher.setOnTouchListener(null);
            }
        }

        interface ChangeListener {
            void onChanged();
        }

    }
}
