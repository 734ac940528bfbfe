/*
 * Shows the current small-group list for editing by reusing the small_group_start_fragment layout
 * with the start and add-group controls hidden and a delete button on each row. onCreateView
 * creates a fresh SmallGroupStartPresenter and loads its groups. initView then builds the list
 * adapter in edit mode, fills the participant and not-assigned counts, and registers a listener so
 * each onGroupChanged refreshes those counts. The left title button is labelled complete, onClick2
 * reports back to the host activity, and the presenter is disposed in onDestroyView.
 */
package com.skt.prod.together.group.smallgroup;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.skt.prod.together.R;
import com.skt.prod.together.activity.view.BaseFragment;
import com.skt.trtc.utils.CommonUtils;

public class SmallGroupEditFragment extends BaseFragment {
    private SmallGroupStartPresenter presenter;
    private SmallGroupStartAdapter adapter;
    private TextView totalText;
    private TextView notAssignText;

    /**
     * Reads the participant and not-assigned totals from the presenter into the two labels and
     * redraws the list. It needs totalText, notAssignText and adapter to be set, which initView
     * does before it calls this method.
     */
    private void refreshCounts() {
        int total = presenter.getParticipantCount();
        int notAssigned = presenter.getNotAssignedCount();

        totalText.setText(getString(R.string.group_fragment_list_item_info_total, total));
        notAssignText.setText(getString(R.string.group_fragment_list_item_info_not_assign, notAssigned));

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void initView() {
        super.initView();
        // Edit mode only changes existing groups, so the start row and the add-group button from
        // the shared layout are hidden.
        rootView.findViewById(R.id.linearlayout_start_smallgroup).setVisibility(View.GONE);
        rootView.findViewById(R.id.increase_group).setVisibility(View.GONE);

        ListView listView = (ListView) findViewById(R.id.group_list);
        // Passing true puts the adapter in edit mode, where each row shows a delete button instead
        // of opening the detail screen. The adapter also registers its own presenter listener, so
        // a group change redraws the rows from both sides.
        adapter = new SmallGroupStartAdapter(getActivity(), getLayoutInflater(), presenter, true);
        listView.setAdapter(adapter);

        totalText = (TextView) rootView.findViewById(R.id.textViewTotalParticipant);
        notAssignText = (TextView) rootView.findViewById(R.id.textViewNotAssign);

        // Runs only after all three views it touches have been assigned above.
        refreshCounts();

        // Only onGroupChanged does any work here; selection and filter changes leave the counts
        // alone.
        presenter.addListener(new SmallGroupStartPresenter.PresenterListener() {
            @Override
            public void onSelectionChanged() {

            }

            @Override
            public void onFilterChanged() {

            }

            @Override
            public void onGroupChanged() {
                refreshCounts();
            }
        });
    }

    @Override
    public void onHostResult(Object result) {
        super.onHostResult(result);
        // Counts and rows are refreshed whenever the host passes a result back.
        refreshCounts();
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        super.restoreState(savedInstanceState);
    }

    @Override
    public void initViews() {
        setTitleText(getString(R.string.grouping_edit_smallgroup_title));
    }

    @Override
    public void onClick2(View v) {
        if(CommonUtils.throttle(500L)) return;

        notifyActivity();
    }

    @Override
    public void setupListeners() {
        setLeftText(getString(R.string.common_dialog_complete));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        this.findViewById(R.id.layout_base_activity).setBackgroundColor(Color.parseColor("#f6f6f6"));

        /* Create presenter at function call and store here. */
        presenter = new SmallGroupStartPresenter();
        // Groups are loaded as soon as the presenter exists, since the adapter and refreshCounts
        // both read them.
        presenter.refreshGroups();
        setContentViewView(inflater.inflate(R.layout.small_group_start_fragment, container, false));
        return rootView;
    }


    @Override
    public void onDestroyView() {
        // The presenter is created by this fragment in onCreateView, so it is disposed here.
        presenter.dispose();
        super.onDestroyView();
    }
}
