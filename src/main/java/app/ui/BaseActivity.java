package app.ui;

import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import app.registry.Callback;
import app.registry.CallbackRegistry;

import com.eldanor.zalvitia.sdk.web.ZalviTiaClientWebView;

/**
 * Base of the SDK's screens. It takes the caller's callback out of CallbackRegistry (key
 * "extra.callback.id"), keeps the screen in ActivityManager, and holds the screen's web view.
 */
public class BaseActivity extends AppCompatActivity {
    /**
     * The client's main handler, set by ZalviTiaClientHolder.initialize.
     */
    public static Handler handler;

    protected ZalviTiaClientWebView webView;
    protected Callback callback;
    boolean ignoreFinishAll;
    private boolean backInPage;

    public static void setHandler(Handler h) {
        handler = h;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ignoreFinishAll = getIntent().getBooleanExtra("extra.ignore.finish.all", false);
        if (getIntent().hasExtra("extra.callback.id")) {
            callback = CallbackRegistry.removeCallback(getIntent().getLongExtra("extra.callback.id", 0L));
        }
        ActivityManager.add(this);
    }

    @Override
    protected void onDestroy() {
        ActivityManager.remove(this);
        super.onDestroy();
    }

    /**
     * Keeps the screen's web view; the back key closes the screen.
     */
    protected void loadWebView(ZalviTiaClientWebView view) {
        setWebView(view, false);
    }

    /**
     * Keeps the screen's web view. With backInPage the back key first goes back in the page's
     * history.
     */
    protected void setWebView(ZalviTiaClientWebView view, boolean backInPage) {
        this.webView = view;
        this.backInPage = backInPage;
        view.setActivity(this);
    }

    @Override
    public void onBackPressed() {
        if (backInPage && webView != null && webView.canGoBack()) {
            webView.goBack();
            return;
        }
        super.onBackPressed();
    }
}
