/*
 * Fragment that shows one page in a WebView, with in-page link navigation, long presses and haptic
 * feedback turned off. The caller sets the title and URL before it is shown; the URL loads on
 * every onResume2, and both values go into the saved state and come back through restoreState.
 * Back presses and title-bar clicks step back through WebView history and hand control to the
 * activity once no history is left.
 */
package com.skt.prod.together.activity.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.skt.prod.together.R;
import com.skt.trtc.TrtcLog;

public class WebViewFragment extends BaseFragment {
    /**
     * Created in initView; onResume2 relies on initView having run first.
     */
    protected WebView mWebView;
    protected String title = null;
    private String url = null;

    @Override
    public void onResume2() {
        super.onResume2();

        TrtcLog.debug("WebViewFragment", "mUrl " + url);

        // Loads on every resume, not only the first, so setUrl must have run before the fragment
        // is resumed.
        mWebView.loadUrl(url);
    };

    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);

        TrtcLog.debug("WebViewFragment", "");

        // These keys must match the ones read in restoreState.
        outState.putString("SAVE_INSTANCE_KEY_TITLE", title);
        outState.putString("SAVE_INSTANCE_KEY_URL", url);
    }

    @Override
    protected void initView() {
        super.initView();

        mWebView = (WebView)rootView.findViewById(R.id.webview);
        mWebView.setWebViewClient(new LinkBlockingWebViewClient());
        // Returning true consumes the long press, so the WebView's own long-press handling does
        // not run.
        mWebView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        mWebView.setLongClickable(false);
        mWebView.setHapticFeedbackEnabled(false);
    }

    // Blocks navigation to any link inside the page.
    public static class LinkBlockingWebViewClient extends WebViewClient {
        /**
         * Returning true cancels the request; the fragment's own loadUrl calls do not pass through
         * this callback.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return true;
        }
    }

    /**
     * Always returns true, so the host treats back as handled; history pages are popped first, and
     * only an empty history calls notifyActivity.
     */
    @Override
    public boolean shouldInterceptBack() {
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            notifyActivity();
        }

        return true;
    }

    @Override
    public void onRightClick(View v){
    }

    @Override
    public void onInitView() {
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {
        super.restoreState(savedInstanceState);

        // Without saved state, the values given to setTitle and setUrl are kept.
        if(savedInstanceState != null) {
            title = savedInstanceState.getString("SAVE_INSTANCE_KEY_TITLE");
            url = savedInstanceState.getString("SAVE_INSTANCE_KEY_URL");
        }
    }

    @Override
    public void initViews() {
        setTitleText(title);
    }

    @Override
    public void onClick2(View v) {
        // Title-bar clicks behave like the back key.
        shouldInterceptBack();
    }

    @Override
    public void setupListeners() {
        setBackImage(R.drawable.btn_titlebar_left_back_selector);
    }

    public void setTitle(String title){
        this.title = title;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void setUrl(String url) {
        TrtcLog.debug("WebViewFragment", "url: " + url);

        this.url = url;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        setContentViewView(inflater.inflate(R.layout.web_view_fragment, container, false));

        return rootView;
    }

}
