/*
 * Shows the server login page in a web view and reacts to the scheme calls the page sends back.
 * Login and join results are stored in PreferenceStore. createToken then asks the API for a token,
 * using the stored member id, auth keys and current token. On an S000 token response the activity
 * finishes, saves the returned member and, when the inherited callback is a ValueCallback, passes
 * it the result code, message and member id. The close path finishes the activity, and openbrowser
 * hands a URL to an outside app; onCreate registers this activity as the scheme handler before the
 * page loads.
 */
package com.eldanor.zalvitia.sdk.account;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import zalvitia.client.sdk.core.LayoutIds;
import zalvitia.client.ZalviTiaClientHolder;
import zalvitia.client.ResourceIds;
import zalvitia.client.ServerConfig;
import zalvitia.client.UserType;
import zalvitia.client.ValueCallback;
import app.api.ApiFacade;
import app.model.login.LoginResult;
import app.model.member2.MemberAuthRequest;
import zalvitia.client.sdk.core.model.member.MemberResponse;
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

public class UserLoginActivity extends BaseActivity implements ZalviTiaClientSchemeInterface {

    /**
     * Reads everything it sends from PreferenceStore, so the login and join branches must save
     * their data before calling it. The response is handled asynchronously, and any exception
     * while handling it, such as a null body, is only logged, so the callback is then never told.
     */
    private void createToken() {
        Logger.log("UserLoginActivity", "requestPostTokenCreateToken");
        String memberId = PreferenceStore.getUserMemberId(this);
        String authKeys = PreferenceStore.getAuthKeys(this);
        String token = PreferenceStore.getUserToken(this);
        Logger.log("UserLoginActivity", "requestPostTokenCreateToken memeber_id:"+memberId);
        // the auth keys are a secret and are not written to the log
        Logger.log("UserLoginActivity", "requestPostTokenCreateToken authkeys:"+(TextUtils.isEmpty(authKeys) ? "" : "***"));
        ApiFacade.getInstance().createToken(token, new MemberAuthRequest(memberId, authKeys)).enqueue(new Callback<MemberResponse>() {
            @Override
            public void onResponse(Call<MemberResponse> call, Response<MemberResponse> response) {
                try {
                    MemberResponse resposne = response.body();
                    // Any result code other than S000 is dropped here without a log line or a
                    // callback.
                    if("S000".equalsIgnoreCase(resposne.resultCode)) {
                        // finish() only schedules the close, so the save and the callback below
                        // still run in this same call.
                        UserLoginActivity.this.finish();

                        PreferenceStore.saveUserInfo(UserLoginActivity.this, resposne.member);
                        if(callback != null && callback instanceof ValueCallback) {
                            // The id is read back after saveUserInfo has run, so the callback gets
                            // whatever that call left in PreferenceStore.
                            String memberId = PreferenceStore.getUserMemberId(UserLoginActivity.this);
                            ((ValueCallback)callback).onValue(resposne.resultCode, resposne.resultMsg, memberId);
                        }
                    }
                } catch (Exception e) {
                    Logger.log("UserLoginActivity", "requestPostTokenCreateToken e:"+e );
                }
            }

            @Override
            public void onFailure(Call<MemberResponse> call, Throwable throwable) {
                // A network failure is only logged, and the login page stays open.
                Logger.log("UserLoginActivity", "requestPostTokenCreateToken onFailure:" + throwable);
            }
        });
    }
    /**
     * Any exception from startActivity is swallowed, so the caller gets no sign that the screen
     * did not open.
     */
    public static void startLogin(Context context) {
        try {
            Intent i = new Intent(context, UserLoginActivity.class);
            context.startActivity(i);
        } catch (Exception e) {
        }
    }

    public static void startWithCallback(Context context, Long callbackId) {
        try {
            Intent i = new Intent(context, UserLoginActivity.class);
            // Stored as a Long extra, and a null id is put as a null extra.
            i.putExtra("extra.callback.id", callbackId);
            context.startActivity(i);
        } catch (Exception e) {
        }
    }

