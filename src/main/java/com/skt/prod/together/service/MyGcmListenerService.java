/*
 * Receives Firebase data messages, parses the JSON string under the "payload" key, and routes TYPE
 * 150 and 151 to handleCall, logging any other type. handleCall unpacks the DATA object, including
 * a caller record that arrives as a nested JSON string. It then passes the call details to the
 * GroupSessionHandler singleton through presentCall. Parsing errors from either step surface as
 * exceptions, which onMessageReceived logs.
 */
package com.skt.prod.together.service;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.skt.prod.together.group.GroupSessionHandler;
import com.skt.trtc.TrtcLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyGcmListenerService extends FirebaseMessagingService {

	public MyGcmListenerService() {
		super();
		// Any Throwable from creating this main-looper Handler is swallowed, so the constructor
		// itself does not fail.
		try {
			new Handler(Looper.getMainLooper());
		} catch (Throwable t) {
		}
	}

	public static void handleCall(JSONObject payload, boolean isVideoCall) throws JSONException {
		JSONObject data = payload.getJSONObject("DATA");
		// Builds "domain:port": DOMAIN d and PORT 8443 give "d:8443". Without SERVER_INFO the
		// value stays empty, and a PORT without a DOMAIN yields ":8443".
		String homeServerAddress = "";
		if (data.has("SERVER_INFO")) {
			JSONObject serverInfo = data.getJSONObject("SERVER_INFO");
			if (serverInfo.has("DOMAIN")) {
				homeServerAddress = serverInfo.getString("DOMAIN");
			}
			if (serverInfo.has("PORT")) {
				homeServerAddress += ":" + serverInfo.getLong("PORT");
			}
		}

		// These five keys are required: getString throws JSONException when one is missing, which
		// aborts the call, and onMessageReceived logs the error.
		String callTicket = data.getString("CALL_TICKET");
		String roomId = data.getString("ROOM_ID");
		String callerInfoString = data.getString("CALLER_INFO");
		String callee = data.getString("CALLEE");
		String pcid = data.getString("PCID");

		// Get the userId and imsi from the json object
		JSONObject callerInfo = new JSONObject(callerInfoString);
		String userId = callerInfo.getString("USER_ID");
		String imsi = callerInfo.getString("MDN");
		String cid = callerInfo.getString("CID");
		String masterUserId = callerInfo.has("MASTER_USER_ID") ? callerInfo.getString("MASTER_USER_ID") : "";
		String masterCid = callerInfo.has("MASTER_CID") ? callerInfo.getString("MASTER_CID") : "";
		String hostUuid = callerInfo.has("UUID") ? callerInfo.getString("UUID") : null;

		// MEMBER_COUNT is read separately from MEMBER_LIST, so the count passed on need not match
		// the list's size; each list entry must carry USER_ID.
		int membercount = data.has("MEMBER_COUNT") ? data.getInt("MEMBER_COUNT") : 0;
		ArrayList<String> memberList = new ArrayList<>();

		if (data.has("MEMBER_LIST")) {
			JSONArray jtemp = data.getJSONArray("MEMBER_LIST");
			for (int i = 0; i < jtemp.length(); i++) {
				JSONObject jobj = jtemp.getJSONObject(i);
				memberList.add(jobj.getString("USER_ID"));
			}
		}

		GroupSessionHandler.getInstance().presentCall(callTicket, roomId, callee, userId, imsi, cid, memberList, true, hostUuid, membercount, false, homeServerAddress, pcid, masterUserId, masterCid);
	}

	@Override
	public void onMessageReceived(RemoteMessage message) {

		TrtcLog.info("Framework", "GCM RECEIVED - " + new SimpleDateFormat("HH:mm:ss.SSS").format(Calendar.getInstance().getTime()));

		Map<String, String> data = message.getData();

		try {

			final String payloadString = data.get("payload");

			if (payloadString == null) {
				TrtcLog.info("Framework", "payloadString is null");
				return;
			}

			TrtcLog.info("Framework", "GCM payloadString - " + payloadString);
			final JSONObject jPayload = new JSONObject(payloadString);

			int type = jPayload.getInt("TYPE");

			if (type == 150 || type == 151) {
				handleCall(jPayload, type == 151);
				return;
			}

			TrtcLog.error("Framework", "Unsupported type " + jPayload.getInt("TYPE"));
		} catch (Exception e) {
			TrtcLog.error("Framework", e.toString());
			e.printStackTrace();
		}
	}
}
