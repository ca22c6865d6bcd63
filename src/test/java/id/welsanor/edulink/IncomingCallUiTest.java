/*
 * Checks the time-limited markers that IncomingCallUi keeps in shared preferences by calling its
 * static methods and then rewriting the stored timestamps directly to stand for elapsed time. The
 * tests read and edit the same preference keys the code under test writes, so they depend on those
 * key names and formats staying as they are.
 */
package id.welsanor.edulink;

import static id.welsanor.edulink.Launcher.app;
import static id.welsanor.edulink.MainActivityTest.lastBroadcast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallUiTest {
    /**
     * The tests rely on this being the file IncomingCallUi reads, so an edit made here is what its
     * next check sees.
     */
    private final SharedPreferences prefs =
        app().getSharedPreferences("edulink_incoming_call_ui", Context.MODE_PRIVATE);
    /**
     * JUnit makes a new instance for each test, so each test backdates from its own start time.
     */
    private final long now = System.currentTimeMillis();

    @Test
    public void answeringMarkerNamesOneCallAndExpiresAfter45Seconds() {
        IncomingCallUi.markAnswering(app(), 9);
        assertTrue(IncomingCallUi.isAnswering(app(), 9));
        assertFalse(IncomingCallUi.isAnswering(app(), 10));
        assertTrue(IncomingCallUi.shouldIgnoreIncomingUi(app(), 9));
        // 46 s is one second past the 45 s window, so the next check must treat the marker as
        // stale; the assertion after it expects the stored call id to be removed, not only
        // ignored.
        prefs.edit().putLong("answering_at", now - 46_000L).apply();
        assertFalse(IncomingCallUi.isAnswering(app(), 9));
        assertFalse(prefs.contains("answering_call"));
    }

    @Test
    public void endedCallsAreKeptOnceEachForTenMinutes() {
        // Entries are "callId:endedAtMillis" joined by commas; call 5 is 601 s old, just past ten
        // minutes (600 s), and call 7 is 60 s old.
        prefs.edit().putString("ended_calls", "5:" + (now - 601_000L) + ",7:" + (now - 60_000L)).apply();
        assertFalse(IncomingCallUi.isRecentlyEnded(app(), 5));
        assertTrue(IncomingCallUi.isRecentlyEnded(app(), 7));
        // Marking 7 again must not add a second entry, and the rewrite caused by marking 8 is
        // expected to drop the expired entry for 5.
        IncomingCallUi.markEnded(app(), 7);
        IncomingCallUi.markEnded(app(), 8);
        String ended = prefs.getString("ended_calls", "");
        assertFalse(ended, ended.contains("5:"));
        // indexOf equals lastIndexOf only when "7:" occurs at most once.
        assertEquals(ended, ended.indexOf("7:"), ended.lastIndexOf("7:"));
        assertTrue(IncomingCallUi.isRecentlyEnded(app(), 8));
    }

    @Test
    public void pendingAnswerExpiresAfter45Seconds() {
        IncomingCallUi.persistPendingAnswer(app(), 9, 5, "video", "Bu Ani", true);
        assertEquals("video", IncomingCallUi.peekPendingAnswer(app()).getString("media"));
        // peek has already returned the answer above, so backdating past 45 s is the only thing
        // that makes it return null now.
        prefs.edit().putLong("pending_answer_at", now - 46_000L).apply();
        assertNull(IncomingCallUi.peekPendingAnswer(app()));
    }

    @Test
    public void dismissEndedClearsTheAnsweringMarkerSoTheScreenIsClosed() {
        // Draining the main looper after this lets any work it posts finish before the marker is
        // set below.
        IncomingCallUi.finishLiveActivity();
        shadowOf(Looper.getMainLooper()).idle();
        IncomingCallUi.markAnswering(app(), 9);
        IncomingCallUi.dismissEnded(app(), 9, null);
        assertFalse(IncomingCallUi.isAnswering(app(), 9));
        // lastBroadcast is shared from MainActivityTest and returns the newest recorded broadcast
        // with that action.
        assertNotNull(lastBroadcast("id.welsanor.edulink.ACTION_FINISH_INCOMING_CALL"));
        assertEquals("ended", lastBroadcast(EduLinkCallBridge.ACTION_CALL_ENDED).getStringExtra("reason"));
    }
}
