/*
 * Waiting screen shown after asking a room's host for entry. initView either attaches to the
 * waiting GroupSession already held by GroupSessionHandler or, using the room data given through
 * setRoomInfo, sends a new entry request and attaches once it succeeds. Two listeners are
 * registered on the session: a RELEASED state calls unregisterFromActivity, and a request-call
 * list update runs onEntryAccepted. That hides the waiting overlay and makes the bottom button
 * release the waiting session and start GroupSessionActivity re-entry. The close button asks for
 * confirmation before releasing the waiting session, and onDestroyView removes the listeners and
 * releases the camera renderer.
 */
package app.meldanix;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.skt.prod.together.R;
import com.skt.prod.together.activity.view.AlertDialogHelper;
import com.skt.prod.together.activity.view.BaseFragment;
import com.skt.prod.together.group.GroupSessionActivity;
import com.skt.prod.together.group.GroupSessionHandler;
import com.skt.prod.together.nugu.NuguDeviceActionListenerImpl;
import com.skt.prod.together.nugu.NuguManager;
import com.skt.prod.together.utils.OnClickNoDuplicateListener;
import com.skt.prod.together.utils.TLifecycleObserver;
import com.skt.trtc.TrtcLog;
import com.skt.trtc.session.GroupSession;
import com.skt.trtc.session.RequestCallManager;
import com.skt.trtc.view.TextureViewRenderer;

/**
 * 링크로 입장시 호스트에서 수락까지 기다리기
 */
public class MeldaNixRequestingFragment extends BaseFragment {

    /**
     * Prepared with setupRenderer in initView and released with releaseRenderer in onDestroyView.
     */
    private TextureViewRenderer cameraView;
    /**
     * Its visibility doubles as state: visible means still waiting. showCancelDialog picks its
     * message from it, and onEntryAccepted hides it.
     */
    private View waitingView;

    /**
     * Room fields come from setRoomInfo and are used by requestEntry only when no waiting session
     * exists yet; roomPcid is also passed to startReEnter.
     */
    private String roomId;
    private String roomPcid;
    private String roomTitle;
    private String roomOwner;
    private String roomType;

    /**
     * A null session is ignored. After both listeners are added, the state is checked directly so
     * an acceptance that happened before attaching still reaches onEntryAccepted.
     */
    private void attachSession(GroupSession session) {
        if (session == null) {
            return;
        }
        session.addSessionListener(sessionStateListener);
        session.getRequestCallManager().addListener(mediaListener);

        if (session.getSessionStateValue() == GroupSession.CallSessionState.ACCEPTED) {
            onEntryAccepted();
        }
    }

    //////////////////////////////////////////////////////////////////////////////////
    // 대기 중 입장 취소
    //////////////////////////////////////////////////////////////////////////////////

    private void showCancelDialog() {
        Context ctx = getContext();
        if (ctx == null) {
            return;
        }
        // The wording depends on whether the host has accepted yet: a visible waiting overlay
        // means the request is still pending.
        String message
                = waitingView.getVisibility() == View.VISIBLE
                ? ctx.getString(R.string.are_you_cancel_your_entry_request)
                : ctx.getString(R.string.are_you_cancel_your_entry);

        AlertDialogHelper dialogHelper = new AlertDialogHelper(ctx);
        dialogHelper.setMessageText(message);
        dialogHelper.addButtonWithText(getString(R.string.no), null);
        dialogHelper.addButtonWithText(getString(R.string.yes), new OnClickNoDuplicateListener() {
            @Override
            public void onSingleClick(View v) {
                // Confirming releases the waiting session with no specific reason; the no button
                // has no listener.
                GroupSessionHandler.getInstance().releaseWaitingSession(GroupSession.CallEndReason.NO_REASON);
            }
        });
        dialogHelper.show();
    }

    //////////////////////////////////////////////////////////////////////////////////
    // 리스너
    //////////////////////////////////////////////////////////////////////////////////

