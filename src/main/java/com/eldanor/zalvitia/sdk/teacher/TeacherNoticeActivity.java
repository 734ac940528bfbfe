/*
 * Shows a teacher notice page from the server in a web view and acts on the custom-scheme links
 * that page navigates to. Callers launch it with start or startWithCallback, which put flags and
 * an optional room id into intent extras. onCreate reads only the room id extra, picks one of two
 * pages, adds member id, OS type and token, and loads the result. After that, the page drives the
 * activity through onZalviTiaClientScheme: "close" finishes it, "send" finishes it and passes a
 * successful JSON result to the TextCallback, and "openbrowser" opens a URL in another app.
 */
package com.eldanor.zalvitia.sdk.teacher;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.RelativeLayout;

import zalvitia.client.sdk.core.LayoutIds;
import zalvitia.client.ZalviTiaClientHolder;
import zalvitia.client.ResourceIds;
import zalvitia.client.ServerConfig;
import zalvitia.client.TextCallback;
import app.model.openbrowser.OpenBrowserRequest;
import app.model.result.ResultResponse;
import app.preference.PreferenceStore;
import app.ui.BaseActivity;
import app.util2.Logger;
import app.util2.UrlBuilder;

import com.google.gson.Gson;
import com.eldanor.zalvitia.sdk.web.ZalviTiaClientSchemeInterface;
import com.eldanor.zalvitia.sdk.web.ZalviTiaClientWebView;

import java.util.Map;

@SuppressLint("LongLogTag")
public class TeacherNoticeActivity extends BaseActivity implements ZalviTiaClientSchemeInterface {

    /**
     * Set only in onCreate from the intent extra. It stays null when the launcher passed an empty
     * id, and null selects the notice page instead of the archive page.
     */
    private String roomId;

