/*
 * A list adapter over its own copy of ChatRow items. setItems() replaces the whole list and
 * refreshes the views. Each row builds its own view through createView(). The view type comes from
 * the row, and the number of types is the number of MessageRowType values.
 */
package com.skt.prod.together.chat;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public class MessageAdapter extends BaseAdapter {
	private ArrayList<ChatRow> items = new ArrayList<ChatRow>();

	public MessageAdapter() {
	}

	public void setItems(ArrayList<ChatRow> items) {
		// The rows are copied into this list, so later changes to the caller's list do not affect
		// the adapter.
		this.items.clear();
		this.items.addAll(items);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int i) {
		return items.get(i);
	}

	@Override
	public long getItemId(int i) {
		return 0;
	}

	@Override
	public int getItemViewType(int position) {
		ChatRow row = items.get(position);
		if (row == null) {
			// A null row is reported as IGNORE_ITEM_VIEW_TYPE so its view is not recycled as a
			// typed view.
			return IGNORE_ITEM_VIEW_TYPE;
		}
		return items.get(position).getViewType();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ChatRow row = items.get(position);
		return row.createView(convertView);
	}

	@Override
	public int getViewTypeCount() {
		// With two row types, getViewType() must return 0 or 1.
		return MessageRowType.values().length;
	}

}
