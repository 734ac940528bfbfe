/*
 * A received chat row that differs from its parent only by the layout it sets after the parent
 * constructor has run.
 */
package app.groupcall.view;

import android.view.LayoutInflater;

import com.skt.prod.together.R;
import com.skt.prod.together.chat.ChatMessage;

public class ReceivedMessageRow extends com.skt.prod.together.chat.ReceivedMessageRow {

	public ReceivedMessageRow(LayoutInflater inflater, ChatMessage message) {
		super(inflater, message);
		layoutId = R.layout.chatfragment_received_message_row;
	}
}
