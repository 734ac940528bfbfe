/*
 * Builds the group-call settings screen: profile thumbnail, CID, phone number, account row,
 * contact-sync status, service info, invitation link and update badge. initView finds and fills
 * the views. onCreateView registers one listener with the version checker and one with the contact
 * DB, and onDestroy removes both; sync callbacks are posted to the main thread before they touch
 * views. Tapping the login row opens a login fragment with this fragment as its NextStep, and the
 * flow's call to next() runs createAccount. createAccount requests a token, resyncs data for a
 * changed user or repairs contacts for the same user, then repaints the account row and registers
 * push. onCreate also asks for the CID once and writes the result into cidView.
 */
package app.groupcall;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.base.activity.BaseFragmentActivity;
import app.serviceinfo.ServiceInfoFragment;
import com.skt.prod.together.R;
import com.skt.prod.together.activity.Login.fragment.LoginBaseFragment;
import com.skt.prod.together.activity.Login.fragment.WelcomeTidFragment;
import com.skt.prod.together.activity.Profile.ProfileEditFragment;
import com.skt.prod.together.activity.view.BaseFragment;
import com.skt.prod.together.application.NextStep;
import com.skt.prod.together.contact.provider.SeoroContactDB;
import com.skt.prod.together.group.GroupSessionHandler;
import com.skt.prod.together.service.AccessTokenManager;
import com.skt.prod.together.service.AuthManager;
import com.skt.prod.together.service.ZalviTiaClientManager;
import com.skt.prod.together.service.PcidManager;
import com.skt.prod.together.service.ProfileManager;
import com.skt.prod.together.service.RegisterPushTokenManager;
import com.skt.prod.together.utils.AndroidUtils;
import com.skt.prod.together.utils.OnClickNoDuplicateListener;
import com.skt.prod.together.utils.PhoneNumberHelper;
import com.skt.prod.together.utils.ProfileImages;
import com.skt.prod.together.utils.VersionChecker;
import com.skt.trtc.TrtcLog;
import com.skt.trtc.utils.CommonUtils;
import com.skt.trtc.utils.ThreadUtils2;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Implements NextStep so the login fragment opened by openLoginFlow can hand control back through
 * next().
 */
public class GroupCallSettingsFragment extends BaseFragment implements NextStep
{
    /**
     * View references are assigned in initView and read by the refresh methods below, so those
     * methods depend on initView having run.
     */
    private LinearLayout idLayout;
    private TextView idTitleView;
    private TextView idAccountView;
    private TextView cidView;
    /**
     * Both B2B entries start hidden in initView. refreshTidInfo reveals at most one of them, and
     * only in the school case: the web entry for a manager, the library entry for a student.
     */
    private LinearLayout b2bLibraryLayout;
    private LinearLayout b2bWebLayout;

    /**
     * Updated by refreshSyncStatus (text, color, alert icon) and onSyncStateChanged (rotation).
     */
    private TextView syncTimeView;
    private ImageView syncIconView;

    /**
     * Badge is shown only while the version checker reports an available update.
     */
    private ImageView updateAlertView;

    public GroupCallSettingsFragment()
    {
        super();
    }

    /**
     * Ignores the passed state and re-queries isUpdateAvailable through refreshUpdateAlert, so the
     * badge always matches the checker's current answer.
     */
    private final VersionChecker.StateListener versionListener = new VersionChecker.StateListener() {
        @Override
        public void onStateChanged(VersionChecker.UpdateState state)
        {
            refreshUpdateAlert();
        }
    };

