/*
 * Builds the rows for the participant list on a dedicated looper thread and delivers snapshots of
 * them to listeners on the main thread. The constructor subscribes to participant state,
 * participant events, connection, audio state and sub-host changes on shared singletons, and to
 * the active session's request-call manager; unregister removes the same set. State, connection
 * and request changes start a debounced full rebuild in reloadParticipants. Audio, role and
 * sub-host list changes only re-deliver the cached rows through notifyListeners. A rebuild lists
 * pending requests first, then participants not yet joined, then everyone participating with the
 * local user first.
 */
package com.skt.prod.together.group.view;

import android.content.Context;
import android.os.Handler;

import com.skt.prod.together.R;
import com.skt.prod.together.contact.provider.ContactDbManager;
import com.skt.prod.together.group.GroupSessionHandler;
import com.skt.prod.together.utils.AndroidUtils;
import com.skt.trtc.GroupSessionAudioRouteManager;
import com.skt.trtc.session.GroupSession;
import com.skt.trtc.session.Participant;
import com.skt.trtc.session.RequestCallManager;
import com.skt.trtc.session.SubHostManager;
import com.skt.trtc.utils.CommonUtils;
import com.skt.trtc.utils.ThreadUtils2;
import app.audio.AudioDeviceManager;
import app.contact.list.ListItem;

import java.util.ArrayList;
import java.util.List;

public class GroupSessionParticipantListPresenter {
    private final Context context;
    /**
     * The handler is bound to a named looper from ThreadUtils2. The append helpers assert that
     * they run on it, and cachedItems is both written and copied on it.
     */
    private final Handler handler;
    /**
     * These listeners are iterated on the main thread in notifyListeners. Listeners are never
     * removed; unregister detaches only this presenter's own subscriptions.
     */
    private final ArrayList<ParticipantsListener> listeners = new ArrayList<>();
    private final SubHostManager.SubHostListener subHostListener = new SubHostManager.SubHostListener() {
        @Override
        public void onSubHostListChanged(ArrayList<String> list) {
            notifyListeners();
        }

        @Override
        public void onSubHostChanged(boolean isEnabled) {
        }
    };
    private final GroupSessionHandler.ParticipantStateListener participantListener = new GroupSessionHandler.ParticipantStateListener() {
        @Override
        public void onParticipantStateChanged(Participant participant, Participant.ParticipantState state) {
            reloadParticipants();
        }
    };
    private final GroupSessionHandler.ParticipantEventListener memberListener = new GroupSessionHandler.ParticipantEventListener() {
        @Override
        public void onVideoChanged(Participant p, boolean fromThis) {
            // no-op
        }

        @Override
        public void onAudioChanged(Participant p, boolean fromThis) {
            notifyListeners();
        }

        @Override
        public void onScreenShareChanged(Participant p, boolean fromThis) {
            // no-op
        }

        @Override
        public void onHandRaiseChanged(Participant participant, boolean fromThis) {
            // no-op
        }

        @Override
        public void onSpeakingChanged(Participant participant, boolean fromThis) {
            // no-op
        }

        @Override
        public void onRoleChanged(Participant p, boolean fromThis) {
            notifyListeners();
        }
    };
    private final AudioDeviceManager.AudioRouteListener callListener = new AudioDeviceManager.AudioRouteListener() {
        @Override
        public void onAudioRouteChanged(GroupSessionAudioRouteManager.AudioRoute newRoute) {
            // no-op
        }

        @Override
        public void onAudioStateChanged(boolean isMuted, boolean isSpeakerOn, boolean isBtOn) {
            notifyListeners();
        }
    };
    private final GroupSessionHandler.ConnectionListener sessionStateListener = new GroupSessionHandler.ConnectionListener() {
        @Override
        public void onDisconnected(boolean local) {
            reloadParticipants();
        }

        @Override
        public void onReconnected(boolean success) {
            reloadParticipants();
        }
    };

