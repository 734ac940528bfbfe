/*
 * Static helpers for the app's Android UI and system plumbing: device-class checks, date and time
 * formatting, store, link, share and SMS intents, dialogs, toasts, soft-keyboard control, screen
 * metrics and URL-safe Base64. Most methods stand alone. The main chain is error reporting.
 * showFatalError calls showErrorDialog. That falls back to showFatalErrorMessage and
 * showFatalErrorAndExit when there is no context, the message id is 0 or the dialog window token
 * is invalid, and that path ends in a toast and a process kill on the main thread. Every toast
 * passes through showLongToast or showShortToast, which consult CommonUtils.throttleKey before
 * showToast. Helpers without a Context argument use TRTCGroupApplication.getInstance2() instead.
 */
package com.skt.prod.together.utils;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import app.base.activity.BaseFragmentActivity;
import com.skt.prod.together.R;
import com.skt.prod.together.activity.view.AlertDialogHelper;
import com.skt.prod.together.activity.view.WebViewFragment;
import com.skt.prod.together.application.StartStateManager;
import com.skt.prod.together.application.TRTCGroupApplication;
import com.skt.prod.together.group.ContactNameResolver;
import com.skt.prod.together.nugu.NuguManager;
import com.skt.trtc.EngineFactory;
import com.skt.trtc.TrtcLog;
import com.skt.trtc.session.Participant;
import com.skt.trtc.utils.CommonUtils;
import com.skt.trtc.utils.ThreadUtils2;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Deprecation warnings are suppressed for the whole class because it calls deprecated platform
 * APIs such as getInstallerPackageName, setSystemUiVisibility and Toast.getView.
 */
@SuppressWarnings("deprecation")
public class AndroidUtils {

    /**
     * True when Build.MODEL starts with "SM-F". isTablet checks this before screen size and
     * reports these models as phones.
     */
    public static boolean isSamsungFold() {
        return android.os.Build.MODEL.startsWith("SM-F");
    }

    public static boolean isSamsungG99Model() {
        return android.os.Build.MODEL.startsWith("SM-G996") ||
                android.os.Build.MODEL.startsWith("SM-G991");
    }

    static {
        long maxMemoryMb = Runtime.getRuntime().maxMemory() / 1024 / 1024;
    }

    /**
     * Compares day-of-year and year in the default time zone. Two instants one minute apart across
     * midnight give false, and the same day-of-year in different years also gives false.
     */
    public static boolean isSameDay(long dateA, long dateB) {
        Calendar calDateA = Calendar.getInstance();
        Calendar calDateB = Calendar.getInstance();

        calDateA.setTime(new Date(dateA));
        calDateB.setTime(new Date(dateB));

        return calDateA.get(Calendar.DAY_OF_YEAR) == calDateB.get(Calendar.DAY_OF_YEAR) &&
                calDateA.get(Calendar.YEAR) == calDateB.get(Calendar.YEAR);
    }

    /**
     * Compares only hour and minute and ignores the date, so 09:05 on one day and 09:05 on any
     * other day return true.
     */
    public static boolean isSameHourMinute(long dateA, long dateB) {
        Calendar calDateA = Calendar.getInstance();
        Calendar calDateB = Calendar.getInstance();

        calDateA.setTime(new Date(dateA));
        calDateB.setTime(new Date(dateB));

        return calDateA.get(Calendar.HOUR_OF_DAY) == calDateB.get(Calendar.HOUR_OF_DAY) &&
                calDateA.get(Calendar.MINUTE) == calDateB.get(Calendar.MINUTE);
    }

