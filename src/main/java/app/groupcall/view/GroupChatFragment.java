/*
 * Shows a group session's chat as a list of sent and received rows. onCreateView takes the
 * presenter from the hosting GroupSessionActivity and subscribes to chat updates, and initView
 * builds the adapter and shows the presenter's current messages. Each update replaces the message
 * list and rebuilds every row. onDestroyView unsubscribes and passes the latest messages back to
 * the activity for its chat badge.
 */
package app.groupcall.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.skt.prod.together.R;
import com.skt.prod.together.activity.view.BaseFragment;
import com.skt.prod.together.chat.BaseChatRow;
import com.skt.prod.together.chat.ChatRow;
import com.skt.prod.together.chat.ChatMessage;
import com.skt.prod.together.chat.ChatView;
import com.skt.prod.together.chat.MessageAdapter;
import com.skt.prod.together.group.GroupSessionActivity;
import com.skt.prod.together.group.GroupSessionPresenter;
import com.skt.prod.together.utils.AndroidUtils;

import java.util.ArrayList;
import java.util.List;

public class GroupChatFragment extends BaseFragment {

    /**
     * Replaced as a whole by setMessages; the initial empty list means refreshChat never iterates
     * over null.
     */
    private List<ChatMessage> messages = new ArrayList<>();

    private ChatView chatView;
    private MessageAdapter chatAdapter;

    private GroupSessionPresenter sessionPresenter;

    private final GroupSessionPresenter.ChatListener sessionListener = new GroupSessionPresenter.ChatListener() {
        @Override
        public void onChatMessagesUpdated(ArrayList<ChatMessage> messages) {
            setMessages(messages);
        }
    };

    /**
     * Keeps the given list itself rather than a copy, then redraws.
     */
    private void setMessages(List<ChatMessage> messages) {
        this.messages = messages;
        refreshChat();
    }

    /**
     * Builds a new row for every message on each call, choosing the received or sent row by
     * isReceived() and marking each message done. Nothing is drawn until initView has created
     * chatAdapter, so earlier updates are only stored.
     */
    private void refreshChat() {
        if (chatAdapter != null) {
            LayoutInflater inflater = getLayoutInflater();
            ArrayList<ChatRow> changed = new ArrayList<>();
            for (ChatMessage message : messages) {
                message.markDone();
                BaseChatRow row = message.isReceived() ? new ReceivedMessageRow(inflater, message) : new SentMessageRow(inflater, message);
                changed.add(row);
            }
            chatAdapter.setItems(changed);
        }
    }

    @Override
    public void onInitView() {
    }

    @Override
    public void initView() {
        super.initView();

        chatView = rootView.findViewById(R.id.chat_view);
        chatAdapter = new MessageAdapter();
        chatView.setAdapter(chatAdapter);
        // Without a presenter the chat stays empty, and no listener was registered either.
        if (sessionPresenter != null) {
            chatView.setGroupSessionPresenter(sessionPresenter);
            setMessages(sessionPresenter.getChatMessages());
        }
    }

    @Override
    public void onHostResult(Object obj) {
        super.onHostResult(obj);
        // Participants are refreshed only once initView has set chatView.
        if (chatView != null) {
            chatView.refreshParticipant();
        }
    }

    @Override
    public void onRightClick(View v) {
    }

    @Override
    public void initTitle() {
        setTitleText(getString(R.string.chat));
    }

    @Override
    public void onClick2(View v) {
        // The keyboard is hidden before control goes back to the activity.
        AndroidUtils.hideKeyboard(getActivity());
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

        // The object from getActivity() must be a GroupSessionActivity; any other type throws
        // ClassCastException here.
        GroupSessionActivity groupSessionActivity = (GroupSessionActivity)getActivity();
        // A null activity leaves sessionPresenter null, so no listener is added.
        if (groupSessionActivity != null) {
            sessionPresenter = groupSessionActivity.getPresenter();
            sessionPresenter.addChatListener(sessionListener);
        }

        setContentViewLayout(R.layout.group_call_chat_fragment);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Matches the subscription made in onCreateView, so a destroyed view stops receiving
        // updates. The badge is then given the presenter's current messages.
        if (sessionPresenter != null) {
            sessionPresenter.removeChatListener(sessionListener);
            GroupSessionActivity groupSessionActivity = (GroupSessionActivity)getActivity();
            if (groupSessionActivity != null) {
                groupSessionActivity.updateChatBadge(sessionPresenter.getChatMessages());
            }
        }
    }
}