    /**
     * The handler repaints views, so each state change is posted through runOnMainThread instead
     * of being handled on the calling thread.
     */
    private final SeoroContactDB.SyncStateListener syncStateListener = new SeoroContactDB.SyncStateListener() {
        @Override
        public void onSyncStateChanged(SeoroContactDB.SyncState syncState)
        {
            ThreadUtils2.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    GroupCallSettingsFragment.this.onSyncStateChanged(syncState);
                }
            });
        }
    };

    /**
     * Returns "" when the fragment has no context, so callers get an empty label instead of a
     * crash after detach. The pattern is month.day, abbreviated weekday, the day_of_week resource
     * text, the AM/PM marker and 12-hour time. For example, in an English locale a sync at 15:07
     * on a Tuesday, March 5, gives "03.05 Tue", then the resource text, then " PM 03:07".
     */
    @SuppressLint("SimpleDateFormat")
    private String formatSyncTime(long lastSyncTime)
    {
        Context ctx = getContext();
        if (ctx == null) {
            return "";
        }

        Date date = new Date(lastSyncTime);

        String format = "MM.dd E" + ctx.getString(R.string.day_of_week) + " a hh:mm";
        // No locale or time zone is passed, so the weekday, AM/PM text and clock time follow the
        // device defaults.
        SimpleDateFormat dateFormat = new SimpleDateFormat(format);

        return dateFormat.format(date);
    }

    /**
     * setContentViewLayout fills rootView, which is returned. The two listeners registered here
     * are removed only in onDestroy.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        setContentViewLayout(R.layout.groupcall_settings_fragment);

        VersionChecker.getInstance().addListener(versionListener);
        SeoroContactDB.getInstance().addSyncStateListener(syncStateListener);

        return rootView;
    }

    @Override
    public void onDestroy()
    {
        TrtcLog.debug(TAG, "");

        // Unregisters from both singletons; otherwise they would keep referencing this fragment
        // through the anonymous listener fields.
        VersionChecker.getInstance().removeListener(versionListener);
        SeoroContactDB.getInstance().removeSyncStateListener(syncStateListener);

        super.onDestroy();
    }

    @Override
    public void onInitView()
    {
    }

    /**
     * setListener hands this NextStep to the login fragment. When that flow calls next(),
     * createAccount runs here.
     */
    private void openLoginFlow()
    {
        LoginBaseFragment fragment = new WelcomeTidFragment();
        fragment.setListener(this);
        BaseFragmentActivity.addStatic(getActivity(), fragment);
    }

    /**
     * Uses GONE rather than INVISIBLE, so the badge takes no space when there is no update.
     */
    private void refreshUpdateAlert()
    {
        int visibility = View.GONE;
        if (VersionChecker.getInstance().isUpdateAvailable()) {
            visibility = View.VISIBLE;
        }

        updateAlertView.setVisibility(visibility);
    }

    /**
     * Captures the user ID before the token request so the callback can tell whether the login
     * switched accounts. A null or empty saved CID fails the assertion before any request is made.
     */
    private void createAccount()
    {
        final String userId = AuthManager.getInstance().getUserId();
        final String cid = ProfileManager.getInstance().getSavedCid();
        CommonUtils.assertCondition(cid != null && cid.length() > 0);

        AccessTokenManager.getInstance().requestAccessTokenWithOptions(true, false, cid,
                new AccessTokenManager.TokenListener() {
                    @Override
                    public void onResult(boolean success, String token, int result, int subResult)
                    {
                        if (success) {
                            // Re-read after the token request. Comparing it with the captured
                            // userId picks the branch below.
                            final String newUserId = AuthManager.getInstance().getUserId();
                            TrtcLog.debug(TAG, "createAccount oldUserId " + userId + ", newUserId " + newUserId);
                            // A different account: refresh CID, PCID and contacts
                            if (!userId.equals(newUserId)) {
                                // For a new account, the CID is re-requested from the MDN, and
                                // cidView is updated on the main thread only if a CID was saved.
                                // The PCID fetch, database check and full contact sync start
                                // immediately, without waiting for that CID result.
                                ProfileManager.getInstance().requestMdnCid(new ProfileManager.CidValidCallback() {
                                    @Override
                                    public void onResult(boolean success)
                                    {
                                        TrtcLog.debug(TAG, "RequestCID " + success);

                                        ThreadUtils2.runOnMainThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                String cid = ProfileManager.getInstance().getSavedCid();
                                                if (cid != null) {
                                                    cidView.setText(cid);
                                                }
                                            }
                                        });
                                    }
                                });
                                PcidManager.getInstance().fetchPcid(null);
                                SeoroContactDB.getInstance().checkDatabase();
                                SeoroContactDB.getInstance().syncFullContacts(getContext());
                            }
                            else {
                                // Same account: contacts are made friends again after the login,
                                // and favorite groups whose sync failed are retried.
                                SeoroContactDB.getInstance().makeFriendByAllContactAfterTidLogon();
                                SeoroContactDB.getInstance().reSyncFavoriteGroupsByFailed();
                            }

                            // Runs on both branches so the account row reflects the new login
                            // state.
                            refreshTidInfo();

                            // When isNotNuguActive is true, a push token is requested with no
                            // callback; otherwise GroupSessionHandler registers the push session.
                            if (AndroidUtils.isNotNuguActive()) {
                                new RegisterPushTokenManager().requestPushToken(null);
                            }
                            else {
                                GroupSessionHandler.getInstance().registerPushSession();
                            }
                        }
                        else {
                            // On token failure only a toast appears; the account row, CID and
                            // contacts are left untouched.
                            AndroidUtils.showShortToastRes(getContext(), R.string.common_error);
                        }
                    }
                });
    }

    /**
     * Called on the main thread, either posted by syncStateListener or directly from initView.
     * refreshSyncStatus reads the DB's current state itself, while the animation choice uses the
     * passed state: STARTED spins the icon, and any other state stops it.
     */
    private void onSyncStateChanged(SeoroContactDB.SyncState state)
    {
        TrtcLog.debug(TAG, "syncState: " + state);

        refreshSyncStatus();

        if (state == SeoroContactDB.SyncState.STARTED) {
            Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.simple_rotate);
            syncIconView.setAnimation(anim);
        }
        else {
            syncIconView.clearAnimation();
        }
    }

    /**
     * Chooses one of three layouts. Tia-with-TID or corporate clients hide the TID info and show
     * the access token. School clients hide it, show the token only to managers, and offer a web
     * entry to managers or a library entry to students. All other clients show the login prompt
     * text and make the TID info open the login flow. In every case the ID row opens
     * LoginInfoFragment. Repeated calls replace the earlier click listeners rather than adding to
     * them.
     */
    private void refreshTidInfo()
    {
        View tidInfoLayout = findViewById(R.id.layout_groupcall_settings_tid_info);

        if (ZalviTiaClientManager.getInstance().isZalviTiaWithTid() || ZalviTiaClientManager.getInstance().isCorporate()) {
            tidInfoLayout.setVisibility(View.GONE);

            idTitleView.setText(R.string.group_settings_item_title1);
            idAccountView.setText(ZalviTiaClientManager.getInstance().getAccessToken());
        }
        else {
            if (ZalviTiaClientManager.getInstance().isSchool()) {
                tidInfoLayout.setVisibility(View.GONE);

                if (ZalviTiaClientManager.getInstance().getGwangjuClient().isManager()) {
                    idAccountView.setText(ZalviTiaClientManager.getInstance().getAccessToken());
                }

                if (ZalviTiaClientManager.getInstance().getGwangjuClient().isManager()) {
                    b2bWebLayout.setVisibility(View.VISIBLE);
                    b2bWebLayout.setOnClickListener(new OnClickNoDuplicateListener() {
                        @Override
                        public void onSingleClick(View v) {
                            ZalviTiaClientManager.getInstance().getGwangjuClient().startTeacherAdmin(getActivity());
                        }
                    });
                }
                else if (ZalviTiaClientManager.getInstance().getGwangjuClient().isStudent()) {
                    b2bLibraryLayout.setVisibility(View.VISIBLE);
                    b2bLibraryLayout.setOnClickListener(new OnClickNoDuplicateListener() {
                        @Override
                        public void onSingleClick(View v) {
                            ZalviTiaClientManager.getInstance().getGwangjuClient().startClient(getActivity());
                        }
                    });
                }
            }
            else {
                idAccountView.setText(R.string.group_settings_item_title1_subtitle);

                tidInfoLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        openLoginFlow();
                    }
                });
            }
        }

        idLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                BaseFragmentActivity.addStatic(getActivity(), new LoginInfoFragment());
            }
        });
    }

    /**
     * Only Tia clients can tap the CID to open ProfileEditFragment. Other clients get all four
     * relative compound drawables cleared, and no click listener is set.
     */
    private void setupProfileCid()
    {
        cidView = (TextView)findViewById(R.id.groupcall_settings_profile_cid);
        cidView.setText(ProfileManager.getInstance().getSavedCid());

        if (ZalviTiaClientManager.getInstance().isZalviTia()) {
            cidView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    BaseFragmentActivity.addStatic(getActivity(), new ProfileEditFragment());
                }
            });
        }
        else {
            cidView.setCompoundDrawablesRelative(null, null, null, null);
        }
    }

    /**
     * Refuses to start a second full sync while the DB reports STARTED and shows a toast instead.
     */
    private void startContactSync()
    {
        if (SeoroContactDB.getInstance().getSyncState() == SeoroContactDB.SyncState.STARTED) {
            AndroidUtils.showShortToastRes(getContext(), R.string.group_settings_already_syncing);
            return;
        }

        TrtcLog.debug(TAG, "");
        SeoroContactDB.getInstance().syncFullContacts(getContext());
    }

    /**
     * The saved CID is read after the request whatever the outcome, so a failed request still
     * shows the previously saved value. A null CID leaves the text unchanged, and only the view
     * update is posted to the main thread.
     */
    private void requestCid()
    {
        ProfileManager.getInstance().requestMdnCid(new ProfileManager.CidValidCallback() {
            @Override
            public void onResult(boolean success)
            {
                TrtcLog.debug(TAG, "RequestCID " + success);

                final String cid = ProfileManager.getInstance().getSavedCid();
                if (cid != null) {
                    ThreadUtils2.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            cidView.setText(cid);
                        }
                    });
                }
            }
        });
    }

    /**
     * STARTED shows the syncing text, and ALL_DONE shows the last sync time formatted by
     * formatSyncTime. Every other state counts as an error: it shows the failure text in the error
     * color with an alert icon on the left.
     */
    private void refreshSyncStatus()
    {
        boolean isError = false;
        String time;

        SeoroContactDB.SyncState syncState = SeoroContactDB.getInstance().getSyncState();
        switch (syncState) {
            case STARTED:
                time = getString(R.string.group_settings_syncing_contacts);
                break;

            case ALL_DONE:
                time = formatSyncTime(SeoroContactDB.getInstance().getLastSyncTime());
                break;

            default:
                isError = true;
                time = getString(R.string.group_settings_sync_failed);
                break;
        }

        syncTimeView.setText(time);

        String color = isError ? "#e63c3c" : "#808080";
        syncTimeView.setTextColor(Color.parseColor(color));

        if (isError) {
            syncTimeView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_groupcall_alert_circle, 0, 0, 0);
        }
        else {
            // Clears the icon on non-error states so an alert from an earlier failure does not
            // linger.
            syncTimeView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }
    }


    /**
     * Order matters here. setupProfileCid assigns cidView. The B2B layouts are hidden before
     * refreshTidInfo so it can reveal one. syncTimeView and updateAlertView are assigned just
     * before the refresh calls that use them.
     */
    @Override
    public void initView()
    {
        super.initView();

        // profile
        ImageView imageProfile = (ImageView)findViewById(R.id.imageViewThumbNail);
        ProfileImages.setNumberImage(imageProfile, AuthManager.getInstance().getUserId());

        syncIconView = (ImageView)findViewById(R.id.imageViewSyncContacts);

        // cid
        setupProfileCid();

        // phone number
        TextView numberView = (TextView)findViewById(R.id.groupcall_settings_phonenumber);
        String mdn = ProfileManager.getInstance().getMdn();
        // An MDN that fails validation hides the number row instead of showing raw text.
        if (PhoneNumberHelper.getInstance().isValidNumber(mdn)) {
            numberView.setText(PhoneNumberHelper.getInstance().formatNumber(mdn));
        }
        else {
            // 올바르지 않은 전화번호인 경우 제거.
            numberView.setVisibility(View.GONE);
        }

        idLayout = (LinearLayout) findViewById(R.id.groupcall_settings_Id_use);

        // ID 사용중
        idTitleView = (TextView)findViewById(R.id.groupcall_settings_id_title);
        idAccountView = (TextView)findViewById(R.id.groupcall_settings_id_account);

        b2bLibraryLayout = (LinearLayout) findViewById(R.id.groupcall_settings_b2b_open_labrary);
        b2bLibraryLayout.setVisibility(View.GONE);
        b2bWebLayout = (LinearLayout) findViewById(R.id.groupcall_settings_b2b_open_web);
        b2bWebLayout.setVisibility(View.GONE);

        refreshTidInfo();

        // contact sync
        syncTimeView = (TextView)findViewById(R.id.groupcall_settings_contact_sync_time);
        refreshSyncStatus();

        LinearLayout contactSyncLayout = (LinearLayout)findViewById(R.id.groupcall_settings_contact_sync);
        // Called directly with the current state so the icon already spins if a sync was running
        // when the screen opened. This also repeats refreshSyncStatus.
        onSyncStateChanged(SeoroContactDB.getInstance().getSyncState());
        contactSyncLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                startContactSync();
            }
        });

        // service info
        LinearLayout layoutServiceInfo = (LinearLayout) findViewById(R.id.groupcall_settings_serviceinfo);
        layoutServiceInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                BaseFragmentActivity.addStatic(getActivity(), new ServiceInfoFragment());
            }
        });

        // invitation link
        LinearLayout layoutInviteLink = (LinearLayout)findViewById(R.id.layoutSetInvitationLink);
        layoutInviteLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                BaseFragmentActivity.addStatic(getActivity(), new InvitationLinkFragment());
            }
        });

        updateAlertView = (ImageView)findViewById(R.id.imageViewUpdateAlert);
        refreshUpdateAlert();
    }

    /**
     * A String extra equal to "LoginTid" opens the login flow and skips the CID refresh. A
     * non-String extra throws ClassCastException, which is printed before execution falls through.
     * Every other case rewrites cidView with the saved CID if the view exists.
     */
    @Override
    public void onHostResult(Object extra)
    {
        TrtcLog.debug(TAG, "" + extra);

        if (extra != null) {
            try {
                String state = (String)extra;
                if ("LoginTid".equals(state)) {
                    openLoginFlow();
                    return;
                }
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
        }

        if (cidView != null) {
            cidView.setText(ProfileManager.getInstance().getSavedCid());
        }
    }

    @Override
    public void onRightClick(View view)
    {
    }

    @Override
    public void initViews()
    {
        setTitleText(getString(R.string.settings));
    }

    @Override
    public void onResume()
    {
        super.onResume();
        TrtcLog.debug(TAG, "");

        // Re-reads the saved CID on every resume, so a value saved while another screen was on top
        // is shown on return.
        cidView.setText(ProfileManager.getInstance().getSavedCid());
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        TrtcLog.debug(TAG, "");

        // Starts the CID request at creation, before initView runs. The callback writes into
        // cidView when it arrives.
        requestCid();
    }

    @Override
    public void onClick2(View v)
    {
    }

    @Override
    public void setupListeners()
    {
        // Hides the title bar back control on this screen.
        setBackVisibility(View.GONE);
    }

    /**
     * NextStep entry point, called by the login flow opened in openLoginFlow.
     */
    @Override
    public void next()
    {
        // 계정 생성
        createAccount();
    }

    private static final String TAG = "GroupCallSettingsFragment";
}
