/*
 * Runs the ringing phase of an incoming call as a foreground service. The static start and stop
 * helpers send intents that carry the caller name, media, call and conversation ids and a deep
 * link. onStartCommand either tears everything down on ACTION_STOP, or promotes the service to
 * foreground with a silent, ongoing call notification and then takes a partial wake lock and
 * starts CallRingtonePlayer. The notification wires a full-screen intent to IncomingCallActivity,
 * a tap intent to MainActivity, and Answer and Decline actions from IncomingCallActionReceiver.
 * The wake lock field is shared by acquire and release, and onDestroy repeats the release and the
 * ringtone stop.
 */
package id.welsanor.edulink;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

/**
 * Local foreground service for incoming calls.
 * Uses CallRingtonePlayer instead of notification sound channels.
 */
public class IncomingCallRingService extends Service {
  private static final String TAG = "EduLinkRingSvc";
  /**
   * Also cancelled by IncomingCallUi.cancelNotifications, so the ring notification and the
   * emergency notification can be removed from outside the service.
   */
  static final int NOTIFICATION_ID = 900100;
  public static final String ACTION_START = "id.welsanor.edulink.action.INCOMING_RING_START";
  public static final String ACTION_STOP = "id.welsanor.edulink.action.INCOMING_RING_STOP";

  private PowerManager.WakeLock wakeLock;

