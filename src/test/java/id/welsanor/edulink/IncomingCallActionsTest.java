/*
 * Exercises the two actions on the ring service's notification, and the builder of the answer
 * link. ringAction starts a ringing service for call 9, takes its last foreground notification,
 * then clears the started-service list so later checks see only what the action causes. Answer is
 * run by building AnswerCallActivity from the action's saved intent. Decline is sent as a real
 * PendingIntent.
 */
package id.welsanor.edulink;

import static id.welsanor.edulink.Launcher.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallActionsTest {
    /** The ring notification's action with this index (0 Answer, 1 Decline). */
    private static PendingIntent ringAction(int index) {
        Notification call = shadowOf(IncomingCallRingServiceTest.ring(9).get()).getLastForegroundNotification();
        // Clearing after the ring start means the stop checked later comes from the action, not
        // the ring.
        shadowOf(app()).clearStartedServices();
        return call.actions[index].actionIntent;
    }

    private static Intent nextStartedActivity() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app()).getNextStartedActivity();
    }

    @Test
    public void answerActionAnswersAndOpensTheMainScreen() {
        Intent answer = shadowOf(ringAction(0)).getSavedIntent();
        // Building AnswerCallActivity from the saved intent runs the answer path without a real
        // tap.
        Activity trampoline = Robolectric.buildActivity(AnswerCallActivity.class, answer).setup().get();
        assertTrue(IncomingCallUi.isAnswering(app(), 9));
        // A pending answer whose call_id is 9 is stored.
        assertEquals(9, IncomingCallUi.peekPendingAnswer(app()).getInt("call_id"));
        assertFalse(CallRingtonePlayer.isPlaying());
        assertEquals(IncomingCallRingService.ACTION_STOP, shadowOf(app()).getNextStartedService().getAction());
        assertTrue(CallAudioController.isActive());
        // Idles the main looper first, so activity starts posted by the trampoline are counted.
        Intent main = nextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The link gains auto_answer=1 after its existing incoming_call parameter.
        assertEquals("app/c/5?incoming_call=9&auto_answer=1", main.getStringExtra("edulink_deep_link"));
        assertTrue(trampoline.isFinishing());

        // Opening MainActivity with that intent must inject the app-lock bypass exactly once and
        // pass auto_answer:true to the incoming-call script.
        ActivityController<MainActivity> page = Launcher.start(main);
        Launcher.run(Duration.ofSeconds(3));
        assertEquals(1, Launcher.scripts(page, "localStorage.setItem('edulink.appLock.incomingCallBypass'").size());
        assertTrue(Launcher.scripts(page, "school-chat-incoming-call").get(0).contains("auto_answer:true"));
    }

    @Test
    public void declineActionEndsTheCallAndTellsTheMainScreen() throws Exception {
        // Sending the Decline PendingIntent runs the receiver, which opens the main screen with
        // decline_call and marks the call ended.
        ringAction(1).send();
        Intent main = nextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("app/c/5?decline_call=9", main.getStringExtra("edulink_deep_link"));
        assertTrue(IncomingCallUi.isRecentlyEnded(app(), 9));
        assertFalse(CallRingtonePlayer.isPlaying());
    }

    @Test
    public void answerLinkGainsOnlyWhatIsMissing() {
        // Each pair is a stored link and its expected answer link; only missing parameters are
        // appended. With no query, both parameters are added. With incoming_call present, only
        // auto_answer=1 is added. An explicit auto_answer=0 is kept unchanged. An empty link is
        // rebuilt from conversation 5 and call 9.
        String[][] cases = {
            {"app/c/5", "app/c/5?auto_answer=1&incoming_call=9"},
            {"app/c/5?incoming_call=9", "app/c/5?incoming_call=9&auto_answer=1"},
            {"app/c/5?auto_answer=0&incoming_call=9", "app/c/5?auto_answer=0&incoming_call=9"},
            {"", "app/c/5?incoming_call=9&auto_answer=1"},
        };
        for (String[] c : cases) {
            PendingIntent answer = IncomingCallActionReceiver.answerPendingIntent(app(), 9, 5, "Bu Ani", "voice", c[0]);
            // The input link is the failure message, so a failure names its case.
            assertEquals(c[0], c[1], shadowOf(answer).getSavedIntent().getStringExtra("edulink_deep_link"));
        }
    }
}
