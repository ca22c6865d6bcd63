/*
 * Detects screenshots and raises a JavaScript event in the app's web view. On Android 14 and
 * newer, start registers the platform screen-capture callback; on older versions, or if that
 * registration throws, it observes MediaStore image changes and judges each changed item by its
 * name and path. Both routes feed onScreenshotDetected, which debounces bursts and posts
 * dispatchToWebView to the main thread. Dispatch happens only when the activity is MainActivity
 * with a live bridge and web view. The watching flag blocks double registration, and stop
 * unregisters whichever route is active.
 */
package id.welsanor.edulink;

import android.app.Activity;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;

import com.getcapacitor.Bridge;

import java.util.concurrent.Executor;

/** Screenshot detection: API 34 callback, else MediaStore observer fallback. */
public final class ScreenshotWatcher {
    private static final String TAG = "EduLinkScreenshot";
    /**
     * Minimum gap between dispatched events: a detection at 10000 ms followed by one at 11000 ms
     * gives a 1000 ms gap, below 2500, so it is dropped, while one at 12600 ms passes.
     */
    private static final long DEBOUNCE_MS = 2500;

    private final Activity activity;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ContentObserver mediaObserver;
    /**
     * Wall-clock time of the last dispatched detection; it starts at 0, so the first detection
     * passes.
     */
    private long lastFireAt;
    private boolean watching;
    /**
     * Non-null only while the API 34 route is registered; stop uses it to tell which route to tear
     * down.
     */
    private Activity.ScreenCaptureCallback screenCaptureCallback;

    public ScreenshotWatcher(Activity activity) {
        this.activity = activity;
    }

    public void start() {
        if (watching) return;
        watching = true;
        // On success the method returns early, so the MediaStore observer is not registered as
        // well; on failure the callback is cleared before falling back.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            try {
                screenCaptureCallback = () -> onScreenshotDetected("api34");
                Executor exec = activity.getMainExecutor();
                activity.registerScreenCaptureCallback(exec, screenCaptureCallback);
                Log.i(TAG, "ScreenCaptureCallback registered");
                return;
            } catch (Exception e) {
                Log.w(TAG, "registerScreenCaptureCallback failed, falling back", e);
                screenCaptureCallback = null;
            }
        }
        startMediaStoreObserver();
    }

    public void stop() {
        watching = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
            && screenCaptureCallback != null) {
            try {
                activity.unregisterScreenCaptureCallback(screenCaptureCallback);
            } catch (Exception e) {
                Log.w(TAG, "unregisterScreenCaptureCallback failed", e);
            }
            screenCaptureCallback = null;
        }
        // Each route is torn down on its own, so stop also works after start has fallen back or
        // was never called.
        if (mediaObserver != null) {
            try {
                activity.getContentResolver().unregisterContentObserver(mediaObserver);
            } catch (Exception e) {
                Log.w(TAG, "unregisterContentObserver failed", e);
            }
            mediaObserver = null;
        }
    }

    /**
     * Passing true also reports changes to descendants of the images collection, so onChange
     * receives individual item URIs; callbacks arrive on the main handler.
     */
    private void startMediaStoreObserver() {
        if (mediaObserver != null) return;
        mediaObserver = new ContentObserver(mainHandler) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                // A change reported without a URI cannot be queried, so it is ignored.
                if (uri == null) return;
                if (looksLikeScreenshot(uri)) {
                    onScreenshotDetected("mediastore");
                }
            }
        };
        try {
            activity.getContentResolver().registerContentObserver(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                true,
                mediaObserver
            );
            Log.i(TAG, "MediaStore screenshot observer registered");
        } catch (Exception e) {
            Log.w(TAG, "MediaStore observer failed", e);
            // Cleared on failure, so a later start after stop tries the registration again.
            mediaObserver = null;
        }
    }

    /**
     * A SecurityException falls back to matching keywords in the URI text alone; any other failure
     * counts as not a screenshot, and the cursor is always closed.
     */
    private boolean looksLikeScreenshot(Uri uri) {
        Cursor c = null;
        try {
            String[] proj = new String[]{
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.RELATIVE_PATH,
                MediaStore.Images.Media.DATA
            };
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // RELATIVE_PATH exists from API 29; asking for it below that fails the whole query.
                proj = new String[]{MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA};
            }
            c = activity.getContentResolver().query(uri, proj, null, null, null);
            if (c != null && c.moveToFirst()) {
                String name = safeCol(c, MediaStore.Images.Media.DISPLAY_NAME);
                String rel = safeCol(c, MediaStore.Images.Media.RELATIVE_PATH);
                String data = safeCol(c, MediaStore.Images.Media.DATA);
                // safeCol turns missing columns into empty strings, so the text never holds
                // "null"; for example, the name Screenshot_1.png with the path
                // Pictures/Screenshots/ lowercases to text containing "screenshot".
                String text = (name + " " + rel + " " + data).toLowerCase();
                return text.contains("screenshot")
                    || text.contains("screen_shot")
                    || text.contains("screenshots")
                    || text.contains("capture");
            }
            // Reached when the query gives no cursor or no row, leaving the URI text as the only
            // evidence.
            String path = uri.toString().toLowerCase();
            return path.contains("screenshot") || path.contains("screen_shot") || path.contains("screenshots");
        } catch (SecurityException e) {
            String path = uri.toString().toLowerCase();
            return path.contains("screenshot") || path.contains("screen_shot") || path.contains("screenshots");
        } catch (Exception e) {
            Log.w(TAG, "looksLikeScreenshot query failed", e);
            return false;
        } finally {
            if (c != null) c.close();
        }
    }

    /**
     * Returns an empty string for an absent column, a null value or a read error, so callers can
     * concatenate without null checks.
     */
    private static String safeCol(Cursor c, String col) {
        try {
            int idx = c.getColumnIndex(col);
            if (idx < 0) return "";
            String v = c.getString(idx);
            return v != null ? v : "";
        } catch (Exception e) {
            return "";
        }
    }

    private void onScreenshotDetected(String source) {
        long now = System.currentTimeMillis();
        // Both routes call this on the main thread (main executor or main handler), so lastFireAt
        // is only read and written there.
        if (now - lastFireAt < DEBOUNCE_MS) return;
        lastFireAt = now;
        Log.i(TAG, "Screenshot detected via " + source);
        // Posting defers the JavaScript call to a later main-loop turn instead of running it
        // inside the capture or observer callback.
        mainHandler.post(this::dispatchToWebView);
    }

    /**
     * Fires a window CustomEvent named edulink-screenshot-captured whose detail.at is the page's
     * Date.now(); the script's own try/catch keeps page errors from surfacing, and the null
     * callback discards the result.
     */
    private void dispatchToWebView() {
        try {
            if (activity instanceof MainActivity) {
                Bridge bridge = ((MainActivity) activity).getBridge();
                if (bridge != null && bridge.getWebView() != null) {
                    bridge.getWebView().evaluateJavascript(
                        "(function(){try{window.dispatchEvent(new CustomEvent('edulink-screenshot-captured',"
                            + "{detail:{at:Date.now()}}));}catch(e){}})();",
                        null
                    );
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "dispatchToWebView failed", e);
        }
    }
}
