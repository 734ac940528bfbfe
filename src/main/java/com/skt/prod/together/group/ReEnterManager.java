/*
 * Keeps the list of open rooms the user can re-enter and refreshes it by polling the server while
 * listeners are registered. addListener hands the current list to the new listener at once and
 * schedules an immediate poll. Each poll fetches an access token, then the open-room list,
 * converts each room into an OpenRoomInfo and pushes the list to every listener. requestPending
 * stops scheduleRefresh from queuing another poll while one is waiting or in flight. It is cleared
 * when the result arrives, and the next poll follows after the server's requestCycle on success or
 * 10 seconds on failure.
 */
package com.skt.prod.together.group;

import android.os.Handler;
import android.text.TextUtils;

import com.skt.prod.together.application.TRTCGroupApplication;
import com.skt.prod.together.service.AccessTokenManager;
import com.skt.prod.together.service.ApiManager;
import com.skt.prod.together.service.AuthManager;
import com.skt.prod.together.service.TServiceCallback;
import com.skt.prod.together.service.api.GetOpenRoomListRequest;
import com.skt.prod.together.service.api.OpenRoomListResponse;
import com.skt.trtc.TrtcLog;
import com.skt.trtc.utils.CommonUtils;
import com.skt.trtc.utils.ThreadUtils2;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class ReEnterManager {

  /**
   * Display-ready data for one open room; state is 1 when the user is busy in this room, 2 when
   * busy in another listed room, else 0.
   */
  public static class OpenRoomInfo {
    public String roomId;
    public String title;
    public String ownerId;
    public String participantText;
    public String extraCountText;
    public String hostName;

    public int state;
  }

  /**
   * Cleared and refilled on each successful poll and handed to listeners as the same list object
   * every time.
   */
  private final List<OpenRoomInfo> openRooms = new ArrayList<>();

  /**
   * Set when a poll is scheduled and cleared when its response or failure is handled, or by reset.
   */
  private boolean requestPending;
  private final ArrayList<OpenRoomListener> listeners = new ArrayList<>();

  private ReEnterManager() {
  }

  private boolean isCurrentUser(String cid) {
    return TextUtils.equals(AuthManager.getInstance().getUserId(), cid);
  }

  private static class InstanceHolder {
    private static final ReEnterManager INSTANCE = new ReEnterManager();
  }

  public static ReEnterManager getInstance() {
    return InstanceHolder.INSTANCE;
  }

  private void requestOpenRoomList() {
    TrtcLog.debug("ReEnterManager", "");

    AccessTokenManager.getInstance().requestAccessToken(new AccessTokenManager.TokenListener() {
      @Override
      public void onResult(boolean succeed, String accessToken, int httpCode, int retCode) {
        if (succeed) {
          GetOpenRoomListRequest request = new GetOpenRoomListRequest();
          AuthManager.getInstance().fillAuthInfo(request, accessToken);

          final Call<OpenRoomListResponse> call = ApiManager.getInstance().getApi().getOpenRoomList(request);

          call.enqueue(new TServiceCallback<OpenRoomListResponse>() {
            @Override
            public void handleError(Call<OpenRoomListResponse> call, int errorCode) {
              TrtcLog.error("ReEnterManager", "getOpenRoomList onServiceFailure. code: " + errorCode);
              requestPending = false;
              scheduleRefresh(10000);
            }

            // Rooms with userBusy 2 are left out. The first pass only checks whether any room has
            // userBusy 1, which sets the state of the rest; for example, rooms with userBusy 1, 0
            // and 2 yield two entries with states 1 and 2.
            private void processRooms(ArrayList<OpenRoomListResponse.Body.Room> roomList) {
              openRooms.clear();

              if (roomList != null) {
                // find whether any room has the busy state.
                boolean hasBusyState = false;
                for (OpenRoomListResponse.Body.Room room : roomList) {
                  if (room.userBusy == 1) {
                    hasBusyState = true;
                    break;
                  }
                }
                for (OpenRoomListResponse.Body.Room room : roomList) {
                  TrtcLog.info("ReEnterManager", "getOpenRoomList opened room found. roomId: " + room.roomId);
                  if (room.userBusy == 2) {
                    continue;
                  }
                  OpenRoomInfo roomData = new OpenRoomInfo();
                  roomData.roomId = room.roomId;
                  roomData.title = room.callTicket;
                  roomData.ownerId = room.masterUserId;

                  // The host is the room's non-blank server domain, with a colon and the port
                  // appended when a port is given; for example, domain host with port 8443 gives
                  // host:8443. Without a usable domain the app's signal server is used and any
                  // port is ignored.
                  String hostName = null;
                  if (room.serverInfo != null) {
                    String domain = room.serverInfo.domain;
                    if (domain != null && !domain.trim().isEmpty()) {
                      hostName = room.serverInfo.domain;
                    }
                    if (hostName != null && room.serverInfo.port != null) {
                      hostName = hostName + ":" + room.serverInfo.port;
                    }
                  }
                  if (hostName != null) {
                    roomData.hostName = hostName;
                  } else {
                    roomData.hostName = TRTCGroupApplication.getSignalServer();
                  }

                  // Fill the state.
                  if (room.userBusy == 1) {
                    roomData.state = 1;
                  } else {
                    roomData.state = hasBusyState ? 2 : 0;
                  }

                  // member info
                  fillMemberInfo(roomData, room.memberCount, room.masterUserId);
                  openRooms.add(roomData);
                }
              }

              // Send to UI
              for (OpenRoomListener listener : listeners) {
                listener.onOpenRoomsChanged(openRooms);
              }
            }

            @Override
            public void handleSuccess(Call<OpenRoomListResponse> call, Response<OpenRoomListResponse> response) {
              TrtcLog.debug("ReEnterManager", "getOpenRoomList onServiceResponse " + response);

              requestPending = false;

              // handleSessionError sees every return code first, and a nonzero code then ends the
              // handling before the room list is touched.
              handleSessionError(response.body().header.retCode);
              if (response.body().header.retCode != 0) {
                return;
              }

              OpenRoomListResponse.Body body = response.body().body;

              processRooms(body.roomList);

              // Schedule next refresh
              scheduleRefresh(body.requestCycle * 1000);
            }
          });
        } else {
          TrtcLog.error("ReEnterManager", "requestAccessToken failed. code: " + httpCode + ", retCode: " + retCode);
          requestPending = false;
          scheduleRefresh(10000);
        }
      }
    });
  }

  /**
   * The Handler, created without a Looper, posts to the calling thread's Looper, which
   * checkMainThread expects to be the main one. The listener check inside the runnable covers
   * listeners removed during the delay and releases requestPending.
   */
  private void scheduleRefresh(long timeoutMillis) {
    ThreadUtils2.checkMainThread();

    TrtcLog.debug("ReEnterManager", "openedHistoryDataListSize: " + openRooms.size() +
        ", isWaitingResponse: " + requestPending +
        ", listenerSize: " + listeners.size());

    if (requestPending || listeners.size() == 0) {
      return;
    }

    requestPending = true;

    Handler refreshHandler = new Handler();
    refreshHandler.postDelayed(new Runnable() {
      @Override
      public void run() {
        if (listeners.size() == 0) {
          requestPending = false;
          return;
        }

        requestOpenRoomList();
      }
    }, timeoutMillis);
  }

  /**
   * If the current user owns the room, participantText is the member count plus a fixed suffix and
   * extraCountText stays unset. Otherwise participantText is the owner's name from
   * ContactNameResolver, whose server result reaches only the contact database. extraCountText
   * then carries memberCount minus one, so 3 members give 2, or is empty for one member or fewer.
   */
  private void fillMemberInfo(final OpenRoomInfo roomData, final int memberCount, final String ownerId) {
    if (isCurrentUser(ownerId)) {  // hide ownerID
      roomData.participantText = memberCount + "명 참여 중";

    } else {
      roomData.participantText = ContactNameResolver.getInstance().getNameByUserId(ownerId, null);

      if (memberCount > 1) {
        roomData.extraCountText = " 외 " + (memberCount - 1) + "명";
      } else {
        roomData.extraCountText = "";
      }
    }
  }

  /**
   * Duplicates are ignored, and scheduleRefresh(0) starts polling unless a poll is already
   * pending.
   */
  public void addListener(OpenRoomListener listener) {
    if (!listeners.contains(listener)) {
      listeners.add(listener);
      listener.onOpenRoomsChanged(openRooms);
      scheduleRefresh(0);

      CommonUtils.checkListLeak(listeners);
    }
  }

  /**
   * Drops listeners and rooms and clears requestPending, so the next addListener starts a fresh
   * poll.
   */
  public void reset() {
    TrtcLog.error("ReEnterManager", "");

    listeners.clear();
    openRooms.clear();
    requestPending = false;
  }

  public void removeListener(OpenRoomListener listener) {
    listeners.remove(listener);
  }

  public interface OpenRoomListener {
    void onOpenRoomsChanged(List<OpenRoomInfo> openRooms);
  }
}
