package id.welsanor.edulink;

import android.app.Application;

/**
 * Custom Application that registers the incoming-call and messages
 * notification channels as soon as the process starts.
 */
public class EduLinkApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Each channel is registered in its own try, so one failing channel neither skips the
        // other nor crashes process start.
        try {
            EduLinkMessagingService.ensureIncomingCallChannel(this);
        } catch (Exception ignored) {}
        try {
            EduLinkMessagingService.ensureMessagesChannel(this);
        } catch (Exception ignored) {}
    }
}
