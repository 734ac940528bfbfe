/*
 * Lets the user pick who chat messages in a group session go to. loadRecipients builds a flat list
 * of headers, the send-to-all entry and one entry for each other participant, and RecipientAdapter
 * renders that list, reusing a row only when its tag holds the matching holder. Tapping an entry
 * stores its id as the private chat recipient on GroupSessionHandler and notifies the activity.
 * While the view exists, the list is rebuilt on every participant state change.
 */
package app.groupcall.view;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.skt.prod.together.R;
import com.skt.prod.together.activity.view.BaseFragment;
import com.skt.prod.together.group.GroupSessionHandler;
import com.skt.prod.together.group.ContactNameResolver;
import com.skt.prod.together.service.AuthManager;
import com.skt.prod.together.utils.AndroidUtils;
import com.skt.prod.together.utils.OnClickNoDuplicateListener;
import com.skt.trtc.session.GroupSession;
import com.skt.trtc.session.Participant;

import java.util.ArrayList;
import java.util.List;

public class RecipientSelectorFragment extends BaseFragment {
    /**
     * Chooses the layout and holder for an entry; TO_ALL shares the participant layout and holder.
     */
    enum ItemType {
        HEADER,
        TO_ALL,
        PARTICIPANT
    }

    /**
     * For headers and the to-all entry, id is null.
     */
    private static class RecipientItem {
        ItemType type;
        String name;
        String id;

        RecipientItem(ItemType type, String name, String id, String status) {
            this.type = type;
            this.name = name;
            this.id = id;
        }
    }

    interface RecipientBinder {
        void bind(RecipientItem item);
    }

    private class HeaderViewHolder implements RecipientBinder {
        TextView titleView;

        public HeaderViewHolder(View view) {
            titleView = view.findViewById(R.id.textViewTitle);
        }

        @Override
        public void bind(final RecipientItem item) {
            titleView.setText(item.name);
        }
    }

    private class ParticipantViewHolder implements RecipientBinder {
        TextView nameView;
        ImageView checkIcon;

        LinearLayout rootLayout;

        public ParticipantViewHolder(View view) {
            nameView = view.findViewById(R.id.textViewDisplayName);
            checkIcon = view.findViewById(R.id.imageViewIsChecked);
            rootLayout = view.findViewById(R.id.layoutRoot);
        }

        @Override
        public void bind(final RecipientItem item) {
            // display name
            nameView.setText(item.name);

            String recipientId = GroupSessionHandler.getInstance().getPrivateChatRecipient();
            // The check mark shows when the stored recipient equals this item's id. For the to-all
            // entry, whose id is null, it shows when no recipient is stored, because
            // TextUtils.equals treats two nulls as equal.
            checkIcon.setVisibility(TextUtils.equals(recipientId, item.id) ? View.VISIBLE : View.INVISIBLE);
            // Every bind sets a new listener, so a recycled row acts on the item it now shows.
            // Tapping the to-all entry stores a null id.
            rootLayout.setOnClickListener(new OnClickNoDuplicateListener() {
                @Override
                public void onSingleClick(View view) {
                    GroupSessionHandler.getInstance().setPrivateChatRecipient(item.id);
                    notifyActivity();
                }
            });
        }
    }

    private class RecipientAdapter extends BaseAdapter {
        /**
         * A recycled view is reused only when its holder fits: headers need a HeaderViewHolder,
         * while TO_ALL and PARTICIPANT both need a ParticipantViewHolder. getViewTypeCount is not
         * overridden, so the list can hand back a row of either kind.
         */
        private boolean matchesViewType(View view, ItemType type) {
            if (view == null) {
                return false;
            }
            if (type == ItemType.HEADER) {
                return view.getTag() instanceof HeaderViewHolder;
            }
            return view.getTag() instanceof ParticipantViewHolder;
        }

