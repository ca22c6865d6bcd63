/*
 * Feeds data pushes through Launcher.push and checks what EduLinkMessagingService does with each
 * type. Chat pushes become a page broadcast and, while the app is not in front, a tray
 * notification that is replaced per conversation. Incoming-call pushes start the ring service,
 * broadcast to the page and open the call screen, unless the call has already ended. Ended and
 * missed pushes tear the call down. MainActivity.inForeground is set by reflection because chat
 * handling depends on it. FailingService makes sendBroadcast throw in order to reach the fallback
 * notification path.
 */
package id.welsanor.edulink;

import static id.welsanor.edulink.Launcher.app;
import static id.welsanor.edulink.Launcher.push;
import static id.welsanor.edulink.MainActivityTest.lastBroadcast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class EduLinkMessagingServiceTest {
    private final NotificationManager notifications = app().getSystemService(NotificationManager.class);

    @Test
    public void chatPushReachesThePageAndTheTray() {
        // Forces the background case, in which a tray notification is expected.
        ReflectionHelpers.setStaticField(MainActivity.class, "inForeground", false);
        push("type", "school_chat_message", "conversation_id", "12", "message_id", "40",
            "title", "Pak Budi", "body", "Besok ujian");
        // The string ids from the push arrive at the page as int extras.
        Intent toPage = lastBroadcast(EduLinkCallBridge.ACTION_CHAT_MESSAGE_FCM);
        assertEquals(12, toPage.getIntExtra("conversation_id", 0));
        assertEquals(40, toPage.getIntExtra("message_id", 0));
        // Looked up by tag and id; the second test finds the same slot again after two pushes for
        // conversation 12.
        Notification tray = shadowOf(notifications).getNotification("edulink_message", 920012);
        assertEquals(EduLinkMessagingService.MESSAGES_CHANNEL_ID, tray.getChannelId());
        assertEquals("Pak Budi", tray.extras.getString(Notification.EXTRA_TITLE));
        // Tapping the notification carries the conversation's in-app deep link.
        assertEquals("app/c/12", shadowOf(tray.contentIntent).getSavedIntent().getStringExtra("edulink_deep_link"));
        // A played ToneGenerator tone shows that the chat push also made a sound.
        assertFalse(ShadowToneGenerator.getPlayedTones().isEmpty());
    }

    @Test
    public void chatPushesKeepOneTraySlotPerConversationAndNoneInFront() {
        ReflectionHelpers.setStaticField(MainActivity.class, "inForeground", false);
        // Two different chat types for one conversation: the second replaces the first instead of
        // adding a slot.
        push("type", "school_chat_alert", "conversation_id", "12", "title", "first");
        push("type", "school_chat_test", "conversation_id", "12", "title", "second");
        assertEquals(1, shadowOf(notifications).size());
        assertEquals("second", shadowOf(notifications).getNotification("edulink_message", 920012).extras.getString(Notification.EXTRA_TITLE));

        // With the app in front, no tray notification is posted, but the page still receives the
        // broadcast.
        ReflectionHelpers.setStaticField(MainActivity.class, "inForeground", true);
        push("type", "school_chat_message", "conversation_id", "13", "title", "in front");
        assertNull(shadowOf(notifications).getNotification("edulink_message", 920013));
        assertEquals(13, lastBroadcast(EduLinkCallBridge.ACTION_CHAT_MESSAGE_FCM).getIntExtra("conversation_id", 0));
    }

    @Test
    public void incomingCallPushRingsAndOpensTheCallScreen() {
        // The ring service gets only the path with incoming_call. The host is removed and the
        // push's auto_answer=1 is dropped, as the expected app/c/5?incoming_call=9 shows.
        push("type", "school_chat_incoming_call", "call_id", "9", "conversation_id", "5", "caller_name", "Bu Ani",
            "media", "video", "url", "https://localhost/portalapp/public/chat/app/c/5?auto_answer=1&incoming_call=9");
        Intent ring = shadowOf(app()).getNextStartedService();
        assertEquals(IncomingCallRingService.ACTION_START, ring.getAction());
        assertEquals("app/c/5?incoming_call=9", ring.getStringExtra("deep_link"));
        Intent call = lastBroadcast(EduLinkCallBridge.ACTION_INCOMING_CALL_FCM);
        assertEquals(9, call.getIntExtra("call_id", 0));
        assertEquals("video", call.getStringExtra("media"));
        // The call screen is started directly, with the caller name as an extra.
        Intent screen = shadowOf(app()).getNextStartedActivity();
        assertEquals(IncomingCallActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("Bu Ani", screen.getStringExtra("caller_name"));
    }

    @Test
    public void incomingCallPushForAnEndedCallStartsNothing() {
        // Ending call 9 first makes its push do nothing: no ring service, no screen and no page
        // broadcast.
        IncomingCallUi.markEnded(app(), 9);
        push("type", "school_chat_incoming_call", "call_id", "9", "conversation_id", "5");
        assertNull(shadowOf(app()).getNextStartedService());
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertNull(lastBroadcast(EduLinkCallBridge.ACTION_INCOMING_CALL_FCM));
    }

    @Test
    public void failingCallHandlerPostsTheFallbackCallNotification() {
        // Built directly instead of through push, so its throwing sendBroadcast is the one used.
        FailingService service = Robolectric.buildService(FailingService.class).create().get();
        service.onMessageReceived(Launcher.message(
            "type", "school_chat_incoming_call", "call_id", "9", "conversation_id", "5", "caller_name", "Bu Ani"));
        // With the broadcast refused, the service posts a call notification itself, with a
        // full-screen intent and Answer and Decline actions.
        Notification call = shadowOf(notifications).getNotification(900009);
        assertEquals(EduLinkMessagingService.CHANNEL_ID, call.getChannelId());
        assertEquals("Bu Ani", call.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(call.fullScreenIntent);
        assertEquals("Answer", call.actions[0].title.toString());
        assertEquals("Decline", call.actions[1].title.toString());
        // The content intent and the full-screen intent carry the same link under different extra
        // keys.
        assertEquals("app/c/5?incoming_call=9", shadowOf(call.contentIntent).getSavedIntent().getStringExtra("edulink_deep_link"));
        assertEquals("app/c/5?incoming_call=9", shadowOf(call.fullScreenIntent).getSavedIntent().getStringExtra("deep_link"));
    }

    @Test
    public void callEndedPushTearsTheCallDown() {
        Intent screenIntent = new Intent(app(), IncomingCallActivity.class).putExtra("call_id", 9);
        // A live call screen for call 9, which the ended push must close.
        Activity screen = Robolectric.buildActivity(IncomingCallActivity.class, screenIntent).setup().get();
        // State that the ended push must undo: a posted notification and a playing ringtone.
        notifications.notify(900009, new Notification());
        CallRingtonePlayer.start(app());
        // Cleared so the next started service read is the one this push causes.
        shadowOf(app()).clearStartedServices();

        push("type", "school_chat_call_ended", "call_id", "9");
        // Runs pending main-looper work, such as delivering the finish broadcast to the screen.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(IncomingCallRingService.ACTION_STOP, shadowOf(app()).getNextStartedService().getAction());
        assertFalse(CallRingtonePlayer.isPlaying());
        assertTrue(screen.isFinishing());
        assertNull(shadowOf(notifications).getNotification(900009));
        // The reason extra is ended here and missed for the missed push below.
        assertEquals("ended", lastBroadcast(EduLinkCallBridge.ACTION_CALL_ENDED).getStringExtra("reason"));

        push("type", "school_chat_call_missed", "call_id", "10");
        assertEquals("missed", lastBroadcast(EduLinkCallBridge.ACTION_CALL_ENDED).getStringExtra("reason"));
    }

    @Test
    public void newTokenIsOnlyLogged() {
        // A freshly built service must only write a single log line for a new token: no broadcast
        // and no service start.
        Robolectric.buildService(EduLinkMessagingService.class).create().get().onNewToken("token-1");
        assertEquals(1, ShadowLog.getLogsForTag("EduLinkFCM").size());
        assertTrue(shadowOf(app()).getBroadcastIntents().isEmpty());
        assertNull(shadowOf(app()).getNextStartedService());
    }

    /** A service whose call handler fails, as when the system refuses its broadcast. */
    public static class FailingService extends EduLinkMessagingService {
        @Override
        public void sendBroadcast(Intent intent) {
            // Every broadcast this service attempts throws.
            throw new IllegalStateException("broadcast refused");
        }
    }
}
