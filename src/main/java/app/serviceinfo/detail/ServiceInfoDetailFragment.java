/*
 * Shows a titled web page in a WebView. Callers set the title and URL with setTitleAndUrl, and
 * both survive recreation through onSaveInstanceState and restoreState under the public keys.
 * initView finds the WebView and extends its user agent, initViews sets the title, and onResume
 * loads the URL.
 */
package app.serviceinfo.detail;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.skt.prod.together.R;
import com.skt.prod.together.activity.view.BaseFragment;
import com.skt.trtc.TrtcLog;

public class ServiceInfoDetailFragment extends BaseFragment
{
    protected String title = null;
    protected String url = null;

    protected WebView webView;

    public ServiceInfoDetailFragment()
    {
        super();
    }

    /**
     * A null bundle leaves title and url as they were, for example as set by setTitleAndUrl.
     */
    @Override
    protected void restoreState(Bundle savedInstanceState) {
        super.restoreState(savedInstanceState);

        if (savedInstanceState != null) {
            title = savedInstanceState.getString(SAVE_INSTANCE_KEY_TITLE);
            url = savedInstanceState.getString(SAVE_INSTANCE_KEY_URL);
        }
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        TrtcLog.debug(TAG, "");
        // Stored under the same keys that restoreState reads back.
        outState.putString(SAVE_INSTANCE_KEY_TITLE, title);
        outState.putString(SAVE_INSTANCE_KEY_URL, url);
    }

    /**
     * Only assigns the fields. Nothing reloads here: the values take effect at the next initViews
     * and onResume.
     */
    public void setTitleAndUrl(final String t, final String u) {
        title = t;
        url = u;
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.service_info_detail, container, false);

        setContentViewView(view);

        return rootView;
    }

    @Override
    public void onInitView()
    {
    }

    @Override
    protected void initView()
    {
        super.initView();
        webView = (WebView)rootView.findViewById(R.id.webview);

        configureUserAgent();
    }

    // Appends the app version code to the WebView user agent
    private void configureUserAgent() {
        WebSettings webSettings = webView.getSettings();
        String orgWebUserAgent = webSettings.getUserAgentString();

        // The number is a literal, not read from package info. The suffix is appended to the
        // WebView's current string, so a default agent "X" becomes "X" plus the space, the fixed
        // name and "/267".
        int version = 267;
        String customWebUserAgent = orgWebUserAgent + " Together/" + Integer.toString(version);
        webSettings.setUserAgentString(customWebUserAgent);
    }
    @Override
    public void initViews()
    {
        // Uses whatever title holds at this point, either from setTitleAndUrl or restored from the
        // saved bundle.
        setTitleText(title);
    }

    @Override
    public void onRightClick(View view)
    {
    }

    @Override
    public void onResume()
    {
        super.onResume();
        TrtcLog.debug(TAG, "ServiceInfoBaseFragment onResume mUrl " + url);

        // Runs on every resume, so returning to this screen reloads the page from url.
        webView.loadUrl(url);
    }

    @Override
    public void onClick2(View v)
    {
        notifyActivity();
    }

    @Override
    public void setupListeners()
    {

    }

    public final static String SAVE_INSTANCE_KEY_TITLE = "SAVE_INSTANCE_KEY_TITLE";
    public final static String SAVE_INSTANCE_KEY_URL = "SAVE_INSTANCE_KEY_URL";

    private static final String TAG = "ServiceInfoFragment";
}
