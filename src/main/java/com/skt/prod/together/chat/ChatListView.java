/*
 * A ListView for chat rows that never intercepts touches meant for its children and that stays
 * pinned to the bottom when resized. Touch handling can be turned off with setEnableTouch(). While
 * isAtEdge() holds, it asks its parent not to intercept.
 */
package com.skt.prod.together.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

public class ChatListView extends ListView {
	boolean touchEnabled = true;
	
	public void scrollToBottom() {
		if (getCount() > 0) {
			setSelection(getCount() - 1);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return false;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// keep the list at the bottom if it was already there
		final int last = getLastVisiblePosition();
		// For example, with 10 rows and row 9 visible before a resize such as the keyboard
		// opening, row 9 is selected again so the newest message stays in view.
		int expected = getCount() - 1;
		if (last == expected) {
			setSelection(expected);
		}
	}

	public ChatListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private boolean isAtEdge() {
		boolean result = false;
		int childCount = getChildCount();
		if (childCount > 0) {
			// True whenever the list is not sitting exactly at the top with its first child's top
			// at 0.
			boolean firstItemVisible = !(getFirstVisiblePosition() == 0 && getChildAt(0).getTop() == 0);
			boolean lastItemVisible = firstItemVisible && getLastVisiblePosition() == getChildCount();
			result = firstItemVisible || lastItemVisible;
		}
		return result;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// With touch disabled, the event is neither handled nor passed to ListView.
		if (touchEnabled == false) {
			return false;
		}

		if (isAtEdge()) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		return super.onTouchEvent(ev);
	}
	
	public void setEnableTouch(boolean enable){
		touchEnabled = enable;
	}
}