    private final RequestCallManager.RequestCallListener contentListener = new RequestCallManager.RequestCallListener() {
        @Override
        public void onChanged() {
            reloadParticipants();
        }

        @Override
        public void onListUpdated() {
        }

        @Override
        public void onRefreshed() {
        }
    };
    /**
     * Holds the last list built by reloadParticipants. It is replaced as a whole on the handler
     * thread and is not modified after assignment. It stays empty until the first rebuild
     * finishes, so an early notifyListeners delivers an empty list.
     */
    private ArrayList<ListItem> cachedItems = new ArrayList<>();

    public GroupSessionParticipantListPresenter(Context context) {
        this.context = context;
        handler = new Handler(ThreadUtils2.getOrCreateLooper("GroupSessionParticipantListPresenter"));
        GroupSessionHandler.getInstance().addParticipantStateListener(participantListener);
        GroupSessionHandler.getInstance().addParticipantEventListener(memberListener);
        GroupSessionHandler.getInstance().addConnectionListener(sessionStateListener);
        AudioDeviceManager.getInstance().addListener(callListener);
        GroupSessionHandler.getInstance().addSubHostListener(subHostListener);

        // The request-call listener is attached to the session that is active at construction
        // time. If no session is active, request changes are not observed.
        GroupSession session = GroupSessionHandler.getInstance().getActiveSession();
        if (session == null) {
            return;
        }
        session.getRequestCallManager().addListener(contentListener);
    }

    /**
     * Wraps each participant in a row of the given type. ListItem.assignPositions runs on this
     * batch alone before the batch is appended, so it never sees rows from other sections.
     */
    private void appendParticipants(ArrayList<ListItem> items, int type, ArrayList<Participant> list) {
        ThreadUtils2.checkHandlerThread(handler);
        ArrayList<ListItem> itemsDebug = new ArrayList<>();
        for (Participant p : list) {
            ListItem hostItem = createItem(type, p);
            itemsDebug.add(hostItem);
        }
        ListItem.assignPositions(itemsDebug);
        items.addAll(itemsDebug);
    }

    /**
     * Each pending call becomes a type 4 row, with its contact resolved from userId and cid. The
     * header type is 1 when more than one request is pending and 0 for exactly one. With no
     * pending requests, nothing is added, not even a header.
     */
    private void appendPendingRequests(GroupSession session, ArrayList<ListItem> items) {
        ThreadUtils2.checkHandlerThread(handler);
        List<RequestCallManager.CallStatus> pendingItems = session.getRequestCallManager().getPendingRequests();
        if (pendingItems.size() == 0) return;

        ArrayList<ListItem> appending = new ArrayList<>();
        for (RequestCallManager.CallStatus item : pendingItems) {
            ListItem waitingCall = new ListItem(4);
            waitingCall.callStatus = item;
            waitingCall.contact = ContactDbManager.getInstance().resolveContact(item.userId, item.cid);
            appending.add(waitingCall);
        }
        if (appending.size() == 0) return;

        int headerType = appending.size() > 1 ? 1 : 0;
        appendHeader(items, headerType, context.getString(R.string.pending_acceptance, pendingItems.size()));
        ListItem.assignPositions(appending);
        items.addAll(appending);
    }

    private void appendHeader(ArrayList<ListItem> items, int type, String title) {
        ThreadUtils2.checkHandlerThread(handler);
        ListItem header = createItem(type, null);
        header.title = title;
        items.add(header);
    }

    /**
     * Headers pass null, so only their title is filled in by appendHeader. Participant rows carry
     * the participant and a contact resolved by its user id.
     */
    private ListItem createItem(int type, Participant p) {
        ListItem item = new ListItem(type);
        if (p != null) {
            item.callInfo = p;
            String callUid = p.getUserId();
            item.contact = ContactDbManager.getInstance().resolveContactByUid(callUid);
        }
        return item;
    }

