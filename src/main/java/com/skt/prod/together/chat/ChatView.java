/*
 * A chat panel built from a ChatListView and a ChatInputView. After inflation it wires the list,
 * the recipient header and the input bar. Sent text goes to the presenter: to one user when a
 * private recipient is set, to a subgroup's or the whole group's member ids, or with a null
 * recipient when no member list is found. The header shows GroupSessionHandler's private recipient
 * and is rebuilt by refreshParticipant(). The draft text is stored in the presenter when the view
 * detaches and put back when a presenter is set.
 */
package com.skt.prod.together.chat;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import app.base.activity.BaseFragmentActivity;
import app.groupcall.view.RecipientSelectorFragment;
import com.skt.prod.together.R;
import com.skt.prod.together.group.GroupSessionHandler;
import com.skt.prod.together.group.GroupSessionPresenter;
import com.skt.prod.together.group.ContactNameResolver;
import com.skt.prod.together.utils.OnClickNoDuplicateListener;
import com.skt.trtc.TrtcLog;
import com.skt.trtc.session.GroupSession;
import com.skt.trtc.session.Participant;
import com.skt.trtc.session.SmallGroupManager;

import java.util.ArrayList;

public class ChatView extends LinearLayout {

    private ListAdapter adapter;
    private ChatListView chatList;
    private ChatInputView inputView;
    private GroupSessionPresenter presenter;
    private ImageView whisperIcon;
    private TextView openLabel;
    private TextView nameLabel;
    private TextView postfixLabel;

    /**
     * User id of the private-chat recipient, copied from GroupSessionHandler; null or empty means
     * the message goes to everyone.
     */
    private String selectedParticipant;

    // region Constructor.
    public ChatView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    // endregion Constructor.

    // region Private Method.
    private void setupInput() {

        inputView = (ChatInputView) findViewById(R.id.chatInputView);
        inputView.setType(ChatInputView.InputMode.Chat);
        inputView.setVoiceEnabled(false);
        inputView.setChatInputViewListener(new ChatInputView.InputListener() {
            @Override
            public void onSend(String message) {
                GroupSessionHandler groupSessionHandler = GroupSessionHandler.getInstance();
                GroupSession groupSession = groupSessionHandler.getActiveSession();

                ArrayList<Participant> participants = null;
                String subGroupId = null;
                // Member lists are looked up only for non-private messages while the session is
                // active; otherwise participants stays null.
                if (TextUtils.isEmpty(selectedParticipant) && groupSession.isSessionActive()) {
                    SmallGroupManager smallGroupManager = groupSession.getSmallGroupManagerInterface();
                    subGroupId = smallGroupManager.getCurrentGroupId();
                    // A null group id is treated as "", which selects the whole group below.
                    if (subGroupId == null) subGroupId = "";
                    if (!subGroupId.isEmpty()) {
                        // If no subgroup has this id, participants stays null and the message
                        // falls to the null-recipient branch.
                        for (SmallGroupManager.SubGroup subGroup : smallGroupManager.getSubGroups()) {
                            if (subGroup.id.equals(subGroupId)) {
                                participants = subGroup.members;
                                break;
                            }
                        }
                    } else {
                        participants = smallGroupManager.getGroupMembers();
                    }
                }

                if (!TextUtils.isEmpty(selectedParticipant)) {
                    // 1) 개별 채팅창일 경우
                    presenter.sendChatMessage(selectedParticipant, message);
                } else {
                    if (participants != null) {
                        // 2) 서브 그룹 채팅창일 경우
                        String[] participantIds = new String[participants.size()];
                        // For example, three members produce an array of their three user ids,
                        // sent together with subGroupId, which is "" for the whole group.
                        for (int i = 0; i < participantIds.length; i++) {
                            participantIds[i] = participants.get(i).getUserId();
                        }
                        presenter.sendGroupMessage(participantIds, message, subGroupId);
                    } else {
                        // 3) 멤버 목록을 알 수 없을 경우
                        presenter.sendChatMessage(null, message);
                    }
                }
            }
        });
    }
    // endregion Private Method.

    // region Protected Method.
    private void setupViews() {
        chatList = (ChatListView) findViewById(R.id.chat_list);
        // An adapter set before inflation is attached here; setAdapter() covers the case where it
        // is set afterwards.
        if (adapter != null) {
            chatList.setAdapter(adapter);
        }
        // Posted so the scroll runs after layout, when the list knows its row count.
        chatList.post(new Runnable() {
            @Override
            public void run() {
                chatList.scrollToBottom();
            }
        });

        openLabel = (TextView) findViewById(R.id.textViewOpen);
        nameLabel = (TextView) findViewById(R.id.textViewPrivateMessageName);
        postfixLabel = (TextView) findViewById(R.id.textViewPrivateMessagePostfix);
        whisperIcon = (ImageView) findViewById(R.id.imageViewWhisperIcon);
        refreshParticipant();

        LinearLayout participantSelectorLayout = (LinearLayout) findViewById(R.id.layoutParticipantSelector);
        participantSelectorLayout.setOnClickListener(new OnClickNoDuplicateListener() {
            @Override
            public void onSingleClick(View view) {

                inputView.hideKeyboard();

                Context context = getContext();
                // The cast requires this view's context to be a BaseFragmentActivity.
                BaseFragmentActivity.addStatic((BaseFragmentActivity) context,
                        new RecipientSelectorFragment());
            }
        });

        setupInput();
    }

    public void refreshParticipant() {
        // Called during setup and again whenever the recipient may have changed, so the header and
        // send routing match.
        selectedParticipant = GroupSessionHandler.getInstance().getPrivateChatRecipient();
        TrtcLog.debug("ChatView", "selectedParticipant: " + selectedParticipant);
        if (TextUtils.isEmpty(selectedParticipant)) {
            whisperIcon.setVisibility(View.GONE);
            postfixLabel.setVisibility(View.GONE);

            openLabel.setText(R.string.open);
            nameLabel.setText(R.string.to_all);
        } else {
            whisperIcon.setVisibility(View.VISIBLE);
            postfixLabel.setVisibility(View.VISIBLE);

            openLabel.setText(R.string.whisper);

            String displayName = ContactNameResolver.getInstance().getNameByUserId(
                    selectedParticipant, "");
            nameLabel.setText(displayName);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Saves the unsent text through setSessionName so setGroupSessionPresenter() can restore
        // it; the presenter must be set before the view detaches.
        presenter.setSessionName(inputView.getCurrentEditTextMessage());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setupViews();
    }

    public void setAdapter(ListAdapter adapter) {
        this.adapter = adapter;
        if (chatList != null)
            chatList.setAdapter(adapter);
    }

    public void setGroupSessionPresenter(GroupSessionPresenter presenter) {
        this.presenter = presenter;
        // Puts the saved draft back into the field; needs inflation to be finished so inputView
        // exists.
        inputView.setEditTextMessage(presenter.getSessionName());
    }
    // endregion Protected Method.

}
