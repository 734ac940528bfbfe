/*
 * Checks the server for a newer app release and turns the answer into one shared update state that
 * UI code observes and acts on. checkForUpdate decides whether to query, checkLatestVersion sends
 * the request and its callback compares version strings through Version, and setState records the
 * result and notifies registered listeners on the main thread. The two dialog methods send the
 * user to the store and end the current group session when they accept.
 */
package com.skt.prod.together.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.skt.prod.together.R;
import com.skt.prod.together.activity.view.AlertDialogHelper;
import com.skt.prod.together.application.TRTCGroupApplication;
import com.skt.prod.together.group.GroupSessionHandler;
import com.skt.prod.together.nugu.NuguManager;
import com.skt.prod.together.service.ApiManager;
import com.skt.prod.together.service.AuthManager;
import com.skt.prod.together.service.TServiceCallback;
import com.skt.prod.together.service.api.AppVersionResponse;
import com.skt.prod.together.service.api.GetLatestVersionRequest;
import com.skt.trtc.TrtcLog;
import com.skt.trtc.session.GroupSession;
import com.skt.trtc.utils.CommonUtils;
import com.skt.trtc.utils.ThreadUtils2;

import java.util.ArrayList;

public class VersionChecker {
    private static class VersionCheckerHolder {
        static VersionChecker instance = new VersionChecker();
    }

    /**
     * Dotted version string split into up to four integer parts; parseStart and dotIndex carry the
     * parse position between the parseNextPart calls, so those calls must run in field order.
     */
    private static class Version {
        String versionText;
        int    major;
        int    minor;
        int    patch;
        int    build;

        int parseStart;
        int dotIndex;

        Version(String version) {
            versionText = version;

            major = parseNextPart();
            minor = parseNextPart();
            patch = parseNextPart();
            build = parseNextPart();
        }

        private int parseNextPart() {
            if (dotIndex > 0) {
                parseStart = dotIndex + 1;
            }

            dotIndex = versionText.indexOf('.', parseStart);
            return dotIndex > 0 ? Integer.parseInt(versionText.substring(parseStart, dotIndex)) :
                                  Integer.parseInt(versionText.substring(parseStart));
        }

        /**
         * Compares part by part from major down to build; the first differing part decides, and
         * fully equal versions are not newer.
         */
        boolean isNewerThan(Version other) {
            if (major > other.major) {
                return true;
            } else if (major < other.major) {
                return false;
            } else if (minor > other.minor) {
                return true;
            } else if (minor < other.minor) {
                return false;
            } else if (patch > other.patch) {
                return true;
            } else if (patch < other.patch) {
                return false;
            } else {
                return build > other.build;
            }
        }
    }

    public enum UpdateState {
        NONE,
        OPTIONAL,
        MANDATORY,
        FAILED
    }

    /**
     * Starts at NONE, so listeners hear nothing until a check produces a different state.
     */
    private UpdateState state = UpdateState.NONE;

    /**
     * Added to on the main thread and iterated there during notification.
     */
    private final ArrayList<StateListener> listeners = new ArrayList<>();

    private Context getContext() {
        return TRTCGroupApplication.getInstance2();
    }

    public static VersionChecker getInstance() {
        return VersionCheckerHolder.instance;
    }

    private void checkLatestVersion() {
    	TrtcLog.debug("VersionChecker", "");
        GetLatestVersionRequest request = new GetLatestVersionRequest();
        request.header.appUid = AuthManager.getInstance().getAppUid();
        AuthManager.getInstance().fillDeviceInfo(request);

        // The same hard-coded version is compared against the server's answer in handleSuccess, so
        // both strings must change together.
        request.body.currentVersion = "1.5.3.19";
        // Device type: 0 phone, 2 tablet, 3 NUGU device
        request.body.deviceType = 0;
        if (!AndroidUtils.isPhone()) {
            request.body.deviceType = NuguManager.getInstance().isNuguDevice() ? 3 : 2;
        }

        ApiManager.getInstance().getApi().getLatestVersion(request).enqueue(new TServiceCallback<AppVersionResponse>() {
            @Override
            public void handleError(retrofit2.Call<AppVersionResponse> call, int errorResponseResId) {
            	TrtcLog.error("VersionChecker", "getLatestVersion ERROR");
                setState(UpdateState.FAILED);
            }

            @Override
            public void handleSuccess(retrofit2.Call<AppVersionResponse> call, retrofit2.Response<AppVersionResponse> response) {
                // A non-zero retCode or missing body counts as failure. Only mandatory == 1 forces
                // the update; any other value with a newer version gives OPTIONAL, and an equal or
                // older server version gives NONE.
                if (response.body().header.retCode == 0 && response.body().body != null) {
                    try {
                        final int mandatory = response.body().body.mandatory;
                        final String latestVersion = response.body().body.version;
                        final String currentVersion = "1.5.3.19";
                        if (new Version(latestVersion).isNewerThan(new Version(currentVersion))) {
                            TrtcLog.info("VersionChecker", "New version found " + latestVersion + ", mandatory: " + mandatory);

                            setState(mandatory == 1 ? UpdateState.MANDATORY : UpdateState.OPTIONAL);

                        } else {
                            setState(UpdateState.NONE);
                        }
                    } catch (NumberFormatException | StringIndexOutOfBoundsException e) {
                        TrtcLog.error("VersionChecker", "getLatestVersion ERROR: " + e.toString());
                        setState(UpdateState.FAILED);
                    }
                } else {
                    TrtcLog.error("VersionChecker", "getLatestVersion ERROR");
                    setState(UpdateState.FAILED);
                }
            }
        });
    }

