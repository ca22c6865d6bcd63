/*
 * Drives the page plugin through Launcher.callPlugin on a started MainActivity, then checks the
 * shadow audio, notification, vibrator and service state. Before each test, call audio is ended,
 * the mode is NORMAL and only a speaker and an earpiece are available, so routing results depend
 * only on the plugin calls in that test. The static device helper is also used by
 * CallAudioControllerTest.
 */
package id.welsanor.edulink;

import static id.welsanor.edulink.Launcher.app;
import static id.welsanor.edulink.Launcher.callPlugin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Vibrator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class EduLinkCallAudioPluginTest {
    private final AudioManager audio = app().getSystemService(AudioManager.class);
    /**
     * The running main screen; every plugin call in these tests goes through it.
     */
    private ActivityController<MainActivity> page;

    @Before
    public void openThePage() {
        // Controller state is static and survives between tests, so it is ended before the mode is
        // reset.
        CallAudioController.end();
        audio.setMode(AudioManager.MODE_NORMAL);
        shadowOf(audio).setAvailableCommunicationDevices(Arrays.asList(
            device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER), device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE)));
        page = Launcher.start(Launcher.launcherIntent());
        Launcher.run(Duration.ofSeconds(3));
    }

    static AudioDeviceInfo device(int type) {
        // Only the type is set, since the asserts compare devices through getType().
        return AudioDeviceInfoBuilder.newBuilder().setType(type).build();
    }

    @Test
    public void callAudioRoutesAndEndRestores() {
        // The answer is the plugin's JSON result as text; it must report success and echo the
        // speaker flag.
        String answer = callPlugin(page, "startCallAudio", "{\"speaker\":true}");
        // The whole answer is passed as the failure message, so a missing key shows what was
        // returned.
        assertTrue(answer, answer.contains("\"success\":true") && answer.contains("\"speaker\":true"));
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, audio.getCommunicationDevice().getType());
        // Focus must be requested as a full, non-transient gain for the call.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, shadowOf(audio).getLastAudioFocusRequest().durationHint);

        callPlugin(page, "setSpeakerphone", "{\"speaker\":false}");
        // Turning the speaker off with only a speaker and an earpiece available routes to the
        // earpiece.
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, audio.getCommunicationDevice().getType());

        callPlugin(page, "endCallAudio", "{}");
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertFalse(CallAudioController.isActive());
        // End must abandon the focus that startCallAudio requested.
        assertTrue(shadowOf(audio).getLastAbandonedAudioFocusRequest() != null);
    }

    @Test
    public void setSpeakerphoneFirstStartsCallAudio() {
        // No startCallAudio beforehand: setSpeakerphone alone must make call audio active in
        // communication mode.
        callPlugin(page, "setSpeakerphone", "{\"speaker\":true}");
        assertTrue(CallAudioController.isActive());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertEquals(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, audio.getCommunicationDevice().getType());
    }

    @Test
    public void ringtoneStartsReportsAndStopsWithTheRingUi() {
        NotificationManager notifications = app().getSystemService(NotificationManager.class);
        // Posted up front so the check after stopRingtone can show that this notification was
        // cancelled.
        notifications.notify(900009, new Notification());
        callPlugin(page, "startRingtone", "{}");
        assertTrue(CallRingtonePlayer.isPlaying());
        assertTrue(callPlugin(page, "isRingtonePlaying", "{}").contains("\"playing\":true"));

        // Stopping with a call id must stop the playback, the ring service, this notification and
        // the vibration together.
        callPlugin(page, "stopRingtone", "{\"callId\":9}");
        assertFalse(CallRingtonePlayer.isPlaying());
        assertTrue(callPlugin(page, "isRingtonePlaying", "{}").contains("\"playing\":false"));
        assertEquals(IncomingCallRingService.class.getName(),
            shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(notifications).getNotification(900009));
        assertTrue(shadowOf(app().getSystemService(Vibrator.class)).isCancelled());
    }

    @Test
    public void dismissIncomingCallAnswersUnlessToldOtherwise() {
        // With no answering flag, dismiss treats the call as being answered and not as ended.
        assertTrue(callPlugin(page, "dismissIncomingCall", "{\"callId\":9}").contains("\"callId\":9"));
        assertTrue(IncomingCallUi.isAnswering(app(), 9));
        assertFalse(IncomingCallUi.isRecentlyEnded(app(), 9));

        // With answering set to false, the call is recorded as ended and the ring service gets a
        // stop.
        callPlugin(page, "dismissIncomingCall", "{\"callId\":10,\"answering\":false}");
        assertTrue(IncomingCallUi.isRecentlyEnded(app(), 10));
        assertFalse(IncomingCallUi.isAnswering(app(), 10));
        assertEquals(IncomingCallRingService.ACTION_STOP, lastStartedServiceAction());
    }

    /**
     * Walks every started service in order and returns the last action, or null when none was
     * started.
     */
    private static String lastStartedServiceAction() {
        String action = null;
        for (android.content.Intent started : shadowOf(app()).getAllStartedServices()) {
            action = started.getAction();
        }
        return action;
    }
}
