/*
 * Plays an audible ring for a pending incoming call and tears it down again. start and stop hop
 * onto the main thread, where startOnMain and stopInternal run synchronized on the class.
 * startOnMain switches to MODE_RINGTONE with speakerphone on, takes transient exclusive focus,
 * then tries the system Ringtone, the bundled raw sound via MediaPlayer, the ringtone URI via
 * MediaPlayer and finally ToneGenerator beeps, stopping at the first that starts. The source that
 * starts is kept in a static field so stopInternal can stop and release it, restore the saved mode
 * and abandon focus.
 */
package id.welsanor.edulink;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Loops the phone's default ringtone while an incoming call is pending.
 *
 * A plain {@link Ringtone#play()} does not loop on API &lt; 28, so there the
 * ringtone is restarted every ~2s while it is held. If the system ringtone
 * cannot be played, a bundled sound or the ringtone URI is looped through
 * {@link MediaPlayer}, and finally {@link ToneGenerator} beeps are used.
 */
public final class CallRingtonePlayer {
    private static final String TAG = "EduLinkRing";
    /**
     * Main-thread handler used to marshal start and stop onto the main looper and to schedule the
     * delayed replay check.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * After a start normally only one of ringtone, player or toneGenerator is set; toneHandler and
     * toneTick drive either the older-Android ringtone re-trigger or the beep loop, and are
     * cleared by stopInternal.
     */
    private static Ringtone ringtone;
    private static MediaPlayer player;
    private static ToneGenerator toneGenerator;
    private static Handler toneHandler;
    private static Runnable toneTick;
    private static AudioFocusRequest focusRequest;
    private static AudioManager audioManager;
    private static int savedMode = AudioManager.MODE_NORMAL;

    /** True while we are holding the call-ring audio route open (mode + focus). */
    private static volatile boolean playing = false;

    private CallRingtonePlayer() {}

    /** Delay before re-checking that the looping ringtone is actually playing. */
    private static final long FIRST_RING_DELAY_MS = 250L;

    /**
     * Each beep lasts 800 ms and the next is posted 1100 ms after the previous tick, leaving a gap
     * of about 300 ms.
     */
    private static final long TONE_BEEP_MS = 800L;

    /** Call-ring AudioAttributes. */
    private static AudioAttributes ringAttributes() {
        return new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
    }

    public static void start(Context context) {
        if (context == null) return;
        final Context app = context.getApplicationContext();

        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Off the main thread the work is only posted, so start returns before ringing begins
            // and an immediate isPlaying may still be false.
            MAIN.post(() -> startOnMain(app));
        } else {
            startOnMain(app);
        }
    }

    public static boolean isPlaying() {
        // The flag covers every source including ToneGenerator; the Ringtone and MediaPlayer
        // checks also count sound that is still running.
        if (playing) return true;
        try {
            if (ringtone != null && ringtone.isPlaying()) return true;
        } catch (Exception ignored) {}
        try {
            if (player != null && player.isPlaying()) return true;
        } catch (Exception ignored) {}
        return false;
    }

    /** System default ringtone URI — may be {@code null} on some devices. */
    @Nullable
    public static Uri defaultRingUri(@NonNull Context context) {
        // Tries the user's actual ringtone, then the default ringtone URI, then the default
        // notification URI; null only when all three are null.
        Uri uri = null;
        try {
            uri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE);
        } catch (Exception ignored) {}
        if (uri == null) {
            uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        }
        if (uri == null) {
            uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }
        return uri;
    }

    /** Alias — same as {@link #defaultRingUri(Context)}. */
    @Nullable
    public static Uri systemRingtoneUri(@NonNull Context context) {
        return defaultRingUri(context);
    }

    @NonNull
    private static Uri bundledUri(@NonNull Context context) {
        // An android.resource URI built from the package name and raw resource id, so unlike the
        // system URI it is never null and step 2 is always attempted.
        return Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.incoming_call);
    }

    private static synchronized void startOnMain(@NonNull Context context) {
        // Makes start idempotent: a second start while anything is ringing leaves the current
        // sound untouched.
        if (isPlaying()) {
            Log.i(TAG, "Already ringing — skip restart");
            return;
        }

        // Also restores the mode and nulls audioManager, which is why the AudioManager is fetched
        // again right after.
        stopInternal(); // clean previous state

        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Mode and focus are taken before the silent check, so in silent mode they stay held until
        // stop even though nothing plays and playing stays false.
        enterRingtoneMode();
        AudioAttributes attrs = ringAttributes();
        requestFocus(attrs);

        // Silent — no audible ringtone.
        if (audioManager != null) {
            // If the ringer mode cannot be read the code carries on and plays.
            try {
                if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
                    Log.i(TAG, "Phone silent — skip audible ringtone (UI/vibrate still shown)");
                    return;
                }
            } catch (Exception e) {
                Log.w(TAG, "Could not read ringer mode", e);
            }
        }

        Uri sys = defaultRingUri(context);
        // Step 1 counts as success as soon as play() returns without throwing; steps 2 to 4 run
        // only when tryRingtone returned false.
        Uri bundled = bundledUri(context);

        // 1) System Ringtone — must be kept referenced and re-triggered on API < 28
        if (tryRingtone(context, sys, attrs)) {
            Log.i(TAG, "System Ringtone playing uri=" + sys);
            return;
        }

        // 2) Bundled MediaPlayer with native looping
        if (tryPlay(context, bundled, attrs, 2)) {
            // Bundled sound is preferred over a MediaPlayer on the system URI because its URI is
            // always available.
            Log.i(TAG, "Bundled MediaPlayer looping");
            return;
        }

        // 3) MediaPlayer directly on system ringtone URI
        if (tryPlay(context, sys, attrs, 2)) {
            Log.i(TAG, "System MediaPlayer looping uri=" + sys);
            return;
        }

        // 4) ToneGenerator beeps
        if (startToneFallback(AudioManager.STREAM_RING)) {
            // Beeps go to STREAM_RING so ring volume applies, as with the other sources.
            Log.i(TAG, "ToneGenerator fallback ringing");
            return;
        }

        Log.w(TAG, "All ringtone paths failed");
    }

    /**
     * Switches to ringtone mode with the speakerphone on, remembering the
     * previous mode for {@link #restoreAudioMode()}.
     */
    private static void enterRingtoneMode() {
        // Called after stopInternal has restored the previous mode, so savedMode captures the mode
        // from before ringing.
        AudioManager am = audioManager;
        if (am == null) return;
        try {
            savedMode = am.getMode();
            am.setMode(AudioManager.MODE_RINGTONE);
            am.setSpeakerphoneOn(true); // ringtone should be loud and heard
        } catch (Exception e) {
            Log.w(TAG, "Could not enter ringtone mode", e);
        }
    }

    private static void restoreAudioMode() {
        AudioManager am = audioManager;
        if (am == null) return;
        try {
            am.setSpeakerphoneOn(false);
            // Negative modes fall back to MODE_NORMAL, as in CallAudioController.end.
            am.setMode(savedMode >= 0 ? savedMode : AudioManager.MODE_NORMAL);
        } catch (Exception ignored) {}
        savedMode = AudioManager.MODE_NORMAL;
    }

    private static void requestFocus(@NonNull AudioAttributes attrs) {
        AudioManager am = audioManager;
        if (am == null) return;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Transient exclusive gain asks other apps to stop playing, not just duck, while
                // the ring lasts.
                focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE)
                        .setAudioAttributes(attrs)
                        .setOnAudioFocusChangeListener(focusChange -> {})
                        .build();
                am.requestAudioFocus(focusRequest);
            } else {
                // Older Android uses a null listener, matching the abandonAudioFocus(null) call in
                // stopInternal.
                am.requestAudioFocus(null, AudioManager.STREAM_RING, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            }
        } catch (Exception e) {
            Log.w(TAG, "Audio focus request failed", e);
        }
    }

    /**
     * Uses the platform {@link Ringtone} directly because it exposes {@code setLooping}
     * on API 28+; on older versions playback is resumed via {@link Handler#postDelayed}
     * by re-calling {@link Ringtone#play()} while the ringtone is still held.
     */
    private static boolean tryRingtone(@NonNull Context context, @Nullable Uri uri,
                                       @NonNull AudioAttributes attrs) {
        if (uri == null) return false;
        try {
            Ringtone r = RingtoneManager.getRingtone(context, uri);
            if (r == null) return false;
            r.setAudioAttributes(attrs);
            // setLooping exists on Ringtone only from API 28; older versions rely on the
            // re-trigger runnable below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) r.setLooping(true);
            r.play();
            // Kept in a static field so the Ringtone stays referenced while it plays and
            // stopInternal can stop it.
            ringtone = r;
            playing  = true;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                // Every 2000 ms the tick restarts the ringtone if it has finished and reposts
                // itself while ringtone is non-null. Example: a 1.5 s ringtone ends and is
                // restarted at most 2 s later.
                toneHandler = new Handler(Looper.getMainLooper());
                toneTick = new Runnable() {
                    @Override public void run() {
                        try {
                            if (ringtone != null) {
                                if (!ringtone.isPlaying()) ringtone.play();
                                if (toneHandler != null) {
                                    toneHandler.postDelayed(this, 2000L);
                                }
                            }
                        } catch (Exception err) {
                            Log.w(TAG, "Ringtone re-trigger failed", err);
                        }
                    }
                };
                toneHandler.postDelayed(toneTick, 2000L);
            } else {
                // Replay once shortly after start if the ringtone is not playing
                MAIN.postDelayed(() -> {
                    // API 28+ gets a single check 250 ms after start that plays again if the
                    // looping ringtone is not yet playing.
                    try {
                        if (ringtone != null && !ringtone.isPlaying()) ringtone.play();
                    } catch (Exception ex) {
                        Log.w(TAG, "Ringtone delayed re-play failed", ex);
                    }
                }, FIRST_RING_DELAY_MS);
            }
            return true;
        } catch (Exception e) {
            Log.w(TAG, "tryRingtone failed for " + uri, e);
            return false;
        }
    }

    private static boolean tryPlay(@NonNull Context context, @Nullable Uri uri,
                                   @NonNull AudioAttributes attrs, int retries) {
        // prepare() is synchronous, so this runs on the main thread until the source is ready; on
        // any failure the half-built player is released and player stays unassigned.
        if (uri == null) return false;
        MediaPlayer fresh = null;
        try {
            fresh = new MediaPlayer();
            fresh.setDataSource(context, uri);
            fresh.setAudioAttributes(attrs);
            fresh.setLooping(true);
            fresh.setVolume(1f, 1f);
            fresh.prepare();
            fresh.start();
            player = fresh;
            playing  = true;
            return true;
        } catch (Exception e) {
            Log.w(TAG, "tryPlay failed for " + uri, e);
            if (fresh != null) {
                try { fresh.release(); } catch (Exception ignored) {}
            }
            return false;
        }
    }

    private static boolean startToneFallback(int streamType) {
        try {
            // Volume 90 on ToneGenerator's 0 to 100 scale; a constructor failure goes to the catch
            // and step 4 reports false.
            toneGenerator = new ToneGenerator(streamType, 90);
            toneHandler = new Handler(Looper.getMainLooper());
            toneTick = new Runnable() {
                @Override
                public void run() {
                    try {
                        if (toneGenerator != null) {
                            // Ticks stop once stopInternal nulls toneGenerator, because the null
                            // check skips both the beep and the repost.
                            toneGenerator.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, (int) TONE_BEEP_MS);
                            if (toneHandler != null) {
                                toneHandler.postDelayed(this, 1100L);
                            }
                        }
                    } catch (Exception e) {
                        Log.w(TAG, "Tone tick failed", e);
                    }
                }
            };
            // First beep plays immediately, later ones every 1100 ms.
            toneHandler.post(toneTick);
            playing = true;
            return true;
        } catch (Exception e) {
            Log.w(TAG, "ToneGenerator failed", e);
            try { if (toneGenerator != null) toneGenerator.release(); } catch (Exception ignored) {}
            toneGenerator = null;
            return false;
        }
    }

    public static void stop() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Off the main thread stop only posts the work, so callers cannot assume the sound has
            // ended when stop returns.
            MAIN.post(CallRingtonePlayer::stopInternal);
        } else {
            stopInternal();
        }
    }

    private static synchronized void stopInternal() {
        // Cleared first so isPlaying no longer reports the flag while the sources below are being
        // torn down.
        playing  = false;

        try {
            // Removing queued callbacks and nulling the fields stops both repeating runnables,
            // since each checks its field before reposting.
            if (toneHandler != null && toneTick != null) toneHandler.removeCallbacks(toneTick);
        } catch (Exception ignored) {}
        toneHandler = null;
        toneTick = null;

        try { if (toneGenerator != null) toneGenerator.release(); } catch (Exception ignored) {}
        toneGenerator = null;

        try { if (ringtone != null) ringtone.stop(); } catch (Exception ignored) {}
        ringtone = null;

        try {
            if (player != null) {
                // stop is called only on a playing MediaPlayer, but release always runs so a
                // paused or finished player is freed too.
                if (player.isPlaying()) player.stop();
                player.release();
            }
        } catch (Exception ignored) {}
        player = null;

        // The saved mode is restored before focus is given back.
        restoreAudioMode();

        // Release audio focus so other apps can resume.
        try {
            AudioManager am = audioManager;
            if (am != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && focusRequest != null) {
                    am.abandonAudioFocusRequest(focusRequest);
                } else {
                    am.abandonAudioFocus(null);
                }
            }
        } catch (Exception ignored) {}
        focusRequest = null;
        // Nulling audioManager turns later restoreAudioMode and requestFocus calls into no-ops
        // until the next startOnMain fetches it again.
        audioManager = null;
    }
}
