/*
 * Connects the ZalviTiaClient contract to the app's stored user data, REST calls and screens.
 * Preference reads supply the member id, token and user gubun, and Retrofit calls run
 * asynchronously. Their callbacks open activities, notify the caller's listeners, or update the
 * shared fields timeTable, startTime and endTime. Much of the network work is queued as Runnables
 * on the holder's main handler, some of it delayed or reposting itself. The notice box and the
 * statistics upload need a timetable whose first entry has a positive schedule id, so they fetch
 * one first when it is missing. startStatistics() and endStatistics() bracket one usage period,
 * which is uploaded and then cleared.
 */
package zalvitia.client;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import app.api.ApiFacade;
import app.dialog.MessageDialog;
import app.model.call.CallRequest;
import app.classroom.model.AssignmentItem;
import app.classroom.model.NoticeItem;
import app.classroom.model.QuizItem;
import app.classroom.model.RoomRequest;
import app.classroom.model.VideoItem;
import app.model.Assignment;
import app.model.ContentsResponse;
import app.model.MemberRef;
import app.model.Notice;
import app.model.Quiz;
import app.model.Video;
import app.model.group.GroupListResponse;
import app.model.memberid.MemberIdRequest;
import app.model.memberid.MemberLookupResponse;
import app.model.result.ResultResponse;
import app.network.student.SendIdRequest;
import app.network.student.StudentListResponse;
import app.model.timetable.ClassSchedule;
import app.model.timetable.TimetableResponse;
import app.model.token.TokenRequest;
import app.model.token.TokenResponse;
import app.preference.PreferenceStore;
import app.registry.CallbackRegistry;
import app.ui.ActivityManager;
import app.util2.CryptoHelper;
import app.util2.Logger;
import app.util2.ScreenUtils;
import app.util2.UrlBuilder;

import com.google.gson.Gson;
import com.eldanor.zalvitia.sdk.account.UserLoginActivity;
import com.eldanor.zalvitia.sdk.student.NoticeBoxActivity;
import com.eldanor.zalvitia.sdk.student.StudentNoticeActivity;
import com.eldanor.zalvitia.sdk.teacher.TeacherNoticeActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Bridges the ZalviTia client calls to the app's preferences, API calls and screens. Network calls
 * run asynchronously, and their callbacks update the shared fields below.
 */
@SuppressLint("LongLogTag")
class ZalviTiaClientInterfaceImpl extends ZalviTiaClient {

    /**
     * A single shared instance, so BackgroundRunnable can repost this same object. Once it has
     * run, each run schedules the next, and nothing in its run stops the cycle.
     */
    private final BackgroundRunnable backgroundRunnable = new BackgroundRunnable();
    /**
     * Cached timetable shared by the notice box and statistics paths; only entry 0 and its
     * scheduleId are read. Every parsed timetable response replaces it, even with a null list. The
     * public entry points below store only non-empty lists. It is set to null once a statistics
     * upload gets a response.
     */
    private List<ClassSchedule> timeTable = null;
    /**
     * Set by startStatistics() and read by the statistics request. It is cleared again once the statistics
     * call gets any response.
     */
    private Date startTime;
    /**
     * Set by endStatistics() and cleared together with startTime after the statistics call gets a
     * response.
     */
    private Date endTime;
    /**
     * Set only by startContentCheck(). While it is non-empty, content checks use the V3 request, and
     * teacher screens receive it as their room id.
     */
    private String roomId;

    ZalviTiaClientInterfaceImpl(Context context) {
        super(context);
    }

    /**
     * A null or empty list leaves the cached timetable in place, so the box still opens with
     * whatever schedule id was cached, or "0". The result code and message are not used.
     */
    private void showNoticeBoxWithList(Context context, boolean ignoreFinishAll, String resultCode, String resultMsg, List timetable) {
        if (timetable != null && !timetable.isEmpty()) {
            timeTable = timetable;
        }
        launchNoticeBoxActivity(context, ignoreFinishAll);
    }

    /**
     * Same caching rule as showNoticeBoxWithList(). The upload itself is queued as a
     * StatisticsUserRunnable on the main handler, using the current startTime and endTime.
     */
    private void sendStatisticsWithList(String faceScore, String statusCode, String resultCode, String resultMsg, List timetable) {
        if (timetable != null && !timetable.isEmpty()) {
            timeTable = timetable;
        }
        ZalviTiaClientHolder.getMainHandler().post(new StatisticsUserRunnable(faceScore, statusCode));
    }

    /**
     * Opens one StudentNoticeActivity per assignment, passing the timetable id, the item's kind,
     * its item id and its send id as strings. Two response models are accepted: the older
     * ContentsResponse reads gubun and the classroom one reads category; any other object is
     * ignored. Example: timetableId 12 with two assignments starts two screens, both with
     * scheduleId "12".
     */
    private void launchAssignments(Object data) {
        if (data instanceof ContentsResponse) {
            try {
                ContentsResponse contentsResponse = (ContentsResponse) data;
                String scheduleId = Integer.toString(contentsResponse.timetableId);
                for (Assignment assignment : contentsResponse.assignment.assignments) {
                    // Per-item try, so one bad item is logged and the loop goes on to the next.
                    // The outer try catches a missing section or list, which ends only this kind
                    // and leaves other kinds unaffected.
                    try {
                        String gubun = assignment.gubun;
                        String itemId = Integer.toString(assignment.itemId);
                        String sendId = Integer.toString(assignment.sendId);
                        StudentNoticeActivity.start(getContext(), scheduleId, gubun, itemId, sendId);
                    } catch (Exception e) {
                        Logger.log("ZalviTiaClientInterfaceImpl", "launchAssignment ine:" + e);
                    }
                }
            } catch (Exception e) {
                Logger.log("ZalviTiaClientInterfaceImpl", "launchAssignment oute:" + e);
            }
        } else if (data instanceof app.classroom.model.ContentsResponse) {
            try {
                app.classroom.model.ContentsResponse contentsResponse = (app.classroom.model.ContentsResponse) data;
                String scheduleId = Integer.toString(contentsResponse.timetableId);
                for (AssignmentItem assignment : contentsResponse.assignment.assignments) {
                    try {
                        String gubun = assignment.category;
                        String itemId = Integer.toString(assignment.itemId);
                        String sendId = Integer.toString(assignment.sendId);
                        StudentNoticeActivity.start(getContext(), scheduleId, gubun, itemId, sendId);
                    } catch (Exception e) {
                        Logger.log("ZalviTiaClientInterfaceImpl", "launchAssignment ine:" + e);
                    }
                }
            } catch (Exception e) {
                Logger.log("ZalviTiaClientInterfaceImpl", "launchAssignment oute:" + e);
            }
        }
    }

