package id.welsanor.edulink;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Robolectric's WebView keeps only the last script; the tests read every script the page got. */
@Implements(WebView.class)
public class ShadowRecordingWebView extends ShadowWebView {
    final Map<String, ValueCallback<String>> scripts = new LinkedHashMap<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        scripts.put(script, callback);
    }

    List<String> scriptsWith(String text) {
        List<String> found = new ArrayList<>();
        for (String script : scripts.keySet()) {
            if (script.contains(text)) {
                found.add(script);
            }
        }
        return found;
    }
}
