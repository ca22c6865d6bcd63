/*
 * Drives the app under Robolectric the way Android would: it starts MainActivity after reporting a
 * current WebView package, runs the main looper's fake clock, reads the scripts the WebView
 * received through ShadowRecordingWebView, calls the EduLinkCallAudio plugin through the page's
 * bridge, and delivers data-only pushes to the messaging service. start grants notification and
 * full-screen permission before starting; startAsIs leaves them as they are. scripts casts the
 * extracted shadow, so Robolectric must be set up to use ShadowRecordingWebView.
 */
package id.welsanor.edulink;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.HandlerThread;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;
import com.google.firebase.messaging.RemoteMessage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Starts the app's parts as Android does, on a host that has a current WebView package. */
final class Launcher {
    /**
     * Static counter, so callback ids stay unique across every plugin call in the test run.
     */
    private static int callbackId;

    private Launcher() {}

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClass(app(), MainActivity.class);
    }

    /** Starts MainActivity with what a call needs to wake the phone already granted. */
    static ActivityController<MainActivity> start(Intent intent) {
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // This static flag is not reset here, so a test that needs it false sets it itself before
        // calling startAsIs.
        ShadowCallNotificationManager.canUseFullScreenIntent = true;
        return startAsIs(intent);
    }

    static ActivityController<MainActivity> startAsIs(Intent intent) {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.android.webview";
        webViewPackage.versionName = "130.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // the bridge and its WebView exist on return.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Lets the main looper run for this much (fake) time. */
    static void run(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    static WebView webView(ActivityController<MainActivity> controller) {
        return controller.get().getBridge().getWebView();
    }

    /** Scripts the page got that contain this text. */
    static List<String> scripts(ActivityController<MainActivity> controller, String text) {
        return ((ShadowRecordingWebView) Shadow.extract(webView(controller))).scriptsWith(text);
    }

    /** Calls the JS plugin as the page does, through Capacitor's androidBridge; returns the answer script. */
    static String callPlugin(ActivityController<MainActivity> controller, String method, String options) {
        // Ids look like "t1", "t2"; the search below closes the id with a quote, so the answer for
        // "t10" never matches "t1".
        String id = "t" + (++callbackId);
        MessageHandler handler = (MessageHandler) shadowOf(webView(controller)).getJavascriptInterface("androidBridge");
        // options is pasted in raw, so it must be a JSON object literal such as "{}".
        handler.postMessage("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"EduLinkCallAudio\","
            + "\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        // The plugin call runs on the bridge's own handler thread, read by reflection; idling that
        // looper runs the call, then 100 ms on the main looper lets the reply reach the WebView.
        HandlerThread plugins = ReflectionHelpers.getField(controller.get().getBridge(), "handlerThread");
        shadowOf(plugins.getLooper()).idle();
        run(Duration.ofMillis(100));
        List<String> answers = scripts(controller, "\"callbackId\":\"" + id + "\"");
        // null when no reply arrived within that time; otherwise the first matching script.
        return answers.isEmpty() ? null : answers.get(0);
    }

    /** Delivers a push to the messaging service as Firebase does. */
    static EduLinkMessagingService push(String... keyValues) {
        // A new service for each push; create() runs onCreate before the message is delivered.
        EduLinkMessagingService service = Robolectric.buildService(EduLinkMessagingService.class).create().get();
        service.onMessageReceived(message(keyValues));
        return service;
    }

    static RemoteMessage message(String... keyValues) {
        Map<String, String> data = new HashMap<>();
        // Arguments are read as key, value pairs; with an odd count the last key throws
        // ArrayIndexOutOfBoundsException, and a repeated key keeps its last value.
        for (int i = 0; i < keyValues.length; i += 2) {
            data.put(keyValues[i], keyValues[i + 1]);
        }
        return new RemoteMessage.Builder("edulink@fcm.googleapis.com").setData(data).build();
    }
}