    /**
     * The checks run in a fixed order. A Nugu device is always a tablet. The listed model prefixes
     * are always phones. Next comes the screen size class, and last the R.bool.isTable resource.
     */
    public static boolean isTablet() {
        Context context = TRTCGroupApplication.getInstance2();
        if (NuguManager.getInstance().isNuguDevice()) return true;
        if (isSamsungFold() || isSamsungG99Model()) return false;

        int screenLayout = context.getResources().getConfiguration().screenLayout;
        // The mask extracts the size class. Of the platform constants, only
        // SCREENLAYOUT_SIZE_XLARGE is greater than LARGE, so only extra-large screens return true
        // here.
        if ((screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE) {
            return true;
        }

        return context.getResources().getBoolean(R.bool.isTable);
    }

    public static boolean isPhone() {
        return !isTablet();
    }

    public static void openStoreForPackage(Context context, String packageName) {
        if (context == null) {
            return;
        }

        Uri marketUri = null;
        try {
            String installerPackageName = context.getPackageManager().getInstallerPackageName(packageName);
            TrtcLog.debug("AndroidUtils", "installerPackageName: " + installerPackageName);

            if (installerPackageName != null) {
                String lowerPackage = installerPackageName.toLowerCase();
                if (lowerPackage.contains("onestore") ||
                        lowerPackage.contains("appstore") ||
                        lowerPackage.contains("skt.skaf") ||
                        lowerPackage.contains("kt.olleh")
                ) {
                    marketUri = Uri.parse("onestore://common/product/0000748864");
                }
            }

            if (marketUri == null) {
                marketUri = Uri.parse("market://details?id=" + packageName);
            }

            // startViewIntent adds FLAG_ACTIVITY_NEW_TASK, so a non-Activity context can launch
            // the store.
            startViewIntent(context, marketUri);
        } catch (ActivityNotFoundException ex) {
            // Google Play 스토어가 설치되어 있지 않은 경우
            startViewIntent(context, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
        }
    }

    /**
     * The URL opens inside the app as a WebViewFragment when NuguManager reports a Nugu device or
     * when no installed activity resolves the VIEW intent. Otherwise it goes to the external
     * handler. The title is used only by the in-app fragment.
     */
    public static void openLink(FragmentActivity context, String title, String url) {
        if (context == null) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));

        if (NuguManager.getInstance().isNuguDevice() || intent.resolveActivity(context.getPackageManager()) == null) {
            WebViewFragment fragment = new WebViewFragment();
            fragment.setTitle(title);
            fragment.setUrl(url);

            BaseFragmentActivity.addStatic(context, fragment);
        } else {
            context.startActivity(intent);
        }
    }

    public static void shareText(Context context, String receiver, String message) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        intent.putExtra(Intent.EXTRA_TEXT, message);

        // A null receiver means no "address" extra is set, so the user picks the recipient in the
        // target app.
        if (receiver != null) {
            // '+'나 '#'같은 유효한 문자들은 유지된다. 한자같은 이상한 문자열은 인코딩된다.
            intent.putExtra("address", Uri.encode(receiver, "+#"));
        }

        intent.setType("text/plain");

