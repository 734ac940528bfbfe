/*
 * Hosts the main tabbed screen, where four tab views at indices 0 to 3 switch one container
 * between the home, friend list, history and group call settings fragments, and the chosen index
 * is saved and restored across recreation. onCreate wires things in order: it checks the launch
 * intent for unknown numbers, inflates the layout, picks up or creates the fragments, starts
 * contact sync, registers the sync and version listeners, then hands the intent to AppLinkStarter.
 * The listeners registered in onCreate are removed in onDestroy. Every start and resume re-checks
 * permissions, and resume also checks background data, calls handleGroupSession and fetches a pcid
 * when none is stored.
 */
package com.skt.prod.together.activity.Main;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.audio.CameraHandler;
import app.base.activity.BaseFragmentActivity;
import app.groupcall.GroupCallSettingsFragment;
import app.contact.list.FriendFragment;
import app.contact.list.FriendFragmentPresenter;
import app.contact.list.HistoryFragment;

import com.skt.prod.together.R;
import com.skt.prod.together.activity.Home.HomeFragment;
import com.skt.prod.together.activity.Permission.PermissionActivity;
import com.skt.prod.together.activity.view.AlertDialogHelper;
import com.skt.prod.together.activity.view.BaseFragment;
import com.skt.prod.together.contact.provider.ContactDbManager;
import com.skt.prod.together.contact.provider.SeoroContactDB;
import com.skt.prod.together.group.GroupSessionHandler;
import com.skt.prod.together.nugu.NuguManager;
import com.skt.prod.together.service.ZalviTiaClientManager;
import com.skt.prod.together.service.PcidManager;
import com.skt.prod.together.service.RegisterPushTokenManager;
import com.skt.prod.together.service.TidInfoManager;
import com.skt.prod.together.service.applink.AppLinkPayloadManager;
import com.skt.prod.together.service.applink.AppLinkStarter;
import com.skt.prod.together.utils.AndroidUtils;
import com.skt.prod.together.utils.OnClickNoDuplicateListener;
import com.skt.prod.together.utils.TLifecycleObserver;
import com.skt.prod.together.utils.VersionChecker;
import com.skt.trtc.TrtcLog;
import com.skt.trtc.utils.DataSaverHelper;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseFragmentActivity {

    private static final String TAG = "MainActivity";
    /**
     * Static, so every instance shares it; onCreate sets it true, onDestroy sets it false, and
     * isActivated reads it.
     */
    private static boolean activated = false;

    private HomeFragment homeFragment;
    private FriendFragment friendFragment;
    private HistoryFragment historyFragment;
    private GroupCallSettingsFragment groupCallSettingsFragment;
    /**
     * The fragment now in the container. showFragment compares against it to skip redundant
     * replaces, and back handling and onFragmentResult route through it.
     */
    private BaseFragment currentMainFragment;

    private SharedPreferences preferences;

    private TextView updateAlert;
    private TextView settingTabAlert;

    private DataSaverHelper restrictBackgroundManager;

    /**
     * initFragments fills this in the order home, contacts, history, settings, so a list index
     * equals currentTabIndex.
     */
    private final ArrayList<View> tabViews = new ArrayList<>();

    /**
     * -1 means no tab has been chosen yet. restoreState fills it from the saved bundle, and
     * initFragments then reopens that tab.
     */
    private int currentTabIndex = -1;

    private static final String SAVE_INSTANCE_KEY_CURRENT_MAIN_FRAGMENT = "SAVE_INSTANCE_KEY_CURRENT_MAIN_FRAGMENT";

    /**
     * Kept so that showInviteDialog can skip creating a second dialog while one is still showing.
     */
    private AlertDialogHelper inviteDialog = null;

    /**
     * Hides the settings tab alert while sync is STARTED or ALL_DONE and shows it for any other
     * state. initContactData registers it and onDestroy removes it, so the singleton stops calling
     * into this activity once it is gone.
     */
    private final SeoroContactDB.SyncStateListener contactDbListener = state -> settingTabAlert.setVisibility(state == SeoroContactDB.SyncState.ALL_DONE || state == SeoroContactDB.SyncState.STARTED ? View.GONE : View.VISIBLE);

    /**
     * Held in a field so the same object reaches both addListener and removeListener; a fresh
     * method reference need not equal the one that was registered.
     */
    private final VersionChecker.StateListener updateStateListener = this::onUpdateStateChanged;

    private void onResumeHook() {
    }

    /**
     * Sets the guide flag to false once, synchronously through commit, and only for corporate
     * users launched through a call URI. After that the outer check skips the intent lookup
     * entirely, and lint's apply warning is suppressed for the commit.
     */
    @SuppressLint("ApplySharedPref")
    private void markAmaranthGuideShown() {
        if (ZalviTiaClientManager.getInstance().isCorporate() && preferences.getBoolean("KEY_SHOW_START_AMARANTH_GUIDE", true)) {
            Intent intent = this.getIntent();
            if (intent != null && AppLinkPayloadManager.getInstance().isCallUri(intent.getData())) {
                preferences.edit().putBoolean("KEY_SHOW_START_AMARANTH_GUIDE", false).commit();
            }
        }
    }

    /**
     * Called from both onStart and onResume; the permission check keeps it from opening the
     * permission screen when everything is already granted.
     */
    private void requestPermissionIfNeeded() {
        if (!PermissionActivity.hasAllPermissions()) {
            startPermissionActivity();
        }
    }

    /**
     * Shown only when background data is disallowed. The dialog ignores outside touches and
     * cancel, so the user must pick a button; done opens the system setting and then dismisses the
     * dialog.
     */
    private void showBackgroundRestrictionDialog() {
        if (!restrictBackgroundManager.isBackgroundDataAllowed()) {
            AlertDialogHelper dialog = new AlertDialogHelper(this);
            dialog.setMessageRes(R.string.restrict_background_msg);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            dialog.addButtonByResId(R.string.common_dialog_cancel, null);
            dialog.addButtonByResId(R.string.common_dialog_done, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    restrictBackgroundManager.openBackgroundDataSettings();
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    /**
     * The listener is added before startSync so that state changes raised by the sync reach the
     * tab alert.
     */
    private void initContactData() {
        SeoroContactDB.getInstance().addSyncStateListener(contactDbListener);
        ContactDbManager.getInstance().startSync();
    }

    /**
     * Reads the UNKNOWN_NUMBERLIST extra and offers an invite. One number shares the invite text
     * to that number, and two or more send it by SMS to the whole list. A null or empty list, or a
     * single blank number, shows nothing; a list of three numbers takes the second branch.
     */
    private void handleUnknownNumbers(Intent startIntent) {
        Bundle extras = startIntent.getExtras();

        if (extras != null) {
            ArrayList<String> unknownNumbers = extras.getStringArrayList("UNKNOWN_NUMBERLIST");
            if (unknownNumbers != null && unknownNumbers.size() == 1) {
                String number = unknownNumbers.get(0);
                if (number == null || number.trim().isEmpty())
                    return;
                showInviteDialog(R.string.start_outgoing_call_zalvitia_user_check, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String msg = getResources().getString(R.string.group_contact_invite_msg);
                        AndroidUtils.shareText(MainActivity.this, number, msg);
                    }
                });
            } else if (unknownNumbers != null && unknownNumbers.size() > 1) {
                showInviteDialog(R.string.start_outgoing_call_zalvitia_users_check, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String msg = getResources().getString(R.string.group_contact_invite_msg);
                        AndroidUtils.sendSms(MainActivity.this, unknownNumbers, msg);
                    }
                });
            }
        }
    }

    /**
     * Builds the intent through createStartIntent and merges any one-time extras before starting,
     * such as the extras read later like UNKNOWN_NUMBERLIST or KEY_START_AT_HOME_FRAGMENT; a null
     * bundle starts with no extras.
     */
    public static void start(Activity activity, Bundle oneTimeBundle) {
        Intent intent = createStartIntent(activity);
        TrtcLog.debug(TAG, "activity: " + activity + ", oneTimeBundle: " + oneTimeBundle + ", intent: " + intent);
        if (oneTimeBundle != null) {
            intent.putExtras(oneTimeBundle);
        }
        activity.startActivity(intent);
    }

    /**
     * Copies the caller's intent data URI so that a link which reached the caller is handled here
     * by AppLinkStarter. The flags start the activity in a task with no transition and without the
     * caller's onUserLeaveHint callback.
     */
    public static Intent createStartIntent(Activity activity) {
        Intent intent = new Intent(activity, MainActivity.class);
        if (activity.getIntent() != null) {
            intent.setData(activity.getIntent().getData());
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        return intent;
    }

    /**
     * The mandatory and optional states each show their own update dialog, and any other state
     * shows none. The badge follows isUpdateAvailable rather than the state, and it is skipped
     * when the badge view is null.
     */
    private void onUpdateStateChanged(VersionChecker.UpdateState state) {
        TrtcLog.info(TAG, "" + state);
        if (state == VersionChecker.UpdateState.MANDATORY) {
            VersionChecker.getInstance().showRequiredUpdateDialog(this);
        } else if (state == VersionChecker.UpdateState.OPTIONAL) {
            VersionChecker.getInstance().showOptionalUpdateDialog(this);
        }
        if (updateAlert != null) {
            updateAlert.setVisibility(VersionChecker.getInstance().isUpdateAvailable() ? View.VISIBLE : View.GONE);
        }
    }


    /**
     * Recovers existing fragments, creates any that are missing, fills tabViews, shows the
     * starting tab and attaches the tab click handlers. It must run after setContentView because
     * it looks up the tab views.
     */
    private void initFragments() {
        // After recreation the fragment manager already holds the old fragments; matching them by
        // simple class name makes the fields point at the instances the manager restored.
        if (isAlreadyCreated()) {
            List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
            for (Fragment fragment : fragmentList) {
                if (fragment.getClass().getSimpleName().equals(HomeFragment.class.getSimpleName())) {
                    homeFragment = (HomeFragment) fragment;
                }
                if (fragment.getClass().getSimpleName().equals(FriendFragment.class.getSimpleName())) {
                    friendFragment = (FriendFragment) fragment;
                }
                if (fragment.getClass().getSimpleName().equals(HistoryFragment.class.getSimpleName())) {
                    historyFragment = (HistoryFragment) fragment;
                }
                if (fragment.getClass().getSimpleName().equals(GroupCallSettingsFragment.class.getSimpleName())) {
                    groupCallSettingsFragment = (GroupCallSettingsFragment) fragment;
                }
            }
        }
        if (homeFragment == null) {
            homeFragment = new HomeFragment();
        }
        if (friendFragment == null) {
            friendFragment = new FriendFragment();
            // Only a newly created friend fragment gets FRIEND mode; a recovered one is used as
            // restored.
            friendFragment.setMode(FriendFragmentPresenter.Mode.FRIEND);
        }
        if (historyFragment == null) {
            historyFragment = new HistoryFragment();
        }
        if (groupCallSettingsFragment == null) {
            groupCallSettingsFragment = new GroupCallSettingsFragment();
        }
        Bundle extras = null;
        boolean startAtHomeFragment = false;
        Intent intent = getIntent();
        if (intent != null) { extras = intent.getExtras(); }
        if (extras != null) {
            startAtHomeFragment = extras.getBoolean("KEY_START_AT_HOME_FRAGMENT", false);
        }
        tabViews.add(findViewById(R.id.btnMainTabHome));
        tabViews.add(findViewById(R.id.btnMainTabContactList));
        tabViews.add(findViewById(R.id.btnMainTabHistory));
        tabViews.add(findViewById(R.id.btnMainTabSettings));
        // Start tab priority: the KEY_START_AT_HOME_FRAGMENT extra wins, then a restored
        // currentTabIndex, then home by default. For example, with no extra and a saved index of
        // 2, history is chosen.
        if (startAtHomeFragment) {
            showFragment(homeFragment);
            tabViews.get(0).setSelected(true);
        } else if (currentTabIndex != -1) {
            // currentMainFragment is set before showFragment runs, so the equality check there
            // returns at once and no replace transaction is committed for the restored tab.
            switch (currentTabIndex) {
                case 0:
                    currentMainFragment = homeFragment; break;
                case 1:
                    currentMainFragment = friendFragment; break;
                case 2:
                    currentMainFragment = historyFragment; break;
                case 3:
                    currentMainFragment = groupCallSettingsFragment; break;
                default:
                    currentMainFragment = homeFragment; break;
            }
            showFragment(currentMainFragment);
            tabViews.get(currentTabIndex).setSelected(true);
        } else {
            showFragment(homeFragment);
            tabViews.get(0).setSelected(true);
        }

        // Each handler sets currentTabIndex first, so a later onSaveInstanceState stores the new
        // tab, and then it highlights the tab and swaps the fragment.
        tabViews.get(0).setOnClickListener(new OnClickNoDuplicateListener() {
            @Override
            public void onSingleClick(View v) {
                selectHomeTab();
            }
        });
        tabViews.get(1).setOnClickListener(new OnClickNoDuplicateListener() {
            @Override
            public void onSingleClick(View v) {
                currentTabIndex = 1;
                highlightTab(currentTabIndex);
                showFragment(friendFragment);
            }
        });
        tabViews.get(2).setOnClickListener(new OnClickNoDuplicateListener() {
            @Override
            public void onSingleClick(View v) {
                selectHistoryTab();
            }
        });
        tabViews.get(3).setOnClickListener(new OnClickNoDuplicateListener() {
            @Override
            public void onSingleClick(View v) {
                currentTabIndex = 3;
                highlightTab(currentTabIndex);
                showFragment(groupCallSettingsFragment);
            }
        });
    }

    /**
     * Reflects the last lifecycle write to the static flag: true after onCreate, false after
     * onDestroy.
     */
    public static boolean isActivated() {
        TrtcLog.debug(TAG, "isActivated: " + activated);
        return activated;
    }

    /**
     * Selects exactly the view at position and clears the rest; a position outside 0 to 3 clears
     * every tab.
     */
    private void highlightTab(int position) {
        for (int i = 0; i < tabViews.size(); i++) {
            tabViews.get(i).setSelected(i == position);
        }
    }

    /**
     * Replaces the container's contents with the given fragment and skips the transaction when
     * that fragment is already current, so tapping the same tab again does nothing. commit
     * schedules the replace instead of running it at once.
     */
    private void showFragment(BaseFragment fragment) {
        if (currentMainFragment == fragment) {
            return;
        }
        currentMainFragment = fragment;

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.layoutMainFragment, fragment);
        fragmentTransaction.commit();
    }

    /**
     * Public so other code can jump back to home; onBackPressed also uses it as its fallback.
     */
    public void selectHomeTab() {
        currentTabIndex = 0;
        highlightTab(currentTabIndex);
        showFragment(homeFragment);
    }

    private void selectHistoryTab() {
        currentTabIndex = 2;
        highlightTab(currentTabIndex);
        showFragment(historyFragment);
    }

    /**
     * Forwards a result to whichever tab fragment is shown at the moment.
     */
    @Override
    public void onFragmentResult(Object result) {
        TrtcLog.debug(TAG, "currentMainFragment: " + currentMainFragment);
        currentMainFragment.onHostResult(result);
    }

    /**
     * Reads the saved tab index for initFragments to reopen, using -1 when the key is absent.
     */
    @Override
    protected void restoreState(Bundle savedInstanceState) {
        super.restoreState(savedInstanceState);

        currentTabIndex = savedInstanceState.getInt(SAVE_INSTANCE_KEY_CURRENT_MAIN_FRAGMENT, -1);
    }

    @Override
    public void onBackPressed() {
        // Back pops one back-stack entry when any exist or when home is already shown; from
        // another tab with an empty stack it returns to home instead. For example, on history with
        // no back stack the first press shows home and the second press reaches popFragment.
        if (getBackStackCount() > 0 || currentMainFragment == homeFragment) {
            super.popFragment(1, true);
        } else {
            selectHomeTab();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TrtcLog.debug(TAG, "onCreate() " + this);

        handleUnknownNumbers(getIntent());

        // Preferences must be ready before markAmaranthGuideShown reads them below.
        preferences = getSharedPreferences(TAG, Context.MODE_PRIVATE);

        activated = true;

        AndroidUtils.doNothing(this);

        AndroidUtils.setStatusBarColor(getWindow(), getResources().getColor(R.color.call_bg_color));
        // The views looked up below and in initFragments need this layout to be set first.
        setContentView(R.layout.main_activity);
        TLifecycleObserver.getInstance().markStarted();

        // When this is true, the home tab label uses the alternate string.
        if (NuguManager.getInstance().isNuguDevice() == true) {
            TextView textViewTabName = (TextView) findViewById(R.id.textViewHomeTab);
            textViewTabName.setText(R.string.main_tabs_item_1_for_nemo);
        }

        settingTabAlert = findViewById(R.id.imageViewSettingTabAlert);
        updateAlert = findViewById(R.id.imageViewUpdateAlert);

        restrictBackgroundManager = new DataSaverHelper(this);

        markAmaranthGuideShown();

        initFragments();

        initContactData();

        // Registers for updates and then applies the current state once, so the dialogs and badge
        // reflect it without waiting for a change.
        VersionChecker.getInstance().addListener(updateStateListener);
        onUpdateStateChanged(VersionChecker.getInstance().getState());

        // Either requests a push token or starts the group session handler, never both;
        // refreshState runs in either case.
        if( AndroidUtils.isNotNuguActive() ) {
            RegisterPushTokenManager registerPushTokenManager = new RegisterPushTokenManager();
            registerPushTokenManager.requestPushToken(this);
        }else{
            GroupSessionHandler.getInstance().start();
        }
        new AppLinkStarter().handleIntent(this, getIntent());
        GroupSessionHandler.getInstance().refreshState();
    }

    @Override
    public void onDestroy() {
        TrtcLog.debug(TAG, "onDestroy() " + this);

        // Both listeners are removed before super.onDestroy, matching their registration in
        // onCreate.
        activated = false;

        VersionChecker.getInstance().removeListener(updateStateListener);
        SeoroContactDB.getInstance().removeSyncStateListener(contactDbListener);

        super.onDestroy();
    }

    /**
     * A reused instance receives new launches here, so unknown numbers and app links are handled
     * again. getIntent still returns the first intent because setIntent is not called.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        TrtcLog.debug(TAG, "" + intent);

        handleUnknownNumbers(intent);

        new AppLinkStarter().handleIntent(this, intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        TrtcLog.debug(TAG, "onResume() cid " + TidInfoManager.getInstance().getCid());

        requestPermissionIfNeeded();

        showBackgroundRestrictionDialog();

        onResumeHook();

        handleGroupSession();

        ContactDbManager.getInstance().clearDatabase();

        // A pcid is fetched only when the stored one is null or empty, and null is passed as the
        // callback.
        if (TextUtils.isEmpty(PcidManager.getInstance().getPcid())) {
            PcidManager.getInstance().fetchPcid(null);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stores the tab index that restoreState reads back; it is still -1 if no tab was ever
        // clicked or restored.
        outState.putInt(SAVE_INSTANCE_KEY_CURRENT_MAIN_FRAGMENT, currentTabIndex);
    }

    @Override
    protected void onStart() {
        super.onStart();
        TrtcLog.debug(TAG, "onStart()");
        requestPermissionIfNeeded();
    }

    /**
     * Creates a new dialog only when none exists or the previous one is no longer showing, so a
     * request made while one is open is dropped. The done button has no listener, and the invite
     * button runs the given action.
     */
    private void showInviteDialog(int resId, View.OnClickListener listener) {
        if (inviteDialog == null || inviteDialog.isShowing() == false) {
            inviteDialog = new AlertDialogHelper(this);
            inviteDialog.setMessageRes(resId);
            inviteDialog.addButtonByResId(R.string.common_dialog_done, null);
            inviteDialog.addButtonByResId(R.string.do_invite, listener);
            inviteDialog.show();
        }
    }

    /**
     * API 29 callback fired when this activity gains or loses the top resumed position; only
     * gaining it starts the camera, and losing it leaves the camera untouched.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.Q)
    public void onTopResumedActivityChanged(boolean isTopResumedActivity) {
        super.onTopResumedActivityChanged(isTopResumedActivity);

        TrtcLog.debug(TAG, "isTopResumedActivity " +  isTopResumedActivity);

        if (isTopResumedActivity) {
            CameraHandler.getInstance().startCamera(false);
        }

    }
}
