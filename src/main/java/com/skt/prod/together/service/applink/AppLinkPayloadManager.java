/*
 * Turns app-link URIs whose path starts with /call/ into group calls and reports the outcome back
 * to the calling app. A Base64 JSON payload after the prefix supplies a transactionId, a reply
 * scheme and a content object. handleAppLink registers an AppLinkResponseSender under the
 * transactionId and checks that the signed-in corporate login matches. It then resolves callees,
 * opens a group session, or asks the user to log out. Pending responders live in one map held by
 * the singleton, and failure branches report FAILED through finishResponder, which sends the
 * status and removes the entry.
 */
package com.skt.prod.together.service.applink;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import app.base.activity.BaseFragmentActivity;

import com.skt.prod.together.R;
import com.skt.prod.together.activity.view.AlertDialogHelper;
import com.skt.prod.together.application.StartStateManager;
import com.skt.prod.together.contact.provider.ContactDbManager;
import com.skt.prod.together.group.GroupSessionActivity;
import com.skt.prod.together.group.GroupSessionHandler;
import com.skt.prod.together.service.AuthManager;
import com.skt.prod.together.service.ContactManager;
import com.skt.prod.together.service.ZalviTiaClientManager;
import com.skt.prod.together.service.api.GetUserIdList4B2BRequest;
import com.skt.prod.together.service.api.UserIdListResponse;
import com.skt.prod.together.utils.AndroidUtils;
import com.skt.prod.together.utils.OnClickNoDuplicateListener;
import com.skt.trtc.TrtcLog;
import com.skt.trtc.utils.CommonUtils;
import com.skt.trtc.utils.ThreadUtils2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppLinkPayloadManager {

    /**
     * Keyed by transactionId, so a second payload with the same id replaces the earlier responder.
     * Entries are added only in registerResponder and removed only in finishResponder, so a
     * responder stays here until its final callResponse is sent.
     */
    private final HashMap<String, AppLinkResponseSender> pendingResponders = new HashMap<>();

    private AppLinkPayloadManager() {
    }

    /**
     * Holder-class idiom: the instance is created on the first getInstance call, and class
     * initialization makes that creation thread-safe.
     */
    private static class SingletonHolder {
        private static final AppLinkPayloadManager instance = new AppLinkPayloadManager();
    }

    public static AppLinkPayloadManager getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Returns the decoded text after the /call/ prefix, or an empty string when the path is empty
     * or has another prefix. For a path /call/X, substring(6) drops the six characters of /call/
     * and X is Base64-decoded.
     */
    private String extractPayload(Uri uriData) {
        String path = uriData.getPath();
        String payload = "";
        if (!TextUtils.isEmpty(path) && path.startsWith("/call/")) {
            String encodedPayload = path.substring(6);
            payload = AndroidUtils.base64Decode(encodedPayload);
            TrtcLog.info("AppLinkPayloadManager", "payload length: " + payload.length());
        }
        return payload;
    }

    /**
     * Collects the payload's auth object as a flat string map. An empty or non-call payload gives
     * an empty map, and a missing auth object also leaves the map empty. If parsing fails part
     * way, the keys already copied are returned.
     */
    public HashMap<String, String> parseAuthParams(Uri uriData) {
        HashMap<String, String> params = new HashMap<>();
        String payload = extractPayload(uriData);
        if (!TextUtils.isEmpty(payload)) {
            JSONObject payloadJson;
            try {
                payloadJson = new JSONObject(payload);

                // auth 항목
                JSONObject authJson = payloadJson.getJSONObject("auth");
                Iterator<String> keys = authJson.keys();
                String key;
                while (keys.hasNext()) {
                    key = keys.next();
                    params.put(key, authJson.getString(key));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                TrtcLog.error("AppLinkPayloadManager", e.toString());
            }
        }
        return params;
    }

    /**
     * Checks only the path prefix and does not decode or validate the payload, so handleAppLink
     * can still reject a URI that passes here.
     */
    public boolean isCallUri(Uri uriData) {
        if (uriData == null) {
            return false;
        }
        String path = uriData.getPath();
        return !TextUtils.isEmpty(path) && path.startsWith("/call/");
    }

    /**
     * Creates the sender that will reply through the given scheme and stores it under
     * transactionId, replacing any earlier entry with the same id.
     */
    private AppLinkResponseSender registerResponder(String transactionId, String scheme) {
        AppLinkResponseSender responder = new AppLinkResponseSender(transactionId, scheme);
        pendingResponders.put(transactionId, responder);
        CommonUtils.checkMapLeak(pendingResponders);
        return responder;
    }

    public boolean hasResponder(String transactionId) {
        return pendingResponders.get(transactionId) != null;
    }

    /**
     * Sends the callInfo reply only when the payload asked for it; an unknown id or an unflagged
     * responder sends nothing. The responder stays registered afterwards for its final response.
     */
    public void sendCallInfoResponse(Context context, String transactionId) {
        AppLinkResponseSender responder = pendingResponders.get(transactionId);
        if (responder != null && responder.isCallInfoRequested()) {
            responder.sendCallInfo(context);
        }
    }

    /**
     * Sends the final callResponse with the status ordinal (0 for SUCCEED, 1 for FAILED) and then
     * drops the responder, so later calls with the same id take the null branch.
     */
    public void finishResponder(Context context, String transactionId, AppLinkResponseSender.ResponseStatus status) {
        AppLinkResponseSender responder = pendingResponders.get(transactionId);
        if (responder == null) {
            CommonUtils.assertCondition(false);
            return;
        }
        responder.sendCallResponse(context, status.ordinal());
        pendingResponders.remove(transactionId);
    }

    public void handleAppLink(BaseFragmentActivity activity, Uri uriData) {
        TrtcLog.debug("AppLinkPayloadManager", "activity: " + activity + ", uriData: " + uriData);
        if(activity == null) {
            TrtcLog.error("AppLinkPayloadManager", "activity is null");
            return;
        }

        // A URI without the /call/ prefix or with an empty payload is ignored with no reply,
        // because no transactionId is known yet.
        String payload = extractPayload(uriData);
        if (TextUtils.isEmpty(payload)) {
            return;
        }

        String transactionId = "";
        try {
            JSONObject payloadJson = new JSONObject(payload);
            transactionId = payloadJson.getString("transactionId");
            // The responder is registered before content is read, so a JSONException from a
            // missing content, loginId or flag still finds a responder to receive FAILED. If
            // transactionId or scheme is missing, nothing is registered for the id and
            // finishResponder finds no entry.
            AppLinkResponseSender responder = registerResponder(transactionId, payloadJson.getString("scheme"));

            JSONObject contentJson = payloadJson.getJSONObject("content");
            String loginId = contentJson.getString("loginId");
            // The call proceeds only for a corporate client whose login id equals the payload's
            // loginId. Any other signed-in state leads to the logout dialog.
            if (ZalviTiaClientManager.getInstance().isCorporate() && TextUtils.equals(ZalviTiaClientManager.getInstance().getCorporateClient().getLoginId(), loginId)) {

                // callInfo is optional. When it is true, the responder is flagged so that a later
                // sendCallInfoResponse emits the link.
                if (contentJson.has("callInfo") && contentJson.getBoolean("callInfo")) {
                    responder.markCallInfoRequested();
                }

                // A missing or empty callee array skips user resolution and opens the session with
                // a null callee list.
                if (contentJson.has("callee") && contentJson.getJSONArray("callee").length() != 0) {
                    startCallWithPayload(activity, transactionId, contentJson);
                } else {
                    openGroupSession(activity, null, transactionId);
                }
            } else {
                showLogoutDialog(activity, transactionId, uriData);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            TrtcLog.error("AppLinkPayloadManager", e.toString());
            finishResponder(activity, transactionId, AppLinkResponseSender.ResponseStatus.FAILED);
        }
    }

    /**
     * Maps each callee entry to a groupId/loginId key and resolves the keys to user ids
     * asynchronously before opening the session. loginName keeps the value from the last entry,
     * which fits the single-callee case the assertion expects.
     */
    private void startCallWithPayload(final BaseFragmentActivity activity, final String transactionId, JSONObject payloadJson) throws JSONException {
        JSONArray calleeAjson;
        JSONObject calleeJson;
        final List<GetUserIdList4B2BRequest.B2bUserKey> calleeKeys = new ArrayList<>();
        calleeAjson = payloadJson.getJSONArray("callee");
        String loginName = "";
        for (int i = 0; i < calleeAjson.length(); i++) {
            calleeJson = calleeAjson.getJSONObject(i);
            GetUserIdList4B2BRequest.B2bUserKey userKey = new GetUserIdList4B2BRequest.B2bUserKey();
            userKey.groupId = calleeJson.getString("groupId");
            userKey.loginId = calleeJson.getString("loginId");
            loginName = calleeJson.getString("loginName");
            calleeKeys.add(userKey);
        }

        CommonUtils.assertCondition(calleeKeys.size() <= 1);

        final String finalLoginName = loginName;
        ContactManager.getInstance().getUserIdList4B2B(calleeKeys, new ContactManager.GenericListCallback<UserIdListResponse.UserIdEntry>() {
            @Override
            public void onResult(boolean succeed, List<UserIdListResponse.UserIdEntry> userIdList) {
                TrtcLog.debug("AppLinkPayloadManager", "startCallWithCallPayload succeed: " + succeed + ", userIdList: " + userIdList);
                if (!succeed) {
                    AndroidUtils.showLongToast(activity, "TODO: getUserIdList4B2B failed");
                    finishResponder(activity, transactionId, AppLinkResponseSender.ResponseStatus.FAILED);
                    return;
                }

                final ArrayList<String> calleeIdList = new ArrayList<>();
                // When no list comes back or the number of ids differs from the keys sent, a toast
                // names the callee. The session still opens, with an empty callee list rather than
                // null.
                if (userIdList == null || calleeKeys.size() != userIdList.size()) {
                    AndroidUtils.showLongToast(activity, activity.getString(R.string.group_call_participant_can_not_invite, finalLoginName));
                } else {
                    for (UserIdListResponse.UserIdEntry entry : userIdList) {
                        // Each resolved id is stored as a contact under the payload's loginName
                        // before it is passed on.
                        ContactDbManager.getInstance().saveContact(entry.userId, finalLoginName, 4);
                        calleeIdList.add(entry.userId);
                    }
                }
                openGroupSession(activity, calleeIdList, transactionId);
            }
        });
    }

    /**
     * Re-registers the device. On success it finishes this activity and restarts the app with an
     * intent carrying the same URI, so the link is handled again from a fresh start; no reply is
     * sent for the current transaction in that branch. On failure it shows an error dialog and
     * reports FAILED.
     */
    private void withdrawAndOpenUri(final BaseFragmentActivity activity, final String transactionId, final Uri uriData) {
        activity.showProgress();
        AuthManager.getInstance().registerDevice(false, new AuthManager.AuthResultListener() {
            @Override
            public void onResult(boolean succeed, int statusCode, int resultCode) {
                TrtcLog.info("AppLinkPayloadManager", "doWithDraw succeed: " + succeed);
                activity.dismissProgress();
                if (succeed) {
                    Intent goMeetingIntent = new Intent();
                    goMeetingIntent.setData(uriData);
                    activity.finish();
                    StartStateManager.getInstance().resetAllAndRestart(false, goMeetingIntent);
                } else {
                    AndroidUtils.showMessageDialog(activity, R.string.common_error);
                    finishResponder(activity, transactionId, AppLinkResponseSender.ResponseStatus.FAILED);
                }
            }
        });


    }

    /**
     * Logs out with an intent that carries the original URI and finishes the activity when done.
     * No response is sent for the transaction here.
     */
    private void logoutAndOpenUri(final BaseFragmentActivity activity, final Uri uriData) {
        activity.showProgress();
        final Intent intent = new Intent();
        intent.setData(uriData);
        ZalviTiaClientManager.getInstance().logout(intent, new ZalviTiaClientManager.DoneCallback() {
            @Override
            public void onDone() {
                activity.dismissProgress();
                activity.finish();
            }
        });
    }

    private void showLogoutDialog(final BaseFragmentActivity activity, final String transactionId, final Uri uriData) {
        // While a group session is active, no dialog is shown: after 100 ms a toast appears and
        // FAILED is reported.
        if (GroupSessionHandler.getInstance().getActiveSession() != null) {
            ThreadUtils2.postToMainDelayed(new Runnable() {
                @Override
                public void run() {
                    AndroidUtils.showShortToastRes(activity, R.string.cannot_connect_calling_another_device);
                    finishResponder(activity, transactionId, AppLinkResponseSender.ResponseStatus.FAILED);
                }
            }, 100L);
            return;
        }

        AlertDialogHelper alertDialog = new AlertDialogHelper(activity);
        // Touch-outside and cancel are both disabled, so the user must pick a button. With
        // zalviTiaOnly there is only the confirm button, which leads to withdrawAndOpenUri.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
        boolean zalviTiaOnly = ZalviTiaClientManager.getInstance().isZalviTiaOnly();
        alertDialog.setMessageRes(zalviTiaOnly ? R.string.need_logout_for_amaranth : R.string.need_logout_tid_for_amaranth);

        if(zalviTiaOnly) {
            alertDialog.addButtonByResId(R.string.common_dialog_done, new OnClickNoDuplicateListener() {
                @Override
                public void onSingleClick(View v) {
                    withdrawAndOpenUri(activity, transactionId, uriData);
                }
            });
        }
        else {
            alertDialog.addButtonByResId(R.string.cancel, new OnClickNoDuplicateListener() {
                @Override
                public void onSingleClick(View v) {
                    finishResponder(activity, transactionId, AppLinkResponseSender.ResponseStatus.FAILED);
                }
            });
            alertDialog.addButtonByResId(R.string.logout, new OnClickNoDuplicateListener() {
                @Override
                public void onSingleClick(View v) {
                    logoutAndOpenUri(activity, uriData);
                }
            });
        }

        alertDialog.show();
    }

    /**
     * Any result other than SUCCEED reports FAILED, and ALREADY_OPENED also shows a toast. On
     * success the responder remains registered for a later callInfo or final response.
     */
    private void openGroupSession(BaseFragmentActivity activity, ArrayList<String> calleeIdList, String transactionId) {
        GroupSessionActivity.StartResult startResult = GroupSessionActivity.startCallWithLink(activity, calleeIdList, transactionId);
        if (startResult == GroupSessionActivity.StartResult.ALREADY_OPENED) {
            AndroidUtils.showShortToastRes(activity, R.string.cannot_connect_calling_another_device);
        }
        if (startResult != GroupSessionActivity.StartResult.SUCCEED) {
            finishResponder(activity, transactionId, AppLinkResponseSender.ResponseStatus.FAILED);
        }
    }

}