        Intent simply = Intent.createChooser(intent, null);
        simply.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);

        // The send intent is started only when some activity resolves it. Otherwise the call does
        // nothing.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }

    /**
     * Joins receivers with ';' into one smsto: URI, so a list holding "111" and "222" gives
     * "smsto:111;222". An empty list gives a bare "smsto:". As with shareText, the intent starts
     * only if it resolves.
     */
    public static void sendSms(Context context, ArrayList<String> receivers, String message) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < receivers.size(); i++) {
            sb.append(receivers.get(i));
            if (i < receivers.size() - 1) {
                sb.append(";");
            }
        }

        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + sb.toString()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        intent.putExtra(Intent.EXTRA_TEXT, message);

        Intent simply = Intent.createChooser(intent, null);
        simply.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);

        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }

    /**
     * Maps call result codes to icons: 1 is received, 2 is sent, 3 is missed and 5 is rejected.
     * Every other value, including 0 and 4, shows the failure icon.
     */
    public static void setCallHistoryIcon(int callResult, ImageView iconView) {
        switch (callResult) {
            case 2: {
                iconView.setImageResource(R.drawable.icon_groupcall_history_list_sent_arrow);
                break;
            }
            case 3: {
                iconView.setImageResource(R.drawable.icon_groupcall_history_list_missed_arrow);
                break;
            }
            case 5: {
                iconView.setImageResource(R.drawable.icon_groupcall_history_list_sent_arrow_red_reject);
                break;
            }
            case 1: {
                iconView.setImageResource(R.drawable.icon_groupcall_history_list_receive_arrow);
                break;
            }
            default: {
                iconView.setImageResource(R.drawable.icon_groupcall_history_list_fail);
            }
        }
    }

    public static void setSpeakerphoneOn(Context context, boolean on) {
        TrtcLog.debug("AndroidUtils", "on: " + on);
        // getSystemService can return null, so the speakerphone change is skipped when there is no
        // AudioManager.
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.setSpeakerphoneOn(on);
        }
    }

    public static void setStatusBarColor(Window window, int color) {
        View view = window.getDecorView();

        // Below Lollipop, setStatusBarColor does not exist, so nothing changes there. On M and
        // above the icon contrast is also adjusted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // If we have a light status bar color
            // Add SYSTEM_UI_FLAG_LIGHT_STATUS_BAR to set the dark (readable) icons on light-colored bar
            if (!isDarkColor(color)) {
                // setSystemUiVisibility replaces the whole flag set with only this flag. A dark
                // color leaves the existing flags untouched.
                view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }

            window.setStatusBarColor(color);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(color);
        }
    }

    public static void doNothing(Activity activity) {
    }

    /**
     * Non-cancelable dialog that can only be left through its single button. That button resets
     * StartStateManager with false.
     */
    public static void showInactiveDialog(final Activity activity) {
        if (activity == null) {
            return;
        }

        final AlertDialogHelper dialog = new AlertDialogHelper(activity);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setTitleText(activity.getString(R.string.unused_more_than_1year) + ' ' + activity.getString(R.string.currently_dormant));
        dialog.setMessageText(activity.getString(R.string.inactive_popup_msg_for_tablet));
        dialog.addButtonByResId(R.string.common_dialog_done, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StartStateManager.getInstance().reset(false);
            }
        });

        dialog.show();
    }

    /**
     * Shows the keyboard for a view after a 50 ms delay. When the delayed task runs, it needs the
     * view to be focusable in touch mode, to accept requestFocus, and to be the input method's
     * active view. The first check that fails logs and stops.
     */
    public static void showSoftInput(final Context context, final View view) {
        if (context == null || view == null) {
            return;
        }

        TrtcLog.debug("AndroidUtils", "view: " + view);
        InputMethodManager im = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean isFocusable = view.isFocusable() && view.isFocusableInTouchMode();
                if (!isFocusable) {
                    TrtcLog.warning("AndroidUtils", "showInputMethod view " + view + " is not focusable");
                    return;
                }

                boolean succeedRequestFocus = view.requestFocus();
                if (!succeedRequestFocus) {
                    TrtcLog.warning("AndroidUtils", "showInputMethod requestFocus failed");
                    return;
                }

                // showSoftInput works only for the view the input method is currently serving.
                // isActive checks that after the focus request above.
                boolean isActive = im.isActive(view);
                if (!isActive) {
                    TrtcLog.debug("AndroidUtils", "showInputMethod view is not active");
                    return;
                }

                // The ResultReceiver has no Handler, so onReceiveResult is not posted to the main
                // thread. It only logs any result other than RESULT_SHOWN.
                boolean res = im.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT, new ResultReceiver(null) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        if (resultCode != InputMethodManager.RESULT_SHOWN) {
                            TrtcLog.warning("AndroidUtils", "showInputMethod failed. resultCode: " + resultCode + ", resultData: " + resultData);
                        }
                    }
                });

                if (!res) {
                    TrtcLog.warning("AndroidUtils", "showInputMethod showSoftInput failed");
                }
            }
        }, 50);
    }

    /**
     * A null context or a msgId of 0 skips the dialog and goes straight to showFatalErrorMessage,
     * which kills the process even when exitProcess is false. With a dialog, the done button kills
     * the process if exitProcess is true and otherwise dismisses.
     */
    public static void showErrorDialog(final Context context, int msgId, final boolean exitProcess) {
        if (context == null || msgId == 0) {
            showFatalErrorMessage(msgId);
            return;
        }

        try {
            final AlertDialogHelper dialog = new AlertDialogHelper(context);
            dialog.setMessageRes(msgId);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.addButtonByResId(R.string.common_dialog_done, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (exitProcess) {
                        android.os.Process.killProcess(android.os.Process.myPid());
                    } else {
                        dialog.dismiss();
                    }
                }
            });

            dialog.show();
        } catch (WindowManager.BadTokenException e) {
            TrtcLog.error("AndroidUtils", e.toString());
            showFatalErrorMessage(msgId);
        }
    }

    /**
     * Logs and then shows the error dialog with exitProcess set, so confirming it ends the
     * process.
     */
    public static void showFatalError(final Context context, int msgId) {
        TrtcLog.error("AndroidUtils", "context: " + context + ", msgId: " + msgId);

        showErrorDialog(context, msgId, true);
    }

    /**
     * Unlike the error and permission dialogs, this one stays cancelable. Its done button has no
     * listener of its own.
     */
    public static void showMessageDialog(final Context context, int msgId) {
        if (context == null) {
            return;
        }

        final AlertDialogHelper dialog = new AlertDialogHelper(context);
        dialog.setMessageText(context.getString(msgId));
        dialog.addButtonByResId(R.string.common_dialog_done, null);

        dialog.show();
    }

    /**
     * A permission denied with "don't ask again" can only be granted in the app's settings, which
     * the done button opens.
     */
    public static void showPermissionDeniedDialog(final Activity activity) {
        if (activity == null) {
            return;
        }

        final AlertDialogHelper dialog = new AlertDialogHelper(activity);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setMessageText(activity.getString(R.string.permission_required_for_service));
        dialog.addButtonByResId(R.string.common_dialog_cancel, null);
        dialog.addButtonByResId(R.string.common_dialog_done, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAppSettings(activity);
            }
        });

        dialog.show();
    }

    /**
     * Opens the system details screen for this app's own package. FLAG_ACTIVITY_NEW_TASK lets a
     * non-Activity context start it.
     */
    public static void openAppSettings(Context context) {
        if (context == null) {
            return;
        }

        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.fromParts("package", context.getPackageName(), null));
        context.startActivity(intent);
    }

    /**
     * Centers the message text when the toast exposes its default view. getView can return null,
     * and the toast is then shown unmodified.
     */
    private static void showToast(Context context, String msg, int duration) {
        if (context == null) {
            return;
        }

        Toast toast = Toast.makeText(context, msg, duration);
        View view = toast.getView();
        if (view != null) {
            TextView txtMsg = view.findViewById(android.R.id.message);
            if (txtMsg != null) {
                txtMsg.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            }
        }

        toast.show();
    }

    /**
     * A msgId of 0 passes an empty message, so the process is killed without a toast.
     */
    public static void showFatalErrorMessage(int msgId) {
        if (msgId == 0) {
            showFatalErrorAndExit("");
        } else {
            showFatalErrorAndExit(TRTCGroupApplication.getInstance2().getString(msgId));
        }
    }

    /**
     * Logs the message, then runs on the main thread: it shows a long toast for a non-empty
     * message and kills the process 1000 ms later, which leaves time for the toast to appear. If
     * showLongToast suppresses the toast as throttled, the kill still happens.
     */
    public static void showFatalErrorAndExit(final String msg) {
        TrtcLog.error("AndroidUtils", msg);

        // 프로세스를 강제 종료 시킨다.
        ThreadUtils2.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (msg != null && msg.length() > 0) {
                    AndroidUtils.showLongToast(TRTCGroupApplication.getInstance2(), msg);
                }

                ThreadUtils2.postToMainDelayed(new Runnable() {
                    @Override
                    public void run() {
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                }, 1000);
            }
        });
    }

    /**
     * Resolves the string resource and delegates. A null context returns before getString would be
     * called on it.
     */
    public static void showLongToastRes(Context context, int resId) {
        if (context == null) {
            return;
        }

        showLongToast(context, context.getString(resId));
    }

    public static void showLongToast(Context context, String msg) {
        // Uses the message text as the throttle key with a 3500 ms window. Whenever
        // CommonUtils.throttleKey returns true, the toast is not shown.
        if (CommonUtils.throttleKey(msg, 3500)) {
            return;
        }

        showToast(context, msg, Toast.LENGTH_LONG);
    }

    public static void showShortToastRes(Context context, int resId) {
        if (context == null) {
            return;
        }

        showShortToast(context, context.getString(resId));
    }

    public static void showShortToast(Context context, String msg) {
        // Same as showLongToast, but the throttle window is 2000 ms and the toast uses the short
        // duration.
        if (CommonUtils.throttleKey(msg, 2000)) {
            return;
        }

        showToast(context, msg, Toast.LENGTH_SHORT);
    }

    /**
     * The string is resolved when the posted task runs on the main thread, after delayMs, not when
     * it is scheduled.
     */
    public static void showToastDelayed(final Context target, final int msgRes, long delayMs) {
        if (target == null) {
            return;
        }

        ThreadUtils2.postToMainDelayed(new Runnable() {
            @Override
            public void run() {
                AndroidUtils.showShortToast(target, target.getString(msgRes));
            }
        }, delayMs);
    }

    public static String formatDateWithDay(long dateTime) {
        Date date = new Date(dateTime);
        // Pattern: four-digit year, two-digit month and day separated by dots, then the
        // abbreviated weekday name in the default locale.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd E", Locale.getDefault());

        return sdf.format(date);
    }

    /**
     * Sorts the list in place by display name using String.compareTo, which compares UTF-16 code
     * units and is case-sensitive. Each comparison asks ContactNameResolver for both names.
     */
    public static void sortParticipants(List<Participant> participants) {
        Collections.sort(participants, new Comparator<Participant>() {
            @Override
            public int compare(Participant p1, Participant p2) {
                return ContactNameResolver.getInstance().getDisplayName(p1).compareTo(
                        ContactNameResolver.getInstance().getDisplayName(p2));
            }
        });
    }

    /**
     * Splits the duration into whole hours, minutes and seconds, dropping milliseconds. For
     * example, 3,725,000 ms gives sec 3725, then min 62 and hour 1, and after the modulo min 2 and
     * sec 5, so the result is "01:02:05". Hours do not wrap at 24.
     */
    public static String formatDuration(long durationMillis) {
        int sec = (int) durationMillis / 1000;

        int min = sec / 60;
        int hour = min / 60;

        min %= 60;
        sec %= 60;

        return String.format(Locale.getDefault(), "%02d:%02d:%02d", hour, min, sec);
    }

    public static void startViewIntent(Context context, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static String formatTime(long timeMilli) {
        Date date = new Date(timeMilli);
        // Pattern "a h:mm" puts the AM/PM marker first and uses a 12-hour clock, so 14:05 formats
        // as "PM 2:05" in an English locale.
        SimpleDateFormat sdf = new SimpleDateFormat("a h:mm", Locale.getDefault());

        return sdf.format(date);
    }

    /**
     * Encodes the UTF-8 bytes with the URL-safe alphabet ('-' and '_' instead of '+' and '/'),
     * with no '=' padding and no line breaks. For example, "a" becomes "YQ". base64Decode uses the
     * same flags, so the two round-trip.
     */
    public static String base64Encode(final String target) {
        return Base64.encodeToString(target.getBytes(StandardCharsets.UTF_8), Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
    }

    public static String base64Decode(final String encoded) {
        final byte[] decodedBytes = Base64.decode(encoded, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
        return new String(decodedBytes, StandardCharsets.UTF_8);
    }

    public static boolean isNotNuguActive() {
        return !NuguManager.getInstance().isNuguDevice();
    }

    //데스크톱 모드 여부 체크
    public static boolean isDesktopMode(Context context) {
        // Reads two configuration fields by reflection. If they are missing, the caught exception
        // leaves the result false.
        Configuration configuration = context.getResources().getConfiguration();
        boolean DesktopModeEnabled = false;
        try {
            Class<?> configClass = configuration.getClass();
            if (configClass.getField("SEM_DESKTOP_MODE_ENABLED").getInt(configClass)
                            == configClass.getField("semDesktopModeEnabled").getInt(configuration)) {
                DesktopModeEnabled = true;
            }
        } catch (NoSuchFieldException | IllegalAccessException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        return DesktopModeEnabled;
    }

    /**
     * Sets or clears IME_FLAG_NO_EXTRACT_UI from the shorter screen side in dp. Above 600 dp the
     * flag is set, so the full-screen extract editor is not used. Otherwise the flag is cleared.
     * Both branches start from the options read before any change.
     */
    public static void fixImeOption(EditText addressEditText) {
        DisplayMetrics metrics = addressEditText.getResources().getDisplayMetrics();
        int shortDp = Math.min(metrics.widthPixels, metrics.heightPixels);
        float shortDpF = shortDp / metrics.density;
        TrtcLog.debug("AndroidUtils", "checkImeOption shortDp "+shortDpF);
        if(addressEditText!=null) {
            final int imeOptions = addressEditText.getImeOptions();
            addressEditText.setImeOptions(addressEditText.getImeOptions() | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            // Example: a 1200 px short side at density 2.0 is exactly 600 dp, which is not above
            // 600, so the flag is cleared.
            if(shortDpF > 600) {
                addressEditText.setImeOptions(imeOptions | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            } else {
                addressEditText.setImeOptions(imeOptions & ~EditorInfo.IME_FLAG_NO_EXTRACT_UI);
            }
        }
    }

    public static int dpToPx(float dp) {
        return dpToPx(TRTCGroupApplication.getInstance2(), dp);
    }

    /**
     * A null context yields 0. Otherwise the value is rounded to the nearest pixel, so 10 dp at
     * density 2.625 becomes 26.25 and then 26.
     */
    public static int dpToPx(Context context, float dp) {
        if (context == null) {
            return 0;
        }

        Resources r = context.getResources();
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
        return Math.round(px);
    }

    /**
     * The length filter caps input at 20 characters. The second filter rejects an entire inserted
     * chunk when any character in it is OTHER_SYMBOL or a SURROGATE half, which covers emoji made
     * of surrogate pairs. Returning "" drops the insertion, and returning null keeps it as typed.
     */
    public static InputFilter[] createNameInputFilters() {
        return new InputFilter[]{
                new InputFilter.LengthFilter(20),
                new InputFilter() {
                    @Override
                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                        for (int index = start; index < end; index++) {
                            int type = Character.getType(source.charAt(index));
                            if (type == Character.OTHER_SYMBOL || type == Character.SURROGATE) {
                                return "";
                            }
                        }

                        return null;
                    }
                },
        };
    }

    /**
     * participantCount includes the named person. A count of 3 appends " 외 2명", and a count of 1
     * or less returns the name unchanged. A null name becomes "".
     */
    public static String appendOthersCount(String name, int participantCount) {
        if (name == null) {
            name = "";
        }

        if (participantCount > 1) {
            name += " 외 " + (participantCount - 1) + "명";
        }

        return name;
    }

    public static boolean isChromeOs() {
        // Matches device names that either end in "_cheets" or start with "cheets_" followed by at
        // least one more character.
        return Build.DEVICE != null && Build.DEVICE.matches(".+_cheets|cheets_.+");
    }

    /**
     * Computes darkness as one minus the weighted brightness (0.299 R, 0.587 G, 0.114 B) over 255,
     * and calls the color dark at 0.5 or more. White gives 0 (light) and black gives 1 (dark).
     * Gray 128 gives about 0.498, so it counts as light.
     */
    public static boolean isDarkColor(int color) {
        double luminance = 1.0 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return !(luminance < 0.5);
    }

    public static boolean isBlank(String s) {
        // True for null, empty and whitespace-only strings.
        return TextUtils.isEmpty(s) || TextUtils.isEmpty(s.trim());
    }

    public static int getNavigationBarHeight(Context context) {
        Resources resources = context.getResources();
        // Looks up the framework dimension by name and returns 0 when it does not exist. The value
        // is the resource size, not whether a bar is currently shown.
        int resId = resources.getIdentifier("navigation_bar_height", "dimen", "android");

        return resId > 0 ? resources.getDimensionPixelSize(resId) : 0;
    }

    public static int getScreenHeight(Context context, boolean includeNavigationBar) {
        int screenHeight = context.getResources().getDisplayMetrics().heightPixels;

        // getBottomInset returns 0, so both branches give the same height.
        return includeNavigationBar ? screenHeight + getBottomInset(context) : screenHeight;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Returns the shorter side of the display in dp, whatever the orientation. For example, 1080
     * by 2340 px at density 3.0 gives 360.
     */
    public static int getScreenWidthDp(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int shortDp = Math.min(metrics.widthPixels, metrics.heightPixels);

        return (int) (shortDp / metrics.density);
    }

    public static int getBottomInset(Context context) {
        return 0;
    }

    public static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        int resId = resources.getIdentifier("status_bar_height", "dimen", "android");

        return resId > 0 ? resources.getDimensionPixelSize(resId) : 0;
    }

    public static String getAppVersion() {
        // Release builds return only the version string. Debug builds append a fixed timestamp
        // formatted as month, day, hour and minute in the default time zone.
        if (!EngineFactory.debugMode) {
            return "1.5.3.19";
        }

        return "1.5.3.19" + new SimpleDateFormat(" - MMdd - HHmm")
                .format(new Date(1654845139193L));
    }

    /**
     * Checked against the application context, so no Activity is needed.
     */
    public static boolean hasStoragePermission() {
        return ContextCompat.checkSelfPermission(TRTCGroupApplication.getInstance2(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static void hideKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }

        // With no focused view, an unattached new View is used, and its getWindowToken() is null.
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = new View(activity);
        }

        TrtcLog.debug("AndroidUtils", "view: " + view);

        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void hideInputMethod(Context context, View view) {
        if (context == null || view == null) {
            return;
        }

        // Unlike showSoftInput, a non-focusable view is only logged and hiding is still attempted.
        boolean isFocusable = view.isFocusable() && view.isFocusableInTouchMode();
        if (!isFocusable) {
            TrtcLog.error("AndroidUtils", "hideInputMethod view " + view + " is not focusable");
        }

        TrtcLog.debug("AndroidUtils", "view: " + view);
        InputMethodManager im = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (im != null) {
            im.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
