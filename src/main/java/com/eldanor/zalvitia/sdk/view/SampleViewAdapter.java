/*
 * Fills a RecyclerView with a fixed 500 rows, each a text view showing "acme view" followed by the
 * row's position. onCreateViewHolder inflates the row layout and keeps its text view in the
 * holder. onBindViewHolder only rewrites that text, so a recycled row shows its new position.
 */
package com.eldanor.zalvitia.sdk.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import zalvitia.client.sdk.core.LayoutIds;
import zalvitia.client.ResourceIds;

public class SampleViewAdapter extends RecyclerView.Adapter<SampleViewAdapter.TextViewHolder> {
    @Override
    public TextViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.meetusclient_view_holder_eldanor_view, parent, false);
        return new TextViewHolder(view);
    }

    @Override
    public void onBindViewHolder(TextViewHolder holder, int position) {
        holder.textView.setText("acme view " + position);
    }

    @Override
    public int getItemCount() {
        // The count is fixed and no data list backs it, so positions run from 0 to 499.
        return 500;
    }

    /**
     * Keeps the text view it looked up, so binding a row does not search the row layout again.
     */
    class TextViewHolder extends RecyclerView.ViewHolder {

        TextView textView;

        public TextViewHolder(View itemView) {
            super(itemView);

            textView = itemView.findViewById(ResourceIds.text_view);
        }
    }
}
