/*
 * Tracks which users are sub hosts in a group session and whether the current user is one, and
 * sends sub-host changes to PeerGroupConnector as JSON arrays of USER_ID and OPT_TYPE entries.
 * updateSubHostState applies each reported list and notifies listeners on the main thread, while
 * onSubHostResult hands a result code to the callback stored by the latest request. Listener
 * registration is checked for the main thread.
 */
package com.skt.trtc;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.PeerGroupConnector;

import com.skt.trtc.session.SubHostManager;
import com.skt.trtc.utils.ThreadUtils2;

public class SubHostManagerImpl implements SubHostManager {

    private static final String TAG = "SubHostManagerImpl";
    private final GroupSessionImpl session;
    private final String userId;
    private final ArrayList<SubHostListener> listeners = new ArrayList<SubHostListener>();
    private final Object lock = new Object();
    /**
     * Replaced whole under the lock by updateSubHostState; readers copy it or query it under the
     * same lock.
     */
    private ArrayList<String> subHostIds = new ArrayList();
    private boolean amISubHost;
    private int subHostDetail;
    /**
     * One pending callback; a new request replaces it even if the earlier result has not arrived.
     */
    private SubHostCallback resultCallback;

    public SubHostManagerImpl(GroupSessionImpl session, String userId) {
        this.session = session;
        this.userId = userId;
    }

    private void notifySubHostListChanged(final ArrayList<String> subHostIds) {
        ThreadUtils2.runOnMainThread(new Runnable() { public void run() {

            for (Iterator<SubHostListener> iterator = listeners.iterator(); iterator.hasNext(); ) {
                SubHostListener listener = iterator.next();
                listener.onSubHostListChanged(subHostIds);
            }
        }});
    }

    private void notifySubHostChanged(final boolean amISubHost) {
        ThreadUtils2.runOnMainThread(new Runnable() { public void run() {

            for (Iterator<SubHostListener> iterator = listeners.iterator(); iterator.hasNext(); ) {
                SubHostListener listener = iterator.next();
                listener.onSubHostChanged(amISubHost);
            }
        }});
    }

    /**
     * Wraps a single user, e.g. ("u1", 2) gives [{"USER_ID":"u1","OPT_TYPE":2}].
     */
    String buildOptionJson(String userId, int optionType) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("USER_ID", userId);
        jsonObject.put("OPT_TYPE", optionType);
        jsonArray.put(jsonObject);
        return jsonArray.toString();
    }

    /**
     * One entry per id with the same option type; an empty list gives "[]".
     */
    String buildOptionListJson(List<String> newList, int optionType) throws JSONException {
        JSONArray jsonArray = null;
        JSONObject jsonObject = null;
        jsonArray = new JSONArray();
        Iterator iter = newList.iterator();
        while (iter.hasNext()) {
            String userId = (String) iter.next();
            jsonObject = new JSONObject();
            jsonObject.put("USER_ID", userId);
            jsonObject.put("OPT_TYPE", optionType);
            jsonArray.put(jsonObject);
        }
        return jsonArray.toString();
    }

    public void onSubHostResult(int retCode) {
        TrtcLog.debug(TAG, "retCode " + retCode);
        // The callback is called once and then cleared, so a later result with no new request is
        // only logged.
        if (resultCallback != null) {
            resultCallback.onResult(retCode);
            resultCallback = null;
        }
    }

    public void updateSubHostState(int subHostDetail, ArrayList<String> newList) {
        // Whether this user is a sub host is taken from membership in the reported list, and
        // listeners hear only when it flips.
        boolean amISubHost = newList.contains(userId);
        if (this.amISubHost != amISubHost) {
            this.amISubHost = amISubHost;
            notifySubHostChanged(amISubHost);
        }
        if (this.subHostDetail != subHostDetail) {
            this.subHostDetail = subHostDetail;
        }

        // ArrayList.equals compares in order, so the same ids in a different order count as a
        // change; the size check only skips that comparison.
        boolean isListChanged = (this.subHostIds.size() != newList.size()) || !this.subHostIds.equals(newList);
        TrtcLog.debug(TAG, "newSubHostListSize: " + newList.size() + ", amISubHost: " + amISubHost + ", subHostDetail: " + subHostDetail + ", isSubHostListChanged: " + isListChanged);
        if (!isListChanged) {
            return;
        }

        synchronized(lock) {
            // The reported list object itself is kept, not a copy.
            this.subHostIds = newList;
        }
        notifySubHostListChanged(newList);
    }

    @Override
    public ArrayList<String> getSubHostList() {
        synchronized (lock) {
            return new ArrayList<String>(subHostIds);
        }
    }

    @Override
    public int getSubHostDetail() {
        return this.subHostDetail;
    }

    @Override
    public boolean isUserSubHost(String userId) {
        synchronized(lock) {
            return subHostIds.contains(userId);
        }
    }

    @Override
    public boolean isCurrentUserSubHost() {
        return this.amISubHost;
    }


    @Override
    public void addListener(SubHostListener listener) {
        ThreadUtils2.checkMainThread();
        if(!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeListener(SubHostListener listener) {
        ThreadUtils2.checkMainThread();
        listeners.remove(listener);
    }

    @Override
    public void setSubHostDetail(int detailOption) {
        PeerGroupConnector.instance().setSubHostDetail(session.getSessionId(), detailOption);
    }

    @Override
    public void setSubHostList(List<String> newList, SubHostCallback callback) {
        try {
            resultCallback = callback;
            // The wire value is the enum's ordinal, so reordering SubHostOption changes what is
            // sent.
            PeerGroupConnector.instance().setSubHost(session.getSessionId(), buildOptionListJson(newList, SubHostOption.Set.ordinal()));
        } catch (JSONException e) {
            e.printStackTrace();
            TrtcLog.error(TAG,e.toString());
        }
    }

    @Override
    public void delegateSubHost(String userId, SubHostCallback callback) {
        try {
            resultCallback = callback;
            PeerGroupConnector.instance().setSubHost(session.getSessionId(), buildOptionJson(userId, SubHostOption.Delegate.ordinal()));
        } catch (JSONException e) {
            e.printStackTrace();
            TrtcLog.error(TAG,e.toString());
        }
    }

    @Override
    public void releaseOrWithdrawSubHost(String userId, SubHostCallback callback) {
        try {
            resultCallback = callback;
            // The master user releases the sub host, while any other user withdraws.
            int optionType = session.isMasterUser() ? SubHostOption.Release.ordinal() : SubHostOption.Withdraw.ordinal();
            PeerGroupConnector.instance().setSubHost(session.getSessionId(), buildOptionJson(userId, optionType));
        } catch (JSONException e) {
            e.printStackTrace();
            TrtcLog.error(TAG,e.toString());
        }
    }
}
