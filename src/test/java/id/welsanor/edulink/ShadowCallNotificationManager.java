/*
 * Shadows NotificationManager so that, on API 34 and up, its full-screen-intent check returns a
 * static flag; Launcher.start sets it true and a test may set it false.
 */
package id.welsanor.edulink;

import android.app.NotificationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;

/** Robolectric's NotificationManager always refuses full-screen intents; here a test grants them. */
@Implements(NotificationManager.class)
public class ShadowCallNotificationManager extends ShadowNotificationManager {
    /**
     * Static, so its value carries over to later tests until one sets it again.
     */
    static boolean canUseFullScreenIntent;

    @Implementation(minSdk = 34)
    protected boolean canUseFullScreenIntent() {
        return canUseFullScreenIntent;
    }
}
