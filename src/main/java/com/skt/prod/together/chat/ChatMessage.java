/*
 * Holds one chat entry and its place in a doubly linked conversation list, and carries it across
 * Android parcels. setNext links both directions, and the row views read getPrevious and getNext
 * to decide whether to repeat the sender name and time. The text and id are final, sender fields
 * have no setters, and only the done and highlighted flags and the links change after
 * construction.
 */
package com.skt.prod.together.chat;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class ChatMessage implements Parcelable {
    private final long messageId;
    private final String text;
    private boolean received;
    private long time;
    private String senderId;
    private String senderName;
    /**
     * Neighbours in the conversation; setNext keeps both sides paired, while setPrevious alone
     * sets only this side.
     */
    private ChatMessage previous;
    private ChatMessage next;
    private boolean done;
    private boolean privateMessage;
    private Uri imageUri;
    /**
     * 0 for ordinary messages; ReceivedMessageRow binds only type 0.
     */
    private int type;
    private boolean highlighted;

    /**
     * Builds a message with only id, type and text; sender and time stay unset, so bindTimestamp
     * always shows a time for it because no previous sender can equal a null sender.
     */
    public ChatMessage(final long messageId, final int type, final String text) {
        this.done = false;
        this.privateMessage = false;
        this.type = 0;
        this.messageId = messageId;
        this.text = text;
        this.privateMessage = false;
        this.type = type;
    }

    /**
     * Builds an ordinary user message; type stays 0.
     */
    public ChatMessage(final long messageId, final String senderId, final String displayName, final Uri imageUri, final String text, final boolean isReceived, final long time, final boolean privateMessage) {
        this.done = false;
        this.privateMessage = false;
        this.type = 0;
        this.messageId = messageId;
        this.senderId = senderId;
        this.text = text;
        this.received = isReceived;
        this.time = time;
        this.senderName = displayName;
        this.imageUri = imageUri;
        this.privateMessage = privateMessage;
        this.type = 0;
    }

    public ChatMessage(final long messageId, final String senderId, final String displayName, final Uri imageUri, final String text, final boolean isReceived, final long time, final boolean privateMessage, final String type) {
        this.done = false;
        this.privateMessage = false;
        this.type = 0;
        this.messageId = messageId;
        this.senderId = senderId;
        this.text = text;
        this.received = isReceived;
        this.time = time;
        this.senderName = displayName;
        this.imageUri = imageUri;
        this.privateMessage = privateMessage;
        this.type = 0;
    }

    public ChatMessage getPrevious() {
        return this.previous;
    }

    public String getSenderName() {
        return this.senderName;
    }

    public String getText() {
        return this.text;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getType() {
        return this.type;
    }

    public ChatMessage getNext() {
        return this.next;
    }

    public long getTime() {
        return this.time;
    }

    public String getSenderId() {
        return this.senderId;
    }

    public boolean isPrivateMessage() {
        return this.privateMessage;
    }

    public boolean isDone() {
        return this.done;
    }

    public boolean isReceived() {
        return this.received;
    }

    public boolean isHighlighted() {
        return this.highlighted;
    }

    /**
     * Sets only the backward link; setNext calls it so both links agree.
     */
    public void setPrevious(final ChatMessage previous) {
        this.previous = previous;
    }

    public void markDone() {
        this.done = true;
    }

    /**
     * Links next after this message in both directions; next must not be null, since setPrevious
     * is called on it before the field is set.
     */
    public void setNext(final ChatMessage next) {
        next.setPrevious(this);
        this.next = next;
    }

    public void setHighlighted(final boolean highlighted) {
        this.highlighted = highlighted;
    }

    /**
     * A sent message is drawn highlighted; one that failed to send is not.
     */
    public void setSent(final boolean sent) {
        setHighlighted(sent);
    }

    /**
     * System lines (small-group changes) count as read.
     */
    public void markAsSystemMessage() {
        markDone();
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeLong(this.messageId);
        dest.writeInt(this.received ? 1 : 0);
        dest.writeString(this.senderId);
        dest.writeString(this.text);
        dest.writeLong(this.time);
        dest.writeString(this.senderName);
        dest.writeValue((this.imageUri == null) ? null : this.imageUri.toString());
        dest.writeInt(this.privateMessage ? 1 : 0);
        dest.writeInt(this.type);
        dest.writeInt(this.done ? 1 : 0);
        dest.writeInt(this.highlighted ? 1 : 0);
        // Writes the next message recursively, so the whole forward chain from this message
        // travels in one parcel; previous is not written, and reading assigns next without
        // setNext, so restored messages carry no previous link.
        dest.writeParcelable(this.next, 0);
    }

    /**
     * Reads fields in writeToParcel's order; booleans arrive as ints, where any non-zero value is
     * true.
     */
    protected ChatMessage(final Parcel in) {
        this.done = false;
        this.privateMessage = false;
        this.type = 0;
        this.messageId = in.readLong();
        this.received = (in.readInt() != 0);
        this.senderId = in.readString();
        this.text = in.readString();
        this.time = in.readLong();
        this.senderName = in.readString();
        final String imageUri = (String) in.readValue(String.class.getClassLoader());
        this.imageUri = ((imageUri == null) ? null : Uri.parse(imageUri));
        this.privateMessage = (in.readInt() != 0);
        this.type = in.readInt();
        this.done = (in.readInt() != 0);
        this.highlighted = (in.readInt() != 0);
        this.next = (ChatMessage) in.readParcelable(ChatMessage.class.getClassLoader());
    }

    /**
     * Used by Android to rebuild messages and arrays from a parcel.
     */
    public static final Parcelable.Creator<ChatMessage> CREATOR;

    static {
        CREATOR = new Parcelable.Creator<ChatMessage>() {
            @Override
            public ChatMessage createFromParcel(final Parcel source) {
                return new ChatMessage(source);
            }

            @Override
            public ChatMessage[] newArray(final int size) {
                return new ChatMessage[size];
            }
        };
    }
}
