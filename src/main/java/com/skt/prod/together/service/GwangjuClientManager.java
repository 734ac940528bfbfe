/*
 * Wraps one ZalviTia client for school logins, mapping login and auth results to the app's
 * listeners, with "S000" as the success code. Group sync takes the client's group list through
 * ContactManager's id lookup and rebuilds the B2B contact groups on this manager's handler thread.
 * Background work attaches an AR frame listener whose frames feed at most one RecognitionTask at a
 * time; the task adds to static face scores that requestStatistic later sends. The static
 * sessionId ties each task to the startBackgroundWork call it belongs to, so a task left over from
 * an earlier session stops adding to the scores.
 */
package com.skt.prod.together.service;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;

import com.skt.prod.together.R;
import com.skt.prod.together.application.TRTCGroupApplication;
import com.skt.prod.together.contact.provider.SeoroContactDB;
import com.skt.prod.together.contact.provider.data.ContactGroup;
import com.skt.prod.together.group.ContactNameResolver;
import com.skt.prod.together.service.api.MecUserId;
import com.skt.prod.together.utils.AndroidUtils;
import com.skt.trtc.EngineFactory;
import com.skt.trtc.TrtcLog;
import com.skt.trtc.ar.ArController;
import com.skt.trtc.utils.CommonUtils;
import com.skt.trtc.utils.ThreadUtils2;

import face.detection.FaceDetector2;
import face.detection.FaceResult;
import zalvitia.client.ZalviTiaClientHolder;
import app.model.group.FriendGroup;
import app.model.group.Member;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Wraps the ZalviTia client used for the SCHOOL_GWANGJU service type. It also counts face
 * recognition results from AR frames for the statistic sent in requestStatistic.
 */
public class GwangjuClientManager {
    private static final String TAG = "GwangjuClientManager";
    /**
     * Login and auth compare this code ignoring case, while updateGroupList compares it exactly.
     */
    private static final String CODE_SUCCESS = "S000";

    private final zalvitia.client.ZalviTiaClient client;
    /**
     * Runs the group rebuild that updateGroupList posts, so the map updates and the database write
     * happen on this looper rather than on the thread that delivers the id lookup.
     */
    private final Handler handler;

    /**
     * Builds the client from the application context; a null client is reported through
     * assertCondition, and the methods that test client for null then return without doing
     * anything.
     */
    GwangjuClientManager() {
        handler = new Handler(ThreadUtils2.getOrCreateLooper("GwangjuClientManager"));

        client = ZalviTiaClientHolder.initialize(TRTCGroupApplication.getInstance2());
        if (client == null) {
            CommonUtils.assertCondition(false);
        }
    }

    // Maps a status code to the code sent with the statistic
    private String mapStatusCode(int code) {
        // Default for any status not listed below, so 0 or 6 both give "7".
        String mapCode = "7";

        // Maps 1 and 2 to "1", 3 and 4 to "3", and 5 to "2"; for example requestStatistic(4) sends
        // "3".
        switch (code) {
            case 1:
            case 2:
                mapCode = "1";
                break;
            case 3:
            case 4:
                mapCode = "3";
                break;
            case 5:
                mapCode = "2";
                break;
        }

        return mapCode;
    }

    public void startTeacherAdmin(Context context) {
        if (client == null) {
            return;
        }

        if (context == null) {
            TrtcLog.debug(TAG, "startTeacherAdmin context is null");
            return;
        }

        client.startTeacherAdmin(context);
    }

    void requestLogin(Context context, final ZalviTiaClientManager.LoginListener callback) {
        client.autoUserLogin(context, new LoginCallback(callback));
    }

    private static class LoginCallback implements zalvitia.client.ResultCallback {
        ZalviTiaClientManager.LoginListener callback;
        private LoginCallback(ZalviTiaClientManager.LoginListener callback) {
            this.callback = callback;
        }

        @Override
        public void onResult(String resultCode, String resultMession) {
            TrtcLog.debug(TAG, "onFinishLogin resultCode:" + resultCode + ", resultMsg:" + resultMession);

            // Success is matched ignoring case, so "s000" also counts.
            if (CODE_SUCCESS.equalsIgnoreCase(resultCode)) {
                callback.onLoginResult(true, resultCode, resultMession);
            } else if ("NETWORK_ERROR".equals(resultCode)) {
                AndroidUtils.showFatalErrorMessage(0);
            } else {
                callback.onLoginResult(false, resultCode, resultMession);
            }
        }
    }

