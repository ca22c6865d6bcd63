/*
 * Coordinates teardown and hand-off of incoming-call UI across the ring service,
 * IncomingCallActivity, the vibrator and notifications. Call state lives in one private
 * SharedPreferences file as three records: a pending answer valid for 45 s, an answering marker
 * valid for 45 s, and a comma-separated list of ended calls kept for 10 minutes. dismissEnded
 * records the end, runs hardStop and broadcasts. answerAndOpenMain marks the call as answering,
 * persists a pending answer, runs hardStop without requesting an Activity finish, primes call
 * audio and opens MainActivity. shouldIgnoreIncomingUi reads the ended and answering records so
 * the ring service refuses to ring again for those calls.
 */
package id.welsanor.edulink;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * Single source of truth for cancelling incoming-call UI (ring FGS + full screen).
 */
public final class IncomingCallUi {
  private static final String TAG = "EduLinkCallUi";
  private static final String PREFS = "edulink_incoming_call_ui";
  private static final String KEY_PENDING_CALL_ID = "pending_answer_call_id";
  private static final String KEY_PENDING_CONV_ID = "pending_answer_conv_id";
  private static final String KEY_PENDING_MEDIA = "pending_answer_media";
  private static final String KEY_PENDING_CALLER = "pending_answer_caller";
  private static final String KEY_PENDING_AUTO = "pending_answer_auto";
  private static final String KEY_PENDING_AT = "pending_answer_at";
  /** Set while the call is being answered — do not start IncomingCallActivity. */
  private static final String KEY_ANSWERING = "answering_call";
  private static final String KEY_ANSWERING_AT = "answering_at";
  /**
   * 45 000 ms: after this the answering marker counts as stale and isAnswering removes it.
   */
  private static final long ANSWERING_TTL_MS = 45000L;
  private static final String KEY_ENDED = "ended_calls";
  /**
   * 600 000 ms, that is ten minutes, is how long an ended call id stays in the list.
   */
  private static final long ENDED_TTL_MS = 600000L;

  /** How long a persisted pending answer stays valid. */
  private static final long PENDING_ANSWER_TTL_MS = 45_000L;

  /**
   * A weak reference so this static field does not keep a destroyed Activity alive. Only the most
   * recently bound instance is tracked.
   */
  private static WeakReference<IncomingCallActivity> liveActivity;

  private IncomingCallUi() {}

  static void bindActivity(IncomingCallActivity activity) {
    liveActivity = new WeakReference<>(activity);
  }

  /**
   * The field is cleared only if it still points at this instance, so a late unbind from an older
   * Activity cannot drop a newer one.
   */
  static void unbindActivity(IncomingCallActivity activity) {
    WeakReference<IncomingCallActivity> ref = liveActivity;
    if (ref != null && ref.get() == activity) {
      liveActivity = null;
    }
  }

  /**
   * Immediately tear down the native incoming-call screen.
   * @return true if an Activity instance was finished
   */
  public static boolean finishLiveActivity() {
    try {
      WeakReference<IncomingCallActivity> ref = liveActivity;
      IncomingCallActivity activity = ref != null ? ref.get() : null;
      if (activity == null || activity.isFinishing()) {
        return false;
      }
      // The finish is posted to the UI thread, so true means a finish was requested, not that the
      // Activity has already closed.
      activity.runOnUiThread(() -> {
        try {
          activity.finishQuietly();
        } catch (Exception ex) {
          Log.w(TAG, "finishLiveActivity failed", ex);
        }
      });
      return true;
    } catch (Exception error) {
      Log.w(TAG, "finishLiveActivity", error);
      return false;
    }
  }

  /**
   * Full dismissal of incoming call UI: ring service, Activity, audio, notifications.
   */
  public static void hardStop(Context ctx, int callId) {
    hardStop(ctx, callId, true);
  }

  /**
   * @param finishActivity ask the Activity instance to close
   */
  public static void hardStop(Context ctx, int callId, boolean finishActivity) {
    // The application context lets the service stop and later calls work regardless of the
    // caller's lifecycle.
    Context app = ctx.getApplicationContext();

    try {
      // ACTION_STOP plus stopService so the ring cannot outlive an async stop
      IncomingCallRingService.stop(app, callId);
    } catch (Exception ignored) {}
    try {
      app.stopService(new Intent(app, IncomingCallRingService.class));
    } catch (Exception ignored) {}
    CallRingtonePlayer.stop();
    cancelSystemVibrator(app);

    cancelNotifications(app, callId);

    // If launched via startActivity, stopping the service is not enough — finish the Activity.
    if (!finishLiveActivity() && finishActivity && callId > 0 && !isAnswering(app, callId)) {
      IncomingCallActivity.requestFinish(app, callId);
    }
    cancelSystemVibrator(app);
  }

