/*
 * Lists participants for the small-group detail screen and lets the user mark them with checkboxes
 * that write into the presenter's pending-member list. The item list is rebuilt from the presenter
 * on each getCount and getItem call, with nothing cached, so it follows presenter state as of that
 * call. In ADD mode it shows unassigned members as a flat list. When there are none, it shows
 * every other non-empty sub group as a header followed by its members, drawn as top, middle,
 * bottom or single cells. Other modes list the members of this adapter's group. The current user
 * is left out of the grouped and group lists, and setMode switches mode and refreshes.
 */
package com.skt.prod.together.group.smallgroup;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.contact.chosung.ui.ContactListAdapterUtils;

import com.skt.prod.together.R;
import com.skt.prod.together.contact.provider.ContactDbManager;
import com.skt.prod.together.contact.provider.data.ContactEntry;
import com.skt.prod.together.group.smallgroup.SmallGroupProgressDetailFragment.DetailMode;
import com.skt.prod.together.service.AuthManager;
import com.skt.prod.together.utils.ProfileImages;
import com.skt.trtc.TrtcLog;
import com.skt.trtc.session.Participant;
import com.skt.trtc.session.SmallGroupManager.SubGroup;
import com.skt.trtc.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link ListView}에서 사용될 아답터입니다.
 */
public class SmallGroupProgressParticipantAdapter extends BaseAdapter {


    /**
     * Holds the row's views; it is an inner class so bind can read the adapter's mode and
     * provider.
     */
    private class ParticipantViewHolder {
        private LinearLayout headerLayout;
        private TextView headerText;
        private TextView headerCountText;
        private LinearLayout contentLayout;
        private LinearLayout contentPaddingLayout;
        private LinearLayout contactLayout;
        private CheckBox checkBox;
        private ImageView thumbNail;
        private TextView displayName;
        private TextView phoneNumber;
        private TextView displayNameCount;
        private LinearLayout divideLayout;

        /**
         * Hides all optional parts first because rows are recycled, then shows those the item type
         * needs. Type 1 is a header only, and 0 adds a divider and the plain selector. Types 2 and
         * 3 add divider and padding with top and middle art. Types 4 and 5 add padding only, with
         * bottom and single art.
         */
        public void bind(ParticipantItem item) {
            headerLayout.setVisibility(View.GONE);
            contentLayout.setVisibility(View.GONE);
            contentPaddingLayout.setVisibility(View.GONE);
            divideLayout.setVisibility(View.GONE);

            if (item.type == 1) {
                headerLayout.setVisibility(View.VISIBLE);
                headerText.setText(item.title);
                headerCountText.setText(item.countLabel);
            } else {
                contentLayout.setVisibility(View.VISIBLE);
                if(item.type == 0) {
                    divideLayout.setVisibility(View.VISIBLE);
                    contentLayout.setBackground(ContextCompat.getDrawable(contentLayout.getContext(), R.drawable.contact_list_contact_selector));
                } else if (item.type == 3) {
                    divideLayout.setVisibility(View.VISIBLE);
                    contentPaddingLayout.setVisibility(View.VISIBLE);
                    contentLayout.setBackground(ContextCompat.getDrawable(contentLayout.getContext(), R.drawable.img_groupcall_module_list_middle));
                } else if (item.type == 2) {
                    divideLayout.setVisibility(View.VISIBLE);
                    contentPaddingLayout.setVisibility(View.VISIBLE);
                    contentLayout.setBackground(ContextCompat.getDrawable(contentLayout.getContext(), R.drawable.img_groupcall_module_list_top));
                } else if(item.type == 4) {
                    contentPaddingLayout.setVisibility(View.VISIBLE);
                    contentLayout.setBackground(ContextCompat.getDrawable(contentLayout.getContext(), R.drawable.img_groupcall_module_list_bottom));
                } else if (item.type == 5) {
                    contentPaddingLayout.setVisibility(View.VISIBLE);
                    contentLayout.setBackground(ContextCompat.getDrawable(contentLayout.getContext(), R.drawable.img_groupcall_module_list_single));
                }

                // Looks up the contact by participant user id. When none is found, the default
                // image is shown and bindContactView receives null.
                ContactEntry entry = ContactDbManager.getInstance().resolveContactByUid(item.participant.getUserId());
                if (entry != null)
                    ProfileImages.setContactImage(thumbNail, entry);
                else
                    ProfileImages.setDefaultImage(thumbNail);

                ContactListAdapterUtils.bindContactView(entry, displayName, phoneNumber);
                displayNameCount.setVisibility(View.GONE);

                /*
                 * 모드에 따라서 참여자 선택 체크박스를 표시합니다.
                 * */
                if(mode != SmallGroupProgressDetailFragment.DetailMode.NONE) {
                    checkBox.setTag(entry);
                    checkBox.setVisibility(View.VISIBLE);

                    // Outside NONE mode the box is ticked when any pending member has the same
                    // user id, so checks survive recycling and rebuilds. For example, pending {u1,
                    // u3} ticks the rows for u1 and u3 only.
                    ArrayList<Participant> pendingMembers = provider.getPendingMembers();
                    boolean checked = false;
                    String partiUserId = item.participant.getUserId();
                    for(Participant pendingItem : pendingMembers) {
                        if(pendingItem.getUserId().equals(partiUserId)) {
                            checked = true;
                            break;
                        }
                    }
                    checkBox.setChecked(checked);

                    // The listener captures this bind's item, and isChecked here is the state
                    // after the click. Ticking adds that participant and unticking removes it.
                    checkBox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            CheckBox checkBox = (CheckBox)v;
                            ContactEntry entry = (ContactEntry)v.getTag();

                            if(checkBox.isChecked()) {
                                provider.addPendingMember(item.participant);
                            } else {
                                provider.removePendingMember(item.participant);
                            }
                        }
                    });

