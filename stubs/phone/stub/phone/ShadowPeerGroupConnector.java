/*
 * Passes most requests to SignalServer's static methods, often with fewer arguments (setup passes
 * only the room, user, members, description, cid and mode), and information sends as
 * SignalServer's local user. setViewMode, setSideView, setReleaseStats, nativeSetObserver and
 * observer freeing do nothing, and setIgnoreNetworkCost returns true. The observer given at
 * creation goes to SignalServer, which replies through it, and both native handle getters return
 * 1.
 */
package stub.phone;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.webrtc.PeerGroupConnector;

/**
 * A plain stand-in for the native group signalling client (engine part): a Robolectric shadow
 * of PeerGroupConnector's native methods that hands each request to SignalServer, which answers
 * through the observer's onRecv* callbacks. Registered in robolectric.properties.
 */
@Implements(PeerGroupConnector.class)
public class ShadowPeerGroupConnector {

    @Implementation
    protected static void __staticInitializer__() {
        // the native library is not loaded: this shadow is the client
    }

    @Implementation
    protected String doRegister(String strUid, String keepaliveSetting, String serverList, String deviceType,
                                String localName, boolean enableSafe, boolean multiDevice,
                                PeerGroupConnector.RegisterManagerObserver observer) {
        return SignalServer.register(strUid, observer);
    }

    @Implementation
    protected void doUnregister(String uid) {
        SignalServer.unregister(uid);
    }

    @Implementation
    protected String getVersion() {
        return "signal-stand-in-1.0";
    }

    @Implementation
    protected boolean setConfig(String settingData) {
        return SignalServer.setConfig(settingData);
    }

    @Implementation
    protected void setUserInfo(String rid, String payload, String commonInfo) {
        SignalServer.setUserInfo(rid, payload, commonInfo);
    }

    @Implementation
    protected void setRoomConfig(String rid, String data) {
        SignalServer.setRoomConfig(rid, data);
    }

    @Implementation
    protected void getRoomConfig(String rid) {
        SignalServer.getRoomConfig(rid);
    }

    @Implementation
    protected void setAudioMode(String rid, boolean audioOnly) {
        SignalServer.setAudioMode(rid, audioOnly);
    }

    @Implementation
    protected void setViewMode(String rid, int count, int index, int totalCount, String[] reason, int speakerCount,
                               int width, int height, String[] data) {
    }

    @Implementation
    protected void setSideView(String rid, int index, int width, int height) {
    }

    @Implementation
    protected void setup(String rid, String localUserId, String[] memberIds, String callId, String groupName,
                         String groupType, String sessionKey, String sessionDescription, boolean callOption, String pcid,
                         String cid, int mode) {
        SignalServer.setup(rid, localUserId, memberIds, sessionDescription, cid, mode);
    }

    @Implementation
    protected void enter(String rid, String localUserId, String groupName, String groupType, String sessionKey,
                         String roomId, String callTicket, String sessionDescription, String pcid, String cid,
                         int enterMode, int sessionMode) {
        SignalServer.enter(rid, localUserId, roomId, sessionDescription, cid);
    }

    @Implementation
    protected void answer(String rid, String sessionDescription) {
        SignalServer.answer(rid, sessionDescription);
    }

    @Implementation
    protected void release(String rid, int reasonCode, int final_, boolean force) {
        SignalServer.release(rid, reasonCode, force);
    }

    @Implementation
    protected void present(String rid, String localUserId, String[] memberIds, String groupName, String groupType,
                           String sessionKey, String roomId, String callTicket, long mode, String pcid, String cid,
                           int sessionMode) {
        SignalServer.present(rid, localUserId, memberIds, roomId, pcid, cid);
    }

    @Implementation
    protected void information(String rid, String[] subIds, String value) {
        SignalServer.information(rid, SignalServer.getLocalUserId(), subIds, value);
    }

    @Implementation
    protected void requestCall(String rid, String roomId, String localUserId, String cid, String groupType,
                               String groupName, int mode) {
        SignalServer.requestCall(rid, roomId, localUserId, cid);
    }

    @Implementation
    protected void acceptCall(String rid, String acceptJson) {
        SignalServer.acceptCall(rid, acceptJson);
    }

    @Implementation
    protected void rejectCall(String rid, String userId) {
        SignalServer.rejectCall(rid, userId);
    }

    @Implementation
    protected void requestCallCancel(String rid) {
        SignalServer.requestCallCancel(rid);
    }

    @Implementation
    protected void invite(String rid, String callId, String inviteUserJson) {
        SignalServer.invite(rid, inviteUserJson);
    }

    @Implementation
    protected void kickOutRequest(String rid, String usersJson) {
        SignalServer.kickOut(rid, usersJson);
    }

    @Implementation
    protected void setSubGroupOption(String rid, int option) {
        SignalServer.setSubGroupOption(rid, option);
    }

    @Implementation
    protected void setSubGroupName(String rid, String subGroupId, String name) {
        SignalServer.setSubGroupName(rid, subGroupId, name);
    }

    @Implementation
    protected void setSubHost(String rid, String json) {
        SignalServer.setSubHost(rid, json);
    }

    @Implementation
    protected void setSubGroupInfo(String rid, String subGroupId, String info) {
        SignalServer.setSubGroupInfo(rid, subGroupId, info);
    }

    @Implementation
    protected void setIsSmallGrouped(String rid, boolean isSmallGrouped) {
        SignalServer.setSmallGrouped(rid, isSmallGrouped);
    }

    @Implementation
    protected void setSubHostDetail(String rid, int opt) {
        SignalServer.setSubHostDetail(rid, opt);
    }

    @Implementation
    protected void setReleaseStats(String rid, String stats) {
    }

    @Implementation
    protected void merge(String rid, String groupId) {
        SignalServer.merge(rid, groupId);
    }

    @Implementation
    protected void split(String rid, String groupListJson, int option) {
        SignalServer.split(rid, groupListJson, option);
    }

    @Implementation
    protected void move(String rid, int targetMode, String usersJson, String subGroupId) {
        SignalServer.move(rid, usersJson, subGroupId);
    }

    @Implementation
    protected boolean setIgnoreNetworkCost(boolean ignorable) {
        return true;
    }

    @Implementation
    protected void speakerPublish(String rid, float level) {
        SignalServer.speakerPublish(rid, level);
    }

    @Implementation
    protected static void freePeerGroupConnectorObserver(long nativeObserver) {
    }

    @Implementation
    protected static long nativeCreatePeerGroupConnectorObserver(PeerGroupConnector.Observer observer) {
        SignalServer.setObserver(observer);
        return 1;
    }

    @Implementation
    protected static long nativeGetPeerGroupConnectorInterfaceInstance() {
        return 1;
    }

    @Implementation
    protected void nativeSetObserver(long nativeObserver) {
    }
}
