/*
 * Popup that tells the user about new requests to enter the call and offers to open the
 * participant list or, for a single request, accept it directly. After inflation, with an active
 * session, it listens to the session's request manager. Each onRefreshed rebuilds the list of
 * requests still in NEW state and shows, updates or dismisses the popup. Dismissing cancels the
 * request notification and marks the listed requests POPUP_SHOWN so later refreshes skip them.
 * pause suppresses refreshes until resume, and unregister removes the listener.
 */
package com.skt.prod.together.group.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.skt.prod.together.R;
import com.skt.prod.together.activity.view.AlertDialogHelper;
import com.skt.prod.together.group.GroupSessionActivity;
import com.skt.prod.together.group.GroupSessionHandler;
import com.skt.prod.together.group.TRTCGroupSessionService;
import com.skt.prod.together.utils.OnClickNoDuplicateListener;
import com.skt.trtc.TrtcLog;
import com.skt.trtc.session.GroupSession;
import com.skt.trtc.session.RequestCallManager;

import java.util.ArrayList;
import java.util.List;

public class LayoutRequestCallPopup extends LinearLayout {
    private LinearLayout buttonContainer;
    private TextView nameText, namePostfixText;

    private RequestCallManager session;
    /**
     * Requests with status NEW from the last refresh; cleared and refilled on each refresh.
     */
    private final ArrayList<RequestCallManager.CallStatus> pendingRequests = new ArrayList<>();
    /**
     * While true, onRefreshed returns before reading the manager, so the popup cannot appear; set
     * by pause and cleared by resume.
     */
    private boolean paused;

    public LayoutRequestCallPopup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void dismissPopup() {
        TRTCGroupSessionService.getInstance().cancelRequestNotification();
        for (RequestCallManager.CallStatus r : pendingRequests) {
            // Changes the status on the request objects taken from the manager at the last
            // refresh; onRefreshed keeps only NEW requests, so these no longer count.
            if ( r.status == RequestCallManager.CallStatus.Status.NEW ) {
                r.status = RequestCallManager.CallStatus.Status.POPUP_SHOWN;
            }
        }
        setVisibility(GONE);
    }

    private void setupViews() {
        GroupSession session = GroupSessionHandler.getInstance().getActiveSession();
        // Without an active session nothing is bound, so the manager, buttons and texts stay null
        // and no refresh callback is registered.
        if ( session == null ) {
            return;
        }

        this.session = session.getRequestCallManager();
        this.session.addListener(sessionListener);

        nameText = findViewById(R.id.textViewName);
        namePostfixText = findViewById(R.id.textViewNamePostfix);

        ImageView closeButton = findViewById(R.id.imageViewRequestCallPopupClose);
        closeButton.setOnClickListener(new OnClickNoDuplicateListener() {
            @Override
            public void onSingleClick(View view) {
                dismissPopup();
            }
        });
        buttonContainer = findViewById(R.id.layoutButtons);
    }

    private void setBottomButtons(int requestCount) {
        // Buttons are rebuilt on each refresh so the accept button matches the current count.
        buttonContainer.removeAllViews();

        TextView showButton = AlertDialogHelper.addButton(getContext(), buttonContainer, getContext().getString(R.string.show));
        showButton.setOnClickListener(new OnClickNoDuplicateListener() {
            @Override
            public void onSingleClick(View view) {
                dismissPopup();
                GroupSessionActivity activity = (GroupSessionActivity)getContext();
                if ( activity != null ) {
                    activity.openParticipantList();
                }
            }
        });

        // Accept is offered only for exactly one request; with two or more, requests are handled
        // from the participant list.
        if ( requestCount == 1 ) {
            TextView joinButton = AlertDialogHelper.addButton(getContext(), buttonContainer, getContext().getString(R.string.accept_entry));
            joinButton.setOnClickListener(new OnClickNoDuplicateListener() {
                @Override
                public void onSingleClick(View v) {
                    // Re-checks the count at click time, because a later refresh may have changed
                    // the list after the button was built.
                    if ( pendingRequests.size() != 1 ) return;
                    session.acceptRequest(pendingRequests.get(0));
                    dismissPopup();
                }
            });
        }
    }

    public void pause() {
        TrtcLog.debug("LayoutRequestCallPopup", "");
        paused = true;
        // Pausing also dismisses, which marks every request from the last refresh that is still
        // NEW as POPUP_SHOWN.
        dismissPopup();
    }

    private final RequestCallManager.RequestCallListener sessionListener = new RequestCallManager.RequestCallListener() {
        @Override
        public void onChanged() {

        }

        @Override
        public void onRefreshed() {
            if ( paused ) {
                return;
            }

            // Example: the manager reports three requests, one NEW and two POPUP_SHOWN; only the
            // NEW one is kept, so the count is 1, its cid is shown and the accept button appears.
            pendingRequests.clear();
            List<RequestCallManager.CallStatus> requests = session.getPendingRequests();
            TrtcLog.debug("LayoutRequestCallPopup", "isPaused:" + paused + ", requestCallInfoListSize: " + requests.size());
            for (RequestCallManager.CallStatus i : requests) {
                if ( i.status == RequestCallManager.CallStatus.Status.NEW ) {
                    pendingRequests.add(i);
                }
            }

            int requestCount = pendingRequests.size();
            if ( requestCount == 0 ) {
                // An empty list still goes through dismissPopup, which also cancels the request
                // notification.
                dismissPopup();
            }
            else {
                setVisibility(VISIBLE);
                setBottomButtons(requestCount);
                if ( requestCount == 1 ) {
                    nameText.setVisibility(VISIBLE);
                    nameText.setText(pendingRequests.get(0).cid);
                    namePostfixText.setText(getContext().getString(R.string.waiting_to_enter_single));
                }
                else {
                    nameText.setVisibility(GONE);
                    // With several requests the name is hidden and the count is formatted into the
                    // message instead.
                    namePostfixText.setText(getContext().getString(R.string.waiting_to_enter_multi, requestCount));
                }
            }
        }

        @Override
        public void onListUpdated() {

        }
    };

    public void resume() {
        TrtcLog.debug("LayoutRequestCallPopup", "");
        // Does not re-read requests; the popup returns only on the next onRefreshed.
        paused = false;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setupViews();
    }

    public void unregister() {
        if ( session != null  ) {
            session.removeListener(sessionListener);
        }
    }
}
