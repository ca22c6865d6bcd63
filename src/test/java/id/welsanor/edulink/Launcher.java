package id.welsanor.edulink;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

/** Starts MainActivity as Android does, on a host that has a current WebView package. */
final class Launcher {
    private Launcher() {}

    static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
    }

    static ActivityController<MainActivity> start(Intent intent) {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.android.webview";
        webViewPackage.versionName = "130.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        ActivityController<MainActivity> controller =
            Robolectric.buildActivity(MainActivity.class, intent).setup();
        run(Duration.ofSeconds(3));
        return controller;
    }

    /** Lets the main looper run for this much (fake) time. */
    static void run(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    static WebView webView(ActivityController<MainActivity> controller) {
        return controller.get().getBridge().getWebView();
    }
}