    /**
     * Same pattern as launchAssignments() over the notice list: one StudentNoticeActivity per
     * notice, with the same per-item and outer error handling, for both response models.
     */
    private void launchNotices(Object data) {
        if (data instanceof ContentsResponse) {
            try {
                ContentsResponse contentsResponse = (ContentsResponse) data;
                String scheduleId = Integer.toString(contentsResponse.timetableId);
                for (Notice notice : contentsResponse.notice.noticeList) {
                    try {
                        String gubun = notice.gubun;
                        String itemId = Integer.toString(notice.itemId);
                        String sendId = Integer.toString(notice.sendId);
                        StudentNoticeActivity.start(getContext(), scheduleId, gubun, itemId, sendId);
                    } catch (Exception e) {
                        Logger.log("ZalviTiaClientInterfaceImpl", "launchNotice ine:" + e);
                    }
                }
            } catch (Exception e) {
                Logger.log("ZalviTiaClientInterfaceImpl", "launchNotice out oute:" + e);
            }
        } else if (data instanceof app.classroom.model.ContentsResponse) {
            try {
                app.classroom.model.ContentsResponse contentsResponse = (app.classroom.model.ContentsResponse) data;
                String scheduleId = Integer.toString(contentsResponse.timetableId);
                for (NoticeItem notice : contentsResponse.notice.noticeList) {
                    try {
                        String gubun = notice.category;
                        String itemId = Integer.toString(notice.itemId);
                        String sendId = Integer.toString(notice.sendId);
                        StudentNoticeActivity.start(getContext(), scheduleId, gubun, itemId, sendId);
                    } catch (Exception e) {
                        Logger.log("ZalviTiaClientInterfaceImpl", "launchNotice ine:" + e);
                    }
                }
            } catch (Exception e) {
                Logger.log("ZalviTiaClientInterfaceImpl", "launchNotice out oute:" + e);
            }
        }
    }

    /**
     * Same pattern over the quiz list: each quiz opens its own StudentNoticeActivity, with a
     * failing quiz skipped and logged.
     */
    private void launchQuizzes(Object data) {
        if (data instanceof ContentsResponse) {
            try {
                ContentsResponse contentResponse = (ContentsResponse) data;
                String scheduleId = Integer.toString(contentResponse.timetableId);
                for (Quiz quiz : contentResponse.quiz.quizList) {
                    try {
                        String gubun = quiz.gubun;
                        String itemId = Integer.toString(quiz.itemId);
                        String sendId = Integer.toString(quiz.sendId);
                        StudentNoticeActivity.start(getContext(), scheduleId, gubun, itemId, sendId);
                    } catch (Exception e) {
                        Logger.log("ZalviTiaClientInterfaceImpl", "launchQuiz ine:" + e);
                    }
                }
            } catch (Exception e) {
                Logger.log("ZalviTiaClientInterfaceImpl", "launchQuiz oute:" + e);
            }
        } else if (data instanceof app.classroom.model.ContentsResponse) {
            try {
                app.classroom.model.ContentsResponse contentResponse = (app.classroom.model.ContentsResponse) data;
                String scheduleId = Integer.toString(contentResponse.timetableId);
                for (QuizItem quiz : contentResponse.quiz.quizList) {
                    try {
                        String gubun = quiz.category;
                        String itemId = Integer.toString(quiz.itemId);
                        String sendId = Integer.toString(quiz.sendId);
                        StudentNoticeActivity.start(getContext(), scheduleId, gubun, itemId, sendId);
                    } catch (Exception e) {
                        Logger.log("ZalviTiaClientInterfaceImpl", "launchQuiz ine:" + e);
                    }
                }
            } catch (Exception e) {
                Logger.log("ZalviTiaClientInterfaceImpl", "launchQuiz oute:" + e);
            }
        }
    }

    /**
     * Same pattern over the video list, one StudentNoticeActivity per video in either response
     * model.
     */
    private void launchVideos(Object data) {
        if (data instanceof ContentsResponse) {
            try {
                ContentsResponse contentsResponse = (ContentsResponse) data;
                String scheduleId = Integer.toString(contentsResponse.timetableId);
                for (Video video : contentsResponse.video.videoList) {
                    try {
                        String gubun = video.gubun;
                        String itemId = Integer.toString(video.itemId);
                        String sendId = Integer.toString(video.sendId);
                        StudentNoticeActivity.start(getContext(), scheduleId, gubun, itemId, sendId);
                    } catch (Exception e) {
                        Logger.log("ZalviTiaClientInterfaceImpl", "launchVideo ine:" + e);
                    }
                }
            } catch (Exception e) {
                Logger.log("ZalviTiaClientInterfaceImpl", "launchVideo oute:" + e);
            }
        } else if (data instanceof app.classroom.model.ContentsResponse) {
            try {
                app.classroom.model.ContentsResponse contentsResponse = (app.classroom.model.ContentsResponse) data;
                String scheduleId = Integer.toString(contentsResponse.timetableId);
                for (VideoItem video : contentsResponse.video.videoList) {
                    try {
                        String gubun = video.category;
                        String itemId = Integer.toString(video.itemId);
                        String sendId = Integer.toString(video.sendId);
                        StudentNoticeActivity.start(getContext(), scheduleId, gubun, itemId, sendId);
                    } catch (Exception e) {
                        Logger.log("ZalviTiaClientInterfaceImpl", "launchVideo ine:" + e);
                    }
                }
            } catch (Exception e) {
                Logger.log("ZalviTiaClientInterfaceImpl", "launchVideo oute:" + e);
            }
        }
    }

    /**
     * Maps one kind token to its launcher, ignoring case, so "Quiz" and "QUIZ" both open quizzes.
     * Tokens other than notice, quiz, assignment and video do nothing.
     */
    private void dispatchContent(String gubun, Object data) {
        if ("notice".equalsIgnoreCase(gubun)) {
            launchNotices(data);
        } else if ("quiz".equalsIgnoreCase(gubun)) {
            launchQuizzes(data);
        } else if ("assignment".equalsIgnoreCase(gubun)) {
            launchAssignments(data);
        } else if ("video".equalsIgnoreCase(gubun)) {
            launchVideos(data);
        }
    }

