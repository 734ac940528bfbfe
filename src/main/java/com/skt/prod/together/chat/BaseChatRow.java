/*
 * Base for chat list rows: keeps the inflater and message a row draws, and shares the rule that
 * shows a time only where one sender's run of messages breaks or the time changes.
 */
package com.skt.prod.together.chat;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.skt.prod.together.utils.AndroidUtils;

public abstract class BaseChatRow implements ChatRow {
    private final LayoutInflater inflater;
    private final ChatMessage message;

    public BaseChatRow(final LayoutInflater inflater, final ChatMessage message) {
        this.inflater = inflater;
        this.message = message;
    }

    /**
     * Hides the time only when the previous message has the same non-null sender and
     * AndroidUtils.isSameHourMinute matches both times; e.g. two messages from one sender in the
     * same minute leave the second's time hidden. A null view is skipped.
     */
    protected static void bindTimestamp(final ChatMessage message, final TextView textView) {
        if (textView != null) {
            final ChatMessage previous = message.getPrevious();
            if (previous == null || previous.getSenderId() == null || !previous.getSenderId().equals(message.getSenderId()) || !AndroidUtils.isSameHourMinute(previous.getTime(), message.getTime())) {
                textView.setVisibility(View.VISIBLE);
                textView.setText(AndroidUtils.formatTime(message.getTime()));
            } else {
                textView.setVisibility(View.GONE);
            }
        }
    }

    public LayoutInflater getInflater() {
        return this.inflater;
    }

    public ChatMessage getMessage() {
        return this.message;
    }
}
