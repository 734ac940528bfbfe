/*
 * Connects the session handler's active group session to the group session activity, translating
 * session, small-group and participant callbacks into view updates. joinSession or restoreSession
 * registers listeners on the local participant, on every connected participant and on the session
 * and handler; releaseSession removes them in reverse and drops the session. Each remote
 * participant gets one inflated view kept in a map; main and sub video renderers are bound to and
 * released from those views on the main thread as rank, screen-share and full-screen state change.
 * Chat history is capped at 100 and saved in the session's extras, and a short recent list drives
 * an on-screen overlay. onViewInitialized must run before joinSession, because almost every
 * callback dereferences the view without a null check.
 */
package com.skt.prod.together.group;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.BatteryManager;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.ViewGroup;

import com.skt.prod.together.R;
import app.audio.CameraHandler;
import com.skt.prod.together.activity.Main.MainActivity;
import com.skt.prod.together.application.TRTCGroupApplication;
import com.skt.prod.together.chat.ChatMessage;
import com.skt.prod.together.contact.provider.ContactDbManager;
import com.skt.prod.together.contact.provider.ContactProvider;
import com.skt.prod.together.contact.provider.data.ContactEntry;
import com.skt.prod.together.intro.IntroActivity;
import com.skt.prod.together.screensharing.PaintControlView;
import com.skt.prod.together.service.AuthManager;
import com.skt.prod.together.service.CallLogWriter;
import com.skt.prod.together.service.CallService;
import com.skt.prod.together.service.ZalviTiaClientManager;
import com.skt.prod.together.utils.AndroidUtils;
import com.skt.trtc.TrtcConfig;
import com.skt.trtc.TrtcLog;
import com.skt.trtc.session.GroupSession;
import com.skt.trtc.session.Participant;
import com.skt.trtc.session.SmallGroupManager;
import com.skt.trtc.utils.CommonUtils;
import com.skt.trtc.utils.ThreadUtils2;
import com.skt.trtc.view.TextureViewRenderer;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.RendererCommon;

@SuppressWarnings("EmptyMethod")
public class GroupSessionPresenter {
    /**
     * Used for string lookups, toasts, the app uid read for traffic counters, and the sticky
     * battery broadcast.
     */
    private final Context context;
    /**
     * Screen-share and paint-control work is delegated here; attachView, handleActivityResult,
     * handleNewIntent and the sharing methods only forward to it.
     */
    private final GroupSessionScreenSharePresenter layoutController = new GroupSessionScreenSharePresenter();
    /**
     * One view per remote participant, keyed by the Participant object. Entries are created by
     * addRemoteView and are removed and released in handleDisconnected or releaseAllParticipants.
     */
    private final HashMap<Participant, RemoteParticipantView> remoteViews
            = new HashMap<>();
    /**
     * Rebuilt in list order by updateParticipantList. onPeerVideoReady only binds video for
     * participants whose view is in this list, and getRenderedViews returns the list itself rather
     * than a copy.
     */
    private final ArrayList<RemoteParticipantView> renderedViews
            = new ArrayList<>();
    /**
     * Set by onViewInitialized.
     */
    private GroupSessionActivity view;
    private String sessionName = "";
    /**
     * While true, updateTrafficStats posts trafficUpdater again one second after each run.
     */
    private boolean isTrafficMonitoring;
    /**
     * Byte counts from the previous sample, used for the per-second rate; the start values below
     * hold the baseline for session totals.
     */
    private long lastRxBytes;
    private long lastTxBytes;
    private long startRxBytes;
    private long startTxBytes;
    /**
     * Not final because loadChatMessages can replace it with the list stored in the session
     * extras; both add methods keep it at 100 entries or fewer.
     */
    private ArrayList<ChatMessage> chatMessages = new ArrayList<>();
    /**
     * Feeds the view's chat overlay; it holds at most three messages, and each one is removed
     * again ten seconds after it is added.
     */
    private final ArrayList<ChatMessage> recentChatMessages = new ArrayList<>();
    private GroupSession groupSession;
    /**
     * Starts at 0 and every use is addAndGet(1), so the first message id is 1.
     */
    private final AtomicInteger nextMessageId = new AtomicInteger(0);

    private boolean isAutoAnswer;
    /**
     * Built from the enum in declaration order, so positions 0 to 3 map to NHD, FWVGA, QHD and HD.
     */
    private final List<VideoResolution> resolutions = new ArrayList<>(EnumSet.allOf(VideoResolution.class));
    private final ArrayList<ChatListener> chatListeners = new ArrayList<>();
    private CallService callService;
    /**
     * Runs one traffic sample; startTrafficMonitor posts it first and updateTrafficStats posts it
     * again while monitoring is on.
     */
    private final Runnable trafficUpdater = new Runnable() {
        @Override
        public void run() {
            updateTrafficStats();
        }
    };

    /**
     * Forwards the handler's state changes to onGroupSessionStateChanged. It is added in
     * joinSession and removed in releaseSession.
     */
    private final GroupSessionHandler.SessionStateListener groupSessionListener = new GroupSessionHandler.SessionStateListener() {
        @Override
        public void onSessionStateChanged(GroupSession groupSession, GroupSession.CallSessionState state, GroupSession.CallEndReason reason) {
            GroupSessionPresenter.this.onGroupSessionStateChanged(groupSession, state, reason);
        }
    };

    @SuppressWarnings("WeakerAccess")
    static int kiloUnit = 1000;
    /**
     * Multiplier used by setPlaybackVolume and formatBitrate; at 1 it leaves values unchanged.
     */
    @SuppressWarnings("WeakerAccess")
    static int bitrateScale = 1;

