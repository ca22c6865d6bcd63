/*
 * Hosts the Capacitor WebView and turns native call and chat events into JavaScript run inside it.
 * Broadcasts for incoming calls, ended calls and chat messages reach a receiver registered here,
 * which posts scripts that fire window CustomEvents on the page. Launch and later intents both
 * pass through onNewIntent, which first reacts to a tapped push notification and then turns an
 * extra, a URI or message extras into a relative SPA path. That path is kept in pendingDeepLink
 * and loaded with retries until the bridge has a WebView. Answer state is shared with
 * IncomingCallUi and held in the pendingAnswer* fields, so the delayed scripts can rebuild the
 * call event while a full-screen "Connecting…" overlay covers the page.
 */
package id.welsanor.edulink;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

import java.util.List;

/**
 * Capacitor host activity. Bridges incoming-call and chat push broadcasts into the WebView,
 * handles FCM notification taps and deep links, and shows a "Connecting…" overlay while an
 * answered call is being set up.
 */
public class MainActivity extends BridgeActivity {
    /**
     * When true, MainActivity was launched from the incoming-call flow and needs the
     * "show on lock screen / turn screen on" window flags.
     */
    public static final String EXTRA_FROM_INCOMING_CALL = "from_incoming_call";
    /**
     * Holds a relative SPA path such as "app/c/12?incoming_call=34". handleDeepLink reads it
     * before any URI. handleFcmNotificationTap and maybeShowConnectingFromPendingAnswer check it
     * for "auto_answer=1".
     */
    public static final String EXTRA_EDULINK_DEEP_LINK = "edulink_deep_link";
    /**
     * Carried by the call intents that this app itself sends here: a PendingIntent, whose creator
     * the system vouches for, so another app's extras can't pass for the app's own.
     */
    static final String EXTRA_FROM_APP = "edulink_from_app";
    /**
     * Log tag shared by every warning and info message in this class.
     */
    private static final String TAG = "EduLinkMain";
    /**
     * Set true in onResume and false in onPause. It is volatile, so a read on any thread sees the
     * latest write.
     */
    private static volatile boolean inForeground;
    /**
     * Created and registered in onCreate, then unregistered and nulled in onDestroy. Broadcasts
     * are bridged only while this activity exists.
     */
    private BroadcastReceiver incomingCallReceiver;
    /**
     * Relative SPA path waiting to be loaded. It is set to null only once the WebView exists and
     * the link has been handled.
     */
    private String pendingDeepLink;
    /**
     * Number of failed bridge checks for the current link. handleDeepLink resets it to 0, and
     * loadPendingDeepLink gives up once it reaches 20.
     */
    private int deepLinkAttempts;
    /**
     * Full-screen TextView attached to the decor view. It is null whenever the overlay is not
     * shown, because hideConnectingOverlay nulls it after removing it.
     */
    private TextView connectingOverlay;
    /**
     * Call id for the answer event. It comes from the intent, or from IncomingCallUi's pending
     * bundle when the intent has no positive value.
     */
    private int pendingAnswerCallId;
    /**
     * Conversation id for the answer event. When it stays at 0, the scripts fall back to the id
     * parsed from the deep-link path.
     */
    private int pendingAnswerConversationId;
    /**
     * Media kind for the answer event. Null or empty is sent as "voice" by the scripts that read
     * it.
     */
    private String pendingAnswerMedia;
    /**
     * Caller name for the answer event. Null is sent as an empty string.
     */
    private String pendingAnswerCallerName;
    /**
     * Whether the pending link came from an intent that passed isFromApp. Only then do the scripts
     * write the app-lock bypass keys.
     */
    private boolean pendingLinkFromApp;
    /**
     * Started on resume, stopped on pause, and stopped and released in onDestroy.
     */
    private ScreenshotWatcher screenshotWatcher;

    /**
     * True only between onResume and onPause of this activity.
     */
    public static boolean isInForeground() {
        return inForeground;
    }

    /** Marks an intent to this activity as sent by the app itself. */
    static Intent markFromApp(Context context, Intent intent) {
        // The inner broadcast is never sent. Only the PendingIntent wrapping it matters, because
        // the system records its creator package, and FLAG_IMMUTABLE keeps the holder from
        // altering it. Request code 0 with the same intent yields the same PendingIntent on each
        // call.
        Intent sender = new Intent("id.welsanor.edulink.FROM_APP").setPackage(context.getPackageName());
        return intent.putExtra(EXTRA_FROM_APP,
            PendingIntent.getBroadcast(context, 0, sender, PendingIntent.FLAG_IMMUTABLE));
    }

    /**
     * Returns true only if the extra is a PendingIntent whose creator package equals this app's
     * package. A missing extra gives false.
     */
    private boolean isFromApp(Intent intent) {
        PendingIntent sender = intent.getParcelableExtra(EXTRA_FROM_APP);
        return sender != null && getPackageName().equals(sender.getCreatorPackage());
    }

