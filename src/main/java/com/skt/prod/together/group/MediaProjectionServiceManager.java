/*
 * Runs screen capture for the active group session through a bound foreground service. The manager
 * binds the nested service with the permission result intent, guarded by a static flag against
 * double binding; unbinding later lets the service go away. Binding creates the service:
 * `onCreate` posts the foreground notification first, then `onBind` turns the intent into a
 * `MediaProjection` and hands it, with the screen's width-to-height ratio, to the session. Both
 * halves run in the application context, and the intent travels between them as an extra under one
 * private key.
 */
package com.skt.prod.together.group;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.BitmapFactory;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.IBinder;
import android.os.Parcelable;

import androidx.core.app.NotificationCompat;

import com.skt.prod.together.R;
import com.skt.prod.together.application.TRTCGroupApplication;
import com.skt.prod.together.utils.AndroidUtils;
import com.skt.trtc.TrtcLog;
import com.skt.trtc.session.GroupSession;

public class MediaProjectionServiceManager {
    private static final String TAG = "MediaProjectionServiceManager";

    /**
     * One shared connection object, because `unbindService` must receive the same instance that
     * `bindService` was given.
     */
    static private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            TrtcLog.debug(TAG, "");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            TrtcLog.debug(TAG, "");
        }
    };
    /**
     * Tracks whether this process currently holds a binding, so repeated start or stop calls
     * become no-ops.
     */
    static private boolean started = false;

    public static boolean isStarted() {
        return started;
    }

    /**
     * `data` is passed through untouched as the extra that `onBind` later feeds to
     * `getMediaProjection` with `RESULT_OK`; a second call while bound only logs a warning.
     */
    public static void startMediaProjectionService(Intent data) {

        if (started) {
            TrtcLog.warning(TAG, "Already Started");
            return;
        }

        TrtcLog.debug(TAG, "data: " + data);

        // The flag is raised before binding, so a call arriving during the bind is already
        // rejected.
        started = true;

        Context context = TRTCGroupApplication.getInstance2();

        Intent serviceIntent = new Intent(context, MediaProjectionService.class);
        serviceIntent.setAction("com.skt.prod.together.action.mediaprojectionservice");
        serviceIntent.putExtra(MediaProjectionService.KEY_MEDIA_PROJECTION_DATA, data);
        // `BIND_AUTO_CREATE` creates the service if needed, which runs `onCreate` and then
        // `onBind` with this intent.
        context.bindService(serviceIntent, serviceConnection, Service.BIND_AUTO_CREATE);
    }

    /**
     * Does nothing unless a binding is recorded, since unbinding a connection that is not bound
     * throws `IllegalArgumentException`.
     */
    public static void stopMediaProjectionService() {
        TrtcLog.debug(TAG, "isStarted: " + started);

        if (!started) {
            return;
        }

        started = false;

        Context context = TRTCGroupApplication.getInstance2();
        // Releases the binding made in the start method, using the same connection object.
        context.unbindService(serviceConnection);
    }

    /**
     * Bound-only service: it is created by the manager's `bindService` call and does its work in
     * `onCreate` and `onBind`.
     */
    public static class MediaProjectionService extends Service {
        /**
         * Private key shared by the manager, which writes the extra, and `onBind`, which reads it
         * back.
         */
        private static final String KEY_MEDIA_PROJECTION_DATA = "KEY_MEDIA_PROJECTION_DATA";
        /**
         * Fixed notification id used by `startForeground`.
         */
        private static final int MEDIA_PROJECTION_NOTIFICATION_ID = 7723;

        public MediaProjectionService() {
        }

        /**
         * Builds the ongoing screen-sharing notification, whose tap reopens the group session
         * activity. It returns null when the notification manager is unavailable on API 26+, and
         * `onCreate` then skips going foreground.
         */
        private Notification createNotification() {
            int sdkInt = Build.VERSION.SDK_INT;
            NotificationCompat.Builder notificationBuilder;

            // From API 26, a notification must name a registered channel, so one is created with
            // low importance and no badge.
            if (sdkInt >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel("id:mediaprojection",
                        getString(R.string.notification_name_media_projection),
                        NotificationManager.IMPORTANCE_LOW);
                notificationChannel.setShowBadge(false);
                NotificationManager notificationManager =
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager == null) {
                    TrtcLog.error(TAG, "create notificationManager failed");
                    return null;
                }
                notificationManager.createNotificationChannel(notificationChannel);
                notificationBuilder = new NotificationCompat.Builder(this, notificationChannel.getId());
            } else {
                notificationBuilder = new NotificationCompat.Builder(this);
            }

            // `FLAG_IMMUTABLE` exists only from API 23, so older devices fall back to
            // `FLAG_UPDATE_CURRENT`.
            PendingIntent pendingIntent = PendingIntent.getActivity(MediaProjectionService.this, 0,
                    GroupSessionActivity.createIntent(MediaProjectionService.this),
                    sdkInt >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);

            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setSmallIcon(R.drawable.ic_groupcall_notification_small_call);
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_groupcall_notification_large_logo));
            notificationBuilder.setContentTitle(getString(R.string.screen_sharing));
            notificationBuilder.setContentText(getString(R.string.touch_to_return_to_call));
            notificationBuilder.setContentIntent(pendingIntent);

            return notificationBuilder.build();
        }


        /**
         * Converts the permission result into a `MediaProjection`. Capture starts only when an
         * active, connected session exists. The ratio passed is screen width over height; for
         * example 1080 / 2340 gives about 0.46.
         */
        private void startMediaProjection(Intent data) {
            MediaProjectionManager mediaProjectionManager =
                    (MediaProjectionManager) getApplicationContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            TrtcLog.debug(TAG, "mediaProjectionManager: " + mediaProjectionManager);

            if(mediaProjectionManager == null) {
                AndroidUtils.showShortToast(getApplicationContext(),
                        getApplicationContext().getString(R.string.group_call_share_failed));
                return;
            }

            MediaProjection mediaProjection = mediaProjectionManager.getMediaProjection(Activity.RESULT_OK, data);
            GroupSession session = GroupSessionHandler.getInstance().getActiveSession();

            // All three conditions must hold; otherwise the projection is not handed to any
            // session.
            if (null != session && session.isConnected() && mediaProjection != null) {
                float screenRatio = (float) AndroidUtils.getScreenWidth(TRTCGroupApplication.getInstance2()) / AndroidUtils.getScreenHeight(TRTCGroupApplication.getInstance2(), true);
                TrtcLog.debug(TAG, "startMediaProjection " + screenRatio);
                session.startScreenCapturer(mediaProjection, screenRatio);
            } else {
                TrtcLog.warning(TAG, "There is no session available or mediaProjection is null. "
                        + "groupSession:" + session + ", mediaProjection: " + mediaProjection);

                // A toast appears only when the projection could not be obtained; a missing or
                // disconnected session is just logged.
                if(mediaProjection == null) {
                    AndroidUtils.showShortToast(getApplicationContext(),
                            getApplicationContext().getString(R.string.group_call_share_failed));
                }
            }
        }

        /**
         * Starts capture as a side effect of binding, then returns no binder, so the client gets
         * no interface to call back into.
         */
        @Override
        public IBinder onBind(Intent intent) {
            TrtcLog.debug(TAG, "");

            if (intent != null && intent.hasExtra(KEY_MEDIA_PROJECTION_DATA)) {
                Parcelable parcelable = intent.getParcelableExtra(KEY_MEDIA_PROJECTION_DATA);
                Intent data = (Intent) parcelable;
                startMediaProjection(data);
            } else {
                TrtcLog.error(TAG, "Check here");
            }

            return null;
        }

        /**
         * `onCreate` runs before `onBind`, so the foreground notification is posted before the
         * projection is requested.
         */
        @Override
        public void onCreate() {
            TrtcLog.debug(TAG, "");
            Notification notification = createNotification();
            if (notification != null) {
                startForeground(MEDIA_PROJECTION_NOTIFICATION_ID, notification);
            }
        }
    }
}