                    // Tapping anywhere on the contact row forwards to the checkbox, which toggles
                    // it and runs the listener above.
                    contactLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            checkBox.performClick();
                        }
                    });
                } else {
                    checkBox.setVisibility(View.GONE);
                    // Clearing the listener keeps a recycled row from carrying a tap handler from
                    // an earlier selectable mode.
                    contactLayout.setOnClickListener(null);
                }
            }
        }

        /**
         * Fills and returns a new holder, leaving the instance it is called on empty; getView
         * calls it on a throwaway instance.
         */
        public ParticipantViewHolder findViews(View view) {
            ParticipantViewHolder holder = new ParticipantViewHolder();

            holder.headerLayout = (LinearLayout) view.findViewById(R.id.layout_header);
            holder.headerText = (TextView) view.findViewById(R.id.layout_header_text);
            holder.headerCountText = (TextView) view.findViewById(R.id.layout_header_text_cnt);
            holder.contentLayout = (LinearLayout) view.findViewById(R.id.layout_content);
            holder.contentPaddingLayout = (LinearLayout) view.findViewById(R.id.layout_content_padding);
            holder.contactLayout = (LinearLayout) view.findViewById(R.id.layout_contact);
            holder.checkBox = (CheckBox) view.findViewById(R.id.contact_checkbox);
            holder.thumbNail = (ImageView) view.findViewById(R.id.contact_thumb_nail);
            holder.displayName = (TextView) view.findViewById(R.id.contact_display_name);
            holder.phoneNumber = (TextView) view.findViewById(R.id.contact_display_phone_number);
            holder.displayNameCount = (TextView) view.findViewById(R.id.contact_display_name_count);
            holder.divideLayout = (LinearLayout) view.findViewById(R.id.layout_content_divide);

            return holder;
        }
    }

    /**
     * Id of the group this detail screen is about. It is listed in NONE and EDIT modes and skipped
     * when ADD mode lists other groups.
     */
    private final String groupId;
    private final LayoutInflater inflater;
    private final SmallGroupPresenter provider;

    /**
     * Starts at NONE, which hides checkboxes.
     */
    private DetailMode mode = DetailMode.NONE;

    public SmallGroupProgressParticipantAdapter(String groupId, LayoutInflater inflater, SmallGroupPresenter presenter) {
        this.groupId = groupId;
        this.inflater = inflater;
        this.provider = presenter;
    }

    /**
     * One row: headers carry title and countLabel with no participant, and member rows carry a
     * participant.
     */
    class ParticipantItem {
        int type = 0; // 0 : participant , 1 : session title , 2 : top participant, 3 : middle participant, 4 : bottom participant, 5 : single participant
        String title = null;
        String countLabel = null;
        Participant participant;

        ParticipantItem(int type, String title, String countLabel, Participant participant) {
            this.type = type;
            this.title = title;
            this.countLabel = countLabel;
            this.participant = participant;
        }
    }

    /**
     * 데이터 아이템을 만드는 함수입니다.
     *
     * @return 만들어진 아이템의 리스트
     */
    private List<ParticipantItem> buildItems() {
        ArrayList<ParticipantItem> items = new ArrayList<>();
        // The signed-in user's id, used to drop the current user from the grouped and group lists.
        String userId = AuthManager.getInstance().getUserId();
        if(mode == DetailMode.ADD) {

            // Unassigned members take priority. When there are any, only they are shown, as plain
            // type 0 rows, and the sub-group listing is skipped.
            if (mode == DetailMode.ADD && provider.getUnassignedMembers().size() > 0) {
                for (Participant participant : provider.getUnassignedMembers())
                    items.add(new ParticipantItem(0, "", null, participant));
            } else {
                for(SubGroup subGroup : provider.getSubGroups()) {
                    if (!subGroup.id.equals(groupId) && subGroup.members.size() > 0) {
                        // A one-member group holding only the current user adds nothing, so
                        // neither a header nor an empty section appears.
                        if (subGroup.members.size() == 1) {
                            if (subGroup.members.get(0).getUserId().equals(userId)) {
                                continue;
                            } else {
                                items.add(new ParticipantItem(1, subGroup.name, "(" + 1 + ")",null));
                                items.add(new ParticipantItem(5, null, null, subGroup.members.get(0)));
                            }
                        }
                        // 참여자가 두명인 경우
                        else if (subGroup.members.size() == 2) {
                            // With the current user as one of two members, the header reads (1)
                            // and the other member becomes a single cell. Otherwise the header
                            // reads (2), followed by a top cell and a bottom cell.
                            if (subGroup.members.get(0).getUserId().equals(userId) || subGroup.members.get(1).getUserId().equals(userId)) {
                                items.add(new ParticipantItem(1, subGroup.name, "(" + 1 + ")",null));
                                if (subGroup.members.get(0).getUserId().equals(userId)) {
                                    items.add(new ParticipantItem(5, null, null, subGroup.members.get(1)));
                                } else {
                                    items.add(new ParticipantItem(5, null, null, subGroup.members.get(0)));
                                }
                            } else {
                                items.add(new ParticipantItem(1, subGroup.name, "(" + 2 + ")",null));
                                items.add(new ParticipantItem(2, null, null, subGroup.members.get(0)));
                                items.add(new ParticipantItem(4, null, null, subGroup.members.get(1)));
                            }

                        } else {
                            int participantCnt = subGroup.members.size();
                            // The header count drops the current user only when this group is the
                            // presenter's session. In any other group the user still counts,
                            // though the user is skipped as a row.
                            if(subGroup.id.equals(provider.getSessionKey())) {
                                for (Participant participant : subGroup.members) {
                                    if (participant.getUserId().equals(userId)) {
                                        participantCnt--;
                                    }
                                }
                            }

                            items.add(new ParticipantItem(1, subGroup.name, "(" + participantCnt + ")",null));
                            int index = 0;

                            // Trace for [A, me, B, C]: index stays 0 and A is top, the loop skips
                            // me and adds B as middle, and C is bottom. For [me, A, B], index
                            // moves to 1: A is top, the loop ends at once, and B is bottom.
                            if (subGroup.members.get(index).getUserId().equals(userId)) {
                                index++;
                            }
                            items.add(new ParticipantItem(2, null, null, subGroup.members.get(index++)));
                            // The loop stops before the last member, which is handled below to
                            // decide between adding a bottom cell and retyping the previous one.
                            for (; index < subGroup.members.size() - 1; index++) {
                                if (!subGroup.members.get(index).getUserId().equals(userId)) {
                                    items.add(new ParticipantItem(3, null, null, subGroup.members.get(index)));
                                }
                            }
                            // When the current user is last, the previous cell is retyped as
                            // bottom instead. For example, [A, B, me] yields A as top and B as
                            // bottom.
                            if (subGroup.members.get(index).getUserId().equals(userId)) {
                                /*
                                 * 마지막 멤버가 내 자신이라면..
                                 * */
                                items.get(items.size() - 1).type = 4;
                            } else {
                                items.add(new ParticipantItem(4, null, null, subGroup.members.get(index)));
                            }
                        }
                    }
                }

            }

        } else {
            // default, edit mode
            SubGroup subGroup = provider.findSubGroup(groupId);
            // An id with no matching sub group yields an empty list.
            if(subGroup != null) {
                for(Participant participant : subGroup.members) {
                    if(!participant.getUserId().equals(userId))
                        items.add(new ParticipantItem(0, null, null, participant));
                }
            }
        }

        return items;
    }

    /**
     * 지정된 포지션의 아이템을 반환합니다.
     *
     * @return 아이템
     */
    @Override
    public ParticipantItem getItem(int position) {
        // Rebuilds the whole list for each position, so getCount and getItem agree only while
        // presenter data stays unchanged between calls.
        final List<ParticipantItem> items = buildItems();
        return items.get(position);
    }

    void setMode(DetailMode mode) {
        TrtcLog.debug("ParticipantListAdapter", "mode: " + mode);
        // Hands assertCondition whether the mode actually changes; the condition is false when the
        // current mode is set again.
        CommonUtils.assertCondition(this.mode != mode);

        this.mode = mode;
        // A refresh is needed because buildItems and bind both read mode.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return buildItems().size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The holder kept in the view tag is reused for recycled views, and bind resets every part
        // it touches.
        ParticipantViewHolder holder = null;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.small_group_detail_fragment_item, null);
            holder = new ParticipantViewHolder().findViews(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ParticipantViewHolder) convertView.getTag();
        }

        holder.bind(getItem(position));

        return convertView;
    }

}
