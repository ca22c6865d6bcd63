/*
 * Moves device audio into communication mode for a connected call and back out when it ends. start
 * silences any ringing by stopping CallRingtonePlayer and IncomingCallRingService, remembers the
 * current mode, requests voice-communication focus, sets MODE_IN_COMMUNICATION and routes output
 * through setSpeaker. end clears the routing, restores the remembered mode, abandons focus and
 * resets the shared static state. Every public method is synchronized on the class, so start,
 * setSpeaker and end never interleave.
 */
package id.welsanor.edulink;

import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import java.util.List;

/**
 * Switches the audio pipeline from the ringtone mode used while the phone is
 * ringing to voice-call mode while a call is connected.
 *
 * Prefers {@link AudioManager#setCommunicationDevice(AudioDeviceInfo)} (Android 12+) to pick
 * speaker / headset / Bluetooth. Falls back to
 * {@link AudioManager#setSpeakerphoneOn(boolean)} otherwise.
 */
public final class CallAudioController {
    private static final String TAG = "EduLinkCallAudio";

    /**
     * Static state shared by all calls: the focus request kept so the same object can be
     * abandoned, the AudioManager set in start, the mode to restore, and the flags read by
     * isActive and isSpeakerEnabled.
     */
    private static AudioFocusRequest focusRequest;
    private static AudioManager audioManager;
    private static int savedMode = AudioManager.MODE_NORMAL;
    private static boolean active = false;
    private static boolean speakerEnabled = false;

    private CallAudioController() {}

    public static synchronized void start(Context context, boolean wantSpeaker) {
        if (context == null) return;
        // The AudioManager is taken from the application context because it is kept in a static
        // field that outlives any activity.
        Context app = context.getApplicationContext();

        try {
            CallRingtonePlayer.stop();
        } catch (Exception ignored) {}
        try {
            Intent ring = new Intent(app, IncomingCallRingService.class);
            app.stopService(ring);
        } catch (Exception ignored) {}

        audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) return;

        try {
            // Only the first start of a session records the mode; a repeated start while active
            // would otherwise record MODE_IN_COMMUNICATION and end would restore to that.
            if (!active) savedMode = audioManager.getMode();
            requestFocus();
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            setSpeaker(wantSpeaker);
            // Set only when nothing above threw, so after a failed start isActive stays false and
            // the plugin's setSpeakerphone calls start again.
            active = true;
            Log.i(TAG, "call audio started speaker=" + wantSpeaker);
        } catch (Exception err) {
            Log.w(TAG, "start failed", err);
        }
    }

    public static synchronized void setSpeaker(boolean speaker) {
        // Records the request before any check, so isSpeakerEnabled reports what was asked for
        // even when audioManager is null or routing fails.
        speakerEnabled = speaker;
        if (audioManager == null) return;
        try {
            // On Android 12+ an explicit device is chosen; if none matches or
            // setCommunicationDevice returns false, control falls through to setSpeakerphoneOn.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                AudioDeviceInfo dev = findCommunicationDevice(speaker);
                if (dev != null && audioManager.setCommunicationDevice(dev)) {
                    Log.i(TAG, "communication device=" + dev.getType() + " speaker=" + speaker);
                    return;
                }
            }
            audioManager.setSpeakerphoneOn(speaker);
            Log.i(TAG, "speakerphoneOn=" + speaker);
        } catch (Exception err) {
            Log.w(TAG, "setSpeaker failed", err);
            try {
                // After an exception the older speakerphone switch is still attempted so the
                // requested route is tried at least once more.
                audioManager.setSpeakerphoneOn(speaker);
            } catch (Exception ignored) {}
        }
    }

    public static synchronized void end() {
        if (audioManager == null) {
            active = false;
            return;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                try {
                    audioManager.clearCommunicationDevice();
                } catch (Exception ignored) {}
            }
            audioManager.setSpeakerphoneOn(false);
            // Negative modes such as MODE_CURRENT or MODE_INVALID are not valid targets for
            // setMode, so they fall back to MODE_NORMAL.
            audioManager.setMode(savedMode >= 0 ? savedMode : AudioManager.MODE_NORMAL);
            abandonFocus();
            Log.i(TAG, "call audio ended");
        } catch (Exception err) {
            Log.w(TAG, "end failed", err);
        } finally {
            // Runs even when restoring fails, so the next start records a fresh mode instead of
            // reusing this one.
            active = false;
            speakerEnabled = false;
            savedMode = AudioManager.MODE_NORMAL;
        }
    }

    public static synchronized boolean isActive() {
        return active;
    }

    public static synchronized boolean isSpeakerEnabled() {
        return speakerEnabled;
    }

    /**
     * Keeps the last device of each category; with speaker true only the built-in speaker is
     * returned, else Bluetooth beats wired beats earpiece. Example: earpiece plus Bluetooth SCO
     * with speaker false returns the SCO device.
     */
    private static AudioDeviceInfo findCommunicationDevice(boolean speaker) {
        if (audioManager == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return null;
        AudioDeviceInfo pickSpeaker = null;
        AudioDeviceInfo pickEarpiece = null;
        AudioDeviceInfo pickBluetooth = null;
        AudioDeviceInfo pickWired = null;
        try {
            List<AudioDeviceInfo> devices = audioManager.getAvailableCommunicationDevices();
            // Requires Android 12+, which the guard above checks; a failure while listing returns
            // null so setSpeaker falls back to setSpeakerphoneOn.
            for (AudioDeviceInfo d : devices) {
                int t = d.getType();
                if (t == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                    pickSpeaker = d;
                } else if (t == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) {
                    pickEarpiece = d;
                } else if (t == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                        || t == AudioDeviceInfo.TYPE_BLE_HEADSET) {
                    pickBluetooth = d;
                } else if (t == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                        || t == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
                    pickWired = d;
                }
            }
        } catch (Exception err) {
            Log.w(TAG, "findCommunicationDevice failed", err);
            return null;
        }
        if (speaker) return pickSpeaker;
        if (pickBluetooth != null) return pickBluetooth;
        if (pickWired != null) return pickWired;
        return pickEarpiece;
    }

    private static void requestFocus() {
        if (audioManager == null) return;
        try {
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Full gain with delayed gain allowed; the no-op listener means losing focus never
                // changes routing, and the stored request lets abandonFocus pass the same object.
                focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(attrs)
                        .setAcceptsDelayedFocusGain(true)
                        .setOnAudioFocusChangeListener(focusChange -> {})
                        .build();
                audioManager.requestAudioFocus(focusRequest);
            } else {
                audioManager.requestAudioFocus(
                        null,
                        AudioManager.STREAM_VOICE_CALL,
                        AudioManager.AUDIOFOCUS_GAIN
                );
            }
        } catch (Exception err) {
            Log.w(TAG, "audio focus failed", err);
        }
    }

    private static void abandonFocus() {
        if (audioManager == null) return;
        try {
            // Without a stored request (older Android or a failed request) this uses
            // abandonAudioFocus(null), matching the null listener used when focus was requested
            // there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && focusRequest != null) {
                audioManager.abandonAudioFocusRequest(focusRequest);
            } else {
                audioManager.abandonAudioFocus(null);
            }
        } catch (Exception ignored) {}
        focusRequest = null;
    }
}