    public void loginWithActivity(Activity activity, ZalviTiaClientManager.AuthResultCallback callback, String authKey) {
        client.startUserLogin(activity, new AuthCallback(callback), authKey);
    }

    private static class AuthCallback implements zalvitia.client.ValueCallback {
        ZalviTiaClientManager.AuthResultCallback callback;

        private AuthCallback(ZalviTiaClientManager.AuthResultCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onValue(String resultCode, String resultMession, String deviceId) {
            TrtcLog.debug(TAG, "onFinishLogin resultCode:" + resultCode + ", resultMsg:" + resultMession);

            // Only the code decides success; the message is passed through as it came.
            boolean result = CODE_SUCCESS.equalsIgnoreCase(resultCode);
            callback.onAuthResult(result, resultCode, resultMession);
        }
    }

    public void stopBackgroundWork() {
        // Replaces the listener set by startBackgroundWork with null, so its frames no longer
        // start RecognitionTasks. A task already running still finishes and may add to the scores,
        // which are not cleared here, so requestStatistic afterwards still sees this session's
        // totals.
        EngineFactory.getInstance().getArManager().setFrameListener(null);

        client.finishAll();
        TrtcLog.debug(TAG, "stopBackgroundWorking " + recognitionScore + " " + openEyeScore);
    }

    public Activity getActivity() {
        return client.getTopActivity();
    }

    public String getSchoolKey() {
        return client.getSchoolKey();
    }

    public String getSchoolName() {
        return client.getSchoolName();
    }

    public String getUserToken() {
        return client.getUserToken();
    }

    public String getUserName() {
        return client.getUserName();
    }

    /**
     * hasMemberId tests this same value for null.
     */
    public String getMemberId() {
        return client.getMemberId();
    }

    public void refreshGroup(ContactGroup b2bGroup, final ZalviTiaClientManager.ListCallback callback) {
        if (client == null) {
            return;
        }

        // Resolves the group's member ids through loadUsers, so callback gets user ids from the
        // token-then-lookup chain.
        loadUsers(b2bGroup.getMemberIds(), callback);
    }

    public void loadUsers(final List<String> newUserIds, final ZalviTiaClientManager.ListCallback callback) {
        if (client == null) {
            return;
        }

        // The chain runs the token request, then GroupSyncCallback's id lookup, then
        // UserIdCallback, which calls callback; with a null client callback is never called.
        AccessTokenManager.getInstance().requestAccessToken(new GroupSyncCallback(this, newUserIds, callback));
    }

    /**
     * Title of the school's pinned group section in the friend list.
     */
    public String getHeaderTitle() {
        return TRTCGroupApplication.getInstance2().getString(R.string.school_group_title);
    }

    public String encodeValue(String input) {
        return client.getConfigValue(input);
    }

    public boolean hasMemberId() {
        return client.getMemberId() != null;
    }

    public boolean isStudent() {
        return client.isStudent();
    }

    public boolean isLoggedIn() {
        return client.isLoggedIn();
    }

    public boolean isManager() {
        TrtcLog.debug(TAG, "isManager client.isTeacher : " + client.isTeacher());

        return client.isTeacher();
    }

    /**
     * The call's notice button is for the school's teachers only, who send notices into the call.
     */
    public boolean isHidden() {
        return !isManager();
    }

