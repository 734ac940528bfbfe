/*
 * Supplies the rows of the small-group progress list: row 0 stands for the main session and every
 * later row for one sub group. Each getView binds a recycled ProgressViewHolder and chooses
 * buttons by whether GroupSessionHandler reports a group call; outside one, it also uses the
 * actionFlags bits from setData. Clicks go to the presenter to create a group, open the detail
 * fragment, open the GroupMenuListener menu, or join a group. Joining shows a shared progress
 * dialog, closes the host view through the callback, then calls joinGroup. The participant strip
 * can fold to at most two lines or unfold to fit all members.
 */
package com.skt.prod.together.group.smallgroup;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.base.activity.BaseFragmentActivity;

import com.google.android.flexbox.FlexboxLayoutManager;
import com.skt.prod.together.R;
import com.skt.prod.together.group.GroupSessionHandler;
import com.skt.prod.together.utils.AndroidUtils;
import com.skt.prod.together.utils.OnClickNoDuplicateListener;
import com.skt.trtc.session.Participant;
import com.skt.trtc.session.SmallGroupManager.SplitGroup;
import com.skt.trtc.session.SmallGroupManager.SubGroup;

import java.util.ArrayList;

public class SmallGroupProgressAdapter extends BaseAdapter {

    /**
     * Presenter shared with GroupMenuListener, which reads this field and context directly.
     */
    final SmallGroupPresenter provider;
    final Context context;

    /**
     * Created on the first join tap and reused for later ones; its message and dismiss listener
     * are reset on every tap.
     */
    private SmallGroupProgressDialog movingDialog;
    private SmallGroupProgressView callback;
    private ArrayList<SubGroup> groups;
    /**
     * Bit value 1 shows the join button on sub-group rows and bit value 2 on the main row, only
     * when no group call is running. It is set by setData and is 0 until then.
     */
    private int actionFlags = 0;

    /**
     * Context comes from the view. The assign and menu actions cast it to FragmentActivity, so
     * it must be one.
     */
    SmallGroupProgressAdapter(SmallGroupProgressView progressView, ArrayList<SubGroup> groups, SmallGroupPresenter provider) {
        this.context = progressView.getContext();
        this.callback = progressView;
        this.provider = provider;
        this.groups = groups;
    }

