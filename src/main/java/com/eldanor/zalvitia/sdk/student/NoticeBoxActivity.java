/*
 * Opens a student archive page in a web view, and closes the screen or opens an outside browser
 * when the page sends a scheme call. start puts the timetable id into the intent, and onCreate
 * builds the page URL from it plus the stored member id and token. The scheme handler is
 * registered before the URL loads, so the page's calls reach onZalviTiaClientScheme.
 */
package com.eldanor.zalvitia.sdk.student;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import zalvitia.client.sdk.core.LayoutIds;
import zalvitia.client.ResourceIds;
import zalvitia.client.ServerConfig;
import app.model.openbrowser.OpenBrowserRequest;
import app.preference.PreferenceStore;
import app.ui.BaseActivity;
import app.util2.Logger;
import app.util2.UrlBuilder;

import com.google.gson.Gson;
import com.eldanor.zalvitia.sdk.web.ZalviTiaClientSchemeInterface;

import java.util.Map;

public class NoticeBoxActivity extends BaseActivity implements ZalviTiaClientSchemeInterface {

    public static void start(Context context, boolean ignoreFinishAll, String timetableId) {
        try {
            Intent i = new Intent(context, NoticeBoxActivity.class);
            // REORDER_TO_FRONT brings an existing instance of this activity forward instead of
            // stacking a new one.
            i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // This flag is put on the intent but not read anywhere in this class.
            i.putExtra("extra.ignore.finish.all", ignoreFinishAll);
            i.putExtra("extra.timetable.id", timetableId);
            context.startActivity(i);
        } catch(Exception e) {
        }
    }

    @Override
    public void onZalviTiaClientScheme(String path, Map<String, String> paramMap) {
        Logger.log("NoticeBoxActivity", "onLoadZalviTiaClientScheme path:" + path);
        Logger.log("NoticeBoxActivity", "onLoadZalviTiaClientScheme paramMap:" + paramMap);

        // close and finish behave the same: each ends the activity.
        if("close".equalsIgnoreCase(path)) {
            finish();
        } else if("finish".equalsIgnoreCase(path)) {
            finish();
        } else if("openbrowser".equalsIgnoreCase(path)) {
            try {
                String paramString = paramMap.get("param");
                OpenBrowserRequest data = new Gson().fromJson(paramString, OpenBrowserRequest.class);
                // Only a non-empty URL is opened, and parse or launch errors fall to the catch
                // below.
                if(!TextUtils.isEmpty(data.openBrowser)) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(data.openBrowser));
                    i.addCategory(Intent.CATEGORY_BROWSABLE);
                    i.setComponent(null);
                    i.setSelector(null);
                    startActivity(i);
                }
            } catch (Exception e) {
                Logger.log("NoticeBoxActivity", "onLoadZalviTiaClientScheme openbrowser e:" + e);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.log("NoticeBoxActivity", "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.meetusclient_activity_notice_box);

        String memberId = PreferenceStore.getUserMemberId(this);
        String token = PreferenceStore.getUserToken(this);
        String timetableId = "";
        try {
            // getStringExtra returns null when the extra is missing, so the "" default is replaced
            // by null in that case. The try only guards against exceptions.
            timetableId = getIntent().getStringExtra("extra.timetable.id");
        } catch(Exception e) {
        }

        Logger.log("NoticeBoxActivity", "memberId:"+memberId);
        Logger.log("NoticeBoxActivity", "timetableId:"+timetableId);
        UrlBuilder builder = new UrlBuilder();
        builder.setPrefix(ServerConfig.baseUrl + "student/archives");
        builder.put("os_type", "aos");
        builder.put("student", memberId);
        builder.put("timetable_id", timetableId);
        // Only the token is turned into "" when empty; the member id and timetable id are passed
        // as they are.
        builder.put("token", !TextUtils.isEmpty(token) ? token : "");
        String noticeBoxUrl = builder.build();
        Logger.log("NoticeBoxActivity", "onCreate noticeBoxUrl loaded, timetableId:" + timetableId);
        webView = findViewById(ResourceIds.meetusclient_web_view);
        loadWebView(webView);
        // Set before loadUrl so the first page can already reach the scheme handler.
        webView.setZalviTiaClientSchemeInterface(this);
        webView.loadUrl(noticeBoxUrl);
    }
}
