package id.welsanor.edulink;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * Starts the app in Robolectric as the launcher does, or from a VIEW intent for -Dlink=..., and
 * prints what reached the WebView. Not a test (surefire's default run leaves it out):
 * {@code mvn -q test -Dtest=StartApp [-Dlink=edulink://call/5/9]}.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        String link = System.getProperty("link", "");
        Intent intent = link.isEmpty()
            ? Launcher.launcherIntent()
            : new Intent(Intent.ACTION_VIEW, Uri.parse(link), Launcher.app(), MainActivity.class);
        WebView webView = Launcher.webView(Launcher.startAsIs(intent));
        Launcher.run(Duration.ofSeconds(3));
        System.out.println("Loaded URL: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("Last script: " + shadowOf(webView).getLastEvaluatedJavascript());
    }
}
