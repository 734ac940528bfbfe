/*
 * Shows the user's favorite groups in a list that always starts with a placeholder entry, and
 * switches to an empty-state layout when only that placeholder is present. initView runs the base
 * class setup first, then binds the adapter to favoriteList. showGroups later refills that same
 * list and notifies the adapter. The title-bar right button opens the group edit screen.
 */
package com.skt.prod.together.activity.FavoriteGroup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.base.activity.BaseFragmentActivity;
import com.skt.prod.together.R;
import com.skt.prod.together.contact.provider.data.FavoriteData;

import java.util.ArrayList;
import java.util.List;

public class FavoriteGroupCreateFragment extends FavoriteGroupBaseFragment {

    /**
     * Backing list given to the adapter; the one instance is refilled in place, so setItems and
     * notifyDataSetChanged always refer to the same contents.
     */
    private final List<FavoriteData> favoriteList = new ArrayList<>();
    private LinearLayout noListLayout;
    private FavoriteGroupListAdapter favoriteAdapter;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onInitView() {
        setRightText(getString(R.string.edit));
    }

    @Override
    protected void initView() {
        super.initView();

        noListLayout = rootView.findViewById(R.id.contacts_no_list_on_create_group);
        // The add button inside the empty-state layout reuses the base class's addGroupListener.
        rootView.findViewById(R.id.create_favorite_group_on_no_list).setOnClickListener(addGroupListener);
        favoriteAdapter = new FavoriteGroupListAdapter(this, getLayoutInflater());
        listView.setAdapter(favoriteAdapter);
        // Binds the still-empty list so the adapter holds a non-null list before the first
        // showGroups call.
        favoriteAdapter.setItems(favoriteList);
    }

    @Override
    public void onRightClick(View v) {
        BaseFragmentActivity.addStatic(getActivity(), new FavoriteGroupEditFragment());
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        super.restoreState(savedInstanceState);
    }

    @Override
    public void setupListeners() {
        setBackImage(R.drawable.btn_titlebar_left_back_selector);
    }

    @Override
    public void showGroups(final List<FavoriteData> favorites) {
        favoriteList.clear();
        // A placeholder with timestamp -1 always takes position 0, ahead of the favorites that
        // were passed in.
        final FavoriteData defaultItem = new FavoriteData();
        defaultItem.timestamp = -1L;
        favoriteList.add(defaultItem);
        favoriteList.addAll(favorites);

        favoriteAdapter.setItems(favoriteList);
        favoriteAdapter.notifyDataSetChanged();
        // A size of 1 means only the placeholder is present. For example, an empty favorites list
        // gives size 1, which hides the list and shows the empty-state layout.
        if (this.favoriteList.size() <= 1) { //Default 제외
            listView.setVisibility(View.GONE);
            noListLayout.setVisibility(View.VISIBLE);
        } else {
            listView.setVisibility(View.VISIBLE);
            noListLayout.setVisibility(View.GONE);
        }

        // The buttons follow the real favorites count rather than favoriteList, because
        // favoriteList always contains the placeholder.
        if (favorites.size() > 0) {
            setButtonsEnabled(true);
        } else {
            setButtonsEnabled(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        layoutResId = R.layout.favorite_group_create;
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
