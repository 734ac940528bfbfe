/*
 * Records call-history timing per call id between a create and a finish. createHistory stores a
 * new record in a static map with the current time, and touchHistory restarts that time.
 * updateRoomId and updateCallTicket fill in fields, and updates for unknown ids are ignored.
 * finishHistory writes the record through ContactDbManager, requests a statistic for school
 * clients, adds a call-log entry and removes the record, so each created record is written at most
 * once.
 */
package com.skt.prod.together.group;

import com.skt.prod.together.application.TRTCGroupApplication;
import com.skt.prod.together.contact.provider.ContactDbManager;
import com.skt.prod.together.service.AuthManager;
import com.skt.prod.together.service.ZalviTiaClientManager;
import com.skt.trtc.TrtcLog;
import com.skt.trtc.utils.CommonUtils;
import app.calllog.CallLogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

class HistoryDataMaker {
    private static final String TAG = "HistoryDataMaker";

    /**
     * Holds one record per call id from createHistory until finishHistory removes it; records
     * never finished stay in the map.
     */
    private static final Map<String, HistoryDataMaker> historyMap = new HashMap<>();

    /**
     * Taken when the record is built in createHistory and moved forward by touchHistory.
     */
    private long startTime = System.currentTimeMillis();
    private String roomId;
    private String callTicket;

    private HistoryDataMaker() {}

    /**
     * When logged out nothing is stored, so later updates and finishHistory for this id find no
     * record and do nothing.
     */
    static void createHistory(String callId) {
        if(!AuthManager.getInstance().isLoggedIn()) {
            return;
        }

        TrtcLog.debug(TAG,"uuid: " + callId);

        HistoryDataMaker history = historyMap.get(callId);
        // A duplicate id fails the assertion; put would replace the earlier record.
        CommonUtils.assertCondition(history == null);
        historyMap.put(callId, new HistoryDataMaker());

        CommonUtils.checkMapLeak(historyMap);
    }

    static void finishHistory(String callId, int historyType, ArrayList<String> participantList, int resultCode, int errorCode, String endPayload) {

        HistoryDataMaker historyData = historyMap.get(callId);
        if (historyData == null) {
            TrtcLog.debug(TAG,"Could not find historyData uuid: " + callId);
            return;
        }

        // Without participants the record is discarded and nothing is written.
        if(participantList == null || participantList.size() == 0) {
            TrtcLog.debug(TAG,"participantList is empty");
            historyMap.remove(callId);
            return;
        }

        long startTime = historyData.getStartTime();
        long endTime = System.currentTimeMillis();

        TrtcLog.debug(TAG,"uuid: " + callId + ", historyType: " + historyType + ", startTime: " + startTime + ", endTime: " + endTime);

        // Only history types 1 and 2 lasting at least a second keep their end time
        if (historyType != 1 && historyType != 2 || endTime - startTime < 1000) {
            // Setting the end to the start stores a zero duration: a type 1 call from 10000 to
            // 10600 ms is shorter than 1000 ms and is saved as 10000 to 10000.
            endTime = startTime;
        }

        ContactDbManager.getInstance()
                .makeHistoryData(historyData.getRoomId(), historyType, participantList,
                historyData.getStartTime(), endTime, resultCode, errorCode, historyData.getCallTicket(), endPayload);

        if(ZalviTiaClientManager.getInstance().isSchool()) {
            ZalviTiaClientManager.getInstance().getGwangjuClient().requestStatistic(historyType);
        }

        // Uses the same possibly clamped end, so the call-log duration is 0 whenever the history
        // end was clamped.
        CallLogUtil.addCallLog(TRTCGroupApplication.getInstance2(), callId, participantList, endTime - startTime, historyType, startTime);
        historyMap.remove(callId);
    }

    private String getCallTicket() {
        return callTicket;
    }

    private String getRoomId() {
        return roomId;
    }

    private long getStartTime() {
        return this.startTime;
    }

    private void resetStartTime() {
        this.startTime = System.currentTimeMillis();
    }

    /**
     * For a known id, the measured duration then counts from this call rather than from
     * createHistory.
     */
    static void touchHistory(String callId) {
        HistoryDataMaker history = historyMap.get(callId);
        if (history == null) {
            return;
        }
        TrtcLog.debug(TAG, "uuid: " + callId);
        history.resetStartTime();
    }

    private void setCallTicket(String callTicket) {
        this.callTicket = callTicket;
    }

    static void updateCallTicket(String uuid, String callTicket) {
        HistoryDataMaker history = historyMap.get(uuid);
        if (history == null) {
            return;
        }
        TrtcLog.debug(TAG,"uuid: " + uuid + ", callTicket: " + callTicket);
        history.setCallTicket(callTicket);
    }

    private void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    static void updateRoomId(String uuid, String roomId){
        HistoryDataMaker history = historyMap.get(uuid);
        if (history == null) {
            return;
        }
        TrtcLog.debug(TAG,"uuid: " + uuid+ ", roomId: " + roomId);
        history.setRoomId(roomId);
    }
}
