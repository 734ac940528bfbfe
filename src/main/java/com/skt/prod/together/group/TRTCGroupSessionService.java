/*
 * Builds, posts and cancels the app's call notifications: ongoing, incoming, request, missed call,
 * message and terms. The lazily created singleton needs initialize(context) before the show and
 * cancel methods, as it sets the context, preferences, notification manager and foreground-service
 * intent. Builders are static so the nested ForegroundService can read callBuilder. Posting the
 * ongoing call binds that service, whose onCreate puts it in the foreground under the same
 * notification id, and cancelCallNotification unbinds it. Notification buttons broadcast to
 * IncomingNotificationBroadcastReceiver, which accepts or rejects the call. Incoming and request
 * channels use random ids kept in preferences so an unsuitable channel can be replaced.
 */
package com.skt.prod.together.group;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.skt.prod.together.R;
import com.skt.prod.together.activity.TermsAgree.TermAgreeActivityForRestart;
import com.skt.prod.together.intro.IntroActivity;
import com.skt.trtc.CallAudioManager;
import com.skt.trtc.EngineFactory;
import com.skt.trtc.TrtcLog;
import com.skt.trtc.utils.CommonUtils;
import com.skt.trtc.session.GroupSession;
import app.audio.AudioDeviceManager;

@SuppressLint("StaticFieldLeak")
public class TRTCGroupSessionService {
    private static final String TAG = "TRTCGroupSessionService";
    private static final String FOREGROUND_CHANNEL_ID = "id:duringCall";
    /**
     * Default incoming channel id, used only until createChannelId stores a generated one under
     * KEY_INCOMING_CALL_CHANNEL_ID; the request id below works the same way with its own key.
     */
    private static final String INCOMING_CALL_CHANNEL_ID = "id:incoming";
    private static final String REQUEST_CALL_CHANNEL_ID = "id:request";
    private static final String NEED_AGREE_TERMS_CHANNEL_ID = "id:needAgreeTerms";
    private static final String KEY_INCOMING_CALL_CHANNEL_ID = "KEY_INCOMING_CALL_CHANNEL_ID";
    private static final String KEY_REQUEST_CALL_CHANNEL_ID = "KEY_REQUEST_CALL_CHANNEL_ID";
    /**
     * Actions set by createAcceptIntent and createRejectIntent and matched in
     * IncomingNotificationBroadcastReceiver.onReceive; a broadcast with any other action is
     * ignored there.
     */
    private static final String INCOMING_ACTION = "com.skt.prod.together.action.incomingCallAccept";
    private static final String REJECT_ACTION = "com.skt.prod.together.action.incomingCallReject";
    /**
     * One notification id per kind, so each cancel method removes only its own kind.
     * showMessageNotification takes its id from the caller, and reusing one of these would replace
     * that notification.
     */
    private static final int NOTIFICATION_ONGOING = 751;
    private static final int NOTIFICATION_INCOMING_CALL = 750;
    private static final int NOTIFICATION_MISSED_CALL = 752;
    private static final int NOTIFICATION_TERMS_NEED_AGREE = 755;
    private static final int NOTIFICATION_REQUEST_CALL = 754;
    /**
     * A single shared connection object, since unbindService must receive the same instance that
     * bindService used; its callbacks only log.
     */
    private static final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            TrtcLog.debug(TAG, "");
        }


        @Override
        public void onServiceDisconnected(ComponentName className) {
            TrtcLog.debug(TAG, "");
        }

    };
    /**
     * Shared by the ongoing-call, message and missed-call notifications and replaced on every
     * setupNotification; ForegroundService reads it when it starts.
     */
    private static NotificationCompat.Builder callBuilder;
    private static    NotificationCompat.Builder incomingBuilder;
    private static    NotificationCompat.Builder requestBuilder;
    private static    NotificationCompat.Builder termsBuilder;

    private Context context;
    private SharedPreferences preferences;
    private NotificationManager notificationManager;
    private Intent foregroundIntent;
    /**
     * Read only by setupIncomingNotification, so a pattern set later takes effect at its next run.
     * On Android O and later, it takes effect only if that run creates a new channel, because a
     * reused channel keeps its own pattern.
     */
    private long[] vibrationPattern;

    /**
     * Created by bindService with BIND_AUTO_CREATE through the static serviceConnection; onBind
     * returns no binder.
     */
    public static class ForegroundService extends Service {


        @Override
        public IBinder onBind(Intent intent) {
            TrtcLog.debug(TAG, "");

            return null;
        }


        @Override
        public void onCreate() {
            super.onCreate();
            TrtcLog.debug(TAG, "");
            startAsForeground();
        }


        @Override
        public void onDestroy() {
            TrtcLog.debug(TAG, "");

            super.onDestroy();
        }


        @Override
        public void onTaskRemoved(Intent rootIntent) {
            TrtcLog.debug(TAG, "rootIntent: " + rootIntent);
            // Removing the app's task ends the session with APP_KILLED_BY_USER before the service
            // stops itself.
            GroupSessionHandler.getInstance().releaseSession(GroupSession.CallEndReason.APP_KILLED_BY_USER, false);
            stopSelf();
        }


        private void startAsForeground() {
            TrtcLog.debug(TAG, "[startServiceAsForeground] called");
            if (callBuilder != null) {
                // Uses NOTIFICATION_ONGOING, so the already posted ongoing-call notification
                // becomes the foreground notification instead of a second one.
                startForeground(NOTIFICATION_ONGOING, callBuilder.build());
            } else {
                TrtcLog.error(TAG, "[startServiceAsForeground] failed because getNotification is null");
            }
        }
    }

    public static class IncomingNotificationBroadcastReceiver extends BroadcastReceiver {


        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Accept turns the microphone off, opens the intro activity with the group-session
            // intent and then removes the incoming notification.
            if (INCOMING_ACTION.equals(action)) {
                TrtcLog.debug(TAG, "IncomingNotificationBroadcastReceiver Accepted");
                AudioDeviceManager.getInstance().setMicOn(false);
                context.startActivity(IntroActivity.createGroupSessionIntent());
                TRTCGroupSessionService.getInstance().cancelIncomingNotification();
            } else if (REJECT_ACTION.equals(action)) {
                TrtcLog.debug(TAG, "IncomingNotificationBroadcastReceiver Rejected");
                // Reject ends the session with CALL_REJECTED. cancelAll then removes the incoming,
                // ongoing and request notifications and unbinds the foreground service before the
                // terms state is refreshed.
                GroupSessionHandler.getInstance().releaseSession(GroupSession.CallEndReason.CALL_REJECTED, false);
                TRTCGroupSessionService.getInstance().cancelAll();
                TermAgreeActivityForRestart.refreshTermsState();
            }
        }
    }

    private static void bindForegroundService(Context context, Intent foregroundIntent) {
        TrtcLog.debug(TAG, "");
        try {
            // BIND_AUTO_CREATE makes the system create ForegroundService if it is not running; a
            // RuntimeException from binding is logged and not rethrown.
            context.bindService(foregroundIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (RuntimeException e) {
            TrtcLog.error(TAG, "start() Exception : " + e.getMessage());
        }
    }

    private static void unbindForegroundService(Context context) {
        TrtcLog.debug(TAG, "");
        try {
            // Unbinding a connection that is not bound throws IllegalArgumentException, which is
            // caught here, so cancelCallNotification can run when no service was bound.
            context.unbindService(serviceConnection);
        } catch (RuntimeException e) {
            TrtcLog.error(TAG, "stop() Exception : " + e.getMessage());
        }
    }

    /**
     * Replaces callBuilder with a fresh builder, first cancelling the ongoing notification
     * whenever a builder already existed, so the missed-call and message paths also remove it.
     * hasReject turns on the chronometer and announce shows the timestamp. Accept and reject
     * buttons are added only below Android 12. The reject button appears for any rejectLabelId
     * above zero, uses that string resource as its label, and does not depend on hasReject.
     */
    private void setupNotification(String title, String message, boolean hasReject, boolean hasAccept, int rejectLabelId, boolean announce) {
        if (callBuilder != null) {
            notificationManager.cancel(NOTIFICATION_ONGOING);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(FOREGROUND_CHANNEL_ID,
                    context.getString(R.string.notification_name_during_call),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
            callBuilder = new NotificationCompat.Builder(context, channel.getId());
        } else {
            callBuilder = new NotificationCompat.Builder(context);
        }

        applyCommonSettings(callBuilder, title);

        callBuilder.setContentText(message);
        callBuilder.setShowWhen(announce);
        callBuilder.setUsesChronometer(hasReject);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            if (hasAccept) {
                callBuilder.addAction(0, context.getString(R.string.accept), createAcceptIntent());
            }

            if (rejectLabelId > 0) {
                callBuilder.addAction(0, context.getString(rejectLabelId), createRejectIntent());
            }
        }
    }

    /**
     * Makes a channel id from the prefix and a random number from 0 to 9999, e.g.
     * "id:incoming:4821". The id is saved under key, so getIncomingChannelId or
     * getRequestChannelId returns it from then on.
     */
    private String createChannelId(String prefix, String key) {
        String channelId = prefix + ":" + (int) (Math.random() * 10000);
        preferences.edit().putString(key, channelId).apply();
        TrtcLog.info(TAG, "new channel id: " + channelId);
        return channelId;
    }

    /**
     * Reuses the stored request channel when getExistingChannel accepts it, otherwise registers a
     * high-importance one under a new id. requestBuilder is then built on that channel; any posted
     * request notification is cancelled first.
     */
    private void setupRequestNotification(String title) {
        if (requestBuilder != null) {
            notificationManager.cancel(NOTIFICATION_REQUEST_CALL);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = getExistingChannel(getRequestChannelId());
            if (channel == null) {
                String channelId = createChannelId("id:request", KEY_REQUEST_CALL_CHANNEL_ID);
                TrtcLog.info(TAG, "creating new channel: " + channelId);

                channel = new NotificationChannel(channelId,
                        context.getString(R.string.notification_name_incoming_call),
                        NotificationManager.IMPORTANCE_HIGH);
                channel.setShowBadge(false);
            }
            notificationManager.createNotificationChannel(channel);
            requestBuilder = new NotificationCompat.Builder(context, channel.getId());
        } else {
            requestBuilder = new NotificationCompat.Builder(context);
        }

        applyCommonSettings(requestBuilder, title);
    }

    private String getIncomingChannelId() {
        return preferences.getString(KEY_INCOMING_CALL_CHANNEL_ID, INCOMING_CALL_CHANNEL_ID);
    }

    private String getRequestChannelId() {
        return preferences.getString(KEY_REQUEST_CALL_CHANNEL_ID, REQUEST_CALL_CHANNEL_ID);
    }

    /**
     * Returns the channel only when it exists, has no sound and its importance is neither default
     * nor low; an unsuitable channel is deleted and null is returned. Android restores a deleted
     * channel's old settings when the same id is created again, so callers follow a null with
     * createChannelId rather than reusing the id. Valid only on Android O and later.
     */
    private NotificationChannel getExistingChannel(String channelId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            CommonUtils.assertCondition(false);
            return null;
        }

        NotificationChannel channel = notificationManager.getNotificationChannel(channelId);
        if (channel == null) {
            return null;
        }

        int importance = channel.getImportance();
        // 기존에 생성한 채널에서 사운드가 있다면 채널을 새로 생성하도록 한다.
        if (channel.getSound() != null) {
            TrtcLog.info(TAG, "channel is OLD, recreating it. " + channelId);
            notificationManager.deleteNotificationChannel(channelId);
            return null;
        }

        // 기존에 생성한 채널의 Importance가 음 IMPORTANCE_DEFAULT: 3 or IMPORTANCE_LOW: 2라면
        // 채널을 새로 생성하도록 한다.
        if (importance == NotificationManager.IMPORTANCE_DEFAULT ||
                importance == NotificationManager.IMPORTANCE_LOW) {
            TrtcLog.info(TAG, "Unusual channel found, recreating it. " + channelId);
            notificationManager.deleteNotificationChannel(channelId);
            return null;
        }

        return channel;
    }

    /**
     * The instance is created on the first call through InstanceHolder, but its notification
     * methods need initialize first.
     */
    public static TRTCGroupSessionService getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Accept and reject share request code 0; their different actions keep the two PendingIntents
     * distinct, since the action takes part in intent matching. FLAG_IMMUTABLE is set from Android
     * M on, and no flag is set before it.
     */
    private PendingIntent createAcceptIntent() {
        Intent broadcastSender = new Intent(context, IncomingNotificationBroadcastReceiver.class);
        broadcastSender.setAction(INCOMING_ACTION);
        return PendingIntent.getBroadcast(context, 0, broadcastSender, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? PendingIntent.FLAG_IMMUTABLE : 0);
    }

    /**
     * Opens GroupSessionActivity; before Android M it uses FLAG_UPDATE_CURRENT instead of
     * FLAG_IMMUTABLE.
     */
    private PendingIntent createContentIntent() {
        return PendingIntent.getActivity(context, 0, GroupSessionActivity.createIntent(context),
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent createIntroIntent() {
        return PendingIntent.getActivity(context, 0, IntroActivity.createBaseIntent(),
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? PendingIntent.FLAG_IMMUTABLE : 0);
    }

    private PendingIntent createRejectIntent() {
        Intent cancelIntent = new Intent(context, IncomingNotificationBroadcastReceiver.class);
        cancelIntent.setAction(REJECT_ACTION);
        return PendingIntent.getBroadcast(context, 0, cancelIntent, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? PendingIntent.FLAG_IMMUTABLE : 0);
    }

    /**
     * Builds incomingBuilder. On Android O and later the vibration and silent sound live in the
     * channel, which is reused when getExistingChannel accepts it; earlier versions set vibration
     * on the builder. The content intent also serves as the high-priority full-screen intent.
     * Accept and reject buttons are added only below Android 12.
     */
    private void setupIncomingNotification(Context context) {
        PendingIntent contentIntent = createContentIntent();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = getExistingChannel(getIncomingChannelId());
            if (channel == null) {
                String channelId = createChannelId("id:incoming", KEY_INCOMING_CALL_CHANNEL_ID);
                TrtcLog.info(TAG, "creating new incoming channel: " + channelId);

                channel = new NotificationChannel(channelId,
                        context.getString(R.string.notification_name_incoming_call),
                        NotificationManager.IMPORTANCE_HIGH);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                // A new incoming channel is created without sound, the condition
                // getExistingChannel needs in order to keep a channel.
                channel.setSound(null, null);
                channel.enableVibration(true);
                channel.setVibrationPattern(vibrationPattern);
                channel.setShowBadge(false);
            }

            notificationManager.createNotificationChannel(channel);

            incomingBuilder = new NotificationCompat.Builder(context, channel.getId());
        } else {
            incomingBuilder = new NotificationCompat.Builder(context);
            incomingBuilder.setVibrate(vibrationPattern);
            incomingBuilder.setContentIntent(contentIntent);
        }

        applyCommonSettings(incomingBuilder, context.getResources().getString(R.string.app_name));

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            incomingBuilder.addAction(0, context.getString(R.string.accept), createAcceptIntent());
            incomingBuilder.addAction(0, context.getString(R.string.reject), createRejectIntent());
        }

        incomingBuilder.setContentIntent(contentIntent);
        incomingBuilder.setFullScreenIntent(contentIntent, true);
    }

    /**
     * Shared look for each builder; auto-cancel removes the notification when the user taps it.
     */
    private void applyCommonSettings(NotificationCompat.Builder builder, String title) {
        builder.setAutoCancel(true);
        builder.setColor(this.context.getResources().getColor(R.color.common_blue));
        builder.setSmallIcon(R.drawable.ic_groupcall_notification_small_call);
        builder.setLargeIcon(BitmapFactory.decodeResource(this.context.getResources(), R.drawable.ic_groupcall_notification_large_logo));
        builder.setContentTitle(title);
        builder.setPriority(2);
    }

    public void showRequestNotification(String title) {
        TrtcLog.debug(TAG, "title: " + title);
        setupRequestNotification(title);
        requestBuilder.setContentIntent(createContentIntent());

        Notification notification = requestBuilder.build();
        notificationManager.notify(NOTIFICATION_REQUEST_CALL, notification);
    }

    public void setVibrationPattern(long[] vibrationPattern) {
        this.vibrationPattern = vibrationPattern;
    }

    /**
     * Also unbinds the foreground service through cancelCallNotification.
     */
    void cancelAll() {
        TrtcLog.debug(TAG, "");
        cancelIncomingNotification();
        cancelCallNotification();
        cancelRequestNotification();
    }

    public void cancelCallNotification() {
        TrtcLog.debug(TAG, "");
        notificationManager.cancel(NOTIFICATION_ONGOING);
        unbindForegroundService(this.context);
    }

    public void cancelIncomingNotification() {
        TrtcLog.debug(TAG, "");
        notificationManager.cancel(NOTIFICATION_INCOMING_CALL);
    }

    public void cancelMissedCallNotification() {
        TrtcLog.debug(TAG, "");
        notificationManager.cancel(NOTIFICATION_MISSED_CALL);
    }

    public void cancelTermsNotification() {
        notificationManager.cancel(NOTIFICATION_TERMS_NEED_AGREE);
    }

    public void cancelRequestNotification() {
        TrtcLog.debug(TAG, "");
        notificationManager.cancel(NOTIFICATION_REQUEST_CALL);
    }

    /**
     * Rebuilds callBuilder, posts it under NOTIFICATION_ONGOING and then binds ForegroundService.
     * Because callBuilder is set before the bind, the service's onCreate can post the same
     * notification as its foreground one.
     */
    @SuppressWarnings("SameParameterValue")
    void showOngoingCallNotification(String title, String message, boolean hasReject, int rejectLabelId, boolean hasAccept) {
        TrtcLog.debug(TAG, "title: " + title + ", text: " + message);
        setupNotification(title, message, hasAccept, hasReject, rejectLabelId, false);

        callBuilder.setContentIntent(createIntroIntent());

        Notification notification = callBuilder.build();
        notificationManager.notify(NOTIFICATION_ONGOING, notification);

        bindForegroundService(this.context, foregroundIntent);
    }

    /**
     * Posts the last ongoing-call notification again and binds the foreground service, for a call
     * screen that comes back while the session is still on. Nothing happens before one was built.
     */
    public void resume() {
        if (callBuilder == null) {
            return;
        }
        notificationManager.notify(NOTIFICATION_ONGOING, callBuilder.build());
        bindForegroundService(this.context, foregroundIntent);
    }

    /**
     * The incoming builder is prepared at the end of this call, so a vibration pattern meant for
     * it should be set before.
     */
    public void initialize(Context context) {
        TrtcLog.debug(TAG, "");
        this.context = context;
        this.preferences = this.context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        this.notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        this.foregroundIntent = new Intent(this.context, ForegroundService.class);
        this.foregroundIntent.setAction("com.skt.prod.together.action.forgroundservice");

        setupIncomingNotification(context);
    }

    /**
     * Posts under the caller's id but goes through setupNotification, so it replaces the shared
     * callBuilder and removes any ongoing-call notification; tapping opens the intro activity.
     */
    void showMessageNotification(int id, String title, String message) {
        TrtcLog.debug(TAG, "id: " + id + ", title: " + title + ", message: " + message);
        setupNotification(title, message, false, false, 0, true);

        callBuilder.setContentIntent(createIntroIntent());

        Notification notification = callBuilder.build();
        notificationManager.notify(id, notification);
    }

    void showIncomingCallNotification(String title, String message) {
        TrtcLog.debug(TAG, "title: " + title + ", text: " + message);

        // If the stored incoming channel has dropped to default or low importance,
        // setupIncomingNotification runs again. getExistingChannel then deletes that channel and a
        // new id is created with high importance. A missing channel is not rebuilt here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channelIncoming = notificationManager.getNotificationChannel(getIncomingChannelId());
            if (channelIncoming != null) {
                int importance = channelIncoming.getImportance();
                TrtcLog.debug(TAG, "channelIncoming: " + channelIncoming + ", importance: " + importance);

                if (importance == NotificationManager.IMPORTANCE_DEFAULT ||
                        importance == NotificationManager.IMPORTANCE_LOW) {

                    TrtcLog.info(TAG, "Unusual channel found, recreating it. " + channelIncoming);
                    setupIncomingNotification(context);
                }
            }
        }

        incomingBuilder.setContentTitle(title);
        incomingBuilder.setContentText(message);
        incomingBuilder.setCategory(NotificationCompat.CATEGORY_CALL);

        Notification notification = incomingBuilder.build();
        // FLAG_INSISTENT repeats the alert sound or vibration until the notification is cancelled
        // or the notification window is opened.
        notification.flags |= Notification.FLAG_INSISTENT;
        notificationManager.notify(NOTIFICATION_INCOMING_CALL, notification);
    }

    /**
     * title becomes the body text under the missed-call heading, and tapping opens the home
     * intent. The notification sound plays through the voice call only when requested and an audio
     * manager exists.
     */
    void showMissedCallNotification(String title, boolean playNotificationSound) {
        TrtcLog.debug(TAG, ", message: " + title + ", playNotificationSound: " + playNotificationSound);
        setupNotification(context.getString(R.string.missed_call), title, false, false, 0, true);

        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, IntroActivity.createHomeIntent(),
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);

        callBuilder.setContentIntent(contentIntent);

        if (playNotificationSound) {
            CallAudioManager audioManager = EngineFactory.getInstance().getAudioManager();
            if (audioManager != null) {
                audioManager.getVoiceCall().playNotification();
            }
         }

        notificationManager.notify(NOTIFICATION_MISSED_CALL, callBuilder.build());
    }

    public void showTermsNotification() {
        // termsBuilder is built once, with its channel, text and intent to the intro activity, and
        // reused for every later call.
        if (termsBuilder == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(NEED_AGREE_TERMS_CHANNEL_ID,
                        context.getString(R.string.notification_name_need_agree_terms),
                        NotificationManager.IMPORTANCE_HIGH);
                channel.setShowBadge(false);
                notificationManager.createNotificationChannel(channel);
                termsBuilder = new NotificationCompat.Builder(context, channel.getId());
            } else {
                termsBuilder = new NotificationCompat.Builder(context);
            }

            applyCommonSettings(termsBuilder, context.getString(R.string.need_agree_terms));

            termsBuilder.setContentText(context.getString(R.string.need_agree_terms_message));

            PendingIntent contentIntent = PendingIntent.getActivity(context, 0, IntroActivity.createBaseIntent(),
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);

            termsBuilder.setContentIntent(contentIntent);

        } else {
            notificationManager.cancel(NOTIFICATION_TERMS_NEED_AGREE); // 이미 한번 보여준적 있으면 그거 취소하고 다시 보여준다.
        }

        notificationManager.notify(NOTIFICATION_TERMS_NEED_AGREE, termsBuilder.build());
    }

    /**
     * Holder class, so the instance is created on the first getInstance call, and class
     * initialization makes that creation thread-safe.
     */
    private static class InstanceHolder {
        private static final TRTCGroupSessionService instance = new TRTCGroupSessionService();
    }
}
