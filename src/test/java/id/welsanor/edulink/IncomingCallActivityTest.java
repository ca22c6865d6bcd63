/*
 * Runs IncomingCallActivity the way a push opens it, then checks its labels, its window flags and
 * what each button leads to in the main-screen intent. The helpers take the activity intent
 * started by a push, read a TextView's text, and idle the main looper before taking the next
 * started activity, which they assert is MainActivity.
 */
package id.welsanor.edulink;

import static id.welsanor.edulink.Launcher.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallActivityTest {
    /** The call screen as an incoming-call push opens it. */
    private static ActivityController<IncomingCallActivity> screenFromPush(String callId) {
        // Push handling starts the screen; the recorded intent is then built into a real activity
        // with setup.
        Launcher.push("type", "school_chat_incoming_call", "call_id", callId, "conversation_id", "5",
            "caller_name", "Bu Ani", "media", "video");
        Intent opened = shadowOf(app()).getNextStartedActivity();
        return Robolectric.buildActivity(IncomingCallActivity.class, opened).setup();
    }

    private static String text(IncomingCallActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static Intent openedMain() {
        // Pending main-looper work, such as the decline broadcast reaching its receiver, runs
        // before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        return opened;
    }

    @Test
    public void showsTheCallerAndAcceptOpensTheAnsweredCall() {
        IncomingCallActivity screen = screenFromPush("9").get();
        assertEquals("Bu Ani", text(screen, R.id.callerName));
        assertEquals("Video call", text(screen, R.id.mediaLabel));
        // Only these two flags are masked in, so the keep-screen-on flag is not checked here.
        int shown = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
        assertEquals(shown, screen.getWindow().getAttributes().flags & shown);
        screen.findViewById(R.id.btnAccept).performClick();
        // Accept yields the same answer link as the notification's Answer action.
        assertEquals("app/c/5?incoming_call=9&auto_answer=1", openedMain().getStringExtra("edulink_deep_link"));
        assertTrue(IncomingCallUi.isAnswering(app(), 9));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void declineOpensTheMainScreenWithTheDecline() {
        IncomingCallActivity screen = screenFromPush("9").get();
        screen.findViewById(R.id.btnDecline).performClick();
        // Decline opens the main screen with decline_call for this call and records the call as
        // ended.
        assertEquals("app/c/5?decline_call=9", openedMain().getStringExtra("edulink_deep_link"));
        assertTrue(IncomingCallUi.isRecentlyEnded(app(), 9));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void messageDeclinesWithTheChosenReply() {
        IncomingCallActivity screen = screenFromPush("9").get();
        screen.findViewById(R.id.btnMessage).performClick();
        AlertDialog replies = ShadowAlertDialog.getLatestAlertDialog();
        // The first reply's text is read from the dialog's adapter, not copied from the activity.
        String reply = replies.getListView().getAdapter().getItem(0).toString();
        shadowOf(replies).clickOnItem(0);
        String link = openedMain().getStringExtra("edulink_deep_link");
        assertEquals("app/c/5?decline_call=9&decline_msg=" + Uri.encode(reply), link);
        assertEquals(reply, Uri.parse("edulink://x/" + link).getQueryParameter("decline_msg"));
    }

    @Test
    public void closesForAnEndedCallAndFollowsANewCall() {
        ActivityController<IncomingCallActivity> screen = screenFromPush("9");
        // A new intent for call 10 reuses the same screen, replacing the caller and media labels
        // without finishing it.
        screen.newIntent(new Intent(app(), IncomingCallActivity.class).putExtra("call_id", 10)
            .putExtra("caller_name", "Pak Budi").putExtra("media", "voice"));
        assertEquals("Pak Budi", text(screen.get(), R.id.callerName));
        assertEquals("Voice call", text(screen.get(), R.id.mediaLabel));
        assertFalse(screen.get().isFinishing());

        // An already ended call closes a freshly created screen during setup.
        IncomingCallUi.markEnded(app(), 11);
        IncomingCallActivity ended = Robolectric.buildActivity(IncomingCallActivity.class,
            new Intent(app(), IncomingCallActivity.class).putExtra("call_id", 11)).setup().get();
        assertTrue(ended.isFinishing());
    }
}
