/*
 * Plays a short one-shot chat alert. ping first stops any earlier playback, then returns without
 * sound unless the ringer is in normal mode. Otherwise it tries a MediaPlayer on the notification
 * sound URI with notification audio attributes, and falls back to a generated beep if that fails.
 * The single static player field is shared by ping, stop and the completion listener, which
 * releases it when the clip ends; ping and stop synchronize on the class.
 */
package id.welsanor.edulink;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Short loud chat ping using notification sound or synthesized beep.
 */
public final class MessageSoundPlayer {
    private static final String TAG = "EduLinkMsgSound";
    /**
     * The one player currently sounding, or null; tryPlay sets it only after a successful start,
     * and stop clears it.
     */
    private static MediaPlayer player;

    private MessageSoundPlayer() {}

    /**
     * Prefers the notification sound the user chose; if that lookup throws or returns null, the
     * system default notification URI is used instead.
     */
    public static Uri notificationUri(Context context) {
        Uri u = null;
        try {
            u = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
        } catch (Exception ignored) {}
        if (u == null) {
            u = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }
        return u;
    }

    public static AudioAttributes notificationAttributes() {
        return new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build();
    }

    public static synchronized void ping(Context context) {
        // Stopping first means rapid repeated pings restart the sound instead of stacking
        // overlapping players.
        stop();
        Context app = context.getApplicationContext();
        try {
            AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
            // Silent or vibrate mode suppresses both the sound file and the fallback beep; if the
            // ringer check itself throws, the ping goes ahead.
            if (am != null && am.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
                Log.i(TAG, "Ringer not normal — skip message ping");
                return;
            }
        } catch (Exception ignored) {}
        Uri uri = notificationUri(app);
        if (tryPlay(app, uri, notificationAttributes())) return;
        try {
            // The fallback beep plays on the notification stream at volume 70 of 100 for 220 ms;
            // the generator is released 400 ms later on the main thread, after the tone has ended.
            ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 70);
            tg.startTone(ToneGenerator.TONE_PROP_BEEP, 220);
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                try { tg.release(); } catch (Exception ignored) {}
            }, 400);
        } catch (Exception e) {
            Log.w(TAG, "Tone beep failed", e);
        }
    }

    /**
     * Returns true only when playback has started; prepare runs synchronously, so an unreadable
     * URI fails here and the half-built player is released before returning false.
     */
    private static boolean tryPlay(Context ctx, Uri uri, AudioAttributes attrs) {
        if (uri == null) return false;
        MediaPlayer mp = null;
        try {
            mp = new MediaPlayer();
            mp.setDataSource(ctx, uri);
            mp.setAudioAttributes(attrs);
            mp.setLooping(false);
            mp.setVolume(1f, 1f);
            // When the clip ends, the shared player is stopped and released, so nothing is held
            // between pings.
            mp.setOnCompletionListener(m -> stop());
            mp.prepare();
            mp.start();
            player = mp;
            return true;
        } catch (Exception e) {
            Log.w(TAG, "tryPlay failed for " + uri, e);
            if (mp != null) {
                try { mp.release(); } catch (Exception ignored) {}
            }
        }
        return false;
    }

    public static synchronized void stop() {
        try {
            if (player != null) {
                // Exceptions from stop or release are swallowed, and the field is still cleared
                // afterwards.
                if (player.isPlaying()) player.stop();
                player.release();
            }
        } catch (Exception ignored) {}
        player = null;
    }
}
