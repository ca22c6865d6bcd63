/*
 * Records each evaluated script and its callback at the same index in two lists, while still
 * passing the call to Robolectric's own shadow; tests find scripts by substring and can call a
 * script's callback to feed a result back.
 */
package id.welsanor.edulink;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** Robolectric's WebView keeps only the last script; the tests read every script the page got. */
@Implements(WebView.class)
public class ShadowRecordingWebView extends ShadowWebView {
    /**
     * Indexes match callbacks, so scripts.indexOf(s) finds s's callback; if a script repeats, it
     * finds the first.
     */
    final List<String> scripts = new ArrayList<>();
    final List<ValueCallback<String>> callbacks = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        scripts.add(script);
        callbacks.add(callback);
    }

    List<String> scriptsWith(String text) {
        List<String> found = new ArrayList<>();
        for (String script : scripts) {
            if (script.contains(text)) {
                found.add(script);
            }
        }
        return found;
    }
}