    public void updateGroupList() {
        TrtcLog.debug(TAG, "onUpdateGroup ");
        if (client == null) {
            return;
        }

        // The group list arrives in the client's callback; only an exact "S000" leads on to the id
        // lookup, and any other code shows the common error toast.
        client.requestGroupList(new zalvitia.client.ListCallback() {
            @Override
            public void onListResult(String resultCode, String resultMession, final List<FriendGroup> groupList) {
                TrtcLog.debug(TAG, "onUpdateGroup onFinishGroupList resultCode " + resultCode);
                if (CODE_SUCCESS.equals(resultCode)) {
                    // A null or empty list ends the sync silently and leaves the stored B2B groups
                    // as they were.
                    if (groupList == null || groupList.size() == 0) {
                        return;
                    }

                    TrtcLog.debug(TAG, "onUpdateGroup onFinishGroupList groupList size " + groupList.size());

                    // 중복 제거 from MEC id to all
                    final Map<String, String> userIdMap = new HashMap();
                    // Keyed by member id, so a member found in several groups is kept once and the
                    // last group's Member object wins; userIdMap starts each id with a null user
                    // id.
                    final Map<String, Member> memberMap = new HashMap();
                    for (FriendGroup friendGroup : groupList) {
                        TrtcLog.debug(TAG, "onUpdateGroup onFinishGroupList group id " + friendGroup.getGroupId());

                        final List<Member> memberList = friendGroup.getFriendsList();
                        for (Member member : memberList) {
                            memberMap.put(member.getMemberId(), member);
                            userIdMap.put(member.getMemberId(), null);
                        }
                    }

                    // Holds each distinct member id once; groups {m1,m2} and {m2,m3}, for example,
                    // give three ids and one lookup request.
                    List<String> memberIdList = new ArrayList();
                    for (Member member : memberMap.values()) {
                        memberIdList.add(member.getMemberId());
                    }

                    TrtcLog.debug(TAG, "getUserIdList " + memberIdList.size());

                    ContactManager.getInstance().getUserIdList(memberIdList, new ContactManager.UserIdListCallback() {
                        @Override
                        public void onResult(boolean success, final List<MecUserId> mecUserIdList) {
                            // A failed or null lookup ends the sync without touching the stored
                            // groups or showing an error.
                            if (!success) {
                                return;
                            }

                            if (mecUserIdList == null) {
                                return;
                            }

                            // Posted to this manager's handler, so the map updates, name lookups
                            // and updateB2bGroups all run on its thread, after the lookup result
                            // has arrived.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    for (MecUserId mecUserId : mecUserIdList) {
                                        // Fills in the user id for each returned MEC id; ids the
                                        // lookup did not return stay null in userIdMap.
                                        userIdMap.put(mecUserId.mecId, mecUserId.userId);

                                        // A returned id that has no Member gets no name lookup.
                                        Member member = memberMap.get(mecUserId.mecId);
                                        if (member == null) {
                                            continue;
                                        }
                                        // Passes the resolved user id with the name the school
                                        // list gave the member.
                                        ContactNameResolver.getInstance().getNameByUserId(mecUserId.userId, member.getName());
                                    }

                                    // userId 로 group 재구성
                                    ArrayList<ContactGroup> b2bGroupList = new ArrayList();
                                    // Groups keep the received order. Members without a user id
                                    // are dropped from newUserIdList, while friendGroup.friendsList is
                                    // passed in full. For example, three members with one
                                    // unresolved give two user ids.
                                    for (FriendGroup friendGroup : groupList) {
                                        List<String> newUserIdList = new ArrayList();

                                        final List<Member> memberList = friendGroup.friendsList;
                                        for (Member member : memberList) {
                                            // isEmpty below skips both null (never resolved) and
                                            // empty user ids; in the m1, m2, m3 example, if only
                                            // m2 resolved to u2, both groups get [u2].
                                            String userId = userIdMap.get(member.getMemberId());
                                            if (TextUtils.isEmpty(userId)) {
                                                continue;
                                            }

                                            newUserIdList.add(userId);
                                        }

                                        ContactGroup b2bGroup = new ContactGroup(friendGroup.groupId, friendGroup.name, friendGroup.friendsList, newUserIdList);
                                        b2bGroupList.add(b2bGroup);
                                    }

                                    // The whole rebuilt list goes to the database in one call,
                                    // after every group is built.
                                    SeoroContactDB.getInstance().updateB2bGroups(b2bGroupList);
                                }
                            });
                        }
                    });
                } else {
                    // 에러 메시지를 사용자에게 보여 준다.
                    AndroidUtils.showShortToastRes(TRTCGroupApplication.getInstance2(), R.string.common_error);
                }
            }
        });
    }

    public void putB2bMessage(final String message) {
        TrtcLog.debug(TAG, "putB2bMessage " + message);

        if (client == null) {
            TrtcLog.debug(TAG, "putB2bMessage client is null");
            return;
        }

        client.putB2bMessage(message);
    }

    public void requestStatistic(final int status) {
        if (client == null) {
            return;
        }

        // The status is mapped first, and only recognitionScore goes with it, as a decimal string;
        // a score of 12 with status 5 sends "12" and "2", and openEyeScore appears only in the
        // log.
        final String mapCode = mapStatusCode(status);
        TrtcLog.debug(TAG, "requestStatistic " + recognitionScore + " " + openEyeScore + " " + mapCode);

        client.endStatistics("" + recognitionScore, mapCode);
    }

    public void stopWorking() {
        // Does the same as stopBackgroundWork; reset reaches the background work through this
        // name.
        stopBackgroundWork();
    }

    /**
     * The face scores are static, so every instance and every RecognitionTask share them;
     * startBackgroundWork zeroes them, and each counted face adds 3.
     */
    private static long recognitionScore = 0;
    private static long openEyeScore = 0;
    /**
     * Each startBackgroundWork raises it by one; a RecognitionTask copies it when built and stops
     * counting once the two differ.
     */
    private static volatile int sessionId = 0;
    /**
     * True from the moment the frame listener claims it until the task's finally block clears it,
     * so at most one RecognitionTask is pending or running at a time.
     */
    private static final AtomicBoolean taskRunning = new AtomicBoolean(false);

    public void startBackgroundWork(final String statId) {
        if (client == null) {
            return;
        }

        // The content check and the statistics start before the scores are zeroed and the
        // listener is attached, so counting starts from zero.
        client.startContentCheck(statId);
        client.startStatistics();

        // The bump comes before the zeroing and before the new listener, so a task still running
        // from the previous session finds a different sessionId at its next check and adds nothing
        // more.
        sessionId++;
        recognitionScore = 0;
        openEyeScore = 0;

        EngineFactory.getInstance().getArManager().setFrameListener(new ArController.RgbaFrameListener() {
            @Override
            public void onRgbaDataCaptured(Bitmap bitmap) {
              // A captured frame starts a task only when no task is running; other frames are skipped.
              if (!taskRunning.compareAndSet(false, true)) {
                  return;
              }
              RecognitionTask task = new RecognitionTask(bitmap);
              // The task takes the frame bitmap, and taskRunning stays true until its
              // doInBackground ends.
              task.execute();
            }
        });

        TrtcLog.debug(TAG, "startBackgroundWorking " + recognitionScore + " " + openEyeScore);
    }

    public static class RecognitionTask extends AsyncTask<Void, Void, Boolean> {
        private final Bitmap bitmap;
        /**
         * Copied when the task is built inside the frame listener, so it records the session that
         * was current for this frame.
         */
        private final int session = sessionId;

        public RecognitionTask(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean result = true;
            try {
                long startTime = System.currentTimeMillis();

                ArrayList<FaceResult> mRecognitions = FaceDetector2.detectFaces(bitmap);
                long mProcessingTime = System.currentTimeMillis() - startTime;
                // The frame is recycled as soon as detection returns; after this only the
                // detection results are used.
                bitmap.recycle();

                if (!mRecognitions.isEmpty()) {
                    for (FaceResult mRecognition : mRecognitions) {
                        TrtcLog.debug(TAG, "mRecognitions need_attention " +  mRecognition.rejected + " || eye_closed : " + mRecognition.blinking + " || mProcessingTime : " + mProcessingTime);

                        // Checked before each face is counted, so a task from an earlier session
                        // adds nothing once startBackgroundWork has run again.
                        if (session != sessionId) {
                            break;
                        }
                        // Each face adds 3 here, and each face that is not blinking adds 3 to
                        // openEyeScore; two faces with one blinking give +6 and +3.
                        recognitionScore += 3;

                        if (!mRecognition.blinking) {
                            openEyeScore += 3;
                        }
                    }
                } else {
                    TrtcLog.debug(TAG, "mRecognitions none");
                }

                TrtcLog.debug(TAG, " " + recognitionScore + " " + openEyeScore);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Cleared on every path, so the next frame after this task can start a new one.
                taskRunning.set(false);
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
        }
    }

    public void listenB2bMessage(Context context, final ZalviTiaClientManager.MessageCallback callback) {
        if (client == null) {
            return;
        }

        // Each notice text from the client goes to callback; with a null callback the texts are
        // received but dropped.
        client.startNotice(context, false, new zalvitia.client.TextCallback() {
            @Override
            public void onText(final String message) {
                if (callback != null) {
                    TrtcLog.debug(TAG, "OccurB2bMessage " + message);
                    callback.onMessage(message);
                }
            }
        });
    }

    /**
     * Opens the teacher's notice page; each notice sent there comes to callback, for the call.
     */
    public void requestMessage(Context context, final ZalviTiaClientManager.MessageCallback callback) {
        listenB2bMessage(context, callback);
    }

    public void startClient(Context context) {
        if (client == null) {
            return;
        }

        client.startNoticeBox(context, true);
    }
}
