/*
 * Starts MainActivity through Launcher, advances the fake clock, then checks what the app did
 * through the scripts its WebView got, window flags, broadcasts, started activities and services,
 * and IncomingCallUi's stored state. The tests cover the first page load, call links and call
 * pushes, routing of later links inside the loaded page, broadcasts forwarded to the page,
 * screenshot notices, and the prompt for notification and full-screen permission. Several tests
 * first set or clear shared state such as the ringtone, call audio or the full-screen flag, so
 * that what an earlier test left behind does not decide the outcome.
 */
package id.welsanor.edulink;

import static id.welsanor.edulink.Launcher.app;
import static id.welsanor.edulink.Launcher.run;
import static id.welsanor.edulink.Launcher.scripts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.view.WindowCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Three seconds of fake main-looper time; the tests expect work posted during start to have
     * run by then.
     */
    private static final Duration START = Duration.ofSeconds(3);
    /**
     * The flags that let the window show and turn the screen on over the lock screen; tests mask
     * with these so other window flags cannot change the comparison.
     */
    private static final int LOCK_SCREEN_FLAGS = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

    @Test
    public void launcherStartLoadsChatServerAndPushesPageState() {
        ActivityController<MainActivity> main = Launcher.start(Launcher.launcherIntent());
        run(START);
        MainActivity activity = main.get();
        assertEquals("http://localhost:8080/portalapp/public/chat/",
            shadowOf(Launcher.webView(main)).getLastLoadedUrl());
        assertNotNull(activity.getBridge().getPlugin("EduLinkCallAudio"));
        assertTrue(MainActivity.isInForeground());
        assertFalse(scripts(main, "--sc-safe-top").isEmpty());
        ShadowRecordingWebView page = Shadow.extract(Launcher.webView(main));
        String theme = scripts(main, "data-sc-theme").get(0);
        // Feeds the JSON string "dark" back as the theme script's result; scripts and callbacks
        // share indexes in ShadowRecordingWebView, so the script's index finds its callback. A
        // dark page must turn off light status-bar appearance.
        page.callbacks.get(page.scripts.indexOf(theme)).onReceiveValue("\"dark\"");
        assertFalse(WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView())
            .isAppearanceLightStatusBars());
        // -1 is the default returned when nothing was stored, so the assertion needs the start to
        // have stored the value 1.
        assertEquals(1L, app().getSharedPreferences("edulink_webview", Context.MODE_PRIVATE)
            .getLong("cache_cleared_for_version", -1L));
    }

    @Test
    public void callLinkAnswersTheCall() {
        // Started first so the test can see the call link stop it.
        CallRingtonePlayer.start(app());
        // In this link 5 is the conversation and 9 the call, as the page path and event checked
        // below show.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("edulink://call/5/9"), app(), MainActivity.class);
        ActivityController<MainActivity> main = Launcher.start(view);
        // Before the page has run, the window is expected to show a "Connecting…" overlay while
        // call 9 is marked as answering and audio is switched to communication mode; after START
        // the overlay must be gone.
        assertEquals("Connecting…", connectingOverlay(main.get()).getText().toString());
        assertTrue(IncomingCallUi.isAnswering(app(), 9));
        assertFalse(CallRingtonePlayer.isPlaying());
        assertTrue(CallAudioController.isActive());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, app().getSystemService(AudioManager.class).getMode());
        run(START);
        assertFalse(scripts(main, "{detail:{path:p}}").isEmpty());
        assertFalse(scripts(main, "var p='/app/c/5?incoming_call=9&auto_answer=1'").isEmpty());
        List<String> events = scripts(main, "school-chat-incoming-call");
        // Exactly one event, so the call must not reach the page twice.
        assertEquals(1, events.size());
        String event = events.get(0);
        assertTrue(event, event.contains("call_id:9,conversation_id:5") && event.contains("auto_answer:true"));
        assertNull(connectingOverlay(main.get()));
    }

    @Test
    public void callExtrasFromAnotherAppNeitherAnswerNorUnlock() {
        // Clears call audio that another test may have left active, so isActive below reflects
        // only this start.
        CallAudioController.end();
        // A launcher intent that carries the same extras the app's own call flow uses; the
        // activity is expected only to pass the call to the page with auto_answer:false, without
        // answering, setting lock-screen flags or sending any appLock script.
        Intent forged = Launcher.launcherIntent().putExtra(MainActivity.EXTRA_FROM_INCOMING_CALL, true)
            .putExtra(MainActivity.EXTRA_EDULINK_DEEP_LINK, "app/c/5?incoming_call=9&auto_answer=1")
            .putExtra("type", "school_chat_incoming_call").putExtra("call_id", "9").putExtra("caller_name", "Bu Ani");
        ActivityController<MainActivity> main = Launcher.start(forged);
        run(START);
        assertFalse(IncomingCallUi.isAnswering(app(), 9));
        assertFalse(CallAudioController.isActive());
        assertEquals(0, main.get().getWindow().getAttributes().flags & LOCK_SCREEN_FLAGS);
        assertTrue(scripts(main, "appLock").isEmpty());
        assertTrue(scripts(main, "school-chat-incoming-call").get(0).contains("auto_answer:false"));
    }

    @Test
    public void callEndClearsTheLockScreenFlags() {
        // Takes the intent the real answer flow starts from Robolectric's queue of started
        // activities, so the activity is opened exactly as after a real answer.
        IncomingCallUi.answerAndOpenMain(app(), 9, 5, null, "voice", "Bu Ani");
        Intent answered = shadowOf(app()).getNextStartedActivity();
        ActivityController<MainActivity> main = Launcher.start(answered);
        run(START);
        assertEquals(LOCK_SCREEN_FLAGS, main.get().getWindow().getAttributes().flags & LOCK_SCREEN_FLAGS);
        // Ending call audio from the page must clear both the window flags and show-when-locked.
        Launcher.callPlugin(main, "endCallAudio", "{}");
        assertEquals(0, main.get().getWindow().getAttributes().flags & LOCK_SCREEN_FLAGS);
        assertFalse(shadowOf(main.get()).getShowWhenLocked());

        // The same answered intent arriving again, followed by an ended broadcast for call 9, must
        // still leave the flags cleared.
        main.newIntent(answered);
        app().sendBroadcast(new Intent(EduLinkCallBridge.ACTION_CALL_ENDED).setPackage(app().getPackageName())
            .putExtra("call_id", 9));
        run(START);
        assertEquals(0, main.get().getWindow().getAttributes().flags & LOCK_SCREEN_FLAGS);
    }

    @Test
    public void declineLinkTellsThePage() {
        Intent intent = Launcher.launcherIntent()
            .putExtra(MainActivity.EXTRA_EDULINK_DEEP_LINK, "app/c/5?decline_call=9&decline_msg=On%20my%20way");
        ActivityController<MainActivity> main = Launcher.start(intent);
        run(START);
        List<String> declined = scripts(main, "school-chat-decline-call");
        assertEquals(1, declined.size());
        assertTrue(declined.get(0), declined.get(0).contains("{call_id:9,conversation_id:5,message:'On my way'}"));
        assertTrue(IncomingCallUi.isRecentlyEnded(app(), 9));
    }

    @Test
    public void linksAreRoutedInPlace() {
        ActivityController<MainActivity> main = Launcher.start(Launcher.launcherIntent());
        run(START);
        // Each link must be routed inside the loaded page by a script that sets var p, not by
        // loading a new URL; the last assertion checks the loaded URL is still the start page.
        main.newIntent(new Intent(Intent.ACTION_VIEW,
            Uri.parse("https://localhost/portalapp/public/chat/app/c/7?x=1"), app(), MainActivity.class));
        main.newIntent(Launcher.launcherIntent().putExtra(MainActivity.EXTRA_EDULINK_DEEP_LINK, "app/c/5/join/AB1"));
        run(START);
        main.newIntent(Launcher.launcherIntent().putExtra("type", "school_chat_message").putExtra("conversation_id", "12"));
        run(START);
        // The web link keeps only the part after the chat base path with its query;
        // "app/c/5/join/AB1" becomes "/join/AB1"; a message push for conversation 12 becomes
        // "/app/c/12".
        for (String path : Arrays.asList("/app/c/7?x=1", "/join/AB1", "/app/c/12")) {
            assertFalse(path, scripts(main, "var p='" + path + "';").isEmpty());
        }
        assertEquals("http://localhost:8080/portalapp/public/chat/", shadowOf(Launcher.webView(main)).getLastLoadedUrl());
    }

    @Test
    public void broadcastsReachThePage() {
        ActivityController<MainActivity> main = Launcher.start(Launcher.launcherIntent());
        run(START);
        // setPackage makes each broadcast explicit to this app's receivers; the one second run
        // afterwards lets the posted scripts run.
        app().sendBroadcast(new Intent(EduLinkCallBridge.ACTION_INCOMING_CALL_FCM).setPackage(app().getPackageName())
            .putExtra("call_id", 9).putExtra("conversation_id", 5).putExtra("caller_name", "Bu Ani"));
        app().sendBroadcast(new Intent(EduLinkCallBridge.ACTION_CHAT_MESSAGE_FCM).setPackage(app().getPackageName())
            .putExtra("conversation_id", 12).putExtra("message_id", 40).putExtra("title", "Pak Budi"));
        app().sendBroadcast(new Intent(EduLinkCallBridge.ACTION_CALL_ENDED).setPackage(app().getPackageName())
            .putExtra("call_id", 9));
        run(Duration.ofSeconds(1));
        String call = scripts(main, "school-chat-incoming-call").get(0);
        assertTrue(call, call.contains("call_id:9,conversation_id:5,caller_name:'Bu Ani'")
            && call.contains("school-chat-start-ring"));
        String chat = scripts(main, "school-chat-push").get(0);
        assertTrue(chat, chat.contains("conversation_id:12,message_id:40,title:'Pak Budi'"));
        // An ended call reaches the page as a call-dismissed event for call 9.
        assertFalse(scripts(main, "school-chat-call-dismissed',{detail:{call_id:9}}").isEmpty());
    }

    @Test
    public void trayPushTapRingsOrDismissesTheCall() {
        // A tray tap carries only string extras; the ring service must get call_id as the int 9,
        // and exactly one activity, the call screen, must be started.
        Intent tap = Launcher.launcherIntent().putExtra("type", "school_chat_incoming_call")
            .putExtra("call_id", "9").putExtra("conversation_id", "5").putExtra("caller_name", "Bu Ani");
        ActivityController<MainActivity> main = Launcher.start(tap);
        Intent ring = shadowOf(app()).getNextStartedService();
        assertEquals(IncomingCallRingService.ACTION_START, ring.getAction());
        assertEquals(9, ring.getIntExtra("call_id", 0));
        Intent screen = shadowOf(app()).getNextStartedActivity();
        assertEquals(IncomingCallActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("Bu Ani", screen.getStringExtra("caller_name"));
        assertNull(shadowOf(app()).getNextStartedActivity());

        // A missed-call tap for the same call must mark it ended and broadcast ACTION_CALL_ENDED
        // with the int call id.
        main.newIntent(Launcher.launcherIntent().putExtra("type", "school_chat_call_missed").putExtra("call_id", "9"));
        assertTrue(IncomingCallUi.isRecentlyEnded(app(), 9));
        Intent ended = lastBroadcast(EduLinkCallBridge.ACTION_CALL_ENDED);
        assertEquals(9, ended.getIntExtra("call_id", 0));
    }

    @Test
    public void screenshotsWhileResumedReachThePageOnce() {
        ActivityController<MainActivity> main = Launcher.start(Launcher.launcherIntent());
        run(START);
        // Two notices in a row must give a single page event.
        capture(main.get());
        capture(main.get());
        run(Duration.ofSeconds(1));
        assertEquals(1, scripts(main, "edulink-screenshot-captured").size());
        // After pause no screen-capture registration may remain, so notices are taken only while
        // the activity is resumed.
        main.pause();
        Object handler = ReflectionHelpers.getField(main.get(), "mScreenCaptureCallbackHandler");
        assertTrue(((Map<?, ?>) ReflectionHelpers.getField(handler, "mScreenCaptureRegistrations")).isEmpty());
    }

    @Test
    public void callWakePromptAsksOnceForWhatIsMissing() {
        // Full-screen intents are refused and startAsIs grants nothing, so the first start should
        // ask for POST_NOTIFICATIONS alone and open the full-screen-intent settings for this
        // package.
        ShadowCallNotificationManager.canUseFullScreenIntent = false;
        ActivityController<MainActivity> first = Launcher.startAsIs(Launcher.launcherIntent());
        run(START);
        assertEquals(Arrays.asList(Manifest.permission.POST_NOTIFICATIONS),
            Arrays.asList(shadowOf(first.get()).getLastRequestedPermission().requestedPermissions));
        List<String> opened = new ArrayList<>();
        // Drains every queued activity start, so the check does not depend on their order.
        for (Intent next; (next = shadowOf(app()).getNextStartedActivity()) != null; ) {
            opened.add(next.getAction() + " " + next.getDataString());
        }
        assertTrue(opened.toString(), opened.contains(
            Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT + " package:id.welsanor.edulink"));

        // A second start with nothing changed must neither ask again nor open any screen, so the
        // first prompt has to be remembered.
        ActivityController<MainActivity> second = Launcher.startAsIs(Launcher.launcherIntent());
        run(START);
        assertNull(shadowOf(second.get()).getLastRequestedPermission());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void callWakePromptAsksNothingWhenGranted() {
        ActivityController<MainActivity> main = Launcher.start(Launcher.launcherIntent());
        run(START);
        assertNull(shadowOf(main.get()).getLastRequestedPermission());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    /** The system's screen-capture notice, as the activity's binder observer gets it. */
    private static void capture(MainActivity activity) {
        // Reaches the activity's private screen-capture handler by reflection and calls its
        // observer directly, as the system would.
        Object handler = ReflectionHelpers.getField(activity, "mScreenCaptureCallbackHandler");
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(handler, "mObserver"), "onScreenCaptured");
    }

    /**
     * The first TextView directly under the decor view is taken to be the connecting overlay; null
     * means it has been removed.
     */
    private static TextView connectingOverlay(MainActivity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            View child = decor.getChildAt(i);
            if (child instanceof TextView) {
                return (TextView) child;
            }
        }
        return null;
    }

    /**
     * Scans Robolectric's recorded broadcasts from the end, so the newest match wins; null when
     * none was sent.
     */
    static Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        return null;
    }
}