    /**
     * Students and startNoticeBox() come through here. When the timetable is fetched first, the forwarder
     * receives the result and the notice box opens only after that.
     */
    private void launchNoticeBoxOrFetch(Context context, boolean ignoreFinishAll) {
        // A cached list whose first entry has scheduleId 0 or less counts as missing, the same
        // test that endStatistics() applies.
        if (timeTable == null || timeTable.isEmpty() || timeTable.get(0).getScheduleId() <= 0) {
            // No usable timetable yet: fetch it first, then open the notice box
            ZalviTiaClientHolder.getMainHandler().post(new TimeTableRunnable(new NoticeBoxForwarder(this, context, ignoreFinishAll)));
        } else {
            // The cached schedule id is used as it is and no fetch happens, so an old list stays
            // until it is cleared or replaced.
            launchNoticeBoxActivity(context, ignoreFinishAll);
        }
    }

    /**
     * Checks without a room id, sending the stored user token. Nothing is requested when no member
     * id is stored.
     */
    private void requestNoticeCheck(String whoRequests) {
        Logger.log("ZalviTiaClientInterfaceImpl", "requestNoticeCheck whoRequests:" + whoRequests);
        String memberId = PreferenceStore.getUserMemberId(getContext());
        String token = PreferenceStore.getUserToken(getContext());
        // With a null or empty member id nothing is sent, and no screen opens.
        if (!TextUtils.isEmpty(memberId)) {
            MemberRef memberRef = new MemberRef();
            memberRef.memberId = memberId;
            ApiFacade apiFacade = ApiFacade.getInstance();
            apiFacade.checkContents(token, memberRef).enqueue(new Callback<ContentsResponse>() {
                @Override
                public void onResponse(Call<ContentsResponse> call, Response<ContentsResponse> result) {
                    try {
                        // body() is null for an HTTP error status; the resulting exception is
                        // caught below and only logged, so error responses open no screens.
                        ContentsResponse contentChkResponse = result.body();
                        Logger.log("ZalviTiaClientInterfaceImpl", "contentChkResponse.resultCode:" + contentChkResponse.resultCode);
                        Logger.log("ZalviTiaClientInterfaceImpl", "noticeChkResponse.noticeInfo.flag:" + contentChkResponse.contentsGubun);
                        // Only result code S000, in any case, opens screens. Example:
                        // contentsGubun "notice_quiz" yields "notice" and then "quiz", so every
                        // notice and then every quiz in the response gets its own screen.
                        if ("S000".equalsIgnoreCase(contentChkResponse.resultCode)) {
                            // contentsGubun lists the content kinds joined by '_'
                            StringTokenizer stringTokenizer = new StringTokenizer(contentChkResponse.contentsGubun, "_");
                            while (stringTokenizer.hasMoreTokens()) {
                                String gubun = stringTokenizer.nextToken();
                                // A repeated token such as "notice_notice" dispatches the same
                                // kind twice and opens its screens twice. StringTokenizer skips
                                // empty pieces between underscores.
                                dispatchContent(gubun, contentChkResponse);
                            }
                        }
                    } catch (Exception e) {
                        Logger.log("ZalviTiaClientInterfaceImpl", "ContentsChkRunnable e:" + e);
                    }
                }

                @Override
                public void onFailure(Call<ContentsResponse> call, Throwable t) {
                    Logger.log("ZalviTiaClientInterfaceImpl", "backgroundRunnable onFailure t:" + t);
                }
            });
        }
    }

    /**
     * V3 variant of requestNoticeCheck(). It sends the member id together with the given room id
     * in a RoomRequest and handles the classroom response model the same way, including the S000
     * test and the '_'-joined kinds. As there, nothing is sent when no member id is stored.
     */
    private void requestNoticeCheckV3(String whoRequests, String roomId) {
        Logger.log("ZalviTiaClientInterfaceImpl", "requestNoticeCheck whoRequests:" + whoRequests);
        String memberId = PreferenceStore.getUserMemberId(getContext());
        String accessToken = PreferenceStore.getUserToken(getContext());
        Logger.log("ZalviTiaClientInterfaceImpl", "requestNoticeCheckV3 memberId:" + memberId);
        Logger.log("ZalviTiaClientInterfaceImpl", "requestNoticeCheckV3 isStudent:" + isStudent());
        if (!TextUtils.isEmpty(memberId)) {
            RoomRequest memberRef = new RoomRequest();
            memberRef.memberId = memberId;
            memberRef.roomId = roomId;
            ApiFacade apiFacade = ApiFacade.getInstance();
            apiFacade.checkContentsV3(accessToken, memberRef).enqueue(new Callback<app.classroom.model.ContentsResponse>() {
                @Override
                public void onResponse(Call<app.classroom.model.ContentsResponse> call, Response<app.classroom.model.ContentsResponse> result) {
                    try {
                        app.classroom.model.ContentsResponse contentChkV3Response = result.body();
                        Logger.log("ZalviTiaClientInterfaceImpl", "contentChkV3Response.resultCode:" + contentChkV3Response.resultCode);
                        Logger.log("ZalviTiaClientInterfaceImpl", "contentChkV3Response.contentsGubun:" + contentChkV3Response.contentsGubun);
                        if ("S000".equalsIgnoreCase(contentChkV3Response.resultCode)) {
                            StringTokenizer stringTokenizer = new StringTokenizer(contentChkV3Response.contentsGubun, "_");
                            while (stringTokenizer.hasMoreTokens()) {
                                String gubun = stringTokenizer.nextToken();
                                // The classroom response object is passed on, so each launcher
                                // takes its second branch.
                                dispatchContent(gubun, contentChkV3Response);
                            }
                        }
                    } catch (Exception e) {
                        Logger.log("ZalviTiaClientInterfaceImpl", "ContentsChkRunnable e:" + e);
                    }
                }

                @Override
                public void onFailure(Call<app.classroom.model.ContentsResponse> call, Throwable t) {
                    Logger.log("ZalviTiaClientInterfaceImpl", "backgroundRunnable onFailure t:" + t);
                }
            });
        }
    }