    /**
     * The work takes two hops. The copy is made on the handler thread, where cachedItems is
     * written, and the listeners then run on the main thread, where the fragment touches views.
     * All listeners receive the same copy, so a later rebuild that replaces cachedItems does not
     * change a list already delivered.
     */
    private void notifyListeners() {
        ThreadUtils2.runOnHandlerThread(handler, new Runnable() {
            @Override
            public void run() {
                ArrayList<ListItem> copy = new ArrayList<>(cachedItems);
                ThreadUtils2.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        for (ParticipantsListener listener : listeners) {
                            listener.onParticipantsChanged(copy);
                        }
                    }
                });
            }
        });
    }

    /**
     * Disconnected participants are sorted and appended as type 2 rows under a header showing
     * their count. With none, the section is left out. This must run on the handler thread because
     * appendHeader and appendParticipants check for it.
     */
    void appendBeforeParticipating(GroupSession session, ArrayList<ListItem> items) {
        ArrayList<Participant> waitingParticipants = session.getDisconnectedParticipants();
        int waitingParticipantsSize = waitingParticipants.size();
        if (waitingParticipantsSize > 0) {
            appendHeader(items, 0, context.getString(R.string.before_participating_number, waitingParticipantsSize));
            AndroidUtils.sortParticipants(waitingParticipants);
            appendParticipants(items, 2, waitingParticipants);
        }
    }

    /**
     * Asserts that at most two listeners are registered.
     */
    void addListener(ParticipantsListener listener) {
        listeners.add(listener);
        CommonUtils.assertCondition(listeners.size() <= 2);
    }

    public void unregister() {
        GroupSessionHandler.getInstance().removeParticipantStateListener(participantListener);
        GroupSessionHandler.getInstance().removeParticipantEventListener(memberListener);
        GroupSessionHandler.getInstance().removeConnectionListener(sessionStateListener);
        GroupSessionHandler.getInstance().removeSubHostListener(subHostListener);
        AudioDeviceManager.getInstance().removeListener(callListener);

        // With no active session, there is no request-call manager to detach contentListener from.
        GroupSession session = GroupSessionHandler.getInstance().getActiveSession();
        if (session == null) {
            return;
        }
        session.getRequestCallManager().removeListener(contentListener);
    }

    /**
     * Rebuilds are posted under one fixed runner id with a delay of 50 on the handler looper, so a
     * burst of events collapses into one rebuild.
     */
    void reloadParticipants() {
        String runnerId = "GroupSessionParticipantListPresenter" + "resetParticipants";
        ThreadUtils2.postDebounced(runnerId, handler.getLooper(), 50, new Runnable() {
            @Override
            public void run() {
                GroupSession session = GroupSessionHandler.getInstance().getActiveSession();
                if (session == null) return;

                // Only the copy is sorted. The local participant is inserted at index 0 after
                // sorting so that it stays first.
                ArrayList<Participant> sortedParticipants = new ArrayList<>(session.getOtherParticipants());
                if (sortedParticipants.size() > 0) {
                    AndroidUtils.sortParticipants(sortedParticipants);
                }
                Participant mainUser = session.getLocalParticipant();
                sortedParticipants.add(0, mainUser);

                ArrayList<ListItem> items = new ArrayList<>();
                appendPendingRequests(session, items);
                appendBeforeParticipating(session, items);

                // The count includes the local user, so three others give 4. The header uses type
                // 0 and the participant rows use type 3.
                int totalParticipants = sortedParticipants.size();
                appendHeader(items, 0, context.getString(R.string.participating_number, totalParticipants));
                appendParticipants(items, 3, sortedParticipants);

                // Only the finished list is published, so notifyListeners never copies a list that
                // is still being built.
                cachedItems = items;
                notifyListeners();
            }
        });
    }

    interface ParticipantsListener {
        void onParticipantsChanged(ArrayList<ListItem> items);
    }
}
