/*
 * Draws a message received from another member as a list row, reusing a recycled view when its tag
 * already holds this row's view holder. The holder looks up the child views once, and bind fills
 * them from the message, using the next neighbour to hide name and avatar inside one sender's run
 * and BaseChatRow.bindTimestamp for the time.
 */
package com.skt.prod.together.chat;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.skt.prod.together.R;
import com.skt.prod.together.nugu.NuguManager;
import com.skt.prod.together.utils.ProfileImages;

public class ReceivedMessageRow extends BaseChatRow {
    /**
     * Layout to inflate; bind uses chat-fragment behaviour only when this equals
     * chatfragment_received_message_row, which the constructor does not set.
     */
    protected int layoutId;

    public ReceivedMessageRow(final LayoutInflater inflater, final ChatMessage message) {
        super(inflater, message);
        this.layoutId = R.layout.received_message_row;
    }

    @SuppressLint("InflateParams")
    @Override
    public View createView(View view) {
        ReceivedMessageViewHolder holder;
        // A view tagged with another holder type belongs to a different row kind, so a fresh view
        // is inflated and tagged instead of reusing it.
        if (view == null || view.getTag() == null || !(view.getTag() instanceof ReceivedMessageViewHolder)) {
            // Inflated with no parent, which is why the inflate lint warning is suppressed.
            view = this.getInflater().inflate(this.layoutId, null);
            holder = ReceivedMessageViewHolder.from(view);
            view.setTag(holder);
        } else {
            holder = (ReceivedMessageViewHolder) view.getTag();
        }
        if (holder != null) {
            holder.bind(this.getMessage(), this.layoutId);
        }
        return view;
    }

    @Override
    public int getViewType() {
        return MessageRowType.RECEIVED_MESSAGE_ROW.getValue();
    }

    private static class ReceivedMessageViewHolder {
        TextView displayName;
        ImageView thumbNail;
        TextView message;
        TextView privateMessage;
        TextView time;
        View privateMessageLine;

        public static ReceivedMessageViewHolder from(final View view) {
            final ReceivedMessageViewHolder viewHolder = new ReceivedMessageViewHolder();
            viewHolder.message = (TextView) view.findViewById(R.id.message);

            viewHolder.privateMessage = (TextView) view.findViewById(R.id.textViewPrivateMessage);
            viewHolder.time = (TextView) view.findViewById(R.id.textViewTime);
            viewHolder.privateMessageLine = view.findViewById(R.id.viewPrivateMessageLine);

            // Web links become clickable, in the message's own text colour, except on devices
            // NuguManager reports as Nugu devices.
            if (!NuguManager.getInstance().isNuguDevice()) {
                viewHolder.message.setLinksClickable(true);
                viewHolder.message.setAutoLinkMask(Linkify.WEB_URLS);
                viewHolder.message.setLinkTextColor(viewHolder.message.getTextColors());
            }

            viewHolder.displayName = (TextView) view.findViewById(R.id.display_name);
            viewHolder.thumbNail = (ImageView) view.findViewById(R.id.thumb_nail);
            return viewHolder;
        }

        void bind(final ChatMessage message, final int layoutId) {
            // Null messages and non-zero types are left untouched, so a reused view keeps whatever
            // it showed before.
            if (message == null || message.getType() != 0) {
                return;
            }
            final boolean chatFragment = layoutId == R.layout.chatfragment_received_message_row;
            this.privateMessage.setVisibility(message.isPrivateMessage() ? View.VISIBLE : View.GONE);
            this.privateMessageLine.setVisibility(message.isPrivateMessage() ? View.VISIBLE : View.GONE);
            // Outside the chat fragment layout the text is clipped to three lines with an
            // ellipsis.
            if (!chatFragment) {
                this.message.setMaxLines(3);
                this.message.setEllipsize(TextUtils.TruncateAt.END);
            }
            this.message.setText(message.getText());
            final ChatMessage next = message.getNext();
            // Only in the chat fragment layout, a message followed by one from the same sender
            // hides name and avatar, so they appear once on the last message of a run; e.g. A, A,
            // B shows the name on the second A and on B.
            final boolean consecutive = chatFragment && (next != null && next.getSenderId() != null && next.getSenderId().equals(message.getSenderId()));
            if (!consecutive) {
                this.displayName.setText(message.getSenderName());
                this.displayName.setVisibility(View.VISIBLE);
                // The thumbnail view may be absent from the inflated layout.
                if (this.thumbNail != null) {
                    this.thumbNail.setVisibility(View.VISIBLE);
                    ProfileImages.setNumberImage(this.thumbNail, message.getSenderId());
                }
            } else {
                this.displayName.setVisibility(View.GONE);
                if (this.thumbNail != null) {
                    this.thumbNail.setVisibility(View.GONE);
                }
            }
            BaseChatRow.bindTimestamp(message, this.time);
        }
    }
}
