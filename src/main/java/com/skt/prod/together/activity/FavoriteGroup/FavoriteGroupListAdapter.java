/*
 * Adapter for the favorite group list. It copies the given groups on the main thread and binds
 * each row through a private holder. A row whose group has timestamp -1 is hidden. Other rows show
 * thumbnails, the name and a member count, and a tap opens FavoriteContactEditFragment for that
 * group.
 */
package com.skt.prod.together.activity.FavoriteGroup;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.base.activity.BaseFragmentActivity;
import app.favorite.FavoriteContactEditFragment;

import com.skt.prod.together.R;
import com.skt.prod.together.activity.view.BaseFragment;
import com.skt.prod.together.activity.view.ContactThumbnailView;
import com.skt.prod.together.contact.provider.data.BaseContactItem;
import com.skt.prod.together.contact.provider.data.FavoriteData;
import com.skt.trtc.utils.ThreadUtils2;

import java.util.ArrayList;
import java.util.List;

public class FavoriteGroupListAdapter extends BaseAdapter {
    /**
     * Only FavoriteData is ever added through setItems, so the casts in getView hold.
     */
    private List<BaseContactItem> items = new ArrayList<>();
    private BaseFragment host;
    private LayoutInflater inflater;

    FavoriteGroupListAdapter(BaseFragment host, LayoutInflater inflater) {
        this.host = host;
        this.inflater = inflater;
    }

    /**
     * The copy is taken on the main thread, so the caller's list must not change until the
     * runnable has run.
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

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        // Positions past the end yield null, which getView skips.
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
        FavoriteGroupListAdapter.FavoriteGroupListHolder holder;
        if (view == null) {
            // Inflated with a null parent, so the root's layout parameters from the XML are not
            // resolved against the list.
            view = inflater.inflate(R.layout.favorite_group_list_item, null);
            holder = FavoriteGroupListHolder.create(host, view);
            view.setTag(holder);

        } else {
            holder = (FavoriteGroupListAdapter.FavoriteGroupListHolder) view.getTag();
        }

        // A null item leaves a recycled view showing whatever it was last bound to.
        if((FavoriteData) getItem(position) != null){
            holder.bindGroup((FavoriteData) getItem(position));
        }
        return view;
    }

    private static class FavoriteGroupListHolder {
        BaseFragment host;
        LinearLayout container;
        ContactThumbnailView thumbnails;
        TextView nameView;
        TextView countView;

        /**
         * bindContact sets the group as the container's tag, and it is handed to setEditingGroup
         * before the fragment is added.
         */
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FavoriteContactEditFragment editFragment = new FavoriteContactEditFragment();
                FavoriteData data = (FavoriteData) view.getTag();
                editFragment.setEditingGroup(data);
                BaseFragmentActivity.addStatic(host.getActivity(), editFragment);
            }
        };

        private void bindContact(FavoriteData favorite) {
            thumbnails.setContactData(favorite);
            nameView.setText(favorite.name());

            //2명 이상인 경우에만 표시 하기 위해서.
            if (favorite.contacts.size() > 1) {
                countView.setVisibility(View.VISIBLE);
                countView.setText("(" + favorite.contacts.size() + ")");
            } else {
                countView.setVisibility(View.GONE);
            }

            container.setTag(favorite);
        }

        /**
         * Only the container is looked up for clicks, and bindGroup attaches the listener to it.
         */
        public static FavoriteGroupListHolder create(BaseFragment host, View root) {
            FavoriteGroupListHolder holder = new FavoriteGroupListHolder();
            holder.host = host;
            holder.container = root.findViewById(R.id.favoire_group);
            holder.thumbnails = root.findViewById(R.id.contact_thumb_nails);
            holder.nameView = root.findViewById(R.id.favorite_group_name);
            holder.countView = root.findViewById(R.id.favorite_group_contact_count);
            return holder;
        }

        public void bindGroup(FavoriteData group) {
            // The listener is attached only for visible rows; a hidden container is GONE, so it
            // cannot be tapped.
            if (group.timestamp != -1) {
                container.setVisibility(View.VISIBLE);
                container.setOnClickListener(clickListener);
                bindContact(group);
            } else {
                container.setVisibility(View.GONE);
            }
        }

    }
}
