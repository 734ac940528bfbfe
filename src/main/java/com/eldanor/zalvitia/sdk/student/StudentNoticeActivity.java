/*
 * Shows one notice to a student. start packs the timetable, gubun, contents and send ids into the
 * intent, and onCreate copies them into fields. onCreate then reports the send id through
 * confirmContents and loads the notice page with those ids, the stored member id and the token.
 * The page can answer through scheme calls or through the JavaScript bridge registered under
 * ClientConstants.tag. In both, close and confirm end the activity, and only the scheme route can
 * open an outside browser.
 */
package com.eldanor.zalvitia.sdk.student;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.RelativeLayout;

import zalvitia.client.ClientConstants;
import zalvitia.client.sdk.core.LayoutIds;
import zalvitia.client.ResourceIds;
import zalvitia.client.ServerConfig;
import app.api.ApiFacade;
import app.model.openbrowser.OpenBrowserRequest;
import app.preference.PreferenceStore;
import app.ui.BaseActivity;
import app.util2.Logger;
import app.util2.UrlBuilder;

import com.google.gson.Gson;
import com.eldanor.zalvitia.sdk.web.ZalviTiaClientSchemeInterface;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.util.Map;

@SuppressLint("LongLogTag")
public class StudentNoticeActivity extends BaseActivity implements ZalviTiaClientSchemeInterface {
    /**
     * Set only in onCreate from the intent extras; each stays null when its extra is absent.
     */
    private String timetableId;
    private String gubun;
    private String contentsId;
    private String sendId;

    /**
     * Fire-and-forget call: it is skipped when either id is empty, and both the response and any
     * failure are ignored, so nothing is retried and the page loads either way.
     */
    private void reportSendId(String memberId, String sendId) {
        if(!TextUtils.isEmpty(sendId) && !TextUtils.isEmpty(memberId)) {
            String token = PreferenceStore.getUserToken(this);
            ApiFacade.getInstance().confirmContents(token, memberId, sendId).enqueue(new Callback<Object>() {
                @Override
                public void onResponse(Call<Object> call, Response<Object> response) {

                }

                @Override
                public void onFailure(Call<Object> call, Throwable throwable) {

                }
            });
        }
    }

    public static void start(Context context, String timetableId, String gubun, String contentsId, String sendId) {
        try {
            Intent i = new Intent(context, StudentNoticeActivity.class);
            // NEW_TASK lets this start from a context that is not an activity, which otherwise
            // makes startActivity throw.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("extra.timetable.id", timetableId);
            i.putExtra("extra.gubun", gubun);
            i.putExtra("extra.contents.id", contentsId);
            i.putExtra("extra.send.id", sendId);
            context.startActivity(i);
        } catch(Exception e) {
            Logger.log("StudentNoticeActivity", "startActivity e:"+e);
        }
    }

    @Override
    public void onZalviTiaClientScheme(String path, Map<String, String> paramMap) {
        Logger.log("StudentNoticeActivity", "onLoadZalviTiaClientScheme path:" + path);
        Logger.log("StudentNoticeActivity", "onLoadZalviTiaClientScheme paramMap:" + paramMap);

        if("close".equalsIgnoreCase(path)) {
            finish();
        } else if("confirm".equalsIgnoreCase(path)) {
            // confirm only closes the screen; the send id was already reported once in onCreate.
            finish();
        } else if("openbrowser".equalsIgnoreCase(path)) {
            try {
                String paramString = paramMap.get("param");
                OpenBrowserRequest data = new Gson().fromJson(paramString, OpenBrowserRequest.class);
                // Only a non-empty URL is opened. Clearing the component and selector leaves the
                // handler choice to the action, URI and BROWSABLE category.
                if(!TextUtils.isEmpty(data.openBrowser)) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(data.openBrowser));
                    i.addCategory(Intent.CATEGORY_BROWSABLE);
                    i.setComponent(null);
                    i.setSelector(null);
                    startActivity(i);
                }
            } catch (Exception e) {
                Logger.log("StudentNoticeActivity", "onLoadZalviTiaClientScheme openbrowser e:" + e);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.log("StudentNoticeActivity", "onConfigurationChanged");
    }

    @Override
    @SuppressLint("JavascriptInterface")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.meetusclient_activity_student_notice);

        Intent i = getIntent();
        if(i != null) {
            if(i.hasExtra("extra.timetable.id")) {
                timetableId = i.getStringExtra("extra.timetable.id");
            }
            if(i.hasExtra("extra.gubun")) {
                gubun = i.getStringExtra("extra.gubun");
            }
            if(i.hasExtra("extra.contents.id")) {
                contentsId = i.getStringExtra("extra.contents.id");
            }
            if(i.hasExtra("extra.send.id")) {
                sendId = i.getStringExtra("extra.send.id");
            }
        }

        String memberId = PreferenceStore.getUserMemberId(this);
        String token = PreferenceStore.getUserToken(this);
        Logger.log("StudentNoticeActivity", "onCreate timeTableId:" + timetableId);
        Logger.log("StudentNoticeActivity", "onCreate gubun:" + gubun);
        Logger.log("StudentNoticeActivity", "onCreate contentsId:" + contentsId);
        Logger.log("StudentNoticeActivity", "onCreate sendId:" + sendId);
        Logger.log("StudentNoticeActivity", "onCreate memberId:" + memberId);

        webView = findViewById(ResourceIds.meetusclient_web_view);
        RelativeLayout layoutRoot = findViewById(ResourceIds.root_relative);
        loadWebView(webView);
        webView.setVisibility(View.VISIBLE);

        // Runs on every onCreate, so a recreated activity reports the same send id again. It is
        // sent before the page starts loading.
        reportSendId(memberId, sendId);

        UrlBuilder builder = new UrlBuilder();
        builder.setPrefix(ServerConfig.baseUrl + "notice/student");
        builder.put("os_type", "aos");
        builder.put("timetable_id", timetableId);
        builder.put("member_id", memberId);
        builder.put("gubun", gubun);
        builder.put("contents_id", contentsId);
        // The token is the only value turned into "" when empty. The other parameters go in as
        // they are and may be null.
        builder.put("token", TextUtils.isEmpty(token) ? "" : token);
        String studentNoticeUrl = builder.build();
        Logger.log("StudentNoticeActivity", "onCreate studentNoticeUrl loaded, contentsId:" + contentsId);
        webView.setZalviTiaClientSchemeInterface(this);
        // Exposes this activity's @JavascriptInterface methods (here only sendResult) to page
        // script under the name in ClientConstants.tag.
        webView.getWebView().addJavascriptInterface(this, ClientConstants.tag);
        webView.loadUrl(studentNoticeUrl);
    }

    /**
     * The web view calls this on its own JavaScript thread, not the main thread. param is logged
     * but not otherwise used.
     */
    @JavascriptInterface
    public void sendResult(String path, String param) {
        Logger.log("StudentNoticeActivity", "sendResult path:" + path);
        Logger.log("StudentNoticeActivity", "sendResult param:" + param);

        // Mirrors the close and confirm scheme paths, and any other path does nothing.
        if("close".equalsIgnoreCase(path)) {
            finish();
        } else if("confirm".equalsIgnoreCase(path)) {
            finish();
        }
    }
}