    /**
     * Opens the notice box with the first timetable entry's schedule id as text. It falls back to
     * "0" when the list is null or empty, starts with a null entry, or has a non-positive id.
     * Example: scheduleId 57 gives "57", and scheduleId -1 gives "0". This method never fetches.
     */
    private void launchNoticeBoxActivity(Context context, boolean ignoreFinishAll) {
        String scheduleId = "0";
        if (timeTable != null && !timeTable.isEmpty() && timeTable.get(0) != null) {
            if (timeTable.get(0).getScheduleId() > 0) {
                try {
                    scheduleId = String.valueOf(timeTable.get(0).getScheduleId());
                } catch (Exception e2) {
                }
            }
        }
        NoticeBoxActivity.start(context, ignoreFinishAll, scheduleId);
    }

    /**
     * Receives the timetable that startStatistics() fetches; the list itself is already kept in timeTable.
     */
    static void forwardMessages(String resultCode, String resultMsg, List<ClassSchedule> list) {
        Logger.log("ZalviTiaClientInterfaceImpl", "logout timetable resultCode:" + resultCode);
    }

    /**
     * Public entry that caches a non-empty timetable list and opens the notice box; resultCode and
     * resultMsg are accepted but unused.
     */
    public void showNoticeBox(Context context, boolean ignoreFinishAll, String resultCode, String resultMsg, List timetable) {
        showNoticeBoxWithList(context, ignoreFinishAll, resultCode, resultMsg, timetable);
    }

    /**
     * Public entry that caches a non-empty timetable list and queues the statistics upload for the
     * given face score and status code.
     */
    public void sendStatistics(String faceScore, String statusCode, String resultCode, String resultMsg, List timetable) {
        sendStatisticsWithList(faceScore, statusCode, resultCode, resultMsg, timetable);
    }

    /**
     * Returns what CryptoHelper.decrypt() gives, or null when it throws. Both the input and the
     * output are written to the log.
     */
    @Override
    public String getConfigValue(String v) {
        Logger.log("ZalviTiaClientInterfaceImpl", "decryptMessage input message:" + v);
        try {
            String result = CryptoHelper.decrypt(v);
            Logger.log("ZalviTiaClientInterfaceImpl", "decryptMessage output message:" + result);
            return result;
        } catch (Exception e) {
            Logger.log("ZalviTiaClientInterfaceImpl", "decryptMessage e:" + e);
        }
        return null;
    }

    @Override
    public void finishAll() {
        // Finishes every activity tracked by ActivityManager.
        ActivityManager.finishAll();
    }

    /**
     * Only posts the work to the main handler, so the listener is called later and never from
     * inside this method.
     */
    @Override
    public void requestGroupList(ListCallback l) {
        ZalviTiaClientHolder.getMainHandler().post(new GetGroupListRunnable(l));
    }

    /**
     * Returns null instead of throwing when ActivityManager fails.
     */
    @Override
    public AppCompatActivity getTopActivity() {
        AppCompatActivity dialog = null;
        try {
            dialog = ActivityManager.getTopActivity();
        } catch (Exception e) {
        }
        return dialog;
    }

    /**
     * This getter and the four below each return the stored preference value, or null after
     * logging when the read throws.
     */
    @Override
    public String getUserToken() {
        try {
            return PreferenceStore.getUserToken(getContext());
        } catch (Exception e) {
            Logger.log("ZalviTiaClientInterfaceImpl", "getIdToken e:" + e);
        }
        return null;
    }

    @Override
    public String getUserName() {
        try {
            return PreferenceStore.getUserName(getContext());
        } catch (Exception e) {
            Logger.log("ZalviTiaClientInterfaceImpl", "getMecName e:" + e);
        }
        return null;
    }

    @Override
    public String getSchoolKey() {
        try {
            return PreferenceStore.getSchoolKey(getContext());
        } catch (Exception e) {
            Logger.log("ZalviTiaClientInterfaceImpl", "getSchoolKey e:" + e);
        }
        return null;
    }

    @Override
    public String getSchoolName() {
        try {
            return PreferenceStore.getUserSchool(getContext());
        } catch (Exception e) {
            Logger.log("ZalviTiaClientInterfaceImpl", "getSchoolName e:" + e);
        }
        return null;
    }

    @Override
    public String getMemberId() {
        try {
            return PreferenceStore.getUserMemberId(getContext());
        } catch (Exception e) {
            Logger.log("ZalviTiaClientInterfaceImpl", "getSubs e:" + e);
        }
        return null;
    }

    /**
     * Begins a usage period by recording the start instant and then refreshing the timetable. The
     * response overwrites timeTable before the listener is told. A later endStatistics() upload
     * reads this startTime.
     */
    @Override
    public void startStatistics() {
        // Calendar.getTime() gives an absolute instant. The Seoul zone matters only where
        // StatisticsUserRunnable formats the time as HHmm.
        Calendar calendar = GregorianCalendar.getInstance(TimeZone.getTimeZone("Asia/Seoul"), Locale.KOREA);
        startTime = calendar.getTime();
        ZalviTiaClientHolder.getMainHandler().post(new TimeTableRunnable(StaticMessageForwarder.instance));
    }

    /**
     * True only when the stored user gubun is "E", ignoring case. It is false for any other value
     * or when the read throws.
     */
    @Override
    public boolean isLoggedIn() {
        boolean isTeacher = false;
        try {
            isTeacher = "E".equalsIgnoreCase(PreferenceStore.getUserGubun(getContext()));
        } catch (Exception e) {
            Logger.log("ZalviTiaClientInterfaceImpl", "isTeacher e:" + e);
        }
        return isTeacher;
    }

    /**
     * True only for gubun "S", ignoring case. It gates the content check in startContentCheck(),
     * the early return in startTeacherAdmin(), and the empty group list in GetGroupListRunnable.
     */
    @Override
    public boolean isStudent() {
        boolean isStudent = false;
        try {
            isStudent = "S".equalsIgnoreCase(PreferenceStore.getUserGubun(getContext()));
        } catch (Exception e) {
            Logger.log("ZalviTiaClientInterfaceImpl", "isStudent e:" + e);
        }
        return isStudent;
    }

