/*
 * Backs the small-group setup list with the groups of a SmallGroupStartPresenter. Each row shows a
 * group's name and member count. In normal mode, tapping the name opens a SmallGroupDetailFragment
 * for that group; in edit mode, a delete button asks for confirmation and then calls deleteGroup
 * with the group's index. The constructor registers a presenter listener, so each onGroupChanged
 * redraws the list. The mode is fixed per adapter, so recycled rows are only ever switched to the
 * visible state of that one mode.
 */
package com.skt.prod.together.group.smallgroup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.skt.prod.together.R;
import com.skt.prod.together.activity.view.AlertDialogHelper;
import com.skt.prod.together.application.TRTCGroupApplication;
import com.skt.prod.together.utils.OnClickNoDuplicateListener;
import app.base.activity.BaseFragmentActivity;

public class SmallGroupStartAdapter extends BaseAdapter {
    private final Context context;
    private final LayoutInflater inflater;
    private final SmallGroupStartPresenter presenter;
    private final boolean editMode;

    SmallGroupStartAdapter(Context context, LayoutInflater inflater,
                                  SmallGroupStartPresenter presenter, boolean editMode) {
        this.context = context;
        this.inflater = inflater;
        this.presenter = presenter;
        this.editMode = editMode;

        // Only onGroupChanged matters here, since selection and filter changes do not alter the
        // rows.
        presenter.addListener(new SmallGroupStartPresenter.PresenterListener() {
            @Override
            public void onSelectionChanged() {

            }

            @Override
            public void onFilterChanged() {

            }

            @Override
            public void onGroupChanged() {
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public SmallGroupDataManager.SubGroup getItem(int i) {
        // The position maps straight into presenter.getGroups(), so rows follow the presenter's
        // order. The cast relies on that list holding SmallGroupDataManager.SubGroup entries.
        return (SmallGroupDataManager.SubGroup) presenter.getGroups().get(i);
    }

    @Override
    public int getCount() {
        return presenter.getGroups().size();
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so a row's id shifts when an earlier group is deleted.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        GroupItemHolder holder;
        // Rows are recycled through the holder stored as the view's tag; a new row is inflated
        // without a parent.
        if(view == null) {
            view = inflater.inflate(R.layout.small_group_start_list_item, null);
            holder = new GroupItemHolder(view);
            view.setTag(holder);
        }else{
            holder = (GroupItemHolder) view.getTag();
        }

        final SmallGroupDataManager.SubGroup c = getItem(i);
        if(c != null) {
            holder.bind(c);
        }
        return view;
    }

    private class GroupItemHolder {
        private final LinearLayout nameLayout;
        private final TextView nameText;
        private final TextView sizeText;
        private final ImageView detailButton;
        private final ImageView deleteButton;

        GroupItemHolder(View v) {
            this.nameLayout = (LinearLayout)v.findViewById(R.id.layoutSmallGroupName);
            this.nameText = (TextView)v.findViewById(R.id.group_item_name);
            this.sizeText = (TextView)v.findViewById(R.id.group_item_size);
            this.detailButton = (ImageView) v.findViewById(R.id.smallgroup_detail_group_bt);
            this.deleteButton = (ImageView) v.findViewById(R.id.smallgroup_delete_group_bt);
        }

        public void bind(final SmallGroupDataManager.SubGroup c) {
            this.nameText.setText(c.name);
            // The count comes from presenter.getGroupMembers(c.index), not from c.members.
            this.sizeText.setText(TRTCGroupApplication.getInstance2().getString(R.string.group_fragment_list_item_item_group_size, presenter.getGroupMembers(c.index).size()));
            // Only the VISIBLE state is ever set, so in each mode the other button keeps whatever
            // visibility the layout gives it.
            if(!editMode){
                detailButton.setVisibility(View.VISIBLE);
                nameLayout.setOnClickListener(new OnClickNoDuplicateListener() {
                    @Override
                    public void onSingleClick(View v) {
                        SmallGroupDetailFragment detailFragment = new SmallGroupDetailFragment();
                        detailFragment.setGroupData(c, presenter);
                        BaseFragmentActivity.addStatic((FragmentActivity)context, detailFragment);
                    }
                });
            }else{
                deleteButton.setVisibility(View.VISIBLE);
                deleteButton.setOnClickListener(new OnClickNoDuplicateListener() {
                    @Override
                    public void onSingleClick(View v) {
                        AlertDialogHelper dlg = new AlertDialogHelper(context);

                        // Picks between two message resources by whether c.members is empty; in
                        // both cases the delete button calls deleteGroup.
                        if(c.members.size() > 0){
                            dlg.setMessageRes(R.string.grouping_delete_group_alert_message);
                        }else{
                            dlg.setMessageRes(R.string.grouping_delete_group_alert_message_notexist_member);
                        }
                        dlg.addButtonByResId(R.string.common_dialog_cancel, null);
                        dlg.addButtonByResId(R.string.alertdlg_dlelte, new OnClickNoDuplicateListener() {

                            @Override
                            public void onSingleClick(View view) {
                                // Deletion is by c.index, the group's index within the presenter.
                                presenter.deleteGroup(c.index);
                            }

                        });
                        dlg.show();
                    }
                });
            }
        }

    }


}
