/*
 * Shows the participant count text and, for the host of the active group session, a dot that marks
 * pending join requests. After inflation the views are found and, for a host, a listener is added
 * to the session's request manager. Each onChanged callback and each setParticipantCountText call
 * recounts pending requests and toggles the dot. For non-hosts the dot is hidden. The listener
 * stays registered until unregisterListener is called.
 */
package com.skt.prod.together.group.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.skt.prod.together.R;
import com.skt.prod.together.group.GroupSessionHandler;
import com.skt.trtc.session.GroupSession;
import com.skt.trtc.session.RequestCallManager;

public class LayoutParticipantCount extends LinearLayout {
    private TextView participantCountText;
    private ImageView dotView;
    /**
     * Set only for a host; null otherwise, which makes updateParticipantCount and
     * unregisterListener do nothing.
     */
    private RequestCallManager participantSession;

    public LayoutParticipantCount(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Runs once after inflation. With no active session only the views are found. Only a host
     * subscribes to request changes; for others participantSession stays null, so
     * updateParticipantCount does nothing.
     */
    private void bindViews() {
        GroupSession session = GroupSessionHandler.getInstance().getActiveSession();
        participantCountText = findViewById(R.id.textViewParticipantCount);
        dotView = findViewById(R.id.imageViewDot);
        if ( session == null ) {
            return;
        }

        if ( session.isMasterUser() ) {
            participantSession = session.getRequestCallManager();
            participantSession.addListener(sessionListener);
        }
        else {
            dotView.setVisibility(GONE);
        }
    }

    private void updateParticipantCount() {
        if ( participantSession == null ) {
            return;
        }
        int requestCount = participantSession.getPendingRequests().size();
        // INVISIBLE rather than GONE keeps the dot's space in the row, so the text does not shift
        // as requests come and go; for example, 2 pending requests show the dot and 0 hides it.
        dotView.setVisibility(requestCount > 0 ? VISIBLE : INVISIBLE);
    }

    public void unregisterListener() {
        if ( participantSession != null ) {
            participantSession.removeListener(sessionListener);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bindViews();
    }

    public void setParticipantCountText(String text) {
        // The text is set even with no session; the dot is refreshed only for a host.
        participantCountText.setText(text);
        GroupSession session = GroupSessionHandler.getInstance().getActiveSession();
        if ( session == null ) {
            return;
        }

        if ( session.isMasterUser() ) {
            updateParticipantCount();
        }
    }

    /**
     * Only onChanged affects the dot; list updates and refreshes are ignored here.
     */
    private final RequestCallManager.RequestCallListener sessionListener = new RequestCallManager.RequestCallListener() {
        @Override
        public void onChanged() {
            updateParticipantCount();
        }

        @Override
        public void onListUpdated() {}

        @Override
        public void onRefreshed() {}
    };
}