    @Override
    public SubGroup getItem(int position) {
        return groups.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getCount() {
        return groups.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so every visibility, background and listener below is set on each
        // bind rather than only at inflation.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.small_group_progress_list_item, null);
            ProgressViewHolder holder = new ProgressViewHolder(convertView);
            convertView.setTag(holder);
        }

        ProgressViewHolder holder = (ProgressViewHolder) convertView.getTag();

        final SubGroup subGroup = getItem(position);

        // A null group leaves a recycled view showing its previous contents.
        if (subGroup == null) {
            return convertView;
        }

        holder.infoLayout.setVisibility(View.GONE);
        holder.backgroundLayout.setVisibility(View.VISIBLE);

        String name = subGroup.name;
        int groupCount = 0;
        // Row 0 is the main session: its name comes from resources instead of the group, and its
        // info title counts every other row. For example, a getCount() of 4 shows "(3)".
        if (position == 0) {
            // session
            name = context.getString(R.string.grouping_mainsession);
            holder.backgroundLayout.setBackground(context.getDrawable(R.drawable.rounded_border_small_group_progress_list_item_unassigned));
            holder.infoLayout.setVisibility(View.VISIBLE);
            holder.infoTitle.setText(context.getString(R.string.group) + " (" + (getCount() - 1) + ")");

            holder.createLayout.setVisibility(View.GONE);

            // small group 추가하기 버튼
            if (GroupSessionHandler.getInstance().isGroupCall()) {
                final int groupSize = groups.size();
                // groups includes the main-session row, hence the + 1. The button dims and
                // disables once the sub groups reach maxGroupSize.
                if (groupSize >= SmallGroupDataManager.maxGroupSize + 1) {
                    // 최대 small group 개수 초과 -> 버튼 비활성화
                    holder.createLayout.setVisibility(View.VISIBLE);
                    holder.createLayout.setAlpha(0.2f);
                    holder.createLayout.setEnabled(false);
                } else {
                    holder.createLayout.setVisibility(View.VISIBLE);
                    holder.createLayout.setAlpha(1.0f);
                    holder.createLayout.setEnabled(true);

                    holder.createLayout.setOnClickListener(new OnClickNoDuplicateListener() {
                        @Override
                        public void onSingleClick(View v) {
                            // groupSize is captured at bind, so this check sees the list size from
                            // the last getView, not later changes.
                            if (groupSize >= SmallGroupDataManager.maxGroupSize + 1) {
                                return;
                            }
                            // small group 추가
                            SplitGroup splitGroup = new SplitGroup();
                            // The new group is sent to pushMemberList as a one-element list with
                            // only a default name set.
                            splitGroup.name = SmallGroupDataManager.createDefaultGroupName();
                            ArrayList<SplitGroup> splitGroups = new ArrayList<>();
                            splitGroups.add(splitGroup);
                            provider.pushMemberList(splitGroups);
                        }
                    });
                }
            }

            groupCount = 0;
            // The main row counts only members in the CONNECTED state, while sub-group rows count
            // members whose extra data is not "Leave".
            for (int i = 0; i < subGroup.members.size(); i++) {
                Participant participant = subGroup.members.get(i);
                if (participant.getState().equals(Participant.ParticipantState.CONNECTED)) {
                    // connected
                    groupCount++;
                }
            }

        } else {
            holder.backgroundLayout.setBackground(context.getDrawable(R.drawable.rounded_border_small_group_progress_list_item));

            for (int i = 0; i < subGroup.members.size(); i++) {
                Participant participant = subGroup.members.get(i);
                if (!participant.getExtraData().equals("Leave")) {
                    groupCount++;
                }
            }
        }
        holder.nameText.setText(name);
        // The last argument tells the participant adapter whether this row's group is the
        // presenter's current session.
        holder.participantAdapter.setData(subGroup, holder.participantList.getWidth(), provider.getSessionKey().equals(subGroup.id));
        holder.memberSizeText.setText(context.getString(R.string.group_fragment_list_item_item_group_size, groupCount));


        // Outside a group call only the join button can appear, and only when the matching
        // actionFlags bit is set. For example, flag 3 shows it on every row, while flag 1 shows it
        // only on sub-group rows.
        if (!GroupSessionHandler.getInstance().isGroupCall()) {
            holder.moreMenuButton.setVisibility(View.GONE);
            holder.assignButton.setVisibility(View.GONE);
            holder.joinButton.setVisibility(View.GONE);

            if (position == 0) {
                    if((actionFlags & 2) > 0 ) {
                        holder.joinButton.setVisibility(View.VISIBLE);
                        holder.joinButton.setEnabled(!provider.getSessionKey().equals(""));
                    }
            } else {
                if ((actionFlags & 1) > 0) {
                    holder.joinButton.setVisibility(View.VISIBLE);
                    // Join is disabled on the row whose id equals the presenter's session key, the
                    // same rule used during a group call.
                    holder.joinButton.setEnabled(!provider.getSessionKey().equals(subGroup.id));
                }
            }
        } else {
            // During a group call the main row gets the assign button and sub-group rows get the
            // more menu; both get the join button.
            holder.moreMenuButton.setVisibility(View.GONE);
            holder.assignButton.setVisibility(View.GONE);
            if (position == 0) {
                holder.assignButton.setVisibility(View.VISIBLE);
                holder.assignButton.setOnClickListener(new OnClickNoDuplicateListener() {
                    @Override
                    public void onSingleClick(View v) {
                        SmallGroupProgressDetailFragment detailFragment = new SmallGroupProgressDetailFragment();
                        detailFragment.initGroup(subGroup, provider, SmallGroupProgressDetailFragment.DetailMode.EDIT);
                        BaseFragmentActivity.addStatic((FragmentActivity) context, detailFragment);
                    }
                });

                holder.joinButton.setVisibility(View.VISIBLE);
                holder.joinButton.setEnabled(!provider.getSessionKey().equals(""));
            } else {

                // small group 메뉴
                holder.moreMenuButton.setVisibility(View.VISIBLE);
                holder.moreMenuButton.setOnClickListener(new GroupMenuListener(SmallGroupProgressAdapter.this, subGroup));

                holder.joinButton.setVisibility(View.VISIBLE);
                holder.joinButton.setEnabled(!provider.getSessionKey().equals(subGroup.id));
            }
        }

        // The join listener is attached on every row, even where the button stays hidden.
        holder.joinButton.setOnClickListener(new OnClickNoDuplicateListener() {
            @Override
            public void onSingleClick(View view) {

                if (movingDialog == null) {
                    movingDialog = new SmallGroupProgressDialog(context);
                }
                // The message and dismiss listener are reset on each tap so the shared dialog
                // names the group that was tapped. The toast appears only when the dialog is
                // dismissed.
                movingDialog.setMessage(context.getString(R.string.grouping_moving_smallgroup, subGroup.name));

                movingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        AndroidUtils.showShortToast(context, context.getString(R.string.grouping_moved_smallgroup, subGroup.name));
                    }
                });
                movingDialog.show();
                callback.closeView();
                provider.joinGroup(subGroup.id);
            }
        });

        holder.stateMoreLayout.setVisibility(View.GONE);

        // The fold toggle appears only when the participant adapter reports overflow. It is hidden
        // first, so a recycled row without overflow loses it.
        if (holder.participantAdapter.hasOverflow()) {
            holder.stateMoreLayout.setVisibility(View.VISIBLE);

            holder.stateMoreLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passing the current isShowAll flips the state: showing all leads to the
                    // folded branch, and folded leads to the unfolded one.
                    toggleExpanded(holder, subGroup, holder.participantAdapter.isShowAll());
                }
            });
        }

        // Passing the negation re-applies the adapter's current state instead of flipping it, so
        // heights and labels match after each rebind.
        toggleExpanded(holder, subGroup, !holder.participantAdapter.isShowAll());

        return convertView;
    }

    /**
     * Folded height is capped at two lines. No members hide the list with height 0; for example, 3
     * members give 24dp while 6 or 20 give 48dp.
     */
    private void resizeParticipantList(ProgressViewHolder holder, int participantSize) {
        holder.participantList.setVisibility(View.GONE);

        int height = 0;

        if (participantSize > 0) {
            holder.participantList.setVisibility(View.VISIBLE);
            /*
             * 24dp = 한줄
             * 48dp = 두줄
             * 하나의 줄에서 최대 4명 까지 넣을 수 있음
             */
            height += AndroidUtils.dpToPx(24.0f);
        }

        if (participantSize > 4) {
            height += AndroidUtils.dpToPx(24.0f);
        }

        ViewGroup.LayoutParams params = holder.participantList.getLayoutParams();
        params.height = height;
        holder.participantList.setLayoutParams(params);

    }

    /**
     * isExpanded true selects the folded layout: showAll off, at most two lines, and the show-more
     * label. false turns showAll on and sizes the list to fit every member's line.
     */
    private void toggleExpanded(ProgressViewHolder holder, SubGroup subGroup, boolean isExpanded) {
        if (isExpanded) {
            holder.participantAdapter.setShowAll(false);
            resizeParticipantList(holder, subGroup.members.size());
            holder.stateMoreImage.setImageResource(R.drawable.btn_groupcall_arrow_up_list_open);
            holder.stateMoreText.setText(R.string.show_more);
        } else {
            holder.participantAdapter.setShowAll(true);
            ViewGroup.LayoutParams params = holder.participantList.getLayoutParams();
            // For example, 9 members need 3 lines (72dp). 8 members get 2 lines (48dp).
            int line = (subGroup.members.size() + 3) / 4;
            params.height = AndroidUtils.dpToPx(24 * line);
            holder.participantList.setLayoutParams(params);
            holder.stateMoreImage.setImageResource(R.drawable.btn_groupcall_arrow_down_list_close);
            holder.stateMoreText.setText(R.string.fold);
        }
    }

    /**
     * Replaces the group list and actionFlags together, then triggers a rebind of the visible
     * rows.
     */
    public void setData(int flag, ArrayList<SubGroup> groups) {
        this.groups = groups;
        this.actionFlags = flag;
        notifyDataSetChanged();
    }

    /**
     * Each row gets its own participant RecyclerView with a flexbox layout manager and a new
     * RemoteParticipantAdapter, kept with the row through view recycling.
     */
    private static class ProgressViewHolder {
        private LinearLayout backgroundLayout;
        private TextView nameText;
        private FlexboxLayoutManager layoutManager;
        private RecyclerView participantList;
        private RemoteParticipantAdapter participantAdapter;
        private TextView memberSizeText;
        private LinearLayout assignButton, joinButton, moreMenuButton;
        private LinearLayout infoLayout;
        private TextView infoTitle;
        private LinearLayout createLayout;
        private LinearLayout stateMoreLayout;
        private ImageView stateMoreImage;
        private TextView stateMoreText;

        ProgressViewHolder(View itemView) {
            backgroundLayout = (LinearLayout) itemView.findViewById(R.id.layoutBackground);
            nameText = (TextView) itemView.findViewById(R.id.textViewSmallGroupName);
            layoutManager = new FlexboxLayoutManager(backgroundLayout.getContext());
            layoutManager.setFlexDirection(0);
            layoutManager.setJustifyContent(0);
            participantList = (RecyclerView) itemView.findViewById(R.id.smallgroup_participant_info);
            participantList.setLayoutManager(layoutManager);
            participantAdapter = new RemoteParticipantAdapter(backgroundLayout.getContext());
            participantList.setAdapter(participantAdapter);
            memberSizeText = (TextView) itemView.findViewById(R.id.text_member_size);
            assignButton = (LinearLayout) itemView.findViewById(R.id.bt_assign_member);
            joinButton = (LinearLayout) itemView.findViewById(R.id.bt_join_smallgroup);
            moreMenuButton = (LinearLayout) itemView.findViewById(R.id.bt_small_more_menu);
            infoLayout = (LinearLayout) itemView.findViewById(R.id.ll_smallgroup_info);
            infoTitle = (TextView) itemView.findViewById(R.id.tv_smallgroup_info_title);
            createLayout = (LinearLayout) itemView.findViewById(R.id.ll_create_smallgroup);
            stateMoreLayout = (LinearLayout) itemView.findViewById(R.id.smallgroup_state_more);
            stateMoreImage = (ImageView) itemView.findViewById(R.id.smallgroup_state_more_image);
            stateMoreText = (TextView) itemView.findViewById(R.id.smallgroup_state_more_text);
        }
    }
}