    /**
     * Adds a callback id extra on top of what start puts in. FLAG_ACTIVITY_REORDER_TO_FRONT brings
     * a running instance of this activity to the front of its task instead of adding another one.
     * Any exception while building or starting the intent is swallowed, so a failed launch is
     * silent.
     */
    public static void startWithCallback(
            Context context,
            Long callbackId,
            boolean ignoreFinishAll,
            String roomId) {

        try {
            Intent intent = new Intent(context, TeacherNoticeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("extra.ignore.finish.all", ignoreFinishAll);
            intent.putExtra("extra.callback.id", callbackId);

            // A null or empty room id is left out, so the hasExtra check in onCreate fails and the
            // notice page is chosen.
            if (!TextUtils.isEmpty(roomId)) {
                intent.putExtra("extra.room.id", roomId);
            }

            context.startActivity(intent);
        } catch (Exception e) {
        }
    }

    /**
     * Launches the same way as startWithCallback but puts in no callback id extra.
     */
    public static void start(
            Context context,
            boolean ignoreFinishAll,
            String roomId) {
        try {
            Intent intent = new Intent(context, TeacherNoticeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("extra.ignore.finish.all", ignoreFinishAll);
            if (!TextUtils.isEmpty(roomId)) {
                intent.putExtra("extra.room.id", roomId);
            }
            context.startActivity(intent);
        } catch (Exception e) {
        }
    }

    @Override
    public void onZalviTiaClientScheme(String path, Map<String, String> paramMap) {

        Logger.log("TeacherNoticeActivity", "onLoadZalviTiaClientScheme path:" + path);
        Logger.log("TeacherNoticeActivity", "onLoadZalviTiaClientScheme paramMap:" + paramMap);

        // Paths match without regard to case. Any path other than these three is only logged.
        if ("close".equalsIgnoreCase(path)) {
            finish();
        } else if ("send".equalsIgnoreCase(path)) {
            // The activity finishes before the result is parsed, so the page closes even when the
            // param is missing, malformed or not a success. Any parse failure lands in the empty
            // catch below.
            finish();
            try {
                String param = paramMap.get("param");
                Gson gson = new Gson();
                ResultResponse resultResponse = gson.fromJson(param, ResultResponse.class);
                // Only result code S000 is forwarded. For example, a param of
                // {"resultCode":"S000","sendId":"7"} gives the text "teacherNotice=" followed by
                // that raw JSON.
                if ("S000".equalsIgnoreCase(resultResponse.resultCode)) {
                    String sendResult = "teacherNotice=" + param;
                    // The callback field is declared outside this class, and only a TextCallback
                    // receives the result. onText runs whether or not the student check below was
                    // started.
                    if (callback != null && callback instanceof TextCallback) {
                        // The student check starts only when the response has a send id and the
                        // static handler on BaseActivity is not null. It gets the same text and
                        // callback that onText gets.
                        if (!TextUtils.isEmpty(resultResponse.sendId) && BaseActivity.handler != null) {
                            ZalviTiaClientHolder.getInstance().startContentsStudentCheck(resultResponse.sendId, sendResult, (TextCallback) callback);
                        }
                        ((TextCallback) callback).onText(sendResult);
                    }
                }
            } catch (Exception e) {
            }
        } else if ("openbrowser".equalsIgnoreCase(path)) {
            try {
                String param = paramMap.get("param");
                Gson gson = new Gson();
                OpenBrowserRequest request = gson.fromJson(param, OpenBrowserRequest.class);
                // An empty openBrowser value does nothing. Otherwise an ACTION_VIEW intent passes
                // the URL to whichever app handles it, and this activity stays open. If no app can
                // handle it, the exception is logged below.
                if (!TextUtils.isEmpty(request.openBrowser)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(request.openBrowser));
                    startActivity(intent);
                }
            } catch (Exception e) {
                Logger.log("TeacherNoticeActivity", "onLoadZalviTiaClientScheme openbrowser e:" + e);
            }
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.log("TeacherNoticeActivity", "onConfigurationChanged");
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.meetusclient_activity_teacher_notice);

        RelativeLayout constraintRelative = findViewById(ResourceIds.root_relative);

        // The webView field is declared outside this class. It must be assigned here before
        // loadWebView and before the scheme handler is set below.
        webView = findViewById(ResourceIds.meetusclient_web_view);
        loadWebView(webView);

        String memberId = PreferenceStore.getUserMemberId(this);

        // If reading the extra fails, the error is swallowed and roomId stays null, which falls
        // back to the notice page.
        try {
            Intent intent = getIntent();
            if (intent != null && intent.hasExtra("extra.room.id")) {
                roomId = intent.getStringExtra("extra.room.id");
            }
        } catch (Exception e) {
        }

        Logger.log("TeacherNoticeActivity", "memberId:" + memberId);
        Logger.log("TeacherNoticeActivity", "roomId:" + roomId);

        UrlBuilder urlBuilder;
        // With no room id, the page is the base URL plus "notice/teacher" with os_type and
        // member_id. With a room id, the page is "teacher/archives" and room_id is also added; for
        // example, room "42" adds room_id=42.
        if (TextUtils.isEmpty(roomId)) {
            urlBuilder = new UrlBuilder();
            urlBuilder.setPrefix(ServerConfig.baseUrl + "notice/teacher");
            urlBuilder.put("os_type", "aos");
            urlBuilder.put("member_id", memberId);
        } else {
            urlBuilder = new UrlBuilder();
            urlBuilder.setPrefix(ServerConfig.baseUrl + "teacher/archives");
            urlBuilder.put("os_type", "aos");
            urlBuilder.put("member_id", memberId);
            urlBuilder.put("room_id", roomId);
        }

        String token = PreferenceStore.getUserToken(this);
        // A missing token is sent as an empty value, so the token parameter is always on the URL.
        if (TextUtils.isEmpty(token)) {
            token = "";
        }
        urlBuilder.put("token", token);

        String url = urlBuilder.build();
        Logger.log("TeacherNoticeActivity", "url loaded, roomId:" + roomId);

        // The handler is registered before the load so that custom-scheme links on the first page
        // already reach onZalviTiaClientScheme.
        webView.setZalviTiaClientSchemeInterface(this);
        webView.loadUrl(url);
    }
}
