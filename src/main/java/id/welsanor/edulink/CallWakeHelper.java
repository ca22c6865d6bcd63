/*
 * Asks for two call-wake abilities and writes a flag to private shared preferences just before
 * each ask, so a denied or dismissed prompt is not raised again. promptIfNeeded runs two
 * independent checks in one call. On API 33 and up it requests the notification permission. On API
 * 34 and up it opens the system full-screen-intent settings screen when the notification manager
 * reports that full-screen intents are not allowed. Any exception is logged and swallowed, so the
 * caller never sees a failure.
 */
package id.welsanor.edulink;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Asks for what lets an incoming call wake the phone: the notification permission (Android 13+)
 * and full-screen intents (Android 14+). Each is asked only while missing, once per install.
 */
public final class CallWakeHelper {
    private static final String TAG = "EduLinkCallWake";
    private static final String PREFS = "edulink_call_wake";
    private static final String KEY_ASKED_NOTIFICATIONS = "asked_post_notifications";
    private static final String KEY_ASKED_FULL_SCREEN = "asked_full_screen_intent";
    /**
     * Request code passed to requestPermissions; this class never reads the result.
     */
    private static final int REQUEST_POST_NOTIFICATIONS = 4201;

    private CallWakeHelper() {}

    public static void promptIfNeeded(Activity activity) {
        try {
            // A finishing activity cannot show a dialog or start settings, so nothing is asked and
            // no flag is written.
            if (activity == null || activity.isFinishing()) {
                return;
            }
            SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && !prefs.getBoolean(KEY_ASKED_NOTIFICATIONS, false)
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                // The flag is written before the request, so the dialog stays asked-for even if
                // the user dismisses it or the request throws.
                prefs.edit().putBoolean(KEY_ASKED_NOTIFICATIONS, true).apply();
                ActivityCompat.requestPermissions(
                    activity,
                    new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    REQUEST_POST_NOTIFICATIONS);
            }
            // Not an else branch: on API 34 and up both prompts can fire in the same call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                && !prefs.getBoolean(KEY_ASKED_FULL_SCREEN, false)) {
                NotificationManager nm = activity.getSystemService(NotificationManager.class);
                // A null manager, or full-screen intents already allowed, leaves the flag unset,
                // so a later call checks again and can still prompt once.
                if (nm != null && !nm.canUseFullScreenIntent()) {
                    prefs.edit().putBoolean(KEY_ASKED_FULL_SCREEN, true).apply();
                    activity.startActivity(new Intent(
                        Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                        Uri.parse("package:" + activity.getPackageName())));
                }
            }
        } catch (Exception e) {
            // Catches every Exception, including a missing settings activity, so the caller's
            // start-up path continues.
            Log.w(TAG, "call wake prompt failed", e);
        }
    }
}
