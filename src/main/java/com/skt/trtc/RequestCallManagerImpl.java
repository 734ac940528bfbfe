/*
 * Tracks incoming call requests for one group session, keyed by user id, and lets the app accept,
 * reject or kick out requesters through PeerGroupConnector. updateRequestList rebuilds the request
 * map from a JSON list, keeps an existing entry and its status when the user and timestamp match,
 * and then fires refresh and change notifications. Accept and reject do nothing while the room is
 * disconnected; otherwise they set the request's status in place, send the matching connector call
 * and notify listeners. Listener callbacks are posted to the main thread and run under the shared
 * static lock, which also guards the listener list and the request map.
 */
package com.skt.trtc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.PeerGroupConnector;

import com.skt.trtc.session.RequestCallManager;
import com.skt.trtc.utils.CommonUtils;
import com.skt.trtc.utils.ThreadUtils2;

public class RequestCallManagerImpl implements RequestCallManager {
    /**
     * Static, so every instance shares this one lock for its listeners and requests.
     */
    private static final Object lock = new Object();

    private final ArrayList<RequestCallListener> listeners = new ArrayList<>();
    private final GroupSessionImpl room;
    /**
     * Keyed by user id, so each user has at most one request; a later list entry with the same
     * USER_ID replaces an earlier one.
     */
    private final HashMap<String, CallStatus> requests = new HashMap<>();

    public RequestCallManagerImpl(GroupSessionImpl room) {
        this.room = room;
    }

    private void acceptRequests(List<CallStatus> requests) {
        if (!room.isConnected()) {
            return;
        }

        TrtcLog.info("RequestCallManagerImpl", "");

        // Statuses change before the connector call, so listeners notified afterwards see
        // ACCEPTED.
        for (CallStatus request : requests) {
            request.status = CallStatus.Status.ACCEPTED;
        }

        // All requests go in one acceptCall as a single JSON array.
        PeerGroupConnector.instance().acceptCall(room.getSessionId(), buildAcceptPayload(requests));
        notifyChanged();
    }

    /**
     * Builds an array such as [{"USER_ID":"u1","CID":"c1"}]; if a JSONException occurs, the empty
     * string is returned instead.
     */
    private String buildAcceptPayload(List<CallStatus> requests) {
        String payload = "";

        try {
            JSONArray array = new JSONArray();

            for (CallStatus request : requests) {
                JSONObject object = new JSONObject();
                object.put("USER_ID", request.userId);
                object.put("CID", request.cid);
                array.put(object);
            }

            payload = array.toString();
        }
        catch (JSONException e) {
            e.printStackTrace();
            TrtcLog.error("RequestCallManagerImpl", e.toString());
        }

        return payload;
    }

    private void notifyRefreshed() {
        ThreadUtils2.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    // Iterates over a copy, so a listener can add or remove listeners from its
                    // callback without a ConcurrentModificationException; the lock is reentrant on
                    // the same thread.
                    for (RequestCallListener listener : new ArrayList<>(listeners)) {
                        listener.onRefreshed();
                    }
                }
            }
        });
    }

    private void notifyChanged() {
        ThreadUtils2.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    for (RequestCallListener listener : new ArrayList<>(listeners)) {
                        listener.onChanged();
                    }
                }
            }
        });
    }

    @Override
    public void removeListener(RequestCallListener listener) {
        synchronized (lock) {
            listeners.remove(listener);
        }
    }

    @Override
    public void acceptRequest(CallStatus request) {
        // Wraps the single request in a list so it takes the batch accept path.
        List<CallStatus> requests = new ArrayList<>();
        requests.add(request);
        acceptRequests(requests);
    }

    @Override
    public void kickOutRequest(String userId) {
        TrtcLog.info("RequestCallManagerImpl", "userId: " + userId);

        // Sends [{"USER_ID":userId}]; unlike accept and reject, this path neither checks the
        // connection nor changes any status or notifies listeners.
        try {
            JSONArray array = new JSONArray();
            JSONObject object = new JSONObject();
            object.put("USER_ID", userId);
            array.put(object);
            PeerGroupConnector.instance().kickOutRequest(room.getSessionId(), array.toString());
        }
        catch (JSONException e) {
            TrtcLog.error("RequestCallManagerImpl", e.toString());
        }
    }

    @Override
    public List<CallStatus> getPendingRequests() {
        synchronized (lock) {
            // A new list is returned, but it holds the same CallStatus objects as the map, so
            // accepting them updates the map's entries.
            ArrayList<CallStatus> pendings = new ArrayList<>();

            for (CallStatus request : requests.values()) {
                if (!request.isHandled()) {
                    pendings.add(request);
                }
            }

            return pendings;
        }
    }

    @Override
    public void acceptAllRequests() {
        // When nothing is pending, acceptRequests still runs (if connected) and sends an empty
        // array "[]" and a change notification.
        acceptRequests(getPendingRequests());
    }

    @Override
    public void rejectRequest(CallStatus request) {
        if (!room.isConnected()) {
            return;
        }

        TrtcLog.info("RequestCallManagerImpl", "userId: " + request.userId);

        request.status = CallStatus.Status.REJECTED;
        // Reject passes only the plain user id, not a JSON payload.
        PeerGroupConnector.instance().rejectCall(room.getSessionId(), request.userId);
        notifyChanged();
    }

    @Override
    public void addListener(RequestCallListener listener) {
        synchronized (lock) {
            // A listener already registered is ignored, so it is never called twice per event.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
                TrtcLog.info("RequestCallManagerImpl", "listener: " + listener);
                CommonUtils.checkListLeak(listeners);
            }
        }
    }

    public void notifyListUpdated() {
        ThreadUtils2.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    for (RequestCallListener listener : new ArrayList<>(listeners)) {
                        listener.onListUpdated();
                    }
                }
            }
        });
    }

    /**
     * Replaces the request list with the given JSON array of USER_ID, CID and TIMESTAMP entries.
     * An existing entry with the same user and timestamp is kept so its status is preserved.
     */
    void updateRequestList(String requestList) {
        if (!room.isConnected()) {
            return;
        }

        synchronized (lock) {
            try {
                // The old map is copied before clearing so that statuses can be carried over to
                // matching new entries.
                HashMap<String, CallStatus> oldRequests = new HashMap<>(requests);
                requests.clear();

                JSONArray jsonArray = new JSONArray(requestList);

                for (int i = 0; i < jsonArray.length(); i++) {
                    CallStatus request = new CallStatus();
                    JSONObject jo = jsonArray.getJSONObject(i);
                    request.userId = jo.getString("USER_ID");
                    request.cid = jo.getString("CID");
                    request.timestamp = jo.getLong("TIMESTAMP");

                    CallStatus oldRequest = oldRequests.get(request.userId);

                    // If u1 was ACCEPTED at timestamp 100 and arrives again with 100, the old
                    // object is kept and stays ACCEPTED; with timestamp 200 a fresh CallStatus
                    // takes its place, treated as a new request.
                    if (oldRequest != null && oldRequest.timestamp == request.timestamp) {
                        requests.put(request.userId, oldRequest);
                    }
                    else {
                        requests.put(request.userId, request);
                    }
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
                TrtcLog.error("RequestCallManagerImpl", e.toString());
                // On a parse failure, the map keeps only the entries parsed before the bad one,
                // and no notification is sent.
                return;
            }

            TrtcLog.info("RequestCallManagerImpl", "RequestCallInfoList size: " + requests.size() + "requestListJsonArray: " + requestList);
        }

        // Notifications are posted after the lock is released, so listeners read the finished map.
        notifyRefreshed();
        notifyChanged();
    }
}