    /**
     * True only when the stored user gubun is "T", ignoring case. startNotice() uses it to pick the
     * teacher screen.
     */
    @Override
    public boolean isTeacher() {
        boolean isTeacher = false;
        try {
            isTeacher = "T".equalsIgnoreCase(PreferenceStore.getUserGubun(getContext()));
        } catch (Exception e) {
            Logger.log("ZalviTiaClientInterfaceImpl", "isTeacher e:" + e);
        }
        return isTeacher;
    }

    /**
     * Acts only on messages starting with "teacherNotice="; the rest of the message is parsed as a
     * ResultResponse. On S000, a content check is started for the stored user.
     */
    @Override
    public void putB2bMessage(String message) {
        Logger.log("ZalviTiaClientInterfaceImpl", "putB2bMessage message:" + message);
        if (message == null) return;
        if (message.startsWith("teacherNotice=")) {
            Logger.log("ZalviTiaClientInterfaceImpl", "putB2bMessage isStudent():" + isStudent());
            try {
                // replace() removes every occurrence of the prefix, not just the leading one.
                // Example: teacherNotice={"resultCode":"S000"} becomes that JSON object, whose
                // S000 code triggers a check.
                String responseText = message.replace("teacherNotice=", "");
                Gson g = new Gson();
                ResultResponse teacherNoticeSendResult = g.fromJson(responseText, ResultResponse.class);
                Logger.log("ZalviTiaClientInterfaceImpl", "putB2bMessage teacherNoticeSendResult:" + teacherNoticeSendResult);
                // Malformed JSON throws while parsing. An empty remainder makes Gson return null,
                // which throws here. Either way the empty catch swallows it and nothing happens.
                if ("S000".equalsIgnoreCase(teacherNoticeSendResult.resultCode)) {
                    // The V3 check needs the room id stored by startContentCheck(); without it the
                    // older check runs.
                    if (!TextUtils.isEmpty(roomId)) {
                        requestNoticeCheckV3("putB2bMessage", roomId);
                    } else {
                        requestNoticeCheck("putB2bMessage");
                    }
                }
            } catch (Exception e) {}
        }
    }

    /**
     * The first check runs 20 seconds after this call, and the runnable then decides whether to
     * repeat.
     */
    @Override
    public void startContentsStudentCheck(String sendId, String message, TextCallback onOccurB2bMessageListener) {
        ZalviTiaClientHolder.getMainHandler().postDelayed(new ContentsStudentCheckRunnable(getContext(), sendId, message, onOccurB2bMessageListener), 20000);
    }

    /**
     * Ends a usage period by recording endTime, then uploads. Without a usable timetable, the
     * timetable is fetched first and the StatisticsForwarder receives the result. Otherwise the
     * upload is posted right away with the cached schedule id.
     */
    @Override
    public void endStatistics(String faceScore, String statusCode) {
        Calendar calendar = GregorianCalendar.getInstance(TimeZone.getTimeZone("Asia/Seoul"), Locale.KOREA);
        endTime = calendar.getTime();
        if (timeTable == null || timeTable.isEmpty() || timeTable.get(0).getScheduleId() <= 0) {
            ZalviTiaClientHolder.getMainHandler().post(new TimeTableRunnable(new StatisticsForwarder(this, faceScore, statusCode)));
        } else {
            // startTime may still be null if startStatistics() was not called. The upload then
            // uses the end time as the start and reports "0" minutes.
            ZalviTiaClientHolder.getMainHandler().post(new StatisticsUserRunnable(faceScore, statusCode));
        }
    }

    /**
     * Stores the argument as the room id even for non-students, so later teacher screens and
     * putB2bMessage() use it.
     */
    @Override
    public void startContentCheck(String roomIdTeacherOneTimeToken) {
        Logger.log("ZalviTiaClientInterfaceImpl", "startContentCheck roomId:" + roomIdTeacherOneTimeToken);
        this.roomId = roomIdTeacherOneTimeToken;
        boolean isStudent = isStudent();
        Logger.log("ZalviTiaClientInterfaceImpl", "startContentCheck isStudent:" + isStudent);
        if (isStudent) {
            // roomId was set from the argument just above, so this tests the argument; an empty
            // one falls back to the older check.
            if (!TextUtils.isEmpty(roomId)) {
                requestNoticeCheckV3("interface", roomIdTeacherOneTimeToken);
            } else {
                requestNoticeCheck("interface");
            }
        }
    }

    /**
     * Teachers, where isTeacher() is true, open TeacherNoticeActivity; everyone else goes to the
     * notice box.
     */
    @Override
    public void startNotice(Context context, boolean ignoreFinishAll, TextCallback onOccurB2bMessageListener) {
        Logger.log("ZalviTiaClientInterfaceImpl", "startNotice ignoreFinishAll:" + ignoreFinishAll + ", onOccurB2bMessageListener:" + onOccurB2bMessageListener);
        boolean isTeacher = isTeacher();
        Logger.log("ZalviTiaClientInterfaceImpl", "startNotice isTeacher:" + isTeacher + ", ignoreFinishAll:" + ignoreFinishAll + ", onOccurB2bMessageListener:" + onOccurB2bMessageListener);
        if (isTeacher) {
            if (onOccurB2bMessageListener != null) {
                Long timestamp = System.currentTimeMillis();
                // The listener is stored in CallbackRegistry under the current time in
                // milliseconds, and only that key is passed to the activity.
                CallbackRegistry.putCallback(timestamp, onOccurB2bMessageListener);
                TeacherNoticeActivity.startWithCallback(context, timestamp, ignoreFinishAll, roomId);
            } else {
                TeacherNoticeActivity.start(context, ignoreFinishAll, roomId);
            }
        } else {
            launchNoticeBoxOrFetch(context, ignoreFinishAll);
        }
    }

    /**
     * Same route as startNotice() takes for non-teachers, without the teacher check.
     */
    @Override
    public void startNoticeBox(Context context, boolean ignoreFinishAll) {
        Logger.log("ZalviTiaClientInterfaceImpl", "startNoticeBox ignoreFinishAll:" + ignoreFinishAll);
        launchNoticeBoxOrFetch(context, ignoreFinishAll);
    }

