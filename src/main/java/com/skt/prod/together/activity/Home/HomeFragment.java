/*
 * Home screen with a camera preview, buttons for invitation links, new meetings and joining
 * meetings, a horizontal list of rooms that can be re-entered, and a one-time guide that can
 * launch an external app. preferences is set in onCreate and read by showStartGuide. The renderer
 * set up in initView is released in onDestroyView. In debug mode with storage permission, a button
 * zips today's log folders and shares the archive through an ACTION_SEND intent. The re-enter list
 * listens for open-room changes only between onResume and onPause.
 */
package com.skt.prod.together.activity.Home;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.base.activity.BaseFragmentActivity;
import app.groupcall.InvitationLinkFragment;
import app.meldanix.MeldaNixFragment;
import com.skt.prod.together.R;
import com.skt.prod.together.activity.view.BaseFragment;
import com.skt.prod.together.group.GroupSessionActivity;
import com.skt.prod.together.nugu.NuguManager;
import com.skt.prod.together.service.AuthManager;
import com.skt.prod.together.service.ZalviTiaClientManager;
import com.skt.prod.together.utils.AndroidUtils;
import com.skt.prod.together.utils.OnClickNoDuplicateListener;
import com.skt.prod.together.utils.PhoneNumberHelper;
import com.skt.trtc.EngineFactory;
import com.skt.trtc.TrtcLog;
import com.skt.trtc.view.TextureViewRenderer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class HomeFragment extends BaseFragment {
    private TextureViewRenderer cameraView;
    private HomeFragmentReEnterRecyclerView reEnterView;
    /**
     * Set in onCreate only when a context exists. showStartGuide and its buttons read it.
     */
    private SharedPreferences preferences;

    /**
     * Opens a deep link. If no activity can handle it, opens the store listing instead. Other
     * failures are logged, and a toast is shown only in debug mode.
     */
    private void launchGroupwareApp() {
        Context context = getContext();
        if (context == null) {
            return;
        }

        try {
            Intent deeplinkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("com.example.groupware://groupware/call"));
            startActivity(deeplinkIntent);

        } catch (Exception e) {
            e.printStackTrace();
            TrtcLog.error("HomeFragment", e.toString());

            // Only ActivityNotFoundException falls back to the store. If the store intent also
            // fails, the failure is logged and nothing more happens.
            if (e instanceof ActivityNotFoundException) {
                Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.groupware.app"));
                try {
                    context.startActivity(marketIntent);
                } catch (ActivityNotFoundException ex) {
                    TrtcLog.error("HomeFragment", ex.toString());
                }
            } else {
                if (EngineFactory.debugMode)
                    Toast.makeText(context, "exceptionMessage:" + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    private void sendLogs() {
        // The log folder is on external storage, so without the permission a toast is shown and
        // nothing is sent.
        if (!AndroidUtils.hasStoragePermission()) {
            Toast.makeText(getActivity(), "저장공간 권한 필요", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("*/*");
        // Grants the receiving app read access to the attached URI.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        String zipPath = zipTodayLogs();
        // Null means there is no log directory, no entry for today, the old archive could not be
        // deleted, or zipping failed.
        if (zipPath == null || zipPath.isEmpty()) {
            Toast.makeText(getActivity(), "로그가 없습니다. 저장공간 권한을 최근에 설정하셨으면 다시 재현해 주세요.", Toast.LENGTH_LONG).show();
            return;
        }
        TrtcLog.debug("HomeFragment", "zipPath: " + zipPath);
        // Attaches the archive as a file URI in EXTRA_STREAM.
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(zipPath)));
        startActivity(intent);
    }

    private void showStartGuide() {
        // Shown only for corporate accounts until the user taps either button. Both buttons store
        // false, so the guide does not appear again.
        if (ZalviTiaClientManager.getInstance().isCorporate()
                && preferences.getBoolean("KEY_SHOW_START_AMARANTH_GUIDE", true)) {
            ViewStub stub = (ViewStub) findViewById(R.id.viewStubStartAmaranthGuide);
            // After a ViewStub is inflated it leaves the hierarchy and this lookup returns null,
            // so the guide is inflated at most once per view.
            if (stub != null) {
                View view = stub.inflate();
                view.findViewById(R.id.textViewCancel)
                        .setOnClickListener(new OnClickNoDuplicateListener() {
                            @Override
                            public void onSingleClick(View v) {
                                preferences.edit().putBoolean("KEY_SHOW_START_AMARANTH_GUIDE", false)
                                        .apply();
                                view.setVisibility(View.GONE);
                            }
                        });
                view.findViewById(R.id.textViewRun).setOnClickListener(new OnClickNoDuplicateListener() {
                    @Override
                    public void onSingleClick(View v) {
                        preferences.edit().putBoolean("KEY_SHOW_START_AMARANTH_GUIDE", false).apply();
                        view.setVisibility(View.GONE);
                        // The guide is hidden and the flag saved before the external app is
                        // launched.
                        launchGroupwareApp();
                    }
                });
                view.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Writes every file inside each given folder into one zip at zipPath, reading 1024 bytes at a
     * time. Any IOException stops the remaining entries and returns false.
     */
    private boolean zipFiles(File[] filesList, String zipPath) {
        try {
            final int bufferSize = 1024;
            final byte[] data = new byte[bufferSize];

            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipPath)));
            try {
            for (File folder : filesList) {
                for (File file : folder.listFiles()) {
                    String path = file.getAbsolutePath();
                    FileInputStream fi = new FileInputStream(path);
                    BufferedInputStream origin = new BufferedInputStream(fi, bufferSize);
                    try {
                        // entry name keeps the last 14 characters of the folder name plus the file name
                        ZipEntry entry = new ZipEntry(path.substring(path.lastIndexOf("/") - 14));
                        out.putNextEntry(entry);
                        int count;
                        while ((count = origin.read(data, 0, bufferSize)) != -1) {
                            out.write(data, 0, count);
                        }
                    }
                    finally {
                        // Each input stream is closed even when writing its entry fails.
                        origin.close();
                    }
                }
            }
            } finally {
                // The zip stream is closed in every case, which also writes the archive's closing
                // data.
                out.close();
            }
        } catch (IOException e) {
            TrtcLog.error("HomeFragment", "zipTodayLogs() : " + e.toString());
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Collects the entries in the log directory whose names start with today's date in yyyyMMdd
     * form. It zips them into a file named after that date plus .zip in the same directory and
     * returns that path, or null.
     */
    private String zipTodayLogs() {
        String appLogPath = Environment.getExternalStorageDirectory().getAbsolutePath()
                + File.separator + "trtc_logs" + File.separator + "log";

        File logDir = new File(appLogPath);
        if (!logDir.exists()) {
            return null;
        }

        // The date uses the device's default locale and the current time.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        String todayLog = sdf.format(Calendar.getInstance().getTime());
        ArrayList<File> includeFile = new ArrayList<File>();

        String zip = appLogPath + File.separator + todayLog + ".zip";
        File zipFile = new File(zip);
        if (zipFile.exists()) {
            // The old archive is removed first; if it cannot be deleted, no new archive is made.
            if (!zipFile.delete()) { // remove the existing zip first
                return null;
            }
        }

        // Today's archive name also starts with the date, but it was deleted above, so the prefix
        // match does not pick it up.
        for (File file : logDir.listFiles()) {
            if (file.getName().startsWith(todayLog)) {
                includeFile.add(file);
            }
        }

        if (includeFile.size() > 0) {
            // Copies the matches into the array form that zipFiles takes.
            File[] folder = new File[includeFile.size()];
            for (int index = 0; index < includeFile.size(); index++) {
                folder[index] = includeFile.get(index);
            }
            if (!zipFiles(folder, zip)) {
                return null;
            }
        } else {
            return null;
        }
        return zip;
    }

    @Override
    public void initViews() {
    }

    @Override
    public void onViewClick(View v) {
    }

    @Override
    public void setupListeners() {
    }

    @Override
    public void onInitView() {
    }

    @Override
    public void initView() {
        super.initView();
        initBlueDeviceButtons();

        cameraView = (TextureViewRenderer) findViewById(R.id.camera_view);
        // The renderer attached here is released in onDestroyView.
        setupRenderer(cameraView);
        setHeaderVisibility(View.GONE);

        TextView mNumberTextView = (TextView) findViewById(R.id.my_number_text);
        // Debug mode shows the formatted own number with the app version; otherwise the text view
        // is hidden.
        if(EngineFactory.debugMode) {
            String phoneNumber = AuthManager.getInstance().getMyMdn();
            mNumberTextView.setText(PhoneNumberHelper.getInstance().formatNumber(phoneNumber) + "" + "  (" + AndroidUtils.getAppVersion() + ")");
        }
        else {
            mNumberTextView.setVisibility(View.GONE);
        }

        // The home button is shown and wired only on that device type.
        if(NuguManager.getInstance().isNuguDevice()) {
            ImageView homeBtn = (ImageView) findViewById(R.id.btn_nugu_home);
            homeBtn.setVisibility(View.VISIBLE);
            homeBtn.setOnClickListener(new OnClickNoDuplicateListener() {
                @Override
                public void onSingleClick(View v) {
                    NuguManager.getInstance().goHome();
                }
            });
        }

        // Runs last in initView, after the rest of the layout is set up.
        showStartGuide();
    }

    @Override
    public void onRightClick(View v) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Context context = getContext();
        if (context != null) {
            // Private preferences file named MainActivity. It stays null if there is no context,
            // and showStartGuide would then fail when reading it.
            preferences = context.getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // rootView, used below, is available only after the layout is set here.
        setContentViewLayout(R.layout.home_fragment);

        // The log button is shown only when debug mode and storage permission both hold at view
        // creation.
        if(EngineFactory.debugMode && AndroidUtils.hasStoragePermission()) {
            Button sendLogButton = rootView.findViewById(R.id.button_send_log);
            sendLogButton.setVisibility(View.VISIBLE);
            sendLogButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendLogs();
                }
            });
        }

        // 재입장 가능한 세션들 목록
        reEnterView = (HomeFragmentReEnterRecyclerView) findViewById(R.id.layoutReEnterNotification);

        ImageView invitationButton = rootView.findViewById(R.id.imageViewInviteLink);
        invitationButton.setOnClickListener(
                new OnClickNoDuplicateListener() {
                    @Override
                    public void onSingleClick(View v) {
                        BaseFragmentActivity.addStatic(getActivity(), new InvitationLinkFragment());
                    }
                }
        );

        TextView makeMeetingButton = rootView.findViewById(R.id.textViewNewMeeting);
        makeMeetingButton.setOnClickListener(
                new OnClickNoDuplicateListener() {
                    @Override
                    public void onSingleClick(View v) {
                        // Starts a new meeting, passing null as the user list.
                        GroupSessionActivity.startWithUsers(getActivity(), null);
                    }
                }
        );

        TextView joinMeetingButton = rootView.findViewById(R.id.textViewJoinMeeting);
        joinMeetingButton.setOnClickListener(
                new OnClickNoDuplicateListener() {
                    @Override
                    public void onSingleClick(View v) {
                        final MeldaNixFragment fragment = new MeldaNixFragment();
                        // The host context is cast to FragmentActivity for addStatic.
                        BaseFragmentActivity.addStatic((FragmentActivity) getContext(), fragment);
                    }
                }
        );
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        releaseRenderer(cameraView);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops open-room updates while the screen is not in the foreground, pairing with the
        // registration in onResume.
        reEnterView.unregisterListener();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers for open-room updates while the screen is shown. The matching unregister call
        // is in onPause.
        reEnterView.registerListener();
    }
}