  public static void cancelSystemVibrator(Context ctx) {
    try {
      Context app = ctx.getApplicationContext();
      // On S and later the default vibrator is reached through VibratorManager; older versions use
      // the Vibrator service directly.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        VibratorManager vm = (VibratorManager) app.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
        if (vm != null) {
          vm.getDefaultVibrator().cancel();
        }
      } else {
        @SuppressWarnings("deprecation")
        Vibrator legacy = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        if (legacy != null) {
          legacy.cancel();
        }
      }
    } catch (Exception error) {
      Log.w(TAG, "cancelSystemVibrator failed", error);
    }
  }

  public static void cancelNotifications(Context ctx, int callId) {
    try {
      NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
      if (nm == null) return;

      if (callId > 0) {
        // Every id this class may have used is cancelled. callId 7 cancels 900007 and tag
        // "edulink_call_7" with id 0.
        nm.cancel(callId + 900000);
        try {
          nm.cancel("edulink_call_" + callId, 0);
        } catch (Exception ignored) {
        }
      }
      nm.cancel(IncomingCallRingService.NOTIFICATION_ID);
      // For callId 0 or below this cancels 900001. For positive ids it repeats the cancel of
      // 900000 + callId made above.
      nm.cancel(Math.max(callId, 1) + 900000);
    } catch (Exception ignored) {}
  }

  public static void persistPendingAnswer(
      Context ctx, int callId, int conversationId, String media, String callerName, boolean autoAnswer) {
    // Ids below 1 mean no call, and nothing is stored for them.
    if (callId < 1) return;
    try {
      ctx.getApplicationContext()
          .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
          .edit()
          .putInt(KEY_PENDING_CALL_ID, callId)
          .putInt(KEY_PENDING_CONV_ID, Math.max(conversationId, 0))
          .putString(KEY_PENDING_MEDIA, media == null ? "voice" : media)
          .putString(KEY_PENDING_CALLER, callerName == null ? "" : callerName)
          .putBoolean(KEY_PENDING_AUTO, autoAnswer)
          .putLong(KEY_PENDING_AT, System.currentTimeMillis())
          .apply();
    } catch (Exception error) {
      Log.w(TAG, "persistPendingAnswer failed", error);
    }
  }

  public static Bundle peekPendingAnswer(Context ctx) {
    try {
      SharedPreferences prefs = ctx.getApplicationContext()
          .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
      int callId = prefs.getInt(KEY_PENDING_CALL_ID, 0);
      long at = prefs.getLong(KEY_PENDING_AT, 0L);
      // A missing timestamp reads as 0, so the difference is huge and the entry counts as expired.
      // Example: persisted at T and read at T + 46 000 gives null. Expired data stays stored until
      // clearPendingAnswer removes it.
      if (callId < 1 || System.currentTimeMillis() - at > PENDING_ANSWER_TTL_MS) {
        return null;
      }
      Bundle out = new Bundle();
      out.putInt("call_id", callId);
      out.putInt("conversation_id", prefs.getInt(KEY_PENDING_CONV_ID, 0));
      out.putString("media", prefs.getString(KEY_PENDING_MEDIA, "voice"));
      out.putString("caller_name", prefs.getString(KEY_PENDING_CALLER, ""));
      // If the flag is missing, auto-answer defaults to true.
      out.putBoolean("auto_answer", prefs.getBoolean(KEY_PENDING_AUTO, true));
      out.putLong("at", at);
      return out;
    } catch (Exception ignored) {
      return null;
    }
  }

  public static void clearPendingAnswer(Context ctx) {
    try {
      ctx.getApplicationContext()
          .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
          .edit()
          .remove(KEY_PENDING_CALL_ID)
          .remove(KEY_PENDING_CONV_ID)
          .remove(KEY_PENDING_MEDIA)
          .remove(KEY_PENDING_CALLER)
          .remove(KEY_PENDING_AUTO)
          .remove(KEY_PENDING_AT)
          .apply();
    } catch (Exception ignored) {}
  }

  /**
   * Only one call can be marked at a time; a new id overwrites the previous one together with its
   * timestamp.
   */
  public static void markAnswering(Context ctx, int callId) {
    if (callId < 1) return;
    try {
      ctx.getApplicationContext()
          .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
          .edit()
          .putInt(KEY_ANSWERING, callId)
          .putLong(KEY_ANSWERING_AT, System.currentTimeMillis())
          .apply();
    } catch (Exception error) {
      Log.w(TAG, "markAnswering failed", error);
    }
  }

  public static boolean isAnswering(Context ctx, int callId) {
    if (callId < 1) return false;
    try {
      SharedPreferences prefs = ctx.getApplicationContext()
          .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
      int answering = prefs.getInt(KEY_ANSWERING, 0);
      long at = prefs.getLong(KEY_ANSWERING_AT, 0L);
      if (answering != callId) return false;
      // Stale markers are removed lazily when read. isAnyAnswering below only treats them as false
      // and leaves them stored.
      if (System.currentTimeMillis() - at > ANSWERING_TTL_MS) {
        prefs.edit().remove(KEY_ANSWERING).remove(KEY_ANSWERING_AT).apply();
        return false;
      }
      return true;
    } catch (Exception ignored) {
      return false;
    }
  }

  public static boolean isAnyAnswering(Context ctx) {
    try {
      SharedPreferences prefs = ctx.getApplicationContext()
          .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
      int callId = prefs.getInt(KEY_ANSWERING, 0);
      long at = prefs.getLong(KEY_ANSWERING_AT, 0L);
      return callId > 0 && System.currentTimeMillis() - at <= ANSWERING_TTL_MS;
    } catch (Exception ignored) {
      return false;
    }
  }

  public static void markEnded(Context ctx, int callId) {
    if (callId < 1) return;
    // Clears any pending answer, whichever call it belonged to, so an ended call cannot be
    // auto-answered later.
    clearPendingAnswer(ctx);
    try {
      SharedPreferences prefs = ctx.getApplicationContext()
          .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
      long now = System.currentTimeMillis();
      // Store "callId:timestamp" pairs so entries expire and never grow forever
      String existing = prefs.getString(KEY_ENDED, "");
      StringBuilder next = new StringBuilder();
      if (existing != null && !existing.isEmpty()) {
        String[] entries = existing.split(",");
        for (String entry : entries) {
          String[] parts = entry.split(":");
          if (parts.length != 2) continue;
          try {
            int id = Integer.parseInt(parts[0].trim());
            long at = Long.parseLong(parts[1].trim());
            // The list is rebuilt by keeping other ids younger than ten minutes and dropping older
            // or corrupt entries and any earlier entry for this id. Then this id is appended with
            // the current time. Example: "5:1000,7:2000", callId 7 at now 3000 gives
            // "5:1000,7:3000".
            if (id != callId && now - at < ENDED_TTL_MS) {
              if (next.length() > 0) next.append(',');
              next.append(id).append(':').append(at);
            }
          } catch (Exception ignored) {
            // Skip corrupt entries
          }
        }
      }
      if (next.length() > 0) next.append(',');
      next.append(callId).append(':').append(now);
      // Ending the call also drops the answering marker in the same write.
      prefs.edit()
          .putString(KEY_ENDED, next.toString())
          .remove(KEY_ANSWERING)
          .remove(KEY_ANSWERING_AT)
          .apply();
    } catch (Exception error) {
      Log.w(TAG, "markEnded failed", error);
    }
  }

  /** True when this callId was ended within the last ENDED_TTL_MS. */
  public static boolean isRecentlyEnded(Context ctx, int callId) {
    if (callId < 1) return false;
    try {
      SharedPreferences prefs = ctx.getApplicationContext()
          .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
      String existing = prefs.getString(KEY_ENDED, "");
      if (existing == null || existing.isEmpty()) return false;
      long now = System.currentTimeMillis();
      String[] entries = existing.split(",");
      for (String entry : entries) {
        String[] parts = entry.split(":");
        if (parts.length != 2) continue;
        try {
          int id = Integer.parseInt(parts[0].trim());
          long at = Long.parseLong(parts[1].trim());
          if (id == callId && now - at < ENDED_TTL_MS) {
            return true;
          }
        } catch (Exception ignored) {
          // ignore corrupt entries
        }
      }
      return false;
    } catch (Exception ignored) {
      return false;
    }
  }

  /** True when ring UI must not start for this call (already ended or being answered). */
  public static boolean shouldIgnoreIncomingUi(Context ctx, int callId) {
    // The ended list is checked first, and the answering check runs only if the call is not listed
    // there.
    return isRecentlyEnded(ctx, callId) || isAnswering(ctx, callId);
  }

  /** Call ended: ring service + Activity must close. */
  public static void dismissEnded(Context ctx, int callId, String reason) {
    // The call is recorded as ended before teardown, so a ring start that lands during hardStop is
    // refused by shouldIgnoreIncomingUi. The answering marker is already gone by then, so
    // hardStop's requestFinish fallback is not blocked.
    markEnded(ctx, callId);
    hardStop(ctx, callId, true);
    // Notify in-app listeners that the call ended
    try {
      Intent broadcast = new Intent("id.welsanor.edulink.ACTION_CALL_ENDED");
      // Restricting the broadcast to this package keeps it inside the app. A null reason is sent
      // as "ended".
      broadcast.setPackage(ctx.getPackageName());
      broadcast.putExtra("call_id", callId);
      broadcast.putExtra("reason", reason == null ? "ended" : reason);
      ctx.sendBroadcast(broadcast);
    } catch (Exception error) {
      Log.w(TAG, "broadcast call ended failed", error);
    }
  }

  public static void answerAndOpenMain(Context ctx, int callId, int conversationId, String deepLink) {
    answerAndOpenMain(ctx, callId, conversationId, deepLink, null, null);
  }

  public static void answerAndOpenMain(
      Context ctx, int callId, int conversationId, String deepLink, String media) {
    answerAndOpenMain(ctx, callId, conversationId, deepLink, media, null);
  }

  public static void answerAndOpenMain(
      Context ctx,
      int callId,
      int conversationId,
      String deepLink,
      String media,
      String callerName
  ) {
    Context app = ctx.getApplicationContext();
    // Marking first makes a ring start that arrives later skip via shouldIgnoreIncomingUi. Passing
    // false below stops hardStop from issuing requestFinish, though a bound live Activity is still
    // finished.
    markAnswering(app, callId);
    persistPendingAnswer(app, callId, conversationId, media, callerName, true);
    hardStop(app, callId, false);

    try {
      // The media value is trimmed and compared without case; null counts as voice.
      CallAudioController.start(app, "video".equalsIgnoreCase(media == null ? "" : media.trim()));
    } catch (Exception audioError) {
      Log.w(TAG, "Could not prime call audio on answer", audioError);
    }

    String effectiveDeepLink = deepLink;
    if (effectiveDeepLink == null || effectiveDeepLink.isEmpty()) {
      // The link is completed so it always carries auto_answer and, for a positive id,
      // incoming_call. Example: "app/c/3" with callId 9 becomes
      // "app/c/3?auto_answer=1&incoming_call=9".
      effectiveDeepLink = "app/c/" + conversationId + "?incoming_call=" + callId + "&auto_answer=1";
    }
    if (!effectiveDeepLink.contains("auto_answer=")) {
      effectiveDeepLink += (effectiveDeepLink.contains("?") ? "&" : "?") + "auto_answer=1";
    }
    if (!effectiveDeepLink.contains("incoming_call=") && callId > 0) {
      effectiveDeepLink += (effectiveDeepLink.contains("?") ? "&" : "?")
          + "incoming_call=" + callId;
    }

    Intent intent = new Intent(app, MainActivity.class);
    intent.setPackage(app.getPackageName());
    intent.putExtra("edulink_deep_link", effectiveDeepLink);
    intent.putExtra("from_incoming_call", true);
    MainActivity.markFromApp(app, intent);
    intent.putExtra("call_id", callId);
    intent.putExtra("conversation_id", conversationId);
    if (media != null && !media.isEmpty()) {
      intent.putExtra("media", media);
    }
    if (callerName != null && !callerName.isEmpty()) {
      intent.putExtra("caller_name", callerName);
    }
    // These flags bring an existing MainActivity forward and reuse it instead of stacking a new
    // instance.
    intent.addFlags(
        Intent.FLAG_ACTIVITY_NEW_TASK
            | Intent.FLAG_ACTIVITY_SINGLE_TOP
            | Intent.FLAG_ACTIVITY_CLEAR_TOP
            | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
    );
    try {
      // This uses the caller's context rather than app. NEW_TASK is set, so a non-Activity context
      // works too, and failures are only logged.
      ctx.startActivity(intent);
    } catch (Exception error) {
      Log.e(TAG, "answerAndOpenMain failed", error);
    }
  }
}