    /**
     * Opens the web admin page for non-students. It requests a one-time token for the stored
     * member id and, on S000, opens a URL that carries that token.
     */
    @Override
    public void startTeacherAdmin(Context context) {
        Logger.log("ZalviTiaClientInterfaceImpl", "startTeacherAdmin context:" + context);
        Logger.log("ZalviTiaClientInterfaceImpl", "startTeacherAdmin isStudent():" + isStudent());
        if (isStudent()) return;
        String memberId = PreferenceStore.getUserMemberId(context);
        String token = PreferenceStore.getUserToken(getContext());
        Logger.log("ZalviTiaClientInterfaceImpl", "startTeacherAdmin memberId:" + memberId);
        ApiFacade.getInstance().requestOnetimeToken(token, new MemberIdRequest(memberId)).enqueue(new Callback<MemberLookupResponse>() {
            @Override
            public void onResponse(Call<MemberLookupResponse> call, Response<MemberLookupResponse> result) {
                try {
                    MemberLookupResponse loginInfo = result.body();
                    // Anything but S000, a null body, or a missing member object ends silently: no
                    // page opens and the caller is not told.
                    if ("S000".equalsIgnoreCase(loginInfo.resultCode)) {
                        String oneTimeToken = loginInfo.member.oneTimeToken;
                        UrlBuilder builder = new UrlBuilder();
                        // lms/login is appended directly to ServerConfig.webUrl, so the path is
                        // well formed only if webUrl ends with a slash.
                        builder.setPrefix(ServerConfig.webUrl + "lms/login");
                        builder.put("token", oneTimeToken);
                        String url = builder.build();
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        context.startActivity(intent);
                    }
                } catch (Exception e) {
                    Logger.log("ZalviTiaClientInterfaceImpl", "startTeacherAdmin onResponse e:" + e);
                }
            }

            // A network failure is ignored: nothing opens and nothing is logged.
            @Override
            public void onFailure(Call<MemberLookupResponse> call, Throwable t) {
            }
        });
    }

    /**
     * Only queues the token login; the listener hears the outcome later from
     * AutoUserLoginRunnable.
     */
    @Override
    public void autoUserLogin(Context context, final ResultCallback listener) {
        ZalviTiaClientHolder.getMainHandler().post(new AutoUserLoginRunnable(context, listener));
    }

    /**
     * The auth keys are saved before the login screen starts, so that screen can read
     * them.
     */
    @Override
    public void startUserLogin(Context context, ValueCallback onFinishLoginListener, String authKeys) {
        Logger.log("ZalviTiaClientInterfaceImpl", "startUserLogin context:" + context + ", onFinishLoginListener:" + onFinishLoginListener);
        PreferenceStore.saveAuthKeys(context, authKeys);
        if (onFinishLoginListener != null) {
            // The callback is registered under a millisecond key, as in startNotice().
            Long timestamp = System.currentTimeMillis();
            CallbackRegistry.putCallback(timestamp, onFinishLoginListener);
            UserLoginActivity.startWithCallback(context, timestamp);
        } else {
            UserLoginActivity.startLogin(context);
        }
    }

    /**
     * Checks the stored user token with the server and reports the result code and message to the
     * listener. The failure dialog uses the context passed in, while the token is read through
     * getContext().
     */
    private class AutoUserLoginRunnable implements Runnable {
        private ResultCallback listener;
        private Context context;

        private AutoUserLoginRunnable(Context context, ResultCallback listener) {
            this.listener = listener;
            this.context = context;
        }