    @Override
    public void onZalviTiaClientScheme(String path, Map<String, String> paramMap) {
        Logger.log("UserLoginActivity", "onLoadZalviTiaClientScheme path:" + path);
        Logger.log("UserLoginActivity", "onLoadZalviTiaClientScheme paramMap:" + paramMap);

        // Paths match case-insensitively, and any path not listed below is ignored.
        if("login".equalsIgnoreCase(path)) {
            String paramString = paramMap.get("param");
            LoginResult info = new Gson().fromJson(paramString, LoginResult.class);
            Logger.log("UserLoginActivity", "onLoadZalviTiaClientScheme login paramString:"+paramString);
            Logger.log("UserLoginActivity", "onLoadZalviTiaClientScheme login loginInfo:"+info);
            // The user type is set before the result code is checked, so even a failed login
            // changes it. Any gubun other than T, including null, gives STUDENT.
            if("T".equalsIgnoreCase(info.gubun)) {
                ZalviTiaClientHolder.getInstance().setUserType(UserType.TEACHER);
            } else {
                ZalviTiaClientHolder.getInstance().setUserType(UserType.STUDENT);
            }
            // Only an S000 login saves the info and goes on to the token request.
            if("S000".equalsIgnoreCase(info.resultCode)) {
                PreferenceStore.saveUserInfo(this, info);
                createToken();

            }
        } else if("join".equalsIgnoreCase(path)) {
            String paramString= paramMap.get("param");
            // This is a different MemberResponse class from the one in createToken's callback, so
            // its full name is needed.
            app.model.member.MemberResponse user = new Gson().fromJson(paramString, app.model.member.MemberResponse.class);
            if("S000".equalsIgnoreCase(user.resultCode)) {
                // An empty member id is not saved, so createToken then sends whichever member id
                // was stored before.
                if(!TextUtils.isEmpty(user.memberId)) {
                    PreferenceStore.saveUserMemberId(this, user.memberId);
                }

                createToken();
            }
        } else if("close".equalsIgnoreCase(path)) {
            finish();
        } else if("openbrowser".equalsIgnoreCase(path)) {
            try {
                String paramString = paramMap.get("param");
                OpenBrowserRequest data = new Gson().fromJson(paramString, OpenBrowserRequest.class);
                Logger.log("UserLoginActivity", "onLoadZalviTiaClientScheme openbrowser url:" + data.openBrowser);
                if(!TextUtils.isEmpty(data.openBrowser)) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(data.openBrowser));
                    i.addCategory(Intent.CATEGORY_BROWSABLE);
                    // With the component and selector cleared, the system picks the handler only
                    // from the action, the URI and the BROWSABLE category.
                    i.setComponent(null);
                    i.setSelector(null);
                    startActivity(i);
                }
            } catch (Exception e) {
                // Catches a JSON parse error, a null result from Gson, or no app able to open the
                // URI.
                Logger.log("UserLoginActivity", "onLoadZalviTiaClientScheme openbrowser e:" + e);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.log("UserLoginActivity", "onConfigurationChanged");
    }

    @Override
    @SuppressLint("JavascriptInterface")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutIds.meetusclient_activity_user_login);
        Logger.log("UserLoginActivity", "onCreate");
        UrlBuilder builder = new UrlBuilder();
        // No separator is added, so the final path depends on how baseUrl ends.
        builder.setPrefix(ServerConfig.baseUrl + "login");
        builder.put("os_type", "aos");
        String url = builder.build();
        Logger.log("UserLoginActivity", "url:" + url);

        webView = findViewById(ResourceIds.meetusclient_web_view);
        setWebView(webView, true);
        // Registered before loadUrl, so scheme calls from the first page already reach this
        // activity.
        webView.setZalviTiaClientSchemeInterface(this);
        webView.loadUrl(url);
    }
}