  /**
   * On O and later this uses startForegroundService, which obliges the service to call
   * startForeground soon. That is why onStartCommand promotes even on the paths that exit at once.
   * Failures are only logged, so callers never see an exception.
   */
  public static void start(Context context, String callerName, String media,
                           int callId, int conversationId, String deepLink) {
    try {
      Intent intent = new Intent(context, IncomingCallRingService.class);
      intent.setAction(ACTION_START);
      intent.putExtra("caller_name", callerName);
      intent.putExtra("media", media);
      intent.putExtra("call_id", callId);
      intent.putExtra("conversation_id", conversationId);
      intent.putExtra("deep_link", deepLink);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        context.startForegroundService(intent);
      } else {
        context.startService(intent);
      }
    } catch (Exception error) {
      Log.e(TAG, "Could not start IncomingCallRingService", error);
    }
  }

  public static void stop(Context context) {
    // A callId of 0 means no particular call; the id travels only as an extra, and the stop branch
    // of onStartCommand does not read it.
    stop(context, 0);
  }

  public static void stop(Context context, int callId) {
    try {
      Intent intent = new Intent(context, IncomingCallRingService.class);
      intent.setAction(ACTION_STOP);
      intent.putExtra("call_id", callId);
      // Plain startService is enough here because the stop branch never has to call
      // startForeground.
      context.startService(intent);
    } catch (Exception error) {
      Log.w(TAG, "stop failed", error);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    try {
      if (intent == null) {
        // System recreated with null intent — promote with defaults, then exit
        promoteForeground("Incoming call", "voice", 0, 0, "app");
        stopSelf();
        return START_NOT_STICKY;
      }

      if (ACTION_STOP.equals(intent.getAction())) {
        // Teardown order: release the wake lock, silence the ringtone, remove the notification
        // with stopForeground(true), then stop the service.
        releaseWakeLock();
        CallRingtonePlayer.stop();
        try {
          stopForeground(true);
        } catch (Exception ignored) {
        }
        stopSelf();
        return START_NOT_STICKY;
      }

      String callerName = intent.getStringExtra("caller_name");
      // Blank or whitespace-only names fall back to a fixed title, so the notification title is
      // never empty.
      if (callerName == null || callerName.trim().isEmpty()) {
        callerName = "Incoming call";
      }
      String media = intent.getStringExtra("media");
      if (media == null) {
        media = "voice";
      }
      int callId = intent.getIntExtra("call_id", 0);
      // The check reads the recently-ended list and the answering marker kept by IncomingCallUi. A
      // callId of 0 skips the check, so calls without an id always ring.
      if (callId > 0 && IncomingCallUi.shouldIgnoreIncomingUi(this, callId)) {
        Log.i(TAG, "Skip ring FGS — call answering/ended " + callId);
        // Started as a foreground service, so it must go foreground once before it exits.
        promoteForeground("Incoming call", "voice", 0, 0, "app");
        stopSelf();
        return START_NOT_STICKY;
      }
      int conversationId = intent.getIntExtra("conversation_id", 0);
      String deepLink = intent.getStringExtra("deep_link");
      if (deepLink == null || deepLink.isEmpty()) {
        // Example: conversationId 12 and callId 7 give "app/c/12?incoming_call=7".
        deepLink = "app/c/" + conversationId + "?incoming_call=" + callId;
      }

      // Promotion comes before the wake lock and the sound, so the foreground requirement is met
      // even if audio setup throws.
      promoteForeground(callerName, media, callId, conversationId, deepLink);

      acquireWakeLock();
      try {
        CallRingtonePlayer.start(this);
        // This sits in the same try as the ringtone start, so if CallRingtonePlayer.start throws,
        // the tray cancel is skipped.
        EduLinkMessagingService.cancelFcmCallTray(this, callId);
      } catch (Exception audioError) {
        // Notification/FGS already started — never crash the service on sound
        Log.w(TAG, "Ringtone start failed (notification still up)", audioError);
      }
    } catch (Exception error) {
      // Last-resort: keep a visible foreground notification, never crash process
      Log.e(TAG, "onStartCommand crashed", error);
      try {
        // Uses the same channel string and NOTIFICATION_ID as the normal path, so a later stop or
        // cancelNotifications removes this notification as well.
        Notification emergency = new NotificationCompat.Builder(this, "edulink_incoming_calls_v8")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Incoming call")
            .setContentText("EduLink")
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          startForeground(NOTIFICATION_ID, emergency,
              ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
          startForeground(NOTIFICATION_ID, emergency);
        }
      } catch (Exception emergencyError) {
        Log.e(TAG, "Emergency startForeground failed", emergencyError);
      }
    }

    return START_NOT_STICKY;
  }

  /**
   * On Q and later it first tries the media-playback service type and falls back to the untyped
   * call. If both fail, the errors are only logged and the service stays unpromoted.
   */
  private void promoteForeground(String callerName, String media,
                                 int callId, int conversationId, String deepLink) {
    // The channel must exist before a notification that names "edulink_incoming_calls_v8" is
    // posted.
    EduLinkMessagingService.ensureIncomingCallChannel(this);
    Notification notification = buildNotification(callerName, media, callId, conversationId, deepLink);
    Exception lastError = null;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      try {
        startForeground(NOTIFICATION_ID, notification,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        return;
      } catch (Exception mediaError) {
        lastError = mediaError;
        Log.w(TAG, "startForeground(MEDIA_PLAYBACK) failed", mediaError);
      }
    }

    try {
      startForeground(NOTIFICATION_ID, notification);
    } catch (Exception plainError) {
      Log.e(TAG, "startForeground plain failed", plainError);
      if (lastError != null) {
        Log.e(TAG, "previous error", lastError);
      }
    }
  }

  private Notification buildNotification(String callerName, String media,
                                         int callId, int conversationId, String deepLink) {
    Intent fsIntent = new Intent(this, IncomingCallActivity.class);
    fsIntent.setPackage(getPackageName());
    fsIntent.putExtra("call_id", callId);
    fsIntent.putExtra("conversation_id", conversationId);
    fsIntent.putExtra("caller_name", callerName);
    fsIntent.putExtra("media", media);
    fsIntent.putExtra("deep_link", deepLink);
    fsIntent.addFlags(
        Intent.FLAG_ACTIVITY_NEW_TASK
            | Intent.FLAG_ACTIVITY_SINGLE_TOP
            | Intent.FLAG_ACTIVITY_CLEAR_TOP
    );

    // Request codes keep the PendingIntents of different calls distinct, so FLAG_UPDATE_CURRENT
    // only refreshes the extras of the same call. Example: callId 7 gives 1007 here and 2007 for
    // the content intent; without a positive id they are 1042 and 2042.
    PendingIntent fullScreenPending = PendingIntent.getActivity(
        this,
        callId > 0 ? callId + 1000 : 1042,
        fsIntent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );

    Intent contentIntent = new Intent(this, MainActivity.class);
    contentIntent.setPackage(getPackageName());
    contentIntent.putExtra("edulink_deep_link", deepLink);
    contentIntent.putExtra("from_incoming_call", true);
    MainActivity.markFromApp(this, contentIntent);
    contentIntent.addFlags(
        Intent.FLAG_ACTIVITY_NEW_TASK
            | Intent.FLAG_ACTIVITY_SINGLE_TOP
            | Intent.FLAG_ACTIVITY_CLEAR_TOP
    );

    PendingIntent contentPending = PendingIntent.getActivity(
        this,
        callId > 0 ? callId + 2000 : 2042,
        contentIntent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );

    PendingIntent answerPending = IncomingCallActionReceiver.answerPendingIntent(
        this, callId, conversationId, callerName, media, deepLink);
    PendingIntent declinePending = IncomingCallActionReceiver.declinePendingIntent(
        this, callId, conversationId);

    String channelId = "edulink_incoming_calls_v8";
    // The comparison ignores case, so "VIDEO" gives "Video", while "voice" or any other value
    // gives "Voice".
    String mediaLabel = "video".equalsIgnoreCase(media) ? "Video" : "Voice";

    // Being ongoing and not auto-cancelled keeps the notification up until stopForeground or an
    // explicit cancel. It is silent because the sound comes from CallRingtonePlayer.
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId)
        .setSmallIcon(R.mipmap.ic_launcher)
        .setContentTitle(callerName)
        .setContentText(mediaLabel + " call")
        .setPriority(NotificationCompat.PRIORITY_MAX)
        .setCategory(NotificationCompat.CATEGORY_CALL)
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .setOngoing(true)
        .setSilent(true)
        .setAutoCancel(false)
        .setContentIntent(contentPending)
        .setFullScreenIntent(fullScreenPending, true);

    builder.addAction(new NotificationCompat.Action(
        0, "Answer", answerPending));
    builder.addAction(new NotificationCompat.Action(
        0, "Decline", declinePending));

    return builder.build();
  }

  /**
   * Returns early if a lock is already held, so repeated start commands do not stack locks.
   * Because the lock is not reference-counted, one release frees it, and the 90 000 ms timeout
   * frees it if no stop arrives.
   */
  private void acquireWakeLock() {
    try {
      if (wakeLock != null && wakeLock.isHeld()) return;
      PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
      if (pm == null) return;
      wakeLock = pm.newWakeLock(
          PowerManager.PARTIAL_WAKE_LOCK,
          "EduLink:IncomingCallRing"
      );
      wakeLock.setReferenceCounted(false);
      wakeLock.acquire(90_000L);
    } catch (Exception error) {
      Log.w(TAG, "WakeLock failed", error);
    }
  }

  private void releaseWakeLock() {
    try {
      if (wakeLock != null && wakeLock.isHeld()) {
        wakeLock.release();
      }
    } catch (Exception ignored) {
    }
    // The field is cleared even when release threw, so the next acquire creates a fresh lock.
    wakeLock = null;
  }

  @Override
  public void onDestroy() {
    // Covers stops that bypass ACTION_STOP, for example the stopService call in
    // IncomingCallUi.hardStop, so neither the lock nor the sound outlives the service.
    releaseWakeLock();
    CallRingtonePlayer.stop();
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Start-only service; binding is not supported.
    return null;
  }
}
