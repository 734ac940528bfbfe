/*
 * Contract for a chat list row: builds or reuses its view and reports its view type.
 */
package com.skt.prod.together.chat;

import android.view.View;

public interface ChatRow {
    View createView(final View p0);

    int getViewType();
}
