/*
 * Two chat row kinds, sent and received, carrying the ints 0 and 1 returned by getValue().
 */
package com.skt.prod.together.chat;

public enum MessageRowType {
	SENT_MESSAGE_ROW(0), RECEIVED_MESSAGE_ROW(1);

	private final int value;

	private MessageRowType(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