    /**
     * Repeating the current state is ignored, so listeners hear only changes. The runnable reads
     * the field when it runs rather than the argument, so if the state changes twice before the
     * main thread runs, both notifications report the latest state.
     */
    private void setState(UpdateState state) {
        TrtcLog.debug("VersionChecker", "state: " + state);
        if (this.state == state) {
        	return;
        }

        this.state = state;

        ThreadUtils2.runOnMainThread(new Runnable() {
			@Override
			public void run() {
		        for (StateListener l : listeners) {
		            l.onStateChanged(VersionChecker.this.state);
		        }
			}
		});
    }

    public void addListener(StateListener listener) {
        ThreadUtils2.checkMainThread();

        TrtcLog.debug("VersionChecker", "listener: " + listener);
        if (!listeners.contains(listener)) {
            listeners.add(listener);
            CommonUtils.checkListLeak(listeners);
        }
    }

    /**
     * NUGU devices never query the server and report no update. A FAILED state bypasses the
     * throttle so the next call retries at once; otherwise the previous result stands while the
     * throttle key holds.
     */
    public void checkForUpdate() {
        if (NuguManager.getInstance().isNuguDevice()) {
            setState(UpdateState.NONE);
            return;
        }

        if (state != UpdateState.FAILED && CommonUtils.throttleKey("checkUpdate", 3600000L)) {    // Cache state for 1 hours
            return;
        }

        TrtcLog.debug("VersionChecker", "last updateState: " + state);
        checkLatestVersion();
    }

    public UpdateState getState() {
        return state;
    }

    public boolean isUpdateAvailable() {
        return state == UpdateState.OPTIONAL || state == UpdateState.MANDATORY;
    }

    public void removeListener(StateListener listener) {
        listeners.remove(listener);
    }

    /**
     * Cancelling and outside taps are disabled and auto-dismiss is off; the single button opens
     * the store for this package and ends the session with NEED_UPDATE.
     */
    public void showRequiredUpdateDialog(Activity activity) {
        if (activity == null) {
            return;
        }

        AlertDialogHelper dialog = new AlertDialogHelper(activity);
        dialog.setMessageRes(R.string.check_version_dlg_msg_need_update);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setAutoDismiss(false);
        dialog.addButtonByResId(R.string.check_version_dlg_btn_need_update, new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                AndroidUtils.openStoreForPackage(getContext(), getContext().getPackageName());
                GroupSessionHandler.getInstance().releaseSession(GroupSession.CallEndReason.NEED_UPDATE, false);
            }
        });
        dialog.show();
    }

    /**
     * Throttled to one showing per 86400000 ms, a day, checked before the activity; the later
     * button has no listener.
     */
    public void showOptionalUpdateDialog(Activity activity) {
        if (CommonUtils.throttleKey("showOptionalDialog", 86400000L)) {
            return;
        }

        if (activity == null) {
            return;
        }

        AlertDialogHelper dialog = new AlertDialogHelper(activity);
        dialog.setTitleRes(R.string.notify_update);
        dialog.setMessageRes(R.string.check_version_dlg_msg_need_update_optional);
        dialog.setCanceledOnTouchOutside(false);
        dialog.addButtonByResId(R.string.later, null);
        dialog.addButtonByResId(R.string.update, new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                AndroidUtils.openStoreForPackage(getContext(), getContext().getPackageName());
                GroupSessionHandler.getInstance().releaseSession(GroupSession.CallEndReason.NEED_UPDATE, false);
            }
        });
        dialog.show();
    }

    public interface StateListener {
        void onStateChanged(UpdateState state);
    }
}