    /**
     * Shows this screen over the lock screen, turning the screen on and keeping it on, while a call
     * needs it; false drops all three once the call is over.
     */
    void setCallWindowFlags(boolean on) {
        // Any exception from the window calls is logged and swallowed, so a failure leaves the
        // screen as it was instead of crashing the activity.
        try {
            // On API 27 and later, the activity-level setters are called in addition to the window
            // flags below. The flags are still applied on every API level.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                setShowWhenLocked(on);
                setTurnScreenOn(on);
            }
            // FLAG_KEEP_SCREEN_ON has no activity-level setter, so the combined mask is added or
            // cleared on every API level.
            int flags = android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            if (on) {
                getWindow().addFlags(flags);
            } else {
                getWindow().clearFlags(flags);
            }
        } catch (Exception e) {
            Log.w(TAG, "lock-screen flags failed", e);
        }
    }

    /**
     * Plugins must be registered before super.onCreate, where Capacitor initializes
     * its plugin registry.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(EduLinkCallAudioPlugin.class);
        super.onCreate(savedInstanceState);

        // Lets content draw under the system bars. The page then pads itself with the --sc-safe-*
        // CSS variables set by pushSafeAreaInsetsToWebView.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        // Both conditions are required. The extra alone, without the app's own PendingIntent,
        // leaves the lock-screen flags off.
        if (getIntent() != null && getIntent().getBooleanExtra(EXTRA_FROM_INCOMING_CALL, false)
            && isFromApp(getIntent())) {
            setCallWindowFlags(true);
        }

        // Incoming-call notification channel.
        EduLinkMessagingService.ensureIncomingCallChannel(this);
        // Chat message notifications channel.
        EduLinkMessagingService.ensureMessagesChannel(this);
        // Only posts work here. The posted task re-posts itself every 200 ms until the WebView
        // exists.
        setupSafeAreaInsets();
        // Registered before any posted bridge task runs, so a broadcast arriving during startup
        // still reaches the receiver. The receiver's own posted scripts drop the event if the
        // WebView is still missing.
        registerIncomingCallReceiver();
        // The launch intent's push tap and deep link are handled once, by onNewIntent, which
        // BridgeActivity's super.onCreate calls with getIntent().
        maybeShowConnectingFromPendingAnswer();
        // Created here but started only in onResume.
        screenshotWatcher = new ScreenshotWatcher(this);
        // Posted so it runs after the current frame. The method re-posts itself until the bridge
        // and WebView exist.
        getWindow().getDecorView().post(this::maybeClearWebViewCacheOnUpgrade);
        // Runs 1200 ms after creation, which is later than the tasks posted just above.
        getWindow().getDecorView().postDelayed(
            () -> CallWakeHelper.promptIfNeeded(this),
            1200L);
    }

    /**
     * Clears the WebView HTTP cache once per versionCode, as soon as the WebView is ready,
     * so a new APK doesn't keep serving stale cached web assets.
     */
    private void maybeClearWebViewCacheOnUpgrade() {
        // Exceptions are logged and not rethrown. If clearCache throws before putLong, nothing is
        // stored, so the next launch tries again.
        try {
            // Retries every 200 ms with no upper limit until Capacitor has created its WebView.
            if (getBridge() == null || getBridge().getWebView() == null) {
                getWindow().getDecorView().postDelayed(this::maybeClearWebViewCacheOnUpgrade, 200L);
                return;
            }
            final android.webkit.WebView wv = getBridge().getWebView();
            android.webkit.WebSettings ws = wv.getSettings();
            if (ws != null) {
                // LOAD_DEFAULT makes the WebView follow HTTP cache headers rather than forcing
                // cache-only or network-only loads.
                ws.setCacheMode(android.webkit.WebSettings.LOAD_DEFAULT);
            }

            // A failed package lookup yields 0, which is then stored and compared like a real
            // version code.
            long vc = readAppVersionCode();
            android.content.SharedPreferences prefs =
                getSharedPreferences("edulink_webview", MODE_PRIVATE);
            // The -1 default means the first run on a device always clears. For example, stored 41
            // and installed 42 clears the cache and stores 42; the next launch with 42 returns
            // early.
            long last = prefs.getLong("cache_cleared_for_version", -1L);
            if (last == vc) {
                return;
            }
            // Passing true also deletes the disk cache files, not only the in-memory cache.
            wv.clearCache(true);
            prefs.edit().putLong("cache_cleared_for_version", vc).apply();
            Log.i(TAG, "WebView cache cleared for versionCode " + vc);
        } catch (Exception e) {
            Log.w(TAG, "WebView cache clear failed", e);
        }
    }

    /**
     * Returns the long version code on API 28 and later, and the int versionCode before that. Any
     * exception during lookup gives 0.
     */
    private long readAppVersionCode() {
        try {
            PackageInfo pi;
            // API 33 added the PackageInfoFlags overload; older levels use the int-flags overload.
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                pi = getPackageManager().getPackageInfo(
                    getPackageName(),
                    PackageManager.PackageInfoFlags.of(0));
            } else {
                pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            }
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                return pi.getLongVersionCode();
            }
            return pi.versionCode;
        } catch (Exception e) {
            return 0L;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set after super.onResume, so the flag turns true only once the activity is actually
        // resumed.
        inForeground = true;
        // Posted so the CSS variables are refreshed after resume finishes, using the insets
        // current at that moment.
        getWindow().getDecorView().post(this::refreshSafeAreaInsets);
        // Re-reads the page theme on every resume, so system-bar icon tint follows a theme changed
        // while paused.
        getWindow().getDecorView().post(this::syncStatusBarIconContrast);
        if (screenshotWatcher != null) {
            screenshotWatcher.start();
        }
    }

    @Override
    public void onPause() {
        // Cleared before super.onPause, so isInForeground is false for the rest of the pause.
        inForeground = false;
        if (screenshotWatcher != null) {
            // The watcher runs only while the activity is resumed.
            screenshotWatcher.stop();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Stopped again here in case onDestroy is reached without the watcher being stopped.
        // Nulling it keeps a later onResume from restarting it.
        if (screenshotWatcher != null) {
            screenshotWatcher.stop();
            screenshotWatcher = null;
        }
        if (incomingCallReceiver != null) {
            // Any exception from unregistering is ignored, such as the receiver already being
            // unregistered.
            try {
                unregisterReceiver(incomingCallReceiver);
            } catch (Exception ignored) {
            }
            incomingCallReceiver = null;
        }
        super.onDestroy();
    }

    private void registerIncomingCallReceiver() {
        // Routes by action. Only the three actions in the filter below are delivered, so whatever
        // is not call-ended or chat is the incoming-call action.
        incomingCallReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) {
                    return;
                }
                String action = intent.getAction();
                if ("id.welsanor.edulink.ACTION_CALL_ENDED".equals(action)) {
                    dispatchCallEndedToWebView(intent);
                    return;
                }
                if ("id.welsanor.edulink.ACTION_CHAT_MESSAGE_FCM".equals(action)) {
                    dispatchChatMessageToWebView(intent);
                    return;
                }
                dispatchIncomingCallToWebView(intent);
            }
        };
        // These three actions are the whole set the receiver handles.
        IntentFilter filter = new IntentFilter();
        filter.addAction("id.welsanor.edulink.ACTION_INCOMING_CALL_FCM");
        filter.addAction("id.welsanor.edulink.ACTION_CALL_ENDED");
        filter.addAction("id.welsanor.edulink.ACTION_CHAT_MESSAGE_FCM");
        // On API 33 and later, the flags overload of registerReceiver is available directly. Both
        // branches request a receiver that is not exported.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(
                incomingCallReceiver,
                filter,
                ContextCompat.RECEIVER_NOT_EXPORTED
            );
        } else {
            ContextCompat.registerReceiver(
                this,
                incomingCallReceiver,
                filter,
                ContextCompat.RECEIVER_NOT_EXPORTED
            );
        }
    }

    private void dispatchCallEndedToWebView(Intent intent) {
        // A missing or non-positive call id drops the broadcast, so no event is sent for call 0.
        final int callId = intent.getIntExtra("call_id", 0);
        if (callId < 1) {
            return;
        }
        // Posted so the WebView is used on the UI thread. If the bridge has no WebView yet, the
        // event is dropped with no retry.
        getWindow().getDecorView().post(() -> {
            try {
                if (getBridge() == null || getBridge().getWebView() == null) {
                    return;
                }
                android.webkit.WebView wv = getBridge().getWebView();
                // Clears the native pending answer, the overlay and the lock-screen flags before
                // notifying the page, so the native side and the page both leave the answering
                // state.
                IncomingCallUi.clearPendingAnswer(MainActivity.this);
                hideConnectingOverlay();
                setCallWindowFlags(false);
                // The four sessionStorage keys removed here are the ones loadPendingDeepLink
                // writes for an auto-answer. callId is an int, so it is concatenated into the
                // script without quoting.
                String js =
                    "(function(){try{"
                        + "sessionStorage.removeItem('sc_auto_answer');"
                        + "sessionStorage.removeItem('sc_answering_call');"
                        + "sessionStorage.removeItem('sc_answering_at');"
                        + "sessionStorage.removeItem('sc_pending_answer');"
                        + "window.dispatchEvent(new CustomEvent('school-chat-call-dismissed',"
                        + "{detail:{call_id:" + callId + "}}));"
                        + "}catch(e){}})();";
                wv.evaluateJavascript(js, null);
            } catch (Exception e) {
                Log.w(TAG, "Call ended bridge to WebView failed", e);
            }
        });
    }

    private void dispatchChatMessageToWebView(Intent intent) {
        // Missing ids default to 0 and are passed to the page as 0. This method does not filter
        // out a chat push that lacks them.
        final int conversationId = intent.getIntExtra("conversation_id", 0);
        final int messageId = intent.getIntExtra("message_id", 0);
        final String type = intent.getStringExtra("type");
        final String title = intent.getStringExtra("title");
        final String body = intent.getStringExtra("body");
        // Posted to the UI thread. The event is dropped if the WebView does not exist yet.
        getWindow().getDecorView().post(() -> {
            try {
                if (getBridge() == null || getBridge().getWebView() == null) {
                    return;
                }
                android.webkit.WebView wv = getBridge().getWebView();
                // Strings go through jsonQuote, so null title or body becomes an empty string
                // literal, and a missing type becomes "school_chat_message".
                String js =
                    "(function(){try{"
                        + "var p={type:" + jsonQuote(type != null ? type : "school_chat_message")
                        + ",conversation_id:" + conversationId
                        + ",message_id:" + messageId
                        + ",title:" + jsonQuote(title)
                        + ",body:" + jsonQuote(body) + "};"
                        + "window.dispatchEvent(new CustomEvent('school-chat-push',{detail:p}));"
                        + "}catch(e){}})();";
                wv.evaluateJavascript(js, null);
            } catch (Exception e) {
                Log.w(TAG, "Chat message bridge to WebView failed", e);
            }
        });
    }

    private void dispatchIncomingCallToWebView(Intent intent) {
        final int callId = intent.getIntExtra("call_id", 0);
        final int conversationId = intent.getIntExtra("conversation_id", 0);
        // Broadcasts with a call id below 1 are ignored before any extras are read.
        if (callId < 1) {
            return;
        }
        final String callerName = intent.getStringExtra("caller_name");
        final String media = intent.getStringExtra("media");
        final String callerType = intent.getStringExtra("caller_type");
        final int callerId = intent.getIntExtra("caller_id", 0);
        final String calleeType = intent.getStringExtra("callee_type");
        final int calleeId = intent.getIntExtra("callee_id", 0);

        // Waits 300 ms on the UI thread before touching the WebView. The event is dropped if the
        // bridge is still missing then.
        getWindow().getDecorView().postDelayed(() -> {
            try {
                if (getBridge() == null || getBridge().getWebView() == null) {
                    return;
                }
                WebView wv = getBridge().getWebView();
                // This broadcast path never requests auto-answer in the WebView.
                boolean autoAnswer = false;
                // Fires two events in order: the full call payload, then the ring start, which
                // carries only call_id. Missing media is sent as "voice".
                String js = "(function(){"
                    + "var call={"
                    + "type:'school_chat_incoming_call',"
                    + "call_id:" + callId + ","
                    + "conversation_id:" + conversationId + ","
                    + "caller_name:" + jsonQuote(callerName) + ","
                    + "media:" + jsonQuote(media != null ? media : "voice") + ","
                    + "caller_type:" + jsonQuote(callerType) + ","
                    + "caller_id:" + callerId + ","
                    + "callee_type:" + jsonQuote(calleeType) + ","
                    + "callee_id:" + calleeId + ","
                    + "auto_answer:" + (autoAnswer ? "true" : "false")
                    + "};"
                    + "window.dispatchEvent(new CustomEvent('school-chat-incoming-call',{detail:call}));"
                    + "window.dispatchEvent(new CustomEvent('school-chat-start-ring',{detail:{call_id:"
                    + callId + "}}));"
                    + "})();";
                wv.evaluateJavascript(js, null);
            } catch (Exception e) {
                Log.w(TAG, "FCM bridge to WebView failed", e);
            }
        }, 300L);
    }

    /**
     * Builds a single-quoted JavaScript string literal. Backslashes are escaped first, so the
     * escapes added afterwards are not doubled; for example it's becomes 'it\'s' and null becomes
     * ''. U+2028 and U+2029 are escaped because older JavaScript treated them as line terminators
     * inside string literals.
     */
    private static String jsonQuote(String value) {
        if (value == null) {
            return "''";
        }
        return "'" + value.replace("\\", "\\\\").replace("'", "\\'")
            .replace("\n", "\\n").replace("\r", "\\r")
            .replace("\u2028", "\\u2028").replace("\u2029", "\\u2029") + "'";
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent makes later getIntent calls see this intent. The tap handler runs first
        // because, on failure, it stores a deep link in the intent that handleDeepLink then picks
        // up.
        super.onNewIntent(intent);
        setIntent(intent);
        handleFcmNotificationTap(intent);
        handleDeepLink(intent);
    }

    /**
     * User tapped an FCM notification (system-tray tap opens launcher activity with FCM extras).
     * Start the native ring service / IncomingCallActivity before WebView loads.
     */
    private void handleFcmNotificationTap(Intent intent) {
        if (intent == null) {
            return;
        }
        // The type may be stored as a non-String extra. In that case getStringExtra returns null
        // and the Bundle value is stringified instead.
        String type = intent.getStringExtra("type");
        if (type == null || type.isEmpty()) {
            Bundle b = intent.getExtras();
            if (b != null && b.get("type") != null) {
                type = String.valueOf(b.get("type"));
            } else {
                type = "";
            }
        }

        // Ended, canceled and missed pushes only dismiss the call UI. A missing call id is passed
        // as 0.
        if ("school_chat_call_ended".equals(type) || "school_chat_call_canceled".equals(type)
            || "school_chat_call_missed".equals(type)) {
            int callId = parseExtraInt(intent, "call_id");
            IncomingCallUi.dismissEnded(this, callId, type);
            return;
        }

        if (!"school_chat_incoming_call".equals(type)) {
            return;
        }

        // parseExtraInt accepts int, long or numeric-string extras, since push data may arrive
        // with any of these types.
        int callId = parseExtraInt(intent, "call_id");
        int conversationId = parseExtraInt(intent, "conversation_id");
        if (callId < 1) {
            return;
        }

        // IncomingCallUi decides whether this call is already being answered or has ended. If so,
        // only its notifications are cancelled.
        if (IncomingCallUi.shouldIgnoreIncomingUi(this, callId)) {
            Log.i(TAG, "FCM tap ignored — call answering/ended " + callId);
            IncomingCallUi.cancelNotifications(this, callId);
            return;
        }

        String autoAnswerLink = intent.getStringExtra(EXTRA_EDULINK_DEEP_LINK);
        // An auto-answer link is honored here only when the intent carries the app's own
        // PendingIntent. The ring is then stopped, and navigation is left to handleDeepLink, which
        // onNewIntent calls next.
        if (autoAnswerLink != null && autoAnswerLink.contains("auto_answer=1") && isFromApp(intent)) {
            IncomingCallUi.markAnswering(this, callId);
            IncomingCallUi.hardStop(this, callId, false);
            return;
        }

        String callerName = intent.getStringExtra("caller_name");
        if (callerName == null || callerName.isEmpty()) {
            // Fallback labels used when the push has no caller name or media.
            callerName = "Incoming call";
        }
        String media = intent.getStringExtra("media");
        if (media == null || media.isEmpty()) {
            media = "voice";
        }

        String url = intent.getStringExtra("url");
        // Default path when no usable url exists. For example, conversation 12 and call 34 give
        // "app/c/12?incoming_call=34". When url contains "/chat/", everything after it is used
        // instead.
        String deepLink = "app/c/" + conversationId + "?incoming_call=" + callId;
        if (url != null && !url.isEmpty()) {
            int idx = url.indexOf("/chat/");
            if (idx >= 0) {
                deepLink = url.substring(idx + "/chat/".length());
            }
        }
        // Strips auto_answer from any position so that tapping a notification rings instead of
        // answering. The "&" form goes first: "x?a=1&auto_answer=1&b=2" becomes "x?a=1&b=2", and
        // "x?auto_answer=1&b=2" becomes "x?b=2".
        deepLink = deepLink
            .replace("&auto_answer=1", "")
            .replace("?auto_answer=1&", "?")
            .replace("?auto_answer=1", "");

        Log.i(TAG, "FCM notification tap → incoming call " + callId);
        // Starts the ring service before the call screen, so ringing begins even if the screen
        // fails to open.
        IncomingCallRingService.start(this, callerName, media, callId, conversationId, deepLink);
        try {
            Intent activity = new Intent(this, IncomingCallActivity.class);
            activity.setPackage(getPackageName());
            activity.putExtra("call_id", callId);
            activity.putExtra("conversation_id", conversationId);
            activity.putExtra("caller_name", callerName);
            activity.putExtra("media", media);
            activity.putExtra("deep_link", deepLink);
            // NEW_TASK, SINGLE_TOP and CLEAR_TOP reuse an IncomingCallActivity already on top
            // instead of stacking a second copy.
            activity.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(activity);
        } catch (Exception e) {
            Log.w(TAG, "Could not open IncomingCallActivity from FCM tap", e);
            // Fallback when the call screen can't open: the stripped link is written into this
            // intent, so handleDeepLink opens the conversation without answering.
            intent.putExtra(EXTRA_EDULINK_DEEP_LINK, deepLink);
        }
    }

    /**
     * Integer values are returned as-is, Long values are truncated with intValue, and anything
     * else is parsed from its trimmed text, so " 42 " gives 42. Missing keys, null values and
     * unparsable text all give 0.
     */
    private static int parseExtraInt(Intent intent, String key) {
        try {
            if (!intent.hasExtra(key)) {
                return 0;
            }
            Object raw = intent.getExtras() != null ? intent.getExtras().get(key) : null;
            if (raw instanceof Integer) {
                return (Integer) raw;
            }
            if (raw instanceof Long) {
                return ((Long) raw).intValue();
            }
            if (raw != null) {
                return Integer.parseInt(String.valueOf(raw).trim());
            }
        } catch (Exception ignored) {
        }
        return 0;
    }

    /**
     * Expose native safe-area (status bar + nav bar) as CSS variables on the web document:
     * system-bar insets are translated to `--sc-safe-top` / `--sc-safe-bottom` /
     * `--sc-safe-left` / `--sc-safe-right` px values.
     */
    private void setupSafeAreaInsets() {
        // Posted so it runs after layout. It re-posts itself every 200 ms until the WebView
        // exists, and only then installs the listener.
        getWindow().getDecorView().post(() -> {
            try {
                if (getBridge() == null || getBridge().getWebView() == null) {
                    getWindow().getDecorView().postDelayed(this::setupSafeAreaInsets, 200L);
                    return;
                }
                View decorView = getWindow().getDecorView();
                // The listener returns the insets unchanged, so the decor view's children still
                // receive and apply them.
                ViewCompat.setOnApplyWindowInsetsListener(decorView, (view, insets) -> {
                    pushSafeAreaInsetsToWebView(insets);
                    return insets;
                });
                // Forces an inset pass now, so the CSS variables are set without waiting for the
                // next system change.
                ViewCompat.requestApplyInsets(decorView);
            } catch (Exception e) {
                Log.w(TAG, "safe-area setup failed", e);
            }
        });
    }

    private void refreshSafeAreaInsets() {
        try {
            if (getBridge() == null || getBridge().getWebView() == null) {
                return;
            }
            // Uses the last dispatched insets when present. Otherwise it asks for a new pass,
            // which reaches the page only if setupSafeAreaInsets has already installed its
            // listener.
            WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(getWindow().getDecorView());
            if (insets != null) {
                pushSafeAreaInsetsToWebView(insets);
            } else {
                ViewCompat.requestApplyInsets(getWindow().getDecorView());
            }
        } catch (Exception e) {
            Log.w(TAG, "safe-area refresh failed", e);
        }
    }

    /**
     * Match status/navigation icon tint to the web chat theme so system bars stay readable
     * in light and dark UI.
     */
    private void syncStatusBarIconContrast() {
        try {
            if (getBridge() == null || getBridge().getWebView() == null) {
                return;
            }
            // The script falls back to 'light' when the attribute is absent. evaluateJavascript
            // hands back the result JSON-encoded, so "\"dark\"" arrives with quotes, and those are
            // stripped below.
            getBridge().getWebView().evaluateJavascript(
                "(function(){try{return document.documentElement.getAttribute('data-sc-theme')||'light';}catch(e){return'light';}})();",
                value -> {
                    // Stays true when the callback value is null, so an unreadable theme is
                    // treated as light.
                    boolean lightIcons = true;
                    if (value != null) {
                        String t = value.replace("\"", "").trim();
                        // Every theme except "dark", in any case, yields true, and a null result
                        // keeps the default of true.
                        lightIcons = !"dark".equalsIgnoreCase(t);
                    }
                    applySystemBarIconContrast(lightIcons);
                }
            );
        } catch (Exception e) {
            Log.w(TAG, "status-bar contrast sync failed", e);
        }
    }

    private void applySystemBarIconContrast(boolean lightIcons) {
        try {
            WindowInsetsControllerCompat controller =
                WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
            if (controller == null) {
                return;
            }
            // Passing true asks for dark icons suited to a light bar, and false asks for light
            // icons. So a dark theme gets light icons on both bars.
            controller.setAppearanceLightStatusBars(lightIcons);
            controller.setAppearanceLightNavigationBars(lightIcons);
        } catch (Exception e) {
            Log.w(TAG, "applySystemBarIconContrast failed", e);
        }
    }

    private void pushSafeAreaInsetsToWebView(WindowInsetsCompat insets) {
        if (getBridge() == null || getBridge().getWebView() == null) {
            return;
        }
        // Inset values are physical pixels; dividing by density gives CSS pixels. For example, a
        // 63 px top inset at density 2.625 becomes 24px. A density below 0.1 is treated as 1, and
        // results are clamped at 0.
        Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        float density = getResources().getDisplayMetrics().density;
        if (density < 0.1f) {
            density = 1f;
        }
        int topPx = Math.max(0, Math.round(systemBars.top / density));
        int bottomPx = Math.max(0, Math.round(systemBars.bottom / density));
        int leftPx = Math.max(0, Math.round(systemBars.left / density));
        int rightPx = Math.max(0, Math.round(systemBars.right / density));

        // Sets four CSS variables on the root element and two data attributes the page can test
        // for values supplied by the app.
        String js =
            "(function(){"
                + "var r=document.documentElement;"
                + "r.style.setProperty('--sc-safe-top','" + topPx + "px');"
                + "r.style.setProperty('--sc-safe-bottom','" + bottomPx + "px');"
                + "r.style.setProperty('--sc-safe-left','" + leftPx + "px');"
                + "r.style.setProperty('--sc-safe-right','" + rightPx + "px');"
                + "r.setAttribute('data-native-safe','1');"
                + "r.setAttribute('data-native-insets','1');"
                + "})();";
        getBridge().getWebView().evaluateJavascript(js, null);
    }

    /** Build SPA path from message-type FCM extras when `url` is missing on cold start. */
    private static String deepLinkFromMessageExtras(Intent intent) {
        // Handles pushes that have no deep-link extra. It returns null when no conversation path
        // can be formed.
        if (intent == null) {
            return null;
        }
        // Same type fallback as in handleFcmNotificationTap, for non-String type extras.
        String type = intent.getStringExtra("type");
        if (type == null || type.isEmpty()) {
            Bundle b = intent.getExtras();
            if (b != null && b.get("type") != null) {
                type = String.valueOf(b.get("type"));
            } else {
                type = "";
            }
        }
        int conversationId = parseExtraInt(intent, "conversation_id");
        String url = intent.getStringExtra("url");
        // A url stored as a non-String extra is stringified from the Bundle.
        if (url == null || url.isEmpty()) {
            Bundle b = intent.getExtras();
            if (b != null && b.get("url") != null) {
                url = String.valueOf(b.get("url"));
            }
        }
        String fromUrl = relativePathFromChatUrl(url);
        // Message, alert and test pushes prefer the path taken from the url, then "app/c/{id}".
        // For example, a message with no url and conversation 7 gives "app/c/7".
        if ("school_chat_message".equals(type)
            || "school_chat_alert".equals(type)
            || "school_chat_test".equals(type)) {
            if (fromUrl != null && !fromUrl.isEmpty()) {
                return fromUrl;
            }
            if (conversationId > 0) {
                return "app/c/" + conversationId;
            }
        }
        // Other push types open a conversation only when the url itself points at one.
        if (fromUrl != null && fromUrl.contains("app/c/")) {
            return fromUrl;
        }
        // Used when the url mentions a chat path but yields no "app/c/" path, while a positive
        // conversation id exists.
        if (conversationId > 0 && url != null && (url.contains("/chat/") || url.contains("/app/c/"))) {
            return "app/c/" + conversationId;
        }
        return null;
    }

    /**
     * Maps a url to a path relative to the chat root. "/x/chat/app/c/5" gives "app/c/5", and
     * "/x/app/c/5" also gives "app/c/5" because the +1 drops the leading slash. "app/c/5" is
     * returned unchanged, and anything else gives null.
     */
    private static String relativePathFromChatUrl(String url) {
        if (url == null || url.isEmpty()) {
            return null;
        }
        int idx = url.indexOf("/chat/");
        if (idx >= 0) {
            return url.substring(idx + "/chat/".length());
        }
        if (url.contains("/app/")) {
            return url.substring(url.indexOf("/app/") + 1);
        }
        if (url.startsWith("app/")) {
            return url;
        }
        return null;
    }

    /** Rewrites `app/c/{id}/join/{code}` links to the short `join/{code}` path used by the chat SPA. */
    private static String normalizeChatDeepLink(String link) {
        if (link == null || link.isEmpty()) {
            return link;
        }
        String query = "";
        int q = link.indexOf('?');
        if (q >= 0) {
            query = link.substring(q);
            link = link.substring(0, q);
        }
        String p = link.replaceFirst("^/+", "");
        if (p.matches("^app/c/\\d+/join/[A-Za-z0-9._\\-]+$")) {
            return "join/" + p.substring(p.lastIndexOf('/') + 1) + query;
        }
        return p + query;
    }

    /**
     * Sources are tried in order: the extra, then an edulink or http(s) URI, then the push message
     * extras. The first non-empty result wins.
     */
    private void handleDeepLink(Intent intent) {
        if (intent == null) {
            return;
        }
        String link = intent.getStringExtra(EXTRA_EDULINK_DEEP_LINK);
        boolean callLink = false;
        if (link == null || link.isEmpty()) {
            Uri data = intent.getData();
            if (data != null) {
                if ("edulink".equals(data.getScheme())) {
                    if ("call".equals(data.getHost())) {
                        List<String> segments = data.getPathSegments();
                        if (segments != null && segments.size() >= 2) {
                            // An edulink "call" URI whose path segments are 12 and 34 yields
                            // "app/c/12?incoming_call=34&auto_answer=1". Segments are used as
                            // given, without checking that they are numeric.
                            link = "app/c/" + segments.get(0) + "?incoming_call=" + segments.get(1) + "&auto_answer=1";
                            // Marks the edulink call link so its auto_answer survives the
                            // stripping below even without the app's PendingIntent.
                            callLink = true;
                        }
                    }
                } else if ("https".equals(data.getScheme()) || "http".equals(data.getScheme())) {
                    String path = data.getPath();
                    if (path != null) {
                        int idx = path.indexOf("/chat/");
                        if (idx >= 0) {
                            // Keeps the path after "/chat/" and appends the raw query. For
                            // example, path "/p/chat/app/c/5" with query "x=1" gives
                            // "app/c/5?x=1".
                            link = path.substring(idx + "/chat/".length());
                            String query = data.getQuery();
                            if (query != null && !query.isEmpty()) {
                                link = link + "?" + query;
                            }
                        }
                    }
                }
            }
        }
        if (link == null || link.isEmpty()) {
            link = deepLinkFromMessageExtras(intent);
        }
        if (link == null || link.isEmpty()) {
            return;
        }
        boolean fromApp = isFromApp(intent);
        if (!fromApp && !callLink) {
            // Only the app's own intents and the edulink://call link answer a call; another
            // app's extras or a web link only open it.
            link = link.replace("&auto_answer=1", "").replace("?auto_answer=1&", "?").replace("?auto_answer=1", "");
        }
        link = normalizeChatDeepLink(link);
        // Checked again because normalizing can leave an empty string, for example when the link
        // is only slashes.
        if (link.isEmpty()) {
            return;
        }
        // For an answer, the native side is put into the answering state before the page loads:
        // ring and ringtone stopped, audio primed, lock-screen flags set and the overlay shown.
        // The call id comes from the query, falling back to the extra; the conversation id comes
        // from the extra, falling back to the path.
        if (link.contains("incoming_call=") && link.contains("auto_answer=1")) {
            int callId = extractQueryInt(link, "incoming_call");
            if (callId < 1) {
                callId = intent.getIntExtra("call_id", 0);
            }
            int convId = intent.getIntExtra("conversation_id", 0);
            if (convId < 1) {
                convId = extractPathConversationId(link);
            }
            String media = intent.getStringExtra("media");
            String callerName = intent.getStringExtra("caller_name");
            IncomingCallUi.markAnswering(this, callId);
            IncomingCallUi.persistPendingAnswer(this, callId, convId, media, callerName, true);
            IncomingCallUi.hardStop(this, callId, false);
            CallRingtonePlayer.stop();
            try {
                // Audio is primed for video only when media, trimmed and ignoring case, equals
                // "video"; null and every other value prime voice.
                CallAudioController.start(this, media != null && "video".equalsIgnoreCase(media.trim()));
            } catch (Exception e) {
                Log.w(TAG, "Could not prime call audio on notif answer", e);
            }
            setCallWindowFlags(true);
            showConnectingOverlay();
        }
        // Leading slashes are stripped, and the retry count is reset so the first load waits 450
        // ms.
        pendingDeepLink = link.replaceFirst("^/+", "");
        pendingLinkFromApp = fromApp;
        deepLinkAttempts = 0;
        // Missing extras give 0 or null here. Those fields are backfilled from IncomingCallUi's
        // stored bundle only where the intent lacked a usable value.
        pendingAnswerCallId = intent.getIntExtra("call_id", 0);
        pendingAnswerConversationId = intent.getIntExtra("conversation_id", 0);
        pendingAnswerMedia = intent.getStringExtra("media");
        pendingAnswerCallerName = intent.getStringExtra("caller_name");
        android.os.Bundle keyguardPending = IncomingCallUi.peekPendingAnswer(this);
        if (keyguardPending != null) {
            if (pendingAnswerCallId < 1) {
                pendingAnswerCallId = keyguardPending.getInt("call_id", 0);
            }
            if (pendingAnswerConversationId < 1) {
                pendingAnswerConversationId = keyguardPending.getInt("conversation_id", 0);
            }
            if (pendingAnswerMedia == null || pendingAnswerMedia.isEmpty()) {
                // Defaults apply only when the stored bundle also lacks the key.
                pendingAnswerMedia = keyguardPending.getString("media", "voice");
            }
            if (pendingAnswerCallerName == null || pendingAnswerCallerName.isEmpty()) {
                pendingAnswerCallerName = keyguardPending.getString("caller_name", "");
            }
        }
        loadPendingDeepLink();
    }

    /**
     * The deep link and its from-app flag are captured when the task is posted. The first check
     * waits 450 ms and each retry 300 ms. After 20 failed checks, about 450 + 19 × 300 = 6150 ms,
     * it logs and stops.
     */
    private void loadPendingDeepLink() {
        if (pendingDeepLink == null || pendingDeepLink.isEmpty()) {
            return;
        }
        final String deepLink = pendingDeepLink;
        final boolean fromApp = pendingLinkFromApp;
        getWindow().getDecorView().postDelayed(() -> {
            try {
                if (getBridge() == null || getBridge().getWebView() == null) {
                    deepLinkAttempts++;
                    if (deepLinkAttempts < 20) {
                        loadPendingDeepLink();
                    } else {
                        Log.w(TAG, "Bridge not ready for deep link after retries: " + deepLink);
                    }
                    return;
                }
                // Cleared only once the WebView exists, so a failed check keeps the link for the
                // next retry.
                pendingDeepLink = null;
                WebView webView = getBridge().getWebView();
                String serverUrl = getBridge().getServerUrl();
                // A fixed fallback server URL is used when Capacitor reports none.
                if (serverUrl == null || serverUrl.isEmpty()) {
                    serverUrl = "http://10.0.2.2:8080/portalapp/public/chat/";
                }
                // Normalizes the base to a directory with a trailing slash. For example,
                // ".../chat/index.html" becomes ".../chat/" before the path is appended.
                if (serverUrl.endsWith("index.html")) {
                    serverUrl = serverUrl.substring(0, serverUrl.length() - "index.html".length());
                }
                if (!serverUrl.endsWith("/")) {
                    serverUrl = serverUrl + "/";
                }
                String fullUrl = serverUrl + deepLink;
                // Query values are found by substring tests here and parsed separately below. Ids
                // that are absent come back as 0.
                boolean autoAnswer = deepLink.contains("auto_answer=1");
                boolean hasCall = deepLink.contains("incoming_call=")
                    || deepLink.contains("auto_answer=1")
                    || deepLink.contains("decline_call=");
                int callId = extractQueryInt(deepLink, "incoming_call");
                int declineCallId = extractQueryInt(deepLink, "decline_call");
                String declineMsg = extractQueryString(deepLink, "decline_msg");
                int convIdForDecline = extractPathConversationId(deepLink);
                if (hasCall) {
                    // Session keys are written before navigation, so the page can read them on
                    // startup or on the navigate event.
                    StringBuilder js = new StringBuilder("(function(){try{");
                    // A call that the app itself opened gets through the web app lock for the next
                    // hour; a link from elsewhere is no proof that the call exists.
                    if (fromApp) {
                        // The unlock time is one hour, 60 × 60 × 1000 ms, after the moment the
                        // script runs.
                        js.append("var until=String(Date.now()+60*60*1000);");
                        js.append("sessionStorage.setItem('edulink.appLock.unlockedUntil',until);");
                        js.append("sessionStorage.setItem('edulink.appLock.incomingCallBypass','1');");
                    }
                    if (autoAnswer) {
                        js.append("sessionStorage.setItem('sc_auto_answer','1');");
                    }
                    if (autoAnswer && callId > 0) {
                        js.append("sessionStorage.setItem('sc_answering_call','").append(callId).append("');");
                        js.append("sessionStorage.setItem('sc_answering_at',String(Date.now()));");
                        js.append("sessionStorage.setItem('sc_pending_answer',JSON.stringify({");
                        js.append("call_id:").append(callId).append(",");
                        // The conversation id comes from the pending field, or else from the path.
                        // It is clamped at 0 so a negative value is never written.
                        js.append("conversation_id:").append(Math.max(pendingAnswerConversationId > 0
                            ? pendingAnswerConversationId : extractPathConversationId(deepLink), 0)).append(",");
                        js.append("media:").append(jsonQuote(pendingAnswerMedia != null ? pendingAnswerMedia : "voice")).append(",");
                        js.append("caller_name:").append(jsonQuote(pendingAnswerCallerName != null ? pendingAnswerCallerName : "")).append(",");
                        js.append("auto_answer:true}));");
                    }
                    // Unlike the sessionStorage keys, this flag goes to localStorage.
                    if (fromApp) {
                        js.append("localStorage.setItem('edulink.appLock.incomingCallBypass','1');");
                    }
                    js.append("}catch(e){}})();");
                    webView.evaluateJavascript(js.toString(), null);
                }
                // Decide whether we can navigate in place or must do a full reload.
                String current;
                try {
                    current = webView.getUrl() != null ? webView.getUrl() : "";
                } catch (Exception e) {
                    current = "";
                }
                // Treats the page as already loaded when its URL contains any of several
                // substrings that match the app's own page addresses.
                boolean sameOrigin =
                    current.contains("/chat/") || current.contains("index.html") || current.endsWith("/chat")
                        || current.contains("localhost") || current.contains("10.0.2.2")
                        || current.contains("sample-campus");
                String spaPath = "/" + deepLink.replaceFirst("^/+", "");
                boolean joinDeepLink = spaPath.startsWith("/join/");
                // An empty URL or about:blank always takes the full load. Otherwise the route is
                // replaced in history and announced with a navigate event, with no reload.
                if (sameOrigin && !current.isEmpty() && !current.equals("about:blank")) {
                    // Already loaded — push the route in place instead of reloading.
                    Log.i(TAG, "Dispatching deep link without reload: " + deepLink);
                    webView.evaluateJavascript(
                        "(function(){try{var p=" + jsonQuote(spaPath)
                            + ";if(window.history&&window.history.replaceState){window.history.replaceState({},'',p);}"
                            + "window.dispatchEvent(new CustomEvent('school-chat-navigate',{detail:{path:p}}));"
                            + "}catch(e){}})();",
                        null
                    );
                } else {
                    Log.i(TAG, "Loading deep link: " + fullUrl);
                    webView.loadUrl(fullUrl);
                }
                // The follow-up waits 250 ms after in-place navigation and 900 ms after a full
                // load.
                if (callId > 0 || declineCallId > 0) {
                    // Deliver the decline/answer event once the page has had time to load.
                    webView.postDelayed(() -> {
                        try {
                            // A decline takes priority over an answer when both ids are present.
                            // It ends the call natively, clears the answer state and returns
                            // without sending an answer event.
                            if (declineCallId > 0) {
                                IncomingCallUi.markEnded(MainActivity.this, declineCallId);
                                IncomingCallUi.clearPendingAnswer(MainActivity.this);
                                setCallWindowFlags(false);
                                // The message and conversation arguments are added to the event
                                // detail only when present.
                                String msgArg = declineMsg != null && !declineMsg.isEmpty()
                                    ? ",message:" + jsonQuote(declineMsg) : "";
                                String convArg = convIdForDecline > 0
                                    ? ",conversation_id:" + convIdForDecline : "";
                                webView.evaluateJavascript(
                                    "(function(){try{"
                                        + "sessionStorage.removeItem('sc_auto_answer');"
                                        + "sessionStorage.removeItem('sc_answering_call');"
                                        + "sessionStorage.removeItem('sc_answering_at');"
                                        + "sessionStorage.removeItem('sc_pending_answer');"
                                        + "window.dispatchEvent(new CustomEvent('school-chat-decline-call',"
                                        + "{detail:{call_id:" + declineCallId + convArg + msgArg + "}}));"
                                        + "}catch(e){}})();",
                                    null
                                );
                                return;
                            }
                            if (callId > 0) {
                                // Same fallbacks as the storage script: the conversation id from
                                // the pending field or the path, media defaulting to "voice", and
                                // the caller defaulting to an empty string.
                                int cid = pendingAnswerConversationId > 0
                                    ? pendingAnswerConversationId
                                    : extractPathConversationId(deepLink);
                                String media = pendingAnswerMedia != null && !pendingAnswerMedia.isEmpty()
                                    ? pendingAnswerMedia : "voice";
                                String caller = pendingAnswerCallerName != null ? pendingAnswerCallerName : "";
                                webView.evaluateJavascript(
                                    "(function(){try{"
                                        + (autoAnswer
                                            ? "sessionStorage.setItem('sc_auto_answer','1');"
                                            : "if(sessionStorage.getItem('sc_auto_answer')!=='1'){sessionStorage.setItem('sc_auto_answer','0');}")
                                        + "window.dispatchEvent(new CustomEvent('school-chat-incoming-call',{detail:{"
                                        + "type:'school_chat_incoming_call',"
                                        + "call_id:" + callId + ","
                                        + "conversation_id:" + Math.max(cid, 0) + ","
                                        + "media:" + jsonQuote(media) + ","
                                        + "caller_name:" + jsonQuote(caller) + ","
                                        + "auto_answer:" + (autoAnswer ? "true" : "false") + "}}));"
                                        + "window.dispatchEvent(new CustomEvent('edulink-call-connecting-ack'));"
                                        + "}catch(e){}})();",
                                    null
                                );
                                // Only an auto-answer hides the overlay and clears the pending
                                // answer here. Otherwise the overlay stays until its 12 s timer
                                // ends.
                                if (autoAnswer) {
                                    hideConnectingOverlay();
                                    IncomingCallUi.clearPendingAnswer(MainActivity.this);
                                }
                            }
                        } catch (Exception e) {
                            Log.w(TAG, "Post deep-link call event failed", e);
                        }
                    }, sameOrigin ? 250L : 900L);
                } else if (sameOrigin && (spaPath.contains("/app/c/") || joinDeepLink)) {
                    // Push the path once more in case the page wasn't ready for the first event.
                    webView.postDelayed(() -> {
                        try {
                            webView.evaluateJavascript(
                                "(function(){try{var p=" + jsonQuote(spaPath)
                                    + ";window.dispatchEvent(new CustomEvent('school-chat-navigate',{detail:{path:p}}));"
                                    + "}catch(e){}})();",
                                null
                            );
                        } catch (Exception e) {
                            Log.w(TAG, "Retry message deep link failed", e);
                        }
                    }, 1200L);
                }
            } catch (Exception e) {
                Log.e(TAG, "Deep link failed", e);
            }
        }, deepLinkAttempts == 0 ? 450L : 300L);
    }

    /**
     * With no '?', the whole string is treated as the query. The first matching pair is returned,
     * so "app/c/5?incoming_call=34&auto_answer=1" with key incoming_call gives 34. A non-numeric
     * value throws inside the loop and gives 0 without checking later pairs.
     */
    private static int extractQueryInt(String url, String key) {
        if (url == null || key == null) {
            return 0;
        }
        try {
            int q = url.indexOf('?');
            String query = q >= 0 ? url.substring(q + 1) : url;
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2 && key.equals(kv[0])) {
                    return Integer.parseInt(kv[1].trim());
                }
            }
        } catch (Exception ignored) {
        }
        return 0;
    }

    private void maybeShowConnectingFromPendingAnswer() {
        // The stored pending answer lets the overlay come back after the activity is recreated
        // while answering.
        android.os.Bundle pending = IncomingCallUi.peekPendingAnswer(this);
        Intent intent = getIntent();
        boolean fromNative = intent != null && intent.getBooleanExtra(EXTRA_FROM_INCOMING_CALL, false);
        boolean hasAutoDeep = intent != null && intent.getStringExtra(EXTRA_EDULINK_DEEP_LINK) != null
            && intent.getStringExtra(EXTRA_EDULINK_DEEP_LINK).contains("auto_answer=1");
        // Shows the overlay when the launch intent has both the incoming-call extra and an
        // auto-answer link, or when the stored pending answer is flagged auto_answer.
        if ((fromNative && hasAutoDeep) || (pending != null && pending.getBoolean("auto_answer", false))) {
            showConnectingOverlay();
        }
    }

    /**
     * Runs on the UI thread. An overlay already attached is just made visible, and its 12 s timer
     * is not restarted.
     */
    private void showConnectingOverlay() {
        runOnUiThread(() -> {
            try {
                if (connectingOverlay != null && connectingOverlay.getParent() != null) {
                    connectingOverlay.setVisibility(android.view.View.VISIBLE);
                    return;
                }
                TextView tv = new TextView(this);
                tv.setText("Connecting…");
                tv.setTextColor(android.graphics.Color.WHITE);
                tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 18);
                tv.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
                tv.setGravity(android.view.Gravity.CENTER);
                // The TextView has no click handling of its own.
                tv.setBackgroundColor(android.graphics.Color.parseColor("#0b3d4a"));
                android.widget.FrameLayout.LayoutParams lp = new android.widget.FrameLayout.LayoutParams(
                    android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                    android.widget.FrameLayout.LayoutParams.MATCH_PARENT
                );
                ((android.view.ViewGroup) getWindow().getDecorView()).addView(tv, lp);
                connectingOverlay = tv;
                // Hides itself after 12 s if no answer or end event has removed it first.
                tv.postDelayed(this::hideConnectingOverlay, 12000L);
            } catch (Exception e) {
                Log.w(TAG, "showConnectingOverlay failed", e);
            }
        });
    }

    /**
     * Posted to the UI thread. It does nothing when no overlay exists and nulls the field after
     * removal, so a later show creates a fresh view.
     */
    private void hideConnectingOverlay() {
        runOnUiThread(() -> {
            try {
                if (connectingOverlay == null) {
                    return;
                }
                android.view.ViewGroup parent = (android.view.ViewGroup) connectingOverlay.getParent();
                if (parent != null) {
                    parent.removeView(connectingOverlay);
                }
                connectingOverlay = null;
            } catch (Exception e) {
                Log.w(TAG, "hideConnectingOverlay failed", e);
            }
        });
    }

    /**
     * Returns the first matching value, URL-decoded, so "decline_msg=Busy%20now" gives "Busy now".
     * A key without '=' gives "", and so does a missing key or a null input.
     */
    private static String extractQueryString(String url, String key) {
        if (url == null || key == null) {
            return "";
        }
        try {
            int q = url.indexOf('?');
            String query = q >= 0 ? url.substring(q + 1) : url;
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length >= 1 && key.equals(kv[0])) {
                    return android.net.Uri.decode(kv.length == 2 ? kv[1] : "");
                }
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    /**
     * conversation id from a `/app/c/{id}`, `/c/{id}` or leading `c/{id}` deep-link path.
     */
    private static int extractPathConversationId(String deepLink) {
        // Null input gives 0, and the query is cut off before the path is searched.
        if (deepLink == null) {
            return 0;
        }
        try {
            String path = deepLink;
            int q = path.indexOf('?');
            if (q >= 0) {
                path = path.substring(0, q);
            }
            // For "app/c/12?x", "/c/" is found at index 3 and digits start at 6, giving 12.
            int idx = path.indexOf("/c/");
            if (idx < 0) {
                idx = path.indexOf("c/");
                // Any "c/" preceded by a slash would already have matched "/c/", so in effect this
                // fallback accepts only a path starting with "c/". For example, "c/7/join" gives 7
                // and "abc/5" gives 0.
                if (idx != 0 && (idx < 0 || path.charAt(idx - 1) != '/')) {
                    return 0;
                }
                idx += 2;
            } else {
                idx += 3;
            }
            StringBuilder digits = new StringBuilder();
            // Reads only the digit run right after the prefix, so "app/c/12x" gives 12.
            for (int i = idx; i < path.length(); i++) {
                char ch = path.charAt(i);
                if (ch >= '0' && ch <= '9') {
                    digits.append(ch);
                } else {
                    break;
                }
            }
            if (digits.length() == 0) {
                return 0;
            }
            // A digit run too large for an int throws, and the catch below returns 0.
            return Integer.parseInt(digits.toString());
        } catch (Exception ignored) {
            return 0;
        }
    }
}
