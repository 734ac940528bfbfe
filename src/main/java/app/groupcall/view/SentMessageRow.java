/*
 * Renders one message sent rather than received, either as a normal bubble or as a small-group
 * divider. createView reuses a given view whose tag is a SentMessageHolder and otherwise inflates
 * a new row and attaches a holder. Either way the holder is then filled from the row's message.
 * The holder looks up its child views once, and bindMessage switches on the message type.
 */
package app.groupcall.view;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.skt.prod.together.R;
import com.skt.prod.together.chat.BaseChatRow;
import com.skt.prod.together.chat.ChatMessage;
import com.skt.prod.together.chat.MessageRowType;
import com.skt.prod.together.nugu.NuguManager;

public class SentMessageRow extends BaseChatRow {

	public SentMessageRow(LayoutInflater inflater, ChatMessage message) {
		super(inflater, message);
	}

	@SuppressLint("InflateParams")
	@Override
	public View createView(View view) {
		// NOTE: Recycle if possible.
		SentMessageHolder holder;
		// Any other tag, or no view at all, leads to a fresh inflate, so rows of other kinds are
		// never rebound as sent rows.
		if (view != null && view.getTag() != null && view.getTag() instanceof SentMessageHolder) {
			holder = (SentMessageHolder)view.getTag();
		}
		else {
			view = getInflater().inflate(R.layout.chatfragment_sent_message_row, null);
			holder = SentMessageHolder.bind(view);
			view.setTag(holder);
		}
		if (holder != null) {
			holder.bindMessage(getMessage());
		}
		return view;
	}

	@Override
	public int getViewType() {
		return MessageRowType.SENT_MESSAGE_ROW.getValue();
	}

	private static class SentMessageHolder {
		TextView text;
		TextView nameView;
		TextView timeView;
		View privateLine;
		TableLayout titleTable;
		ImageView failedIcon;

		ConstraintLayout messageLayout;
		LinearLayout smallGroupDivider;
		TextView groupNameView;

		public static SentMessageHolder bind(View view) {
			SentMessageHolder holder = new SentMessageHolder();
			holder.messageLayout = view.findViewById(R.id.chat_message);
			holder.smallGroupDivider = view.findViewById(R.id.smallgroup_divide);
			holder.groupNameView = view.findViewById(R.id.smallgroup_name);
			holder.text = (TextView)view.findViewById(tid.sktelecom.ssolib.R.id.message);
			holder.nameView = (TextView)view.findViewById(R.id.textViewPrivateMessageName);
			holder.timeView = (TextView)view.findViewById(R.id.textViewTime);
			holder.privateLine = view.findViewById(R.id.viewPrivateMessageLine);
			holder.titleTable = (TableLayout)view.findViewById(R.id.layoutPrivateMessageTitle);
			holder.failedIcon = (ImageView)view.findViewById(R.id.imageViewSendFailedIcon);

			// Unless the manager's device check returns true, web URLs in the text become
			// clickable links drawn in the text's own colors rather than a separate link color.
			if (!NuguManager.getInstance().isNuguDevice()) {
				holder.text.setLinkTextColor(holder.text.getTextColors());
				holder.text.setLinksClickable(true);
				holder.text.setAutoLinkMask(Linkify.WEB_URLS);
			}
			return holder;
		}

		public void bindMessage(ChatMessage message) {
			if (message != null) {
				String messageText;
				// Only types 0 and 1 change anything; any other type leaves a recycled view
				// exactly as it was last bound.
				switch (message.getType()) {
				case 0: // plain message
					messageLayout.setVisibility(View.VISIBLE);
					smallGroupDivider.setVisibility(View.GONE);

					messageText = message.getText();

					// 보낸 사람 이름을 memo 영역에 표시람.
					titleTable.setVisibility(message.isPrivateMessage() ? View.VISIBLE : View.GONE);
					privateLine.setVisibility(message.isPrivateMessage() ? View.VISIBLE : View.GONE);

					// 송신실패 아이콘
					if (failedIcon != null)
						failedIcon.setVisibility(message.isHighlighted() ? View.GONE : View.VISIBLE);

					if (message.isPrivateMessage()) {
						nameView.setText(message.getSenderName());
					}
					text.setText(messageText);

					// A highlighted message hides the failure icon, uses white text and shows the
					// real timestamp. Otherwise the text is half-transparent white, the icon
					// shows, and the time slot shows the failed-to-send string in red.
					if (message.isHighlighted()) {
						text.setTextColor(Color.parseColor("#ffffff"));
						timeView.setTextColor(Color.parseColor("#808080"));
						bindTimestamp(message, timeView);
					} else {
						text.setTextColor(Color.parseColor("#80ffffff"));
						timeView.setTextColor(Color.parseColor("#f2605e"));
						timeView.setVisibility(View.VISIBLE);
						timeView.setText(R.string.failed_to_send);
					}
					break;
				case 1: // entered a small group
					messageLayout.setVisibility(View.GONE);
					smallGroupDivider.setVisibility(View.VISIBLE);
					// The divider text is the message text followed by the localized enter-group
					// suffix, and the bubble is hidden so that only the divider shows.
					messageText = message.getText() + smallGroupDivider.getContext().getString(R.string.grouping_chat_enter_group);
					groupNameView.setText(messageText);
					break;
				}
			}
		}
	}

}