    /**
     * Session-level callbacks. joinSession registers this and releaseSession removes it, and most
     * handlers act on the view or on the remote-view map.
     */
    private final GroupSession.GroupSessionEventListener groupSessionCallback = new GroupSession.GroupSessionEventListener() {
        // Attached to the small group manager only while small-group mode is started; see
        // onSmallGroupChanged.
        final SmallGroupManager.SmallGroupListener smallGroupListener = new SmallGroupManager.SmallGroupListener() {
            // Last group name announced in chat. A change is detected by comparing against this
            // value, and an empty name is shown using the grouping_mainsession string.
            String currentSmallGroupName = "";
            @Override
            public void onSubGroupsChanged() {
                view.updateParticipantCountAndLayouts();
            }

            public void onSmallGroupMessage(String message) {
                onControlMessageReceivedInternal(message);
            }

            @Override
            public void onGroupChanged() {
                // Callbacks can still arrive after releaseSession has cleared the session.
                if (groupSession == null){
                    return;
                }
                String newGroupName = groupSession.getSmallGroupManagerInterface().getCurrentSubGroupName();
                groupSession.getSmallGroupManagerInterface().getCurrentSubGroupName();
                // A system chat line is added only when the name actually changes. For example,
                // moving from "" to "A" adds one line, and a second report of "A" adds none.
                if (!currentSmallGroupName.equals(newGroupName)) {
                    currentSmallGroupName = newGroupName;
                    ChatMessage cm = new ChatMessage(nextMessageId.addAndGet(1)
                            , 1
                            , currentSmallGroupName.equals("") ?context.getString(R.string.grouping_mainsession):currentSmallGroupName);
                    cm.setSent(true);
                    cm.markAsSystemMessage();
                    // Uses addChatMessageToList, so the line reaches the full history and the chat
                    // listeners but not the recent overlay.
                    addChatMessageToList(cm);
                }
            }

            public void onSmallGroupReleased(String groupId) {
                view.checkSmallGroupRelease();
            }

            @Override
            public void onCurrentSpeakerChanged(String speakerId) {
            }

            @Override
            public void onFullScreenUserChanged(String userId) {
            }
        };

        @Override
        public void onSmallGroupChanged(boolean isStarted) {
            if (groupSession == null){
                return;
            }
            TrtcLog.debug("GroupSessionPresenter","isStarted: " + isStarted);
            // Keeps the small-group listener attached exactly while the mode is started, so
            // group-change events stop when it ends.
            if (isStarted) {
                groupSession.getSmallGroupManagerInterface().addListener(smallGroupListener);
            } else {
                groupSession.getSmallGroupManagerInterface().removeListener(smallGroupListener);
            }
            view.setSmallGroupMode(isStarted, true);
        }

        @Override
        public void onSmallGroupStateChanged(boolean isStarted) {
            TrtcLog.debug("GroupSessionPresenter","isStarted: " + isStarted);
            view.updateParticipantCountAndLayouts();
        }

        @Override
        public void onLocalVideoPaused(GroupSession groupSession, boolean isPowerSaveMode) {
            // Power-save mode sets the camera frame rate to 15; leaving it sets 0, which
            // onSessionReleased also sets.
            if (isPowerSaveMode) {
                CameraHandler.getInstance().setFrameRate(15);
            } else {
                CameraHandler.getInstance().setFrameRate(0);
            }
        }

        @Override
        public void onParticipantEvent(GroupSession session, Participant participant, GroupSession.ParticipantEvent event) {
            // Events that arrive after release are dropped rather than shown.
            if (groupSession != null) {
                view.showParticipantEvent(ContactNameResolver.getInstance().getDisplayName(participant), event);
            }
        }

        public void onSessionUpdated(GroupSession session) {

        }

                public void onRankChanged(GroupSession session, List<Participant> participantList) {
            TrtcLog.debug("GroupSessionPresenter", "participantList : " + participantList);
            // A new rank order triggers a rebuild of the rendered views and of the bound main
            // renderers.
            updateParticipantList(participantList);
        }

        @Override
        public void onError(GroupSession session, GroupSession.CallEndReason reason) {
        }

        @Override
        public void onParticipantRemoved(GroupSession session, Participant participant, GroupSession.CallEndReason reason, boolean isExplicitLeave) {
            TrtcLog.debug("GroupSessionPresenter", "prevState: "
                    + participant.getPreviousState() + ", participant : " + participant + ", disconnectReason: " + reason + ", isLeave: " + isExplicitLeave);
            // Only the listener is detached here. The view and renderers are torn down when the
            // participant's state becomes DISCONNECTED, in handleDisconnected.
            participant.removeListener(participantCallback);
        }

                public void onParticipantUpdated(GroupSession session, Participant participant) {
            view.refreshList();
        }

        @Override
        public void onFullScreenChanged(GroupSession session, Participant participant, boolean isFullScreenMode) {
            TrtcLog.debug("GroupSessionPresenter", "isFullScreenMode: " + isFullScreenMode + ", participant=" + participant);

            // The screen-share controller and the activity are updated before the per-view
            // full-screen flags are reset.
            layoutController.onFullScreenChanged(participant, isFullScreenMode);

            view.applyFullScreenMode(session, participant, isFullScreenMode);

            // Every view currently flagged full screen is cleared and its sub renderer released,
            // so at most the one set below stays full screen.
            for (Participant p : remoteViews.keySet()) {
                RemoteParticipantView r = remoteViews.get(p);
                if (null == r) {
                    continue;
                }
                if (r.isFullScreen()){
                    TrtcLog.debug("subVideo", "onFullScreenMode() false participant " + p.getDisplayName());
                    r.setFullScreen(false);
                    unbindRemoteVideo(p);
                }
            }

            // The local user is skipped by comparing user ids. Only entering full screen sets a
            // flag, creating the view first if the participant has none yet.
            if (null != participant && participant.getUserId().compareTo(AuthManager.getInstance()
                    .getUserId()) != 0 ) {
                if (isFullScreenMode) {
                    RemoteParticipantView remoteParticipantView = remoteViews.get(participant);
                    if (null == remoteParticipantView) {
                        remoteParticipantView = addRemoteView(participant);
                    }
                    TrtcLog.debug("subVideo", "onFullScreenMode() True participant " + participant.getDisplayName());
                    remoteParticipantView.setFullScreen(isFullScreenMode);
                }
            }
        }

        @Override
        public void onSmallGroupMessage(GroupSession groupSession, String message) {
            try {
                // Category 1 shows the moved-to-group notice, category 2 shows the help prompt and
                // relays the raw message through the active session, and anything else is ignored.
                // Malformed JSON or missing keys are caught here.
                JSONObject jsonObj = new JSONObject(message);
                int category = jsonObj.getInt("CATEGORY");
                if (category == 1) {
                    String targetGroupName = jsonObj.getString("TARGET_GROUP_NAME");
                    view.showMovedToSmallGroup(targetGroupName);
                } else if (category == 2) {
                    onControlMessageReceivedInternal(message);
                    sendCustomMessage(message);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onB2BMessage(GroupSession groupSession, String message) {
            // B2B messages are forwarded only when the client manager reports isSchool.
            if (ZalviTiaClientManager.getInstance().isSchool()){
                ZalviTiaClientManager.getInstance().getGwangjuClient().putB2bMessage(message);
            }
        }

        @Override
        public void onPinnedChanged(String message) {
            view.getPinTextController().updatePinText(message);
        }

        @Override
        public void onParticipantAdded(GroupSession session, Participant participant) {
            GroupSessionPresenter.this.onParticipantAdded(participant);
        }

        @Override
        public void onInitialized(GroupSession session) {
        }

        @Override
        public void onParticipantCreated(GroupSession session, Participant participant) {
            // Every new participant is bound here (one that joins without being added first too).
            GroupSessionPresenter.this.onParticipantAdded(participant);
        }

        @Override
        public void onMuteModeChanged(GroupSession session, Participant participant, GroupSession.ParticipantOption mode) {
            // The host's Mute all (or its request to unmute) reaches this member's screen.
            view.onScreenShareMuteAlert(ContactNameResolver.getInstance().getDisplayName(participant), mode);
        }
    };

    private final Participant.ParticipantListener participantCallback = new Participant.ParticipantListener() {
        @Override
        public void onStateChanged(Participant participant, Participant.ParticipantState state) {
            TrtcLog.debug("GroupSessionPresenter", "state: " + state + ", participant : " + participant);
            // The participant's state drives the lifecycle of its remote view.
            switch (state) {
                case CONNECTING:
                    // addRemoteViewIfAbsent ignores the local user, so only remote participants
                    // get a view.
                    addRemoteViewIfAbsent(participant);
                    break;
                case DISCONNECTED:
                    // Teardown runs before the relayout so the layout never sees a released view.
                    handleDisconnected(participant);
                    view.updateParticipantCountAndLayouts();
                    break;
                case CONNECTED:
                    view.updateParticipantCountAndLayouts();
                    if (participant.isRemoteUser()) {
                        view.hideSessionInfo();
                    }
                    break;
                default:
                    // No-op
                    break;
            }
        }

        @Override
        public void onSubVideoReady(final Participant participant) {
            // bindSubVideo asserts it is on the main thread, so this callback posts the bind
            // there.
            ThreadUtils2.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (null != participant) {
                        TrtcLog.debug("subVideo", "onMediaStreamForSubVideoReady registerSubVideoCallback " + participant.getDisplayName());
                        bindSubVideo(participant);
                    }
                }
            });
        }

        @Override
        public void onAudioOnlyModeChanged(Participant participant, boolean isAudioOnlyMode) {
            // Only the local user's restriction is reported, with a toast and a view update;
            // remote users' changes are ignored.
            if (!participant.isRemoteUser()) {
                TrtcLog.debug("GroupSessionPresenter", "local user AudioOnlyMode changed: " + isAudioOnlyMode);
                AndroidUtils.showShortToastRes(
                        context, isAudioOnlyMode ?
                                R.string.video_temporarily_restricted :
                                R.string.video_is_normal);
                view.setAudioOnlyMode(isAudioOnlyMode);
            }
        }

        @Override
        public void onTrackInfoChanged(Participant participant, boolean isPrivateMessage, String message, String groupId) {
            // Local echoes are dropped. A remote message is stored with its private flag and group
            // id, and with an avatar from the contact database that may be null.
            if (!participant.isRemoteUser()) {
                return;
            }
            TrtcLog.debug("GroupSessionPresenter", "participant : " + participant + " / message : " + message);
            ChatMessage cm = new ChatMessage(nextMessageId.addAndGet(1)
                    , participant.getUserId(),
                    ContactNameResolver.getInstance().getDisplayName(participant),
                    getParticipantAvatarUri(participant), message, true,
                    System.currentTimeMillis(), isPrivateMessage, groupId);

            addChatMessage(cm);
        }

        @Override
        public void onPeerVideoReady(final Participant participant) {
            ThreadUtils2.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    TrtcLog.debug("GroupSessionPresenter", "onMediaStreamReady participant : " + participant);
                    // Only a participant whose view is in the current rendered list is handled. In
                    // rank, its main renderer is bound; otherwise unbindSubVideo releases the main
                    // renderer.
                    for (RemoteParticipantView v : renderedViews) {
                        if (v.getParticipant() != participant) {
                            continue;
                        }
                        if (participant.isInRank()) {
                            TrtcLog.debug("GroupSessionPresenter", "onMediaStreamReady participant : isInRank " + participant.isInRank()); 
                            bindMainVideo(participant);
                        } else {
                            unbindSubVideo(participant);
                        }
                        break;
                    }
                }
            });
        }

                public void onMuteChanged(Participant participant, boolean mute) {
        }

        @Override
        public void onCameraChanged(Participant participant, boolean enableCamera) {

        }

                public void onHandRaised(Participant participant, boolean handRaised) {

        }

                public void onRankChanged(Participant participant, boolean isInRank) {

        }

        @Override
        public void onSpeakingChanged(Participant participant, boolean speaking) {

        }

        @Override
        public void onVideoPausedChanged(Participant participant, boolean isPaused) {
        }

        @Override
        public void onAudioEnabledChanged(Participant participant, boolean enabled) {
            // The enabled flag is inverted into a mute flag and passed to onMuteChanged.
            onMuteChanged(participant, !enabled);
        }

        @Override
        public void onLoudChanged(Participant participant, boolean isLoud) {
        }

        @Override
        public void onScreenShareStateChanged(final Participant participant, int state) {
            TrtcLog.debug("subVideo", "screenShareState= " + state + ", " + participant);
            // The view is created on demand. Unless the participant has sub video and the state is
            // 2, the sub renderer is released; the listener then ties use of the participant's sub
            // video to the view's visibility.
            RemoteParticipantView v = remoteViews.get(participant);
            if (null == v) {
                v = addRemoteView(participant);
            }
            v.setScreenShareState(state);
            if (!participant.hasSubVideo() || state != 2) {
                unbindRemoteVideo(participant);
            }
            v.setSubVideoListener(new RemoteParticipantView.SubVideoListener() {
                @Override
                public void onSubVideoShown(boolean visible) {
                    participant.setUseUserSubVideo(visible);
                    if (!visible) {
                        unbindRemoteVideo(participant);
                    }
                }
           });
        }

        // Only remote participants are torn down: listener removed, both renderers released, map
        // entry dropped, and the view released.
        private void handleDisconnected(Participant participant) {
            if (participant.isRemoteUser()) {
                participant.removeListener(this);
                unbindSubVideo(participant);
                unbindRemoteVideo(participant);
                RemoteParticipantView remoteParticipantView = remoteViews.remove(participant);
                TrtcLog.debug("GroupSessionPresenter", "participant : " + participant
                        + ", remoteParticipantView: " + remoteParticipantView);
                if (remoteParticipantView != null) {
                    remoteParticipantView.release();
                }
            }
        }

    };

    GroupSessionPresenter(Context context) {
        this.context = context;
    }

    /**
     * Clears the participant's sub-video callback before releasing the view's sub renderer; with
     * no view, only the callback is cleared.
     */
    private void unbindRemoteVideo(Participant participant) {
        ThreadUtils2.checkMainThread();
        participant.setSubVideoRendererCallback(null);
        RemoteParticipantView remoteParticipantView = remoteViews.get(participant);
        if (null == remoteParticipantView) {
            TrtcLog.debug("subVideo", "RemoteParticipantView is null / participant : " + participant);
            return;
        }
        remoteParticipantView.getSubRenderer().release();
        TrtcLog.debug("subVideo", "RemoteParticipantView " + participant.getDisplayName());
    }

    /**
     * With no view in the map it returns without touching the participant. Otherwise it clears the
     * remote-video callback and releases the view's main renderer.
     */
    private void unbindSubVideo(Participant participant) {
        ThreadUtils2.checkMainThread();
        if (!remoteViews.containsKey(participant)) {
            return;
        }
        participant.setRemoteVideoRendererCallback(null);
        RemoteParticipantView remoteParticipantView = remoteViews.get(participant);
        if (null != remoteParticipantView) {
            remoteParticipantView.getRenderer().release();
        }
    }

    /**
     * Each caller checks the map first, because put would replace an existing view without
     * releasing it. The container is tagged with its participant.
     */
    private RemoteParticipantView addRemoteView(Participant participant) {
        TrtcLog.debug("GroupSessionPresenter", "participant: " + participant);
        RemoteParticipantView remoteParticipantView = inflateRemoteView(participant);
        remoteParticipantView.bindParticipant(participant);
        remoteParticipantView.getContainer().setTag(participant);
        remoteViews.put(participant, remoteParticipantView);
        return remoteParticipantView;
    }

    /**
     * Debug sampler. Rates use integer KiB before multiplying by 8: a delta of 262144 bytes gives
     * 256 × 8 = 2048, and 1500 bytes gives 1 × 8 = 8. A connected time of 0 gives "00:00", 125000
     * ms gives "02:05", and minutes are not capped, so 3700000 ms gives "61:40".
     */
    private void updateTrafficStats() {
        if (groupSession == null) {
            return;
        }
        int uid = context.getApplicationInfo().uid;
        long currentRxBytes = TrafficStats.getUidRxBytes(uid);
        long currentTxBytes = TrafficStats.getUidTxBytes(uid);

        long duration = 0;
        if (groupSession.getConnectedTime() != 0) {
            duration = System.currentTimeMillis() - groupSession.getConnectedTime();
        }

        String callTimeTxt;
        // A negative duration, when the clock is behind the connected time, is shown as zero.
        if (duration < 0) {
            callTimeTxt = "00:00";
        } else {
            long seconds = TimeUnit.MILLISECONDS.toSeconds(duration) % 60;
            long minutes = TimeUnit.MILLISECONDS.toMinutes(duration);
            callTimeTxt = String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
        }
        // The arguments are the receive and send rates, then the received and sent KiB since
        // monitoring began, the battery temperature and the call time.
        view.updateDebugInfo((currentRxBytes - lastRxBytes) / 1024 * 8, 8 * ((currentTxBytes - lastTxBytes) / 1024),
                (currentRxBytes - startRxBytes) / 1024, (currentTxBytes - startTxBytes) / 1024,
                getBatteryTemperature(context), callTimeTxt);

        // The current sample becomes the baseline for the next one-second rate.
        lastRxBytes = currentRxBytes;
        lastTxBytes = currentTxBytes;
        if (isTrafficMonitoring) {
            ThreadUtils2.postToMainDelayed(trafficUpdater, 1000);
        }
    }

    @SuppressLint("InflateParams")
    private RemoteParticipantView inflateRemoteView(Participant participant) {
        // The view is inflated with no parent, so the code that applies the rendered views decides
        // where its container is attached.
        ViewGroup viewGroup = (ViewGroup) view.getLayoutInflater().inflate(R.layout.remote_participant_grid_layout_item, null);
        return new RemoteParticipantView(viewGroup, participant);
    }

    /**
     * Every participant, the local one included, loses the listener, but only remote participants
     * have views and renderers to release.
     */
    private void releaseAllParticipants() {
        if (groupSession == null) {
            return;
        }

        for (Participant participant : groupSession.getParticipants()) {
            participant.removeListener(participantCallback);
            if (!participant.isRemoteUser()) {
                continue;
            }
            unbindSubVideo(participant);
            unbindRemoteVideo(participant);
            RemoteParticipantView remoteParticipantView = remoteViews.remove(participant);
            if (remoteParticipantView != null) {
                remoteParticipantView.release();
            }
        }
    }

    /**
     * EXTRA_TEMPERATURE is in tenths of a degree Celsius, so 365 becomes 36. Registering a null
     * receiver only returns the sticky battery intent, and without one the result is -1.
     */
    private static int getBatteryTemperature(Context context) {
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = context.registerReceiver(null, intentFilter);
        if (null != batteryStatus) {
            int temperature = batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
            return temperature / 10;
        }
        return -1;
    }

    private Uri getParticipantAvatarUri(Participant participant) {
        ContactEntry contact = ContactDbManager.getInstance().resolveContactByUid(participant.getUserId());
        return contact != null ? contact.photoUri : null;
    }

    /**
     * After release the camera frame rate is reset and the activity finishes.
     */
    private void onSessionReleased(GroupSession groupSession) {
        TrtcLog.debug("GroupSessionPresenter", "groupSession: " + groupSession);
        releaseSession();
        CameraHandler.getInstance().setFrameRate(0);
        view.finish();
    }

    private void onGroupSessionStateChanged(GroupSession groupSession, GroupSession.CallSessionState state, GroupSession.CallEndReason reason) {
        TrtcLog.debug("GroupSessionPresenter", "state : " + state + " / reason : " + reason + ", groupSession: " + groupSession);

        // States of any session other than the one held here are ignored.
        if (groupSession != this.groupSession) {
            return;
        }

        // RELEASING and RELEASED both lead to full teardown, and nothing after this runs for them.
        if (state == GroupSession.CallSessionState.RELEASING
                || state == GroupSession.CallSessionState.RELEASED) {
            onSessionReleased(groupSession);
            return;
        }
        if (state == GroupSession.CallSessionState.CONNECTED) {
            // A call log entry is written when the session reaches CONNECTED.
            new CallLogWriter()
                    .write(groupSession, null);
        }
        boolean isOutgoing = groupSession.isOutgoing();
        // For an incoming call with auto-answer on, the answer is sent when RECV_PRESENT_ACK
        // arrives.
        if (isAutoAnswer && !isOutgoing) {
            if (state == GroupSession.CallSessionState.RECV_PRESENT_ACK) {
                enableAutoAnswer();
                view.checkTermsAndResume();
            }
        }

        view.updateParticipantCountAndLayouts();
        view.updateCallUi(groupSession);
    }

    private void onParticipantAdded(Participant participant) {
        TrtcLog.debug("GroupSessionPresenter", "participant : " + participant);
        bindParticipant(participant);
    }

    /**
     * Must run on the main thread. Refreshes the contact entry from the participant's id, name and
     * cid, then subscribes to the participant's state and media events.
     */
    private void bindParticipant(Participant participant) {
        ThreadUtils2.checkMainThread();
        TrtcLog.debug("GroupSessionPresenter", "participant: " + participant);
        ContactProvider
                .getInstance()
                .updateContact(participant.getUserId(), participant.getDisplayName(), participant.getCid());

        participant.addListener(participantCallback);

    }

    /**
     * Restores the history that saveChatMessages stored under the same key; the unchecked cast
     * assumes the stored value is an ArrayList of ChatMessage.
     */
    @SuppressWarnings("unchecked")
    private void loadChatMessages() {
        if (null != groupSession) {
            Object sessionMessageList = groupSession.getExtras().get("KEY_CHAT_MESSAGE_LIST");
            if (sessionMessageList != null) {
                chatMessages = (ArrayList<ChatMessage>) sessionMessageList;
            }
        }
    }

    private void notifyChatListeners() {
        // Every listener receives the same copy, so no listener can change the internal list.
        ArrayList<ChatMessage> messages = new ArrayList<>(chatMessages);
        for (ChatListener l : chatListeners) {
            l.onChatMessagesUpdated(messages);
        }
    }

    private void notifyRecentMessages() {

        ArrayList<ChatMessage> messages = new ArrayList<>(recentChatMessages);
        // Delayed removals from addChatMessage can run when no view is attached yet; the view
        // update is then skipped.
        if (null != view) {
            view.updateChatList(messages);
        }

    }

    /**
     * Main-thread only. It needs a session, a ready sub stream and a view, and it skips renderers
     * already initialized. It initializes the sub renderer on the session's EGL context, then
     * hands it to the participant.
     */
    private void bindSubVideo(final Participant participant) {
        ThreadUtils2.checkMainThread();
        if (groupSession == null) {
            TrtcLog.debug("subVideo", "GroupSession is null / participant : " + participant);
            return;
        }

        if (!participant.hasSubVideo()) {
            TrtcLog.debug("subVideo", "MediaStream is not ready: " + participant);
            return;
        }

        RemoteParticipantView remoteParticipantView = remoteViews.get(participant);
        if (remoteParticipantView == null) {
            TrtcLog.debug("subVideo", "RemoteParticipantView is null / participant : " + participant);
            return;
        }

        final TextureViewRenderer remoteParticipantLayoutTextureViewRenderer = remoteParticipantView.getSubRenderer();
        if (remoteParticipantLayoutTextureViewRenderer.isInitialized()) {
            TrtcLog.debug("subVideo", "remoteParticipantLayoutTextureViewRendererForSubVideo is null / participant : " + participant);
            return;
        }

        TrtcLog.debug("subVideo", "isFirstFrameRendered: " + remoteParticipantLayoutTextureViewRenderer.isFirstFrameRendered() + ", participant : " + participant);
        remoteParticipantLayoutTextureViewRenderer.init(groupSession.getEglContext(), new RendererCommon.RendererEvents() {
            @Override
            public void onFirstFrameRendered() {

            }

            @Override
            public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {

            }
        });

        participant.setSubVideoRendererCallback(remoteParticipantLayoutTextureViewRenderer);
    }

    /**
     * Same preconditions as bindSubVideo, for the main renderer. The circle overlay is hidden on
     * the first frame, or at once if a frame was already rendered; then the renderer becomes the
     * participant's remote callback and video view.
     */
    private void bindMainVideo(final Participant participant) {
        ThreadUtils2.checkMainThread();
        if (groupSession == null) {
            TrtcLog.debug("GroupSessionPresenter", "GroupSession is null / participant : " + participant);
            return;
        }

        if (!participant.hasMainVideo()) {
            TrtcLog.debug("GroupSessionPresenter", "MediaStream is not ready: " + participant);
            return;
        }

        RemoteParticipantView remoteParticipantView = remoteViews.get(participant);
        if (remoteParticipantView == null) {
            TrtcLog.debug("GroupSessionPresenter", "RemoteParticipantView is null / participant : " + participant);
            return;
        }

        final TextureViewRenderer remoteParticipantLayoutTextureViewRenderer = remoteParticipantView.getRenderer();
        if (remoteParticipantLayoutTextureViewRenderer.isInitialized()) {
            return;
        }
        TrtcLog.debug("GroupSessionPresenter", "isFirstFrameRendered: " + remoteParticipantLayoutTextureViewRenderer.isFirstFrameRendered() + ", participant : " + participant);
        remoteParticipantLayoutTextureViewRenderer.init(groupSession.getEglContext(), new RendererCommon.RendererEvents() {
            @Override
            public void onFirstFrameRendered() {
                TrtcLog.debug("GroupSessionPresenter", "participant : " + participant);
                // The renderer event is posted to the main thread before the view is touched, and
                // the view is looked up again in case the participant was removed meanwhile.
                ThreadUtils2.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        RemoteParticipantView v = remoteViews.get(participant);
                        if (null != v) {
                            v.hideCircleOverlay();
                        }
                    }
                });
            }

            @Override
            public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {

            }
        });
        if (remoteParticipantLayoutTextureViewRenderer.isFirstFrameRendered()) {
            RemoteParticipantView v = remoteViews.get(participant);
            if (null != v) {
                v.hideCircleOverlay();
            }
        }

        participant.setRemoteVideoRendererCallback(remoteParticipantLayoutTextureViewRenderer);
        participant.setVideoView(remoteParticipantLayoutTextureViewRenderer);
    }

    void setPlaybackVolume(int progress) {
        if (groupSession != null) {
            // The value passed on is the progress times bitrateScale, so 300 stays 300 at scale 1.
            // Nothing happens without a session.
            groupSession.setVideoBitrate(progress * bitrateScale);
        }
    }

    void selectResolution(int position) {
        // Out-of-range positions are ignored. Position 2 selects QHD, so 518400 is passed to
        // setSpeakerLevel.
        if (groupSession != null && position >= 0 && position < resolutions.size()) {
            int videoBitrate = resolutions.get(position).getBitrate();
            groupSession.setSpeakerLevel(videoBitrate);
        }
    }

    /**
     * Links the message to the current last one, then appends it. When the size reaches 101 the
     * oldest is dropped, so at most 100 remain. The recent overlay is not touched.
     */
    public void addChatMessageToList(ChatMessage cm) {
        if (chatMessages.size() > 0) {
            cm.setPrevious(chatMessages.get(chatMessages.size() - 1));
        }
        chatMessages.add(cm);
        if (chatMessages.size() >= 101) {
            chatMessages.remove(0);
        }
        notifyChatListeners();
    }

    /**
     * Each value equals the label's width times height; for example, 640 × 360 = 230400.
     */
    enum VideoResolution {
        NHD("640*360", 230400),
        FWVGA("854*480", 409920),
        QHD("960*540", 518400),
        HD("1280*720", 921600);

        private final String label;
        private final int bitrate;

        VideoResolution(String label, int bitrate) {
            this.label = label;
            this.bitrate = bitrate;
        }

        public String getLabel() {
            return label;
        }

        public int getBitrate() {
            return bitrate;
        }
    }

    /**
     * Stops sharing unless a capture is running, releases participant views, removes the handler
     * listener, then saves chat and detaches the session callbacks before dropping the session.
     */
    private void releaseSession() {
        TrtcLog.debug("GroupSessionPresenter", "");

        if (layoutController.isSharing() && !isLayoutLocked()) {
            layoutController.stopSharingFromDialog();
        }

        releaseAllParticipants();

        if (TrtcConfig.callServiceEnabled) {
            if (null != callService) {
                callService.disconnect();
                throw null;
            }
        }

        // Removed first so that no further state change is routed to this presenter.
        GroupSessionHandler.getInstance().removeSessionStateListener(groupSessionListener);
        if (groupSession != null) {
            // Runs before the session reference is cleared, because saving needs it.
            saveChatMessages();
            groupSession.removeParticipantListener(groupSessionCallback);
            Participant localParticipant = groupSession.getLocalParticipant();
            if (localParticipant != null) {
                localParticipant.removeListener(participantCallback);
            }
            groupSession = null;
        }
    }

    private void saveChatMessages() {
        // History is stored in the session only while it is still connected.
        if (null != groupSession && groupSession.isConnected()) {
            groupSession.putExtra("KEY_CHAT_MESSAGE_LIST", chatMessages);
        }
    }

    /**
     * Same history handling as addChatMessageToList, plus the recent overlay. When A, B, C and D
     * arrive quickly the overlay holds B, C and D, and each message leaves ten seconds after
     * arrival; removing one already evicted does nothing.
     */
    private void addChatMessage(final ChatMessage cm) {
        if (chatMessages.size() > 0) {
            cm.setPrevious(chatMessages.get(chatMessages.size() - 1));
        }
        chatMessages.add(cm);
        if (chatMessages.size() >= 101) {
            chatMessages.remove(0);
        }
        recentChatMessages.add(cm);
        if (recentChatMessages.size() >= 4) {
            recentChatMessages.remove(0);
        }
        ThreadUtils2.postToMainDelayed(new Runnable() {
            @Override
            public void run() {
                recentChatMessages.remove(cm);
                notifyRecentMessages();
            }
        }, 10000);

        notifyChatListeners();
        notifyRecentMessages();
    }

    /**
     * Local users and participants that already have a view are skipped, so at most one view
     * exists per participant.
     */
    private void addRemoteViewIfAbsent(Participant participant) {
        if (!participant.isRemoteUser()) {
            return;
        }

        if (remoteViews.containsKey(participant)) {
            TrtcLog.debug("GroupSessionPresenter", "already contains in mRemoteParticipantLayoutMap. participant: " + participant);
            return;
        }

        addRemoteView(participant);

        TrtcLog.debug("GroupSessionPresenter", "count: " + remoteViews.size());
    }

    /**
     * Runs only while a session is held and not RELEASED. Views are rebuilt in list order, and
     * participants without a view are logged and skipped.
     */
    private void updateParticipantList(List<Participant> participantList) {
        ThreadUtils2.checkMainThread();
        if (  null != groupSession && groupSession.getSessionStateValue() != GroupSession.CallSessionState.RELEASED) {
            TrtcLog.debug("GroupSessionPresenter", "participantList: " + participantList);
            renderedViews.clear();
            int renderingUserCount = 0;
            for (int i = 0; i < participantList.size(); i++) {
                final Participant participant = participantList.get(i);
                RemoteParticipantView remoteParticipantView = remoteViews.get(participant);
                if (null != remoteParticipantView) {
                    if (participant.isInRank()) {
                        renderingUserCount++;
                        // A fifth in-rank participant fails the assertion and returns before
                        // applyRemoteParticipants, so renderedViews keeps only the entries added
                        // so far.
                        if (renderingUserCount > 4) {
                            TrtcLog.error("GroupSessionPresenter", "renderingUserCount is over " + renderingUserCount);
                            CommonUtils.assertCondition(false);
                            return;
                        }

                        // The camera state is refreshed when the main renderer has not been
                        // initialized yet, before binding.
                        if (!remoteParticipantView.getRenderer().isInitialized()) {
                            remoteParticipantView.refreshCameraState();
                        }

                        bindMainVideo(participant);
                        remoteParticipantView.getRenderer().setScalingTypeToRenderer(RendererCommon.ScalingType.SCALE_ASPECT_FIT);

                        // The full-screen participant is drawn at scale 1 and can be zoomed; all
                        // others use 1.4 and cannot.
                        if (groupSession.getFullScreenParticipant() == participant ) {
                            remoteParticipantView.getRenderer().setDefaultScaleFactor(1f);
                            remoteParticipantView.getRenderer().setZoomable(true);
                        } else {
                            remoteParticipantView.getRenderer().setDefaultScaleFactor(1.4f);
                            remoteParticipantView.getRenderer().setZoomable(false);
                        }
                    } else {
                        // Out-of-rank participants keep a slot in renderedViews but have their
                        // overlay reset and their main renderer released.
                        remoteParticipantView.resetOverlay();
                        unbindSubVideo(participant);
                    }
                    renderedViews.add(remoteParticipantView);
                } else {
                    TrtcLog.error("GroupSessionPresenter", "Participant NOT found " + participant);
                }
            }

            view.applyRemoteParticipants(renderedViews);
            view.refreshList();
        }
    }

    /**
     * Scales the value and appends the unit; 750 at scale 1 becomes "750 kbps".
     */
    String formatBitrate(int videoBandwidth) {
        //noinspection StringBufferReplaceableByString
        StringBuilder sb = new StringBuilder();
        return sb.append(videoBandwidth * bitrateScale)
                .append(" kbps")
                .toString();
    }

    public ArrayList<ChatMessage> getChatMessages() {
        return new ArrayList<>(chatMessages);
    }

    String getResolutionLabel(int position) {
        if (position >= 0 && position < resolutions.size()) {
            return resolutions.get(position).getLabel();
        } else {
            return "Invalid";
        }
    }

    /**
     * Returns the internal list, so callers see later rebuilds.
     */
    ArrayList<RemoteParticipantView> getRenderedViews() {
        return renderedViews;
    }

    public String getSessionName() {
        return sessionName;
    }

    /**
     * Null when no session is held.
     */
    public List<Participant> getParticipants() {
        return groupSession == null ? null : groupSession.getParticipants();
    }

    /**
     * An empty list when no session is held or it has no participants.
     */
    ArrayList<String> getParticipantIds() {
        ArrayList<String> participantIds = new ArrayList<>();
        List<Participant> participants = getParticipants();
        if (null != participants && participants.size() > 0) {
            for (Participant participant : participants) {
                participantIds.add(participant.getUserId());
            }
        }
        return participantIds;
    }

    int getResolutionCount() {
        return resolutions.size();
    }

    /**
     * Null or empty messages, and calls made before a view exists, are ignored. Only category 2
     * shows the help prompt, and a missing key raises a JSONException that is logged.
     */
    public void onControlMessageReceivedInternal(String msg) {
        if (msg == null || msg.isEmpty()) return;
        if (view == null) return;
        try {
            JSONObject jsonObject = new JSONObject(msg);
            int category = jsonObject.getInt("CATEGORY");
            if (category == 2) {
                String targetGroupName = jsonObject.getString("TARGET_GROUP_NAME");
                String targetGroupId = jsonObject.getString("TARGET_GROUP_ID");
                String userName = jsonObject.getString("MEMBER_NAME");
                String userId = jsonObject.getString("USERID");
                view.showSmallGroupHelp(targetGroupName, targetGroupId, userName, userId);
            }
        } catch (JSONException e) {
            TrtcLog.error("GroupSessionPresenter", e.toString());
            e.printStackTrace();
        }
    }

    void handleActivityResult(int requestCode, Intent data) {

        layoutController.onActivityResultHandled(requestCode, data);

    }

    /**
     * The flag is set in every case. The baseline and the first sample happen only in debug mode
     * with a session and a non-zero uid.
     */
    void startTrafficMonitor() {
        isTrafficMonitoring = true;
        if (TRTCGroupApplication.debugMode) {
            if (groupSession == null) {
                return;
            }

            int uid = context.getApplicationInfo().uid;
            if (uid == 0) { // UID 0 means root
                return;
            }
            startRxBytes = TrafficStats.getUidRxBytes(uid);
            startTxBytes = TrafficStats.getUidTxBytes(uid);
            lastRxBytes = startRxBytes;
            lastTxBytes = startTxBytes;

            ThreadUtils2.runOnMainThread(trafficUpdater);
        }
    }

    /**
     * With no active session the activity finishes, and the intro screen starts if the main
     * activity is not active. The auto-answer flag is only ever set, never cleared, by the
     * argument.
     */
    void joinSession(boolean isAutoAnswer) {
        groupSession = GroupSessionHandler.getInstance().getActiveSession();

        if (groupSession == null) {
            TrtcLog.error("GroupSessionPresenter", "groupSession is null");
            view.finish();
            if (!MainActivity.isActivated()) {
                IntroActivity.startIntroActivity(null);
            }
            return;
        }

        loadChatMessages();
        if (isAutoAnswer) {
            this.isAutoAnswer = true;
        }
        TrtcLog.debug("GroupSessionPresenter", "isAutoAnswer: " + this.isAutoAnswer + ", groupSession: " + groupSession);

        // The local participant is subscribed first and the already-connected participants are
        // bound before the session and handler callbacks are registered.
        Participant localParticipant = groupSession.getLocalParticipant();
        if (localParticipant != null) {
            localParticipant.addListener(participantCallback);
        }

        for (Participant participant : groupSession.getConnectedParticipants()) {
            onParticipantAdded(participant);
        }
        groupSession.addParticipantListener(groupSessionCallback);
        GroupSessionHandler.getInstance().addSessionStateListener(groupSessionListener);
        view.updateParticipantCountAndLayouts();
    }

    void attachView(GroupSessionActivity activity, GestureDetector.OnDoubleTapListener onDoubleTapListener, PaintControlView.OnClosePaintControlListener listener) {

        layoutController.attachViews(activity, onDoubleTapListener, listener);

    }

    boolean isAutoAnswer() {
        return isAutoAnswer;
    }

    boolean isLayoutLocked() {
        return layoutController.isScreenCapturing();
    }

    boolean isLayoutActive() {

        return layoutController.isSharing();

    }

    /**
     * Tells the handler to answer, then marks auto-answer.
     */
    void enableAutoAnswer() {
        GroupSessionHandler.getInstance().onAnswerClicked();
        isAutoAnswer = true;
    }

    /**
     * With no session the activity finishes now. Otherwise the handler releases the session, and
     * the activity finishes once RELEASING or RELEASED reaches onSessionReleased.
     */
    public void endCallForNewTerms() {
        TrtcLog.info("GroupSessionPresenter", "onCallEndByNewTerms " + groupSession);
        if (null == groupSession) {
            view.finish();
        } else {
            GroupSessionHandler.getInstance().releaseSession(GroupSession.CallEndReason.NEED_AGREE_TERMS, false);
        }
    }

    /**
     * Same path as endCallForNewTerms with a normal clearing reason; sendMessage is passed to the
     * handler.
     */
    public void endCall(boolean sendMessage) {
        TrtcLog.info("GroupSessionPresenter", "onCallEndClicked "
                + groupSession + ", forceRelease: " + sendMessage);
        if (null == groupSession) {
            view.finish();
        } else {
            GroupSessionHandler.getInstance().releaseSession(GroupSession.CallEndReason.NORMAL_CALL_CLEARING,
                    sendMessage);
        }
    }

    /**
     * Each of these three methods forwards to the screen-share controller.
     */
    void pauseSharing() {

        layoutController.onClickScreenShare();
    }

    void resumeSharing() {

        layoutController.onClickStopScreenShare();
    }

    void stopSharing() {

        layoutController.resetSharingViewPager();
    }

    /**
     * Releases the session directly instead of going through the handler.
     */
    void rejectCall() {
        TrtcLog.info("GroupSessionPresenter", "onRejectClicked " + groupSession);
        if (groupSession != null) {
            groupSession.release(GroupSession.CallEndReason.CALL_REJECTED, false);
        }
    }

    /**
     * Logged only when the session reports the message as sent.
     */
    public void sendB2BMessage(String msg) {
        if (groupSession != null && groupSession.sendB2BMessage(msg)) {
            TrtcLog.debug("GroupSessionPresenter", "B2B message : " + msg);
        }
    }

    void setControlsVisible(boolean visible) {

        layoutController.updatePaintControl(visible);

    }

    void destroy() {
        releaseSession();
    }

    void onViewInitialized(GroupSessionActivity view) {
        TrtcLog.debug("GroupSessionPresenter", "onViewInitialized " + view);
        this.view = view;
    }

    /**
     * After joinSession, every connected participant is bound again and given a view if it lacks
     * one. The remote snapshot is applied only if it is non-empty.
     */
    void restoreSession() {
        TrtcLog.debug("GroupSessionPresenter", "");
        joinSession(false);
        if (groupSession == null) {
            return;
        }

        for (Participant participant : groupSession.getConnectedParticipants()) {
            bindParticipant(participant);
            addRemoteViewIfAbsent(participant);
        }

        List<Participant> participantsList = groupSession.getRemoteParticipantsSnapshot();
        if (participantsList.size() > 0) {
            updateParticipantList(participantsList);
        }
    }

    public void removeChatListener(ChatListener l) {
        chatListeners.remove(l);
    }

    /**
     * An empty target sends to everyone with a null participant. A target must be connected and
     * listed among the group members; outside the main session a member whose extra data is
     * "Leave" fails. The message is recorded either way, and a failure also shows a toast.
     */
    public void sendChatMessage(String targetUserId, String str) {
        if (groupSession == null) {
            TrtcLog.error("GroupSessionPresenter", "sendChatMessage Failed. message : " + str + ", userId: " + targetUserId);
            return;
        }
        Participant targetParticipant = null;
        boolean sentSuccess = true;
        if (!TextUtils.isEmpty(targetUserId)) {
            targetParticipant = groupSession.findParticipant(targetUserId);
            sentSuccess = (targetParticipant != null && targetParticipant.getState() == Participant.ParticipantState.CONNECTED);
            if (sentSuccess) {
                ArrayList<Participant> groupMembers = groupSession.getSmallGroupManagerInterface().getGroupMembers();
                // An empty current group id is treated as the main session.
                boolean isMainSession = groupSession.getSmallGroupManagerInterface().getCurrentGroupId().equals("");
                boolean isInMainSession = false;
                for (Participant p : groupMembers) {
                    if (p.getUserId().equals(targetUserId)) {
                        isInMainSession = true;
                        if (!isMainSession && p.getExtraData().equals("Leave")) {
                            sentSuccess = false;
                            break;
                        }
                    }
                }
                if (!isInMainSession) {
                    sentSuccess = false;
                }
            }
        }

        if (sentSuccess) {
            sentSuccess = groupSession.sendChatMessage(targetParticipant, str);
        }
        if (!sentSuccess) {
            AndroidUtils.showShortToastRes(
                    context, R.string.message_not_sent_participant_not_exist);
        }

        boolean isPrivateMessage = !TextUtils.isEmpty(targetUserId);
        TrtcLog.debug("GroupSessionPresenter", "message : " + str + ", sentSuccess: " + sentSuccess +
                ", isPrivateMessage: " + isPrivateMessage +
                ", targetParticipant: " + targetParticipant);

        // Private messages store the recipient's name, resolved from the user id; broadcasts store
        // null. No avatar is stored for own messages.
        ChatMessage cm = new ChatMessage(nextMessageId.addAndGet(1),
                AuthManager.getInstance().getUserId(), !TextUtils.isEmpty(targetUserId) ? ContactNameResolver.getInstance().getNameByUserId(targetUserId, "") : null, null, str,
                false, System.currentTimeMillis(), isPrivateMessage);
        cm.setSent(sentSuccess);
        addChatMessage(cm);
    }

    public void addChatListener(ChatListener l) {
        // Duplicate listeners are ignored.
        if (!chatListeners.contains(l)) {
            chatListeners.add(l);
            CommonUtils.checkListLeak(chatListeners);
        }
    }

    /**
     * The recorded message is not private and carries the small group id; it is stored even when
     * sending fails.
     */
    public void sendGroupMessage(String[] memberIds, String str, String smallGruopId) {
        if (groupSession == null) {
            TrtcLog.error("GroupSessionPresenter", "sendChatMessage Failed. message : " + str + ", userIds: " + memberIds + ", groupId: " + smallGruopId);
            return;
        }

        boolean sentSuccess = groupSession.sendSmallGroupMessage(memberIds, smallGruopId, str);
        TrtcLog.debug("GroupSessionPresenter", "message : " + str + ", userIds: " + memberIds);
        ChatMessage cm = new ChatMessage(nextMessageId.addAndGet(1),
                AuthManager.getInstance().getUserId(), null, null, str,
                false, System.currentTimeMillis(), false, smallGruopId);
        cm.setSent(sentSuccess);
        addChatMessage(cm);
    }

    public void sendCustomMessage(String message) {
        // Uses the handler's active session rather than the field, so it can still send when this
        // presenter holds none.
        GroupSession groupSession = GroupSessionHandler.getInstance().getActiveSession();
        if (groupSession == null) {
            return;
        }
        groupSession.sendHelpSmallGroupInfo(message);
    }

    public void setSessionName(String callerName) {
        sessionName = callerName;
    }

    void handleNewIntent(Intent intent) {

        layoutController.onScreenCaptureResult(intent);

    }

    /**
     * Receives a fresh copy of the full history after each change.
     */
    public interface ChatListener {
        void onChatMessagesUpdated(ArrayList<ChatMessage> messages);
    }
}