    private final GroupSession.GroupSessionListener sessionStateListener
            = new GroupSession.GroupSessionListener() {
        @Override
        public void onSessionStateChanged(
                GroupSession session,
                GroupSession.CallSessionState newState,
                GroupSession.CallEndReason reason) {
            // Only RELEASED is acted on; every other state is ignored.
            switch (newState) {
                case RELEASED:
                    unregisterFromActivity();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Only onListUpdated acts. Each update reruns onEntryAccepted, which checks the waiting
     * session again and re-sets the same overlay state and button listener, so repeated updates
     * are harmless.
     */
    private final RequestCallManager.RequestCallListener mediaListener
            = new RequestCallManager.RequestCallListener() {

        @Override
        public void onRefreshed() {
        }

        @Override
        public void onListUpdated() {
            onEntryAccepted();
        }

        @Override
        public void onChanged() {
        }
    };

    //////////////////////////////////////////////////////////////////////////////
    // Override BaseFragment
    //////////////////////////////////////////////////////////////////////////////

    @Override
    public void onInitView() {
    }

    @Override
    public void initView() {
        super.initView();
        // The shared header is hidden; this screen uses its own close button instead.
        setHeaderVisibility(View.GONE);
        cameraView = (TextureViewRenderer) findViewById(R.id.camera_view);
        setupRenderer(cameraView);
        initBlueDeviceButtons();
        ImageView closeButtonView = (ImageView) rootView.findViewById(R.id.imageViewRequestingClose);
        closeButtonView.setOnClickListener(new OnClickNoDuplicateListener() {
            @Override
            public void onSingleClick(View view) {
                showCancelDialog();
            }
        });
        Context ctx = getContext();
        if (ctx == null) {
            // Without a context the rest of setup is skipped, including the progress animation,
            // the session lookup and the entry request.
            return;
        }
        ImageView imageViewProgress = (ImageView) findViewById(R.id.imageViewProgress);
        AnimationDrawable ani
                = (AnimationDrawable) ContextCompat.getDrawable(ctx, R.drawable.animation_group_session_loading);
        // Both the view and the drawable are null-checked before the animation starts.
        if (imageViewProgress != null && ani != null) {
            imageViewProgress.setImageDrawable(ani);
            ani.start();
        }
        waitingView = findViewById(R.id.layoutWaitingToAccept);

        // 그룹세션이 존재하고, 호스트에게 입장 요청을 보낸 경우
        GroupSession session = GroupSessionHandler.getInstance().getWaitingSession();
        // No waiting session means the request must be made here, which needs roomId; an empty one
        // is logged and notifyActivity is called instead.
        if (session == null) {
            if (TextUtils.isEmpty(roomId)) {
                // broken state
                TrtcLog.error("MeldaNixRequestingFragment", "roomId is empty");
                notifyActivity();
                return;
            }
            requestEntry();
        } else {
            attachSession(session);
        }

        // On Nugu devices any earlier action listener is cleared before one tied to this activity
        // is installed.
        if (NuguManager.getInstance().isNuguDevice()) {
            NuguManager.getInstance().clearActionListener();
            NuguManager.getInstance().setActionListener(new NuguDeviceActionListenerImpl(getActivity()));
        }
    }

    private void requestEntry() {
        // Sends the stored room data. On success the waiting session that GroupSessionHandler now
        // holds is attached; on failure unregisterFromActivity is called.
        GroupSessionHandler.getInstance().requestCall(roomId, roomPcid, roomTitle, roomOwner, roomType, new GroupSessionHandler.CallResultCallback() {
            @Override
            public void onResult(boolean successes, int errorCode, int who) {
                if (successes) {
                    // Call process started, waiting for remote user's response
                    attachSession(GroupSessionHandler.getInstance().getWaitingSession());
                } else {
                    unregisterFromActivity();
                }
            }
        });
    }

    @Override
    public void initViews() {
    }

    @Override
    public void onClick2(View v) {
    }

    @Override
    public void setupListeners() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        setContentViewView(inflater.inflate(R.layout.link_join_requesting_fragment, container, false));
        TLifecycleObserver.getInstance().markStarted();
        return rootView;
    }

    @Override
    public void onRightClick(View rightView) {
    }

    /**
     * Returns when no waiting session exists. Otherwise it hides the overlay and arms the bottom
     * button; each call just sets the same listener again.
     */
    public void onEntryAccepted() {
        GroupSession groupSession = GroupSessionHandler.getInstance().getWaitingSession();
        if (groupSession == null) {
            return;
        }
        waitingView.setVisibility(View.GONE);

        TextView buttonBottom = (TextView) rootView.findViewById(R.id.textViewBottomButton);
        buttonBottom.setOnClickListener(new OnClickNoDuplicateListener() {
            @Override
            public void onSingleClick(View v) {
                // The session is released before re-entry starts; groupSession is a captured
                // local, so its room id, ticket, master user id and pcid are still read after the
                // release.
                GroupSessionHandler.getInstance().releaseWaitingSession(GroupSession.CallEndReason.NO_REASON);
                GroupSessionActivity.startReEnter(getActivity(), groupSession.getRoomId(),
                        groupSession.getCallTicket(), groupSession.getMasterUserIdValue(), roomPcid,
                        groupSession.getPcid(), 2);
            }
        });
    }

    //////////////////////////////////////////////////////////////////////////////
    // custom method
    //////////////////////////////////////////////////////////////////////////////

    public void setRoomInfo(String roomId, String roomPcid, String roomTitle, String roomOwner, String roomType) {
        // Must be called before initView whenever no waiting session exists, or initView finds an
        // empty roomId and calls notifyActivity.
        this.roomId = roomId;
        this.roomPcid = roomPcid;
        this.roomTitle = roomTitle;
        this.roomOwner = roomOwner;
        this.roomType = roomType;
    }

    @Override
    public void onDestroyView() {
        // Listeners are removed from whichever session is waiting now; if none is, there is
        // nothing to remove.
        GroupSession session = GroupSessionHandler.getInstance().getWaitingSession();
        if (session != null) {
            session.removeSessionListener(sessionStateListener);
            session.getRequestCallManager().removeListener(mediaListener);
        }
        // The renderer is released before the base teardown, while cameraView is still set.
        releaseRenderer(cameraView);
        super.onDestroyView();
    }
}
