/*
 * Builds a Retrofit client for the classroom REST endpoints and hands out Call objects that have
 * not run yet, one wrapper per endpoint. getInstance keeps one shared client and replaces it when
 * the configured API URL changes, so callers should fetch it each time rather than hold an old
 * instance. Callers enqueue or execute each returned Call themselves, and enqueued callbacks come
 * back through the main-thread executor.
 */
package app.api;

import android.os.Handler;
import android.os.Looper;

import app.classroom.model.RoomRequest;
import app.model.MemberRef;
import app.model.call.CallRequest;
import app.model.group.GroupListResponse;
import app.model.member2.MemberAuthRequest;
import app.model.memberid.MemberIdRequest;
import app.model.memberid.MemberLookupResponse;
import app.model.timetable.TimetableResponse;
import app.model.token.TokenRequest;
import app.model.token.TokenResponse;
import app.network.student.SendIdRequest;
import app.network.student.StudentListResponse;
import zalvitia.client.ServerConfig;
import zalvitia.client.sdk.core.model.member.MemberResponse;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The classroom server's REST calls, against ServerConfig.apiUrl. The first String argument of a
 * call is the stored user token, sent in the "token" header. Answers are delivered on the main
 * thread.
 */
public class ApiFacade {
    /**
     * Endpoint paths are relative, so Retrofit resolves them against the base URL. That URL must
     * end in a slash, or the builder throws.
     */
    interface Service {
        @POST("api/contents/check")
        Call<app.model.ContentsResponse> checkContents(@Header("token") String token, @Body MemberRef body);

        @POST("api/v3/contents/check")
        Call<app.classroom.model.ContentsResponse> checkContentsV3(@Header("token") String token, @Body RoomRequest body);

        @POST("api/member/onetime-token")
        Call<MemberLookupResponse> requestOnetimeToken(@Header("token") String token, @Body MemberIdRequest body);

        @GET("api/groups")
        Call<GroupListResponse> getGroupList(@Header("token") String token, @Query("member_id") String memberId);

        @GET("api/timetable/now")
        Call<TimetableResponse> getNowTimetable(@Header("token") String token, @Query("member_id") String memberId);

        /**
         * The member id fills a URL path segment, which Retrofit URL-encodes by default.
         * Call<Object> lets Gson read any JSON body into generic maps and lists.
         */
        @POST("api/statistics/{member_id}")
        Call<Object> postStatistics(@Header("token") String token, @Path("member_id") String memberId, @Body CallRequest body);

        @POST("api/contents/students")
        Call<StudentListResponse> checkStudentContents(@Header("token") String token, @Body SendIdRequest body);

        /**
         * This is the only endpoint without the token header. Its token travels in the JSON body
         * instead.
         */
        @POST("api/token/login")
        Call<TokenResponse> loginToken(@Body TokenRequest body);

        @POST("api/members/{member_id}/contents/{send_id}/confirm")
        Call<Object> confirmContents(@Header("token") String token, @Path("member_id") String memberId, @Path("send_id") String sendId);

        @POST("api/token/create")
        Call<MemberResponse> createToken(@Header("token") String token, @Body MemberAuthRequest body);
    }

    /**
     * The shared client, which is read and replaced only inside the synchronized getInstance.
     */
    private static ApiFacade instance;

    /**
     * Kept so getInstance can tell whether the configured URL has moved on.
     */
    private final String baseUrl;
    private final Service service;

    private ApiFacade(String baseUrl) {
        this.baseUrl = baseUrl;
        // Retrofit runs enqueue callbacks through this executor, so each success or failure
        // callback is posted to the main looper. Synchronous execute() still returns on the
        // calling thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        service = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(mainHandler::post)
                .build()
                .create(Service.class);
    }

    /**
     * Made again when ServerConfig.apiUrl has changed since the last call.
     */
    public static synchronized ApiFacade getInstance() {
        // The URLs are compared by value, so a different string with the same text reuses the
        // client and a different URL builds a fresh one. References taken earlier keep the old
        // base URL.
        if (instance == null || !instance.baseUrl.equals(ServerConfig.apiUrl)) {
            instance = new ApiFacade(ServerConfig.apiUrl);
        }
        return instance;
    }

    /**
     * Each wrapper returns a new Call, and a Call can run only once. Clone it to retry.
     */
    public Call<app.model.ContentsResponse> checkContents(String token, MemberRef body) {
        return service.checkContents(token, body);
    }

    public Call<app.classroom.model.ContentsResponse> checkContentsV3(String token, RoomRequest body) {
        return service.checkContentsV3(token, body);
    }

    public Call<MemberLookupResponse> requestOnetimeToken(String token, MemberIdRequest body) {
        return service.requestOnetimeToken(token, body);
    }

    public Call<GroupListResponse> getGroupList(String token, String memberId) {
        return service.getGroupList(token, memberId);
    }

    public Call<TimetableResponse> getNowTimetable(String token, String memberId) {
        return service.getNowTimetable(token, memberId);
    }

    public Call<Object> postStatistics(String token, String memberId, CallRequest body) {
        return service.postStatistics(token, memberId, body);
    }

    public Call<StudentListResponse> checkStudentContents(String token, SendIdRequest body) {
        return service.checkStudentContents(token, body);
    }

    public Call<TokenResponse> loginToken(TokenRequest body) {
        return service.loginToken(body);
    }

    public Call<Object> confirmContents(String token, String memberId, String sendId) {
        return service.confirmContents(token, memberId, sendId);
    }

    public Call<MemberResponse> createToken(String token, MemberAuthRequest body) {
        return service.createToken(token, body);
    }
}