        @Override
        public void run() {
            Logger.log("ZalviTiaClientInterfaceImpl", "AutoUserLoginRunnable.run");
            String token = PreferenceStore.getUserToken(getContext());
            ApiFacade.getInstance().loginToken(new TokenRequest(token)).enqueue(new Callback<TokenResponse>() {
                @Override
                public void onResponse(Call<TokenResponse> call, Response<TokenResponse> result) {
                    try {
                        TokenResponse response = result.body();
                        // A null listener is allowed; the call still runs, but its result is
                        // dropped.
                        if (listener != null) {
                            listener.onResult(response.resultCode, response.resultMsg);
                        }
                    } catch (Exception e) {
                        // A null body from an HTTP error status lands here and is reported as
                        // UNKNOWN with the exception's message.
                        if (listener != null) {
                            listener.onResult("UNKNOWN", e.getMessage());
                        }
                    }
                }

                @Override
                public void onFailure(Call<TokenResponse> call, final Throwable throwable) {
                    // On a network failure the listener is not called at once. A one-button dialog
                    // is shown, and NETWORK_ERROR reaches the listener only from that button's
                    // action.
                    final MessageDialog dialog = new MessageDialog(context);
                    dialog.setMessage("\ub124\ud2b8\uc6cc\ud06c \uc5f0\uacb0 \uc0c1\ud0dc\ub97c \ud655\uc778\ud558\uc138\uc694.");
                    dialog.setLeftVisible(true);
                    dialog.setLeftButtonText("확인");
                    dialog.setLeftListener(new MessageDialog.ButtonAction() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onResult("NETWORK_ERROR", throwable.getMessage());
                            }
                        }
                    });
                    dialog.show();
                }
            });
        }
    }

    /**
     * Fetches the group list for the stored member and passes the code, message and list to the
     * listener.
     */
    private class GetGroupListRunnable implements Runnable {
        private final ListCallback listener;

        private GetGroupListRunnable(ListCallback listener) {
            this.listener = listener;
        }

        @Override
        public void run() {
            Logger.log("ZalviTiaClientInterfaceImpl", "GetGroupListRunnable.run isStudent:" + isStudent());
            // Students get S000 with a null list, and no request is made.
            if (isStudent()) {
                if (listener != null) {
                    listener.onListResult("S000", "group list is empty", null);
                }
                return;
            }
            String userMemberId = PreferenceStore.getUserMemberId(getContext());
            String token = PreferenceStore.getUserToken(getContext());
            ApiFacade apiFacade = ApiFacade.getInstance();
            apiFacade.getGroupList(token, userMemberId).enqueue(new Callback<GroupListResponse>() {
                @Override
                public void onResponse(Call<GroupListResponse> call, Response<GroupListResponse> result) {
                    try {
                        GroupListResponse groupListInfo = result.body();
                        if (listener != null) {
                            listener.onListResult(groupListInfo.resultCode, groupListInfo.resultMsg, groupListInfo.groupList);
                        }
                    } catch (Exception e) {
                        // A null body or a missing field becomes UNKNOWN with a null list; a
                        // network failure below is reported the same way.
                        if (listener != null) {
                            listener.onListResult("UNKNOWN", e.getMessage(), null);
                        }
                    }
                }

                @Override
                public void onFailure(Call<GroupListResponse> call, Throwable throwable) {
                    if (listener != null) {
                        listener.onListResult("UNKNOWN", throwable.getMessage(), null);
                    }
                }
            });
        }
    }

    /**
     * Runs the older content check, then reposts itself 10 seconds later, so the check repeats
     * every 10 seconds once started.
     */
    private class BackgroundRunnable implements Runnable {
        @Override
        public void run() {
            Logger.log("ZalviTiaClientInterfaceImpl", "backgroundRunnable");
            requestNoticeCheck("background");
            // Reposting the shared field instance, rather than a new object, keeps a single object
            // cycling through the handler queue.
            ZalviTiaClientHolder.getMainHandler().postDelayed(backgroundRunnable, 10000L);
        }
    }

    /**
     * Fetches the current timetable for the stored member, stores it in timeTable, then tells the
     * listener, which may be null.
     */
    private class TimeTableRunnable implements Runnable {
        private final TimetableListener listener;

        private TimeTableRunnable(TimetableListener listener_) {
            this.listener = listener_;
        }

        @Override
        public void run() {
            String userMemberId = PreferenceStore.getUserMemberId(getContext());
            String token = PreferenceStore.getUserToken(getContext());
            Logger.log("ZalviTiaClientInterfaceImpl", "TimeTableRunnable.run memberId:" + userMemberId);
            ApiFacade apiFacade = ApiFacade.getInstance();
            apiFacade.getNowTimetable(token, userMemberId).enqueue(new Callback<TimetableResponse>() {
                @Override
                public void onResponse(Call<TimetableResponse> call, Response<TimetableResponse> result) {
                    try {
                        TimetableResponse timeTableInfo = result.body();
                        String resultCode = timeTableInfo.resultCode;
                        String resultMsg = timeTableInfo.resultMsg;
                        // Any parsed response overwrites the field, whatever its result code, and
                        // may leave it null or empty. The usable-timetable checks elsewhere then
                        // fetch again. A null body throws on the line above before this
                        // assignment, so the old list is kept.
                        timeTable = timeTableInfo.timetable;
                        if (listener != null) {
                            listener.onTimetable(resultCode, resultMsg, timeTableInfo.timetable);
                        }
                    } catch (Exception e) {
                        // Errors and network failures reach the listener as UNKNOWN with a null
                        // list and leave timeTable unchanged.
                        if (listener != null) {
                            listener.onTimetable("UNKNOWN", e.getMessage(), null);
                        }
                    }
                }

                @Override
                public void onFailure(Call<TimetableResponse> call, Throwable throwable) {
                    if (listener != null) {
                        listener.onTimetable("UNKNOWN", throwable.getMessage(), null);
                    }
                }
            });
        }
    }

    /**
     * Builds and sends one usage record: today's date, the start and end as HHmm, the schedule id,
     * the face score, the minutes used, the platform type and the status code. Any response clears
     * the shared period state.
     */
    private class StatisticsUserRunnable implements Runnable {
        private final String faceScore;
        private final String statusCode;
        private String token;

        private StatisticsUserRunnable(String faceScore, String statusCode) {
            this.faceScore = faceScore;
            this.statusCode = statusCode;
            // The token is read when the runnable is created, while the member id is read when it
            // runs.
            this.token = PreferenceStore.getUserToken(getContext());
        }

        /**
         * Formats endTime as hours and minutes in Seoul time, so 14:07 gives "1407". A null
         * endTime makes format() throw, and the result is an empty string.
         */
        @SuppressLint("SimpleDateFormat")
        private String getEndTimeText() {
            String endTimeText = "";
            try {
                SimpleDateFormat sfTime = new SimpleDateFormat("HHmm");
                sfTime.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
                endTimeText = sfTime.format(endTime);
            } catch (Exception e) {
            }
            return endTimeText;
        }

        /**
         * Same as getEndTimeText() for startTime. A null start gives an empty string, which run()
         * replaces with the end time.
         */
        @SuppressLint("SimpleDateFormat")
        private String getStartTimeText() {
            String startTimeText = "";
            try {
                SimpleDateFormat sfTime = new SimpleDateFormat("HHmm");
                sfTime.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
                startTimeText = sfTime.format(startTime);
            } catch (Exception e) {
            }
            return startTimeText;
        }

        /**
         * Current date in Seoul as yyyyMMdd, taken when the runnable runs rather than when the
         * period started or ended.
         */
        @SuppressLint("SimpleDateFormat")
        private String getTodayDateText() {
            String todayDateText = "";
            try {
                Calendar jdate = GregorianCalendar.getInstance(TimeZone.getTimeZone("Asia/Seoul"), Locale.KOREA);
                Date date = jdate.getTime();
                SimpleDateFormat sfDate = new SimpleDateFormat("yyyyMMdd");
                sfDate.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
                todayDateText = sfDate.format(date);
            } catch (Exception e) {
            }
            return todayDateText;
        }

        /**
         * Minutes from startTime to endTime, with any partial minute rounded up. Example: 09:00:10
         * to 09:02:40 is 150000 ms, which is 2 whole minutes plus 30000 ms, so "3". A null time
         * throws and leaves "0".
         */
        @SuppressLint("SimpleDateFormat")
        private String getElapsedMinutes() {
            String elapsedText = "0";
            try {
                java.util.GregorianCalendar endTc = (java.util.GregorianCalendar) java.util.GregorianCalendar.getInstance(java.util.TimeZone.getTimeZone("Asia/Seoul"), java.util.Locale.KOREA);
                endTc.setTime(endTime);
                java.util.GregorianCalendar startTc = (java.util.GregorianCalendar) java.util.GregorianCalendar.getInstance(java.util.TimeZone.getTimeZone("Asia/Seoul"), java.util.Locale.KOREA);
                startTc.setTime(startTime);
                // When both times share the hour and minute, the result is "0" even if the seconds
                // differ, as for 09:00:05 to 09:00:50. Only the clock fields are compared, so the
                // same hour and minute on different days also give "0".
                if (endTc.get(java.util.Calendar.HOUR_OF_DAY) == startTc.get(java.util.Calendar.HOUR_OF_DAY) &&
                        endTc.get(java.util.Calendar.MINUTE) == startTc.get(java.util.Calendar.MINUTE)) {
                    return elapsedText;
                }
                // An end before the start gives a negative count. Example: -150000 ms gives -2,
                // and the leftover -30000 adds nothing because it is not above zero.
                long elapsedMillis = (endTime.getTime() - startTime.getTime());
                long elapsedMinutes = (elapsedMillis / 60000);
                long seconds = (elapsedMillis % 60000);
                // A started minute counts as a whole one
                if (seconds > 0) elapsedMinutes += 1;
                elapsedText = Long.toString(elapsedMinutes);
            } catch (Exception e) {
            }
            return elapsedText;
        }

        /**
         * Schedule id of the first timetable entry. It is 0 when the list is null or empty or its
         * first entry is null, because the exception is swallowed.
         */
        private int getTimeTableValue() {
            int retval = 0;
            try {
                retval = timeTable.get(0).scheduleId;
            } catch (Exception e) {
            }
            return retval;
        }

        @Override
        public void run() {
            Logger.log("ZalviTiaClientInterfaceImpl", "StatisticsUserRunnable.run");
            try {
                String memberId = PreferenceStore.getUserMemberId(getContext());
                Logger.log("ZalviTiaClientInterfaceImpl", "StatisticsUserRunnable.run memberId:" + memberId);
                String classDate = getTodayDateText();
                // These locals shadow the startTime and endTime fields, which is why the callback
                // below reaches the fields through ZalviTiaClientInterfaceImpl.this.
                String startTime = getStartTimeText();
                String endTime = getEndTimeText();
                int scheduleId = getTimeTableValue();
                String useMinuteCount = getElapsedMinutes();
                // "aost" for a tablet layout, "aos" otherwise.
                String platformType = ScreenUtils.isTabletLayout(getContext()) ? "aost" : "aos";
                // A missing start time is replaced by the end time, so the record shows a
                // zero-length period, matching the "0" minutes.
                String startTimeS = TextUtils.isEmpty(startTime) ? endTime : startTime;
                String endTimeS = endTime;
                CallRequest callRequest = new CallRequest(classDate, startTimeS, endTimeS, scheduleId, faceScore, useMinuteCount, platformType, statusCode);

                Logger.log("ZalviTiaClientInterfaceImpl", "statisticsUserRequest:" + callRequest);
                ApiFacade apiFacade = ApiFacade.getInstance();
                // Any exception while building the request is swallowed by the outer catch, so
                // nothing is sent and no state is cleared.
                apiFacade.postStatistics(token, memberId, callRequest).enqueue(new Callback<Object>() {
                    @Override
                    public void onResponse(Call<Object> call, Response<Object> result) {
                        // Any HTTP response, including an error status, clears the times and the
                        // timetable, so the next endStatistics() fetches the timetable again. A
                        // failure keeps them.
                        ZalviTiaClientInterfaceImpl.this.startTime = null;
                        ZalviTiaClientInterfaceImpl.this.endTime = null;
                        timeTable = null;
                    }

                    @Override
                    public void onFailure(Call<Object> call, Throwable t) {
                    }
                });
            } catch (Exception e) {
            }
        }
    }

    // Checks the sent content at most twice, 20 seconds apart, until the server answers S000
    private static class ContentsStudentCheckRunnable implements Runnable {
        /**
         * The send id, message and listener are fixed at construction, as is the token read from
         * the passed context. Being static, the class keeps no reference to the outer client.
         */
        private String sendId;
        private String message;
        private TextCallback onOccurListener;
        private String token;
        /**
         * Counts runs, not successful requests: runs 1 and 2 send a request, and a third run sends
         * nothing.
         */
        private int retryCount = 0;
        /**
         * Cleared only when the server answers S000; it is checked together with retryCount before
         * each request.
         */
        private boolean retrying = true;

        private ContentsStudentCheckRunnable(Context context, String sendId, String message, TextCallback onOccurListener) {
            super();
            this.sendId = sendId;
            this.message = message;
            this.onOccurListener = onOccurListener;
            this.token = PreferenceStore.getUserToken(context);
            Logger.log("ZalviTiaClientInterfaceImpl", "ContentsStudentCheck construct sendId:" + sendId);
            Logger.log("ZalviTiaClientInterfaceImpl", "ContentsStudentCheck construct message:" + message);
            Logger.log("ZalviTiaClientInterfaceImpl", "ContentsStudentCheck construct onOccurB2bMessageListener:" + onOccurListener);
        }

        /**
         * Example: at 20 s, run 1 sends a request, and an S001 answer calls the listener with the
         * stored message and reposts. At 40 s run 2 sends, and another non-S000 answer reposts
         * once more. At 60 s run 3 finds retryCount 3 and does nothing.
         */
        @Override
        public void run() {
            Logger.log("ZalviTiaClientInterfaceImpl", "ContentsStudentCheck run " + this);
            try {
                retryCount++;
                Logger.log("ZalviTiaClientInterfaceImpl", "ContentsStudentCheck run retryCount:" + retryCount + " " + this);
                if (retryCount <= 2 && retrying) {
                    ApiFacade apiFacade = ApiFacade.getInstance();
                    apiFacade.checkStudentContents(token, new SendIdRequest(sendId)).enqueue(new Callback<StudentListResponse>() {
                        @Override
                        public void onResponse(Call<StudentListResponse> call, Response<StudentListResponse> result) {
                            try {
                                StudentListResponse res = result.body();
                                if ("S000".equalsIgnoreCase(res.resultCode)) {
                                    // S000 ends the cycle, since this branch does not repost.
                                    retrying = false;
                                } else {
                                    // Each S001 answer notifies the listener with the original
                                    // message, so it can fire up to twice. Other codes only
                                    // repost.
                                    if ("S001".equalsIgnoreCase(res.resultCode)) {
                                        if (onOccurListener != null) {
                                            onOccurListener.onText(message);
                                        }
                                    }
                                    // Every non-S000 answer reposts this same object, which keeps
                                    // its retryCount. A network failure or a null body reposts
                                    // nothing and ends the checks.
                                    ZalviTiaClientHolder.getMainHandler().postDelayed(ContentsStudentCheckRunnable.this, 20000);
                                }
                            } catch (Exception e) {
                            }
                        }

                        @Override
                        public void onFailure(Call<StudentListResponse> call, Throwable t) {
                        }
                    });
                }
            } catch (Exception e) {
            }
        }
    }
}
