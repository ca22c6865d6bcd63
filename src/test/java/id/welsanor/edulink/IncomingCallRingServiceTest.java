/*
 * Starts IncomingCallRingService with a start intent for a given call, then checks the foreground
 * call notification, the wake lock and the ringtone. It also checks that a stop intent, or a call
 * already being answered, makes the service stop itself. ring is also used by
 * IncomingCallActionsTest to reach the notification's actions.
 */
package id.welsanor.edulink;

import static id.welsanor.edulink.Launcher.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallRingServiceTest {
    static ServiceController<IncomingCallRingService> ring(int callId) {
        Intent start = new Intent(app(), IncomingCallRingService.class).setAction(IncomingCallRingService.ACTION_START)
            .putExtra("caller_name", "Bu Ani").putExtra("media", "video")
            .putExtra("call_id", callId).putExtra("conversation_id", 5);
        // The start intent is delivered as start id 1; the first test later sends its stop as id
        // 2.
        return Robolectric.buildService(IncomingCallRingService.class, start).create().startCommand(0, 1);
    }

    @Test
    public void ringsWithACallNotificationUntilStopped() {
        ServiceController<IncomingCallRingService> service = ring(9);
        Notification call = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Bu Ani", call.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Video call", call.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Answer", call.actions[0].title.toString());
        assertEquals("Decline", call.actions[1].title.toString());
        assertNotNull(call.fullScreenIntent);
        // The most recently created wake lock is taken to be the one held while ringing.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        assertTrue(CallRingtonePlayer.isPlaying());

        // The same service instance receives the stop intent as start id 2.
        service.withIntent(new Intent(app(), IncomingCallRingService.class)
            .setAction(IncomingCallRingService.ACTION_STOP)).startCommand(0, 2);
        // The stop must release the wake lock and stop the ringtone, as well as stop the service.
        assertFalse(wakeLock.isHeld());
        assertFalse(CallRingtonePlayer.isPlaying());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void ringForAnAnsweredCallGoesForegroundOnceAndStops() {
        // Marked as answering before the start: the service still posts a foreground notification,
        // then stops itself without ringing.
        IncomingCallUi.markAnswering(app(), 9);
        ServiceController<IncomingCallRingService> service = ring(9);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(CallRingtonePlayer.isPlaying());
    }
}