        @Override
        public RecipientItem getItem(int position) {
            return items.get(position);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids shift whenever the list is rebuilt.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            View currentView;
            RecipientBinder holder;

            RecipientItem item = getItem(position);
            if (matchesViewType(view, item.type)) {
                currentView = view;
                holder = (RecipientBinder)view.getTag();
            } else {
                if (item.type == ItemType.HEADER) {
                    currentView = LayoutInflater.from(getContext()).inflate(R.layout.chat_recipient_list_title, parent, false);
                    holder = new HeaderViewHolder(currentView);
                    currentView.setTag(holder);
                } else {
                    currentView = LayoutInflater.from(getContext()).inflate(R.layout.chat_recipient_list_participant, parent, false);
                    holder = new ParticipantViewHolder(currentView);
                    currentView.setTag(holder);
                }
            }

            holder.bind(item);
            return currentView;
        }
    }

    private final ArrayList<RecipientItem> items = new ArrayList<>();

    private final RecipientAdapter adapter = new RecipientAdapter();

    /**
     * Rebuilds items in a fixed order: the open header, the to-all entry, then the whisper header
     * and the participants who pass the filters, in sorted order. For participants me, A and B
     * this gives header, to-all, whisper header, A, B; if only me is present, just the first two
     * entries remain.
     */
    private void loadRecipients() {
        items.clear();

        items.add(new RecipientItem(ItemType.HEADER, getString(R.string.open), null, null));

        // to all
        items.add(new RecipientItem(ItemType.TO_ALL, getString(R.string.to_all), null, null));

        // The active session is dereferenced without a null check, so one must exist.
        GroupSession session = GroupSessionHandler.getInstance().getActiveSession();

        List<Participant> participants;
        // outside a sub group the whole session's participants are listed
        if (session.getSmallGroupManagerInterface().getCurrentGroupId().isEmpty()) {
            participants = GroupSessionHandler.getInstance().getParticipants(false);
        } else {
            participants = session.getSmallGroupManagerInterface().getCurrentSubGroupMembers();
        }

        if (participants != null && participants.size() > 0) {
            // The sort runs before the current user and departed members are filtered out.
            AndroidUtils.sortParticipants(participants);

            boolean hasAdded = false;
            // Repeats the isEmpty test above, so bAllParticipants is true exactly when the whole
            // session's list was taken.
            boolean bAllParticipants = session.getSmallGroupManagerInterface().getCurrentGroupId().equals("");
            for (Participant participant : participants) {
                // 나 자신 제외
                if (participant.getUserId().equals(AuthManager.getInstance().getUserId())) {
                    continue;
                }

                // Inside a sub group, members whose extra data is "Leave" are skipped; in the
                // whole-session list they stay.
                if (!bAllParticipants && participant.getExtraData().equals("Leave")) {
                    continue;
                }

                // header add
                if (!hasAdded) {
                    // Added lazily, so the whisper header appears only if at least one participant
                    // passes the filters.
                    items.add(new RecipientItem(ItemType.HEADER, getString(R.string.whisper), null, null));
                    hasAdded=true;
                }

                items.add(new RecipientItem(ItemType.PARTICIPANT, ContactNameResolver.getInstance().getDisplayName(participant), participant.getUserId(), participant.getExtraData()));
            }
        }

        // Redraws after every rebuild, including one that adds only the first two entries.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onInitView() {
    }

    /**
     * The first load runs here, and afterwards the state listener keeps the list current.
     * onDestroyView removes that listener, so each initView needs its matching onDestroyView.
     */
    @Override
    public void initView() {
        super.initView();
        ListView listView = rootView.findViewById(R.id.listViewParticipantList);
        listView.setAdapter(adapter);
        loadRecipients();

        GroupSessionHandler.getInstance().addParticipantStateListener(sessionListener);
    }

    @Override
    public void onRightClick(View view) {
    }

    @Override
    public void initTitle() {
        setTitleText(getString(R.string.recipient));
    }

    @Override
    public void onClick2(View v) {
        notifyActivity();
    }

    @Override
    public void initBackButton() {
        setBackImage(R.drawable.btn_groupcall_close_selector);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setContentViewLayout(R.layout.chat_recipient_selector_fragment);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        GroupSessionHandler.getInstance().removeParticipantStateListener(sessionListener);
    }

    /**
     * Any participant state change, whatever the participant or state, triggers a full rebuild.
     */
    private final GroupSessionHandler.ParticipantStateListener sessionListener = (participant, state) ->
        // reload
        loadRecipients();
}
