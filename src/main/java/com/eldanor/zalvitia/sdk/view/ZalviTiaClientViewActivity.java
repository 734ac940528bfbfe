/*
 * Shows a RecyclerView filled by SampleViewAdapter with numbered sample rows. onCreate sets the
 * layout, finds the list and attaches a new adapter.
 */
package com.eldanor.zalvitia.sdk.view;

import android.os.Bundle;

import androidx.recyclerview.widget.RecyclerView;

import zalvitia.client.sdk.core.LayoutIds;
import zalvitia.client.ResourceIds;
import app.ui.BaseActivity;

public class ZalviTiaClientViewActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private SampleViewAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.meetusclient_activity_meetusclinet_view);

        recyclerView = findViewById(ResourceIds.recycler_view);
        adapter = new SampleViewAdapter();
        // No layout manager is set here, so the layout file must provide one or RecyclerView lays
        // out no rows.
        recyclerView.setAdapter(adapter);
    }
}
