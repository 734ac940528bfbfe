/*
 * Shows the service-info screen: links to the terms, the privacy policy and open-source licenses,
 * the app version, and an update row. refreshUpdateState paints the update row in initView and
 * again on each version checker state change. Those changes arrive through a listener that
 * onCreateView registers and onDestroyView removes. While an update is available, the button is
 * enabled and calls openStoreForPackage with this app's package name. On a device where
 * isNuguDevice is true, the version text and button are hidden but still refreshed.
 */
package app.serviceinfo;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.skt.prod.together.R;
import com.skt.prod.together.activity.view.BaseFragment;
import com.skt.prod.together.nugu.NuguManager;
import com.skt.prod.together.service.TermsManager;
import com.skt.prod.together.service.api.ServiceTerms;
import com.skt.prod.together.utils.AndroidUtils;
import com.skt.prod.together.utils.VersionChecker;
import com.skt.trtc.TrtcLog;

public class ServiceInfoFragment extends BaseFragment
{
    private static final String TAG = "ServiceInfoFragment";

    /**
     * Assigned in initView and read by refreshUpdateState.
     */
    private Button updateButton;
    private TextView versionText;

    public ServiceInfoFragment()
    {
        super();
    }

    /**
     * Repaints the update row on every checker state change. It is added in onCreateView and
     * removed in onDestroyView, so it only touches views that exist.
     */
    private final VersionChecker.StateListener updateCheckListener = new VersionChecker.StateListener() {
        @Override
        public void onStateChanged(VersionChecker.UpdateState state)
        {
            refreshUpdateState();
        }
    };

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        TrtcLog.debug(TAG, "");

        // Inflated without attaching to the container; setContentViewView hands it to the base
        // class, whose rootView is returned.
        View view = inflater.inflate(R.layout.service_info_fragment, container, false);

        setContentViewView(view);

        // Paired with removeListener in onDestroyView. Without that removal, the checker singleton keeps this
        // fragment reachable through the anonymous listener.
        VersionChecker.getInstance().addListener(updateCheckListener);

        return rootView;
    }

    @Override
    public void onDestroyView()
    {
        TrtcLog.debug(TAG, "");
        VersionChecker.getInstance().removeListener(updateCheckListener);

        super.onDestroyView();
    }

    @Override
    public void onInitView()
    {
    }

    /**
     * Builds the link by joining the current term's base URL and file name from TermsManager, and
     * uses the terms resource string as the page title.
     */
    private final View.OnClickListener termsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            ServiceTerms serviceTerms = TermsManager.getInstance().findCurrentTerm();
            AndroidUtils.openLink(
                    getActivity(),
                    getString(R.string.service_info_dialog_terms_of_service),
                    serviceTerms.termsUrl + serviceTerms.termsFileName);
        }
    };

    /**
     * Fixed address; only the title comes from resources.
     */
    private final View.OnClickListener privacyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            AndroidUtils.openLink(
                    getActivity(),
                    getString(R.string.service_info_dialog_privacy_policy),
                    "https://privacy.example/view.do?ctg=policy&name=policy");
        }
    };

    private final View.OnClickListener openSourceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            AndroidUtils.openLink(
                    getActivity(),
                    getString(R.string.service_info_dialog_open_source_license),
                    "https://www.oss.example/app/oss/aos/aos_open_source_software_210325.html");
        }
    };

    private final View.OnClickListener updateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            Activity activity = getActivity();
            // getActivity() can yield null here. The store is opened only when an activity is present, and
            // the tap is otherwise dropped.
            if (activity != null) {
                AndroidUtils.openStoreForPackage(activity, activity.getPackageName());
            }
        }
    };

    /**
     * Click listeners are bound on rootView, and all three link buttons reuse the listener fields
     * declared above.
     */
    @Override
    protected void initView()
    {
        super.initView();

        // user agreement
        rootView.findViewById(R.id.btn_terms_of_service).setOnClickListener(termsClickListener);

        // privacy
        rootView.findViewById(R.id.btn_privacy_policy).setOnClickListener(privacyClickListener);

        // opensource license
        rootView.findViewById(R.id.btn_open_source_license).setOnClickListener(openSourceClickListener);

        // app version
        TextView textApp = (TextView)findViewById(R.id.textViewAppVersion);
        // The label is already a String, so ' ' and 'v' are appended as characters, not added as
        // numbers. For example, label L and version 1.2.3 give "L v1.2.3".
        textApp.setText(getString(R.string.service_app_version) + ' ' + 'v' + AndroidUtils.getAppVersion());

        versionText = (TextView)findViewById(R.id.text_version);
        updateButton = (Button)findViewById(R.id.btnVersionInfo);

        if (NuguManager.getInstance().isNuguDevice()) {
            versionText.setVisibility(View.GONE);
            updateButton.setVisibility(View.GONE);
        }

        refreshUpdateState();
    }

    /**
     * With an update available, this shows the need-update text in the list_item_cancel color,
     * enables the button with its listener and shows the alert badge. Otherwise it only disables
     * the button and sets the latest-version text; the text color and badge keep their previous
     * state.
     */
    private void refreshUpdateState()
    {
        if (VersionChecker.getInstance().isUpdateAvailable()) {
            versionText.setText(getString(R.string.check_version_need_update));
            versionText.setTextColor(getResources().getColor(R.color.list_item_cancel));

            updateButton.setEnabled(true);
            updateButton.setOnClickListener(updateClickListener);

            ImageView updateAlert = (ImageView)rootView.findViewById(R.id.imageViewUpdateAlert);
            updateAlert.setVisibility(View.VISIBLE);
        }
        else {
            updateButton.setEnabled(false);
            versionText.setText(getString(R.string.check_version_lastest));
        }
    }

    @Override
    public void onRightClick(View view)
    {
    }

    @Override
    public void initViews()
    {
        setTitleText(getString(R.string.group_settings_service_info));
    }

    @Override
    public void onResume()
    {
        super.onResume();
        TrtcLog.debug(TAG, "");
    }

    @Override
    public void onPause()
    {
        super.onPause();
        TrtcLog.debug(TAG, "");
    }

    @Override
    public void onClick2(View v)
    {
        notifyActivity();
    }

    @Override
    public void setupListeners()
    {
        setBackImage(R.drawable.btn_titlebar_left_back_selector);
    }
}
