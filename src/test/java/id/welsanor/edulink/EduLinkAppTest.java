/*
 * Checks that the application's onCreate manages notification channels. Two stale channel ids
 * created beforehand must be deleted. The current call and message channels must then exist with
 * the expected sound, audio usage and importance.
 */
package id.welsanor.edulink;

import static id.welsanor.edulink.Launcher.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.media.AudioAttributes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EduLinkAppTest {
    @Test
    public void appStartRegistersChannelsAndDeletesLegacyOnes() {
        NotificationManager notifications = app().getSystemService(NotificationManager.class);
        // Created first so the deletions in onCreate have existing channels to remove.
        notifications.createNotificationChannel(
            new NotificationChannel("edulink_incoming_calls_v9", "old", NotificationManager.IMPORTANCE_HIGH));
        notifications.createNotificationChannel(
            new NotificationChannel("edulink_messages_v2", "old", NotificationManager.IMPORTANCE_HIGH));
        // Calls onCreate again on the running application, so channel setup runs after the stale
        // channels exist.
        app().onCreate();
        assertTrue(shadowOf(notifications).isChannelDeleted("edulink_incoming_calls_v9"));
        assertTrue(shadowOf(notifications).isChannelDeleted("edulink_messages_v2"));
        // This call channel has no sound of its own.
        assertNull(notifications.getNotificationChannel("edulink_incoming_calls_v8").getSound());
        NotificationChannel ringing = notifications.getNotificationChannel("edulink_incoming_calls_v10");
        // The ringing call channel plays with ringtone usage rather than as a plain notification
        // sound.
        assertEquals(AudioAttributes.USAGE_NOTIFICATION_RINGTONE, ringing.getAudioAttributes().getUsage());
        assertEquals(NotificationManager.IMPORTANCE_HIGH,
            notifications.getNotificationChannel("edulink_messages_v3").getImportance());
    }
}
