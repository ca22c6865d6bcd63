/*
 * Exposes call audio and ringing controls to the Capacitor web layer under the name
 * EduLinkCallAudio. In-call routing goes to CallAudioController, ringing to CallRingtonePlayer and
 * IncomingCallRingService, and notification and call-state cleanup to IncomingCallUi. Each method
 * resolves with an ok flag, and only startRingtone and dismissIncomingCall can reject.
 */
package id.welsanor.edulink;

import android.content.Intent;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "EduLinkCallAudio")
public class EduLinkCallAudioPlugin extends Plugin {

    @PluginMethod
    public void startCallAudio(PluginCall call) {
        // Boolean.TRUE.equals treats a missing or null speaker option as false.
        boolean speaker = Boolean.TRUE.equals(call.getBoolean("speaker", false));
        CallAudioController.start(getContext(), speaker);
        JSObject ret = new JSObject();
        ret.put("ok", true);
        ret.put("speaker", speaker);
        call.resolve(ret);
    }

    @PluginMethod
    public void setSpeakerphone(PluginCall call) {
        boolean speaker = Boolean.TRUE.equals(call.getBoolean("speaker", false));
        // setSpeakerphone works before startCallAudio: it starts call audio with the requested
        // route when none is active.
        if (!CallAudioController.isActive()) {
            CallAudioController.start(getContext(), speaker);
        } else {
            CallAudioController.setSpeaker(speaker);
        }
        JSObject ret = new JSObject();
        ret.put("ok", true);
        ret.put("speaker", speaker);
        call.resolve(ret);
    }

    @PluginMethod
    public void endCallAudio(PluginCall call) {
        CallAudioController.end();
        // The window-flag reset runs only when the host activity is MainActivity, and it is posted
        // to that activity's UI thread.
        if (getActivity() instanceof MainActivity) {
            MainActivity main = (MainActivity) getActivity();
            main.runOnUiThread(() -> main.setCallWindowFlags(false));
        }
        JSObject ret = new JSObject();
        ret.put("ok", true);
        call.resolve(ret);
    }

    @PluginMethod
    public void startRingtone(PluginCall call) {
        try {
            JSObject ret = new JSObject();
            // Already ringing resolves at once with the same payload as a fresh start; since start
            // may only post work, resolving does not mean sound has begun.
            if (CallRingtonePlayer.isPlaying()) {
                ret.put("ok", true);
                ret.put("ownedByNative", true);
                call.resolve(ret);
                return;
            }
            CallRingtonePlayer.start(getContext());
            ret.put("ok", true);
            ret.put("ownedByNative", true);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("Could not start ringtone", e);
        }
    }

    @PluginMethod
    public void isRingtonePlaying(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("ok", true);
        ret.put("playing", CallRingtonePlayer.isPlaying());
        call.resolve(ret);
    }

    @PluginMethod
    public void stopRingtone(PluginCall call) {
        Integer rawCallId = call.getInt("callId");
        // A missing callId becomes 0, which is what cancelNotifications receives.
        int callId = rawCallId != null ? rawCallId : 0;
        // Each cleanup step has its own try, so one failure does not skip the others, and the call
        // always resolves ok.
        try { CallRingtonePlayer.stop(); } catch (Exception ignored) {}
        try {
            getContext().getApplicationContext().stopService(
                    new Intent(getContext().getApplicationContext(), IncomingCallRingService.class));
        } catch (Exception ignored) {}
        try {
            IncomingCallUi.cancelNotifications(getContext(), callId);
            IncomingCallUi.cancelSystemVibrator(getContext());
        } catch (Exception ignored) {}
        JSObject ret = new JSObject();
        ret.put("ok", true);
        call.resolve(ret);
    }

    @PluginMethod
    public void dismissIncomingCall(PluginCall call) {
        Integer rawCallId = call.getInt("callId");
        int callId = rawCallId != null ? rawCallId : 0;
        // Only an explicit false for answering takes the ended path; a missing or null value
        // counts as answering.
        boolean answering = !Boolean.FALSE.equals(call.getBoolean("answering", true));
        try {
            if (answering) {
                // Answering and declining differ in which state is marked and in the flag passed
                // to hardStop.
                IncomingCallUi.markAnswering(getContext(), callId);
                IncomingCallUi.hardStop(getContext(), callId, false);
            } else {
                IncomingCallUi.markEnded(getContext(), callId);
                IncomingCallUi.hardStop(getContext(), callId, true);
            }
        } catch (Exception e) {
            // A failure in any step rejects the call and skips the resolve below.
            call.reject("Could not dismiss incoming call", e);
            return;
        }
        JSObject ret = new JSObject();
        ret.put("ok", true);
        ret.put("callId", callId);
        call.resolve(ret);
    }
}
