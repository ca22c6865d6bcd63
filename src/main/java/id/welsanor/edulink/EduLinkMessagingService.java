/*
 * Receives FCM data messages and routes them by their type value. Chat types are rebroadcast
 * inside the app and shown as a tray notification when MainActivity is not in the foreground. The
 * call ended, canceled and missed types dismiss the ringing UI. An incoming call starts
 * IncomingCallRingService, broadcasts the call, and launches IncomingCallActivity, falling back to
 * a full-screen call notification if that launch throws. Before each notification the static
 * ensure methods create the channel and delete older channel ids. Call notifications use the
 * untagged id 900000 plus the call id, which cancelFcmCallTray also clears, while chat
 * notifications carry the tag edulink_message.
 */
package id.welsanor.edulink;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * FCM for EduLink.
 * <p>
 * Types handled:
 * <ul>
 *   <li>{@code school_chat_message} / {@code school_chat_test} / {@code school_chat_alert}</li>
 *   <li>{@code school_chat_incoming_call} → full-screen ringing UI</li>
 *   <li>{@code school_chat_call_ended} / canceled / missed → dismiss ring + tray</li>
 * </ul>
 */
public class EduLinkMessagingService extends FirebaseMessagingService {
    /**
     * Created next to CHANNEL_ID in ensureIncomingCallChannel, and unlike that silent channel it
     * plays a ringtone.
     */
    public static final String CHANNEL_ID_FCM_RING = "edulink_incoming_calls_v10";

    /**
     * Older call channel ids, deleted on every run of ensureIncomingCallChannel; CHANNEL_ID_V9 is
     * deleted too, even though the live CHANNEL_ID is v8.
     */
    private static final String CHANNEL_ID_LEGACY = "edulink_incoming_calls";
    private static final String CHANNEL_ID_V2 = "edulink_incoming_calls_v2";
    private static final String CHANNEL_ID_V3 = "edulink_incoming_calls_v3";
    private static final String CHANNEL_ID_V4 = "edulink_incoming_calls_v4";
    private static final String CHANNEL_ID_V5 = "edulink_incoming_calls_v5";
    private static final String CHANNEL_ID_V6 = "edulink_incoming_calls_v6";
    private static final String CHANNEL_ID_V7 = "edulink_incoming_calls_v7";
    private static final String CHANNEL_ID_V9 = "edulink_incoming_calls_v9";
    /**
     * The live channel for the call UI notification; it has no sound because the ringing comes
     * from the app.
     */
    public static final String CHANNEL_ID = "edulink_incoming_calls_v8";
    /**
     * Older message channel ids, deleted on every run of ensureMessagesChannel.
     */
    private static final String MESSAGES_CHANNEL_LEGACY = "edulink_messages";
    private static final String MESSAGES_CHANNEL_V2 = "edulink_messages_v2";
    public static final String MESSAGES_CHANNEL_ID = "edulink_messages_v3";
    private static final String TAG = "EduLinkFCM";

    @Override
    public void onNewToken(String token) {
        // Only logs the refresh; the token is not stored or sent from here.
        Log.i(TAG, "FCM token refreshed (register from JS after login)");
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Everything runs inside this try, so a malformed payload is logged and never thrown back
        // to the FCM service.
        try {
            handleMessage(message);
        } catch (Exception e) {
            Log.e(TAG, "onMessageReceived failed", e);
            // Fallback notification for an incoming call.
            try {
                // Only an incoming call gets a fallback; other failed types are just logged.
                // Unparsable ids become 0. As on the main path, the link has no auto_answer=1,
                // so only the Answer action answers.
                Map<String, String> data = message != null ? message.getData() : null;
                if (data != null && "school_chat_incoming_call".equals(str(data, "type"))) {
                    String callerName = str(data, "caller_name");
                    String media = str(data, "media");
                    // The fallback posts the call notification directly and skips the ignore
                    // check, the ring service and the in-app broadcast that the main path runs.
                    showCallNotification(
                            callerName.isEmpty() ? "Incoming call" : callerName,
                            media.isEmpty() ? "voice" : media,
                            parseInt(data.get("call_id")),
                            parseInt(data.get("conversation_id")),
                            "app/c/" + parseInt(data.get("conversation_id")) + "?incoming_call=" + parseInt(data.get("call_id")));
                }
            } catch (Exception e2) {
                Log.e(TAG, "Fallback notification also failed", e2);
            }
        }
    }

    /**
     * Dispatches on the trimmed type value. Chat types broadcast and may notify, the end types
     * dismiss, and school_chat_incoming_call rings; every other type returns without doing
     * anything.
     */
    private void handleMessage(RemoteMessage message) {
        Map<String, String> data = message.getData();
        // A message with an empty data map, such as a notification-only FCM message, is dropped
        // here.
        if (data == null || data.isEmpty()) {
            return;
        }
        String type = str(data, "type");

        if ("school_chat_test".equals(type) || "school_chat_message".equals(type) || "school_chat_alert".equals(type)) {
            String title = str(data, "title");
            String body = str(data, "body");
            // Blank title and body fall back to fixed text, so a notification never shows empty
            // lines.
            if (title.isEmpty()) {
                title = "EduLink";
            }
            if (body.isEmpty()) {
                body = "New notification";
            }
            String url = str(data, "url");
            // A missing or non-numeric id becomes 0, and 0 means there is no conversation in
            // showMessageNotification.
            int conversationId = parseInt(data.get("conversation_id"));
            int messageId = parseInt(data.get("message_id"));

            // The broadcast goes out whether or not the app is open, so a visible page can update
            // itself, while the tray notification is only posted in the background.
            broadcastChatMessage(conversationId, messageId, type, title, body);

            if (!MainActivity.isInForeground()) {
                showMessageNotification(title, body, url, type, conversationId);
            }
            return;
        }

        if ("school_chat_call_ended".equals(type)
                || "school_chat_call_canceled".equals(type)
                || "school_chat_call_missed".equals(type)) {
            // A missing call id yields 0, and that 0 is still passed on to dismissEnded.
            int callId = parseInt(data.get("call_id"));
            String reason = str(data, "reason");
            if (reason.isEmpty()) {
                // When the payload has no reason, the type decides it: school_chat_call_missed
                // gives "missed", while both ended and canceled give "ended".
                reason = type.contains("missed") ? "missed" : "ended";
            }
            Log.i(TAG, "Call ended FCM callId=" + callId + " reason=" + reason);
            IncomingCallUi.dismissEnded(this, callId, reason);
            return;
        }

        if (!"school_chat_incoming_call".equals(type)) {
            return;
        }

        // The ignore check below runs only for a positive id, so a call with id 0 always rings.
        int callId = parseInt(data.get("call_id"));

        // Skip the ringing UI for a call that is already being answered or has ended.
        if (callId > 0 && IncomingCallUi.shouldIgnoreIncomingUi(this, callId)) {
            Log.i(TAG, "Ignoring ring — call answering/ended " + callId);
            IncomingCallUi.cancelNotifications(this, callId);
            return;
        }
        int conversationId = parseInt(data.get("conversation_id"));
        String callerName = str(data, "caller_name");
        if (callerName.isEmpty()) {
            callerName = "Incoming call";
        }
        String media = str(data, "media");
        if (media.isEmpty()) {
            media = "voice";
        }
        String url = str(data, "url");
        String deepLink = "app/c/" + conversationId + "?incoming_call=" + callId;
        if (!url.isEmpty()) {
            int i = url.indexOf("/chat/");
            if (i >= 0) {
                deepLink = url.substring(i + "/chat/".length());
            } else if (url.contains("/app/")) {
                deepLink = url.substring(url.indexOf("/app/") + 1);
            }
        }
        // Strips auto_answer=1 in all three positions, for example a?x=1&auto_answer=1 gives
        // a?x=1, a?auto_answer=1&y=2 gives a?y=2, and a?auto_answer=1 gives a. Opening the ringing
        // UI therefore never answers; answerPendingIntent adds the flag back only for the Answer
        // action.
        deepLink = deepLink.replace("&auto_answer=1", "").replace("?auto_answer=1&", "?").replace("?auto_answer=1", "");

        // Clears any tray notification already shown for this call id before ringing again, so a
        // repeated ring FCM leaves no stale entry.
        cancelFcmCallTray(callId);
        IncomingCallRingService.start(this, callerName, media, callId, conversationId, deepLink);
        // The broadcast also passes on the caller and callee fields from the raw data.
        broadcastIncomingCall(callId, conversationId, callerName, media, deepLink, data);

        Intent fullScreen = new Intent(this, IncomingCallActivity.class);
        fullScreen.setPackage(getPackageName());
        fullScreen.putExtra(EduLinkCallBridge.EXTRA_CALL_ID, callId);
        fullScreen.putExtra(EduLinkCallBridge.EXTRA_CONVERSATION_ID, conversationId);
        fullScreen.putExtra(EduLinkCallBridge.EXTRA_CALLER_NAME, callerName);
        fullScreen.putExtra(EduLinkCallBridge.EXTRA_MEDIA, media);
        fullScreen.putExtra(EduLinkCallBridge.EXTRA_DEEP_LINK, deepLink);
        // NEW_TASK is needed to start an activity from a service context; CLEAR_TOP with
        // SINGLE_TOP reuses a running IncomingCallActivity and delivers the new extras to it.
        fullScreen.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        try {
            startActivity(fullScreen);
        } catch (Exception e) {
            Log.w(TAG, "Could not start IncomingCallActivity — notification remains", e);
            // Only an exception from startActivity reaches this fallback; the ring service was
            // already started above.
            showCallNotification(callerName, media, callId, conversationId, deepLink);
        }
    }

    /** Full-screen notification — works when app UI cannot launch directly from background. */
    private void showCallNotification(
            String callerName,
            String media,
            int callId,
            int conversationId,
            String deepLink
    ) {
        // On API 26 and later a notification posted to a channel that does not exist is not shown,
        // so the channel is created first.
        ensureChannel();

        Intent fullScreen = new Intent(this, IncomingCallActivity.class);
        fullScreen.setPackage(getPackageName());
        fullScreen.putExtra(EduLinkCallBridge.EXTRA_CALL_ID, callId);
        fullScreen.putExtra(EduLinkCallBridge.EXTRA_CONVERSATION_ID, conversationId);
        fullScreen.putExtra(EduLinkCallBridge.EXTRA_CALLER_NAME, callerName);
        fullScreen.putExtra(EduLinkCallBridge.EXTRA_MEDIA, media);
        fullScreen.putExtra(EduLinkCallBridge.EXTRA_DEEP_LINK, deepLink);
        fullScreen.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Request codes are offset per purpose and per call, so FLAG_UPDATE_CURRENT does not
        // overwrite another call's extras. For call id 7 the full-screen code is 1007 and the
        // content code is 2007; an id of 0 or less uses 1042 and 2042.
        PendingIntent fsPi = PendingIntent.getActivity(
                this,
                callId > 0 ? callId + 1000 : 1042,
                fullScreen,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Tapping the body opens MainActivity on the same deep link, which has no auto_answer, so
        // it shows the call without answering.
        Intent open = new Intent(this, MainActivity.class);
        open.setPackage(getPackageName());
        open.putExtra("edulink_deep_link", deepLink);
        open.putExtra("from_incoming_call", true);
        MainActivity.markFromApp(this, open);
        open.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentPi = PendingIntent.getActivity(
                this,
                callId > 0 ? callId + 2000 : 2042,
                open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Answer opens AnswerCallActivity through a link with auto_answer=1 added, and Decline is
        // a broadcast to IncomingCallActionReceiver; both carry the call and conversation ids.
        PendingIntent answerPi = IncomingCallActionReceiver.answerPendingIntent(
                this, callId, conversationId, callerName, media, deepLink);
        PendingIntent declinePi = IncomingCallActionReceiver.declinePendingIntent(
                this, callId, conversationId);

        // The notification is silent because the ringtone plays from IncomingCallRingService.
        // setOngoing keeps it from being swiped away, and setAutoCancel removes it when the body
        // is tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(callerName)
                .setContentText(("video".equalsIgnoreCase(media) ? "Video" : "Voice") + " call — tap to answer")
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setAutoCancel(true)
                .setSilent(true)
                .setContentIntent(contentPi)
                .setFullScreenIntent(fsPi, true)
                .addAction(new NotificationCompat.Action(0, "Answer", answerPi))
                .addAction(new NotificationCompat.Action(0, "Decline", declinePi));

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) {
            // The id 900000 plus the call id is what cancelFcmCallTray cancels. An id of 0 or less
            // uses 900001, which is the same id as call 1.
            nm.notify(callId > 0 ? callId + 900000 : 900001, builder.build());
        }
    }

    /** Shows a message notification with no URL or conversation. */
    private void showSimpleNotification(String title, String body) {
        // Conversation 0 sends the notification down the title and type hash path for its id.
        showMessageNotification(title, body, "", "school_chat_test", 0);
    }

    /**
     * Posts the chat notification. The deep link comes from the conversation or the url, the
     * notification id is stable per conversation so a newer message replaces the older one, and
     * the sound is played through MessageSoundPlayer.
     */
    private void showMessageNotification(String title, String body, String url, String type, int conversationId) {
        ensureMessagesChannel();
        Intent open = new Intent(this, MainActivity.class);
        open.setPackage(getPackageName());
        open.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The default link is app/c/<id> only for a positive conversation id; the url rule is the
        // same as on the call path, /chat/ first and then /app/.
        String deepLink = conversationId > 0 ? ("app/c/" + conversationId) : "";
        if (url != null && !url.isEmpty()) {
            int idx = url.indexOf("/chat/");
            if (idx >= 0) {
                deepLink = url.substring(idx + "/chat/".length());
            } else if (url.contains("/app/")) {
                deepLink = url.substring(url.indexOf("/app/") + 1);
            }
        }
        if (!deepLink.isEmpty()) {
            open.putExtra("edulink_deep_link", deepLink);
        }
        if (conversationId > 0) {
            // The conversation id is stored as a String here, while broadcastChatMessage stores an
            // int under the same key, so each reader must use the matching getter.
            open.putExtra(EduLinkCallBridge.EXTRA_CONVERSATION_ID, String.valueOf(conversationId));
            open.putExtra(EduLinkCallBridge.EXTRA_TYPE,
                    type != null && !type.isEmpty() ? type : "school_chat_message");
        }
        int notifId;
        int reqCode;
        if (conversationId > 0) {
            // Messages in one conversation share a slot. Conversation 7 gives notification 920007
            // and request code 820007, and conversation 50007 maps to the same pair.
            int stableKey = conversationId % 50000;
            notifId = 920000 + stableKey;
            reqCode = 820000 + stableKey;
        } else {
            // Without a conversation, the slot comes from a hash of title|type, so a repeated
            // alert with the same title and type replaces the previous one; ids fall in 910000 to
            // 919999 for a non-negative code.
            String key = title + "|" + type;
            reqCode = Math.abs(key.hashCode());
            notifId = 910000 + (reqCode % 10000);
        }
        PendingIntent pi = PendingIntent.getActivity(
                this,
                reqCode,
                open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, MESSAGES_CHANNEL_ID)
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setAutoCancel(true)
                        .setOnlyAlertOnce(false)
                        .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE)
                        .setContentIntent(pi);

        // On API 26 and later the channel's sound applies; the sound set on the builder only takes
        // effect on older versions.
        Uri msgSound = MessageSoundPlayer.notificationUri(this);
        if (msgSound != null) {
            builder.setSound(msgSound);
        }
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) {
            // Tagged, so the untagged call ids (900000 + call id) never replace or cancel a chat.
            nm.notify("edulink_message", notifId, builder.build());
        }
        // A failed ping is only logged, so the posted notification is kept.
        try {
            MessageSoundPlayer.ping(this);
        } catch (Exception e) {
            Log.w(TAG, "Message sound ping failed", e);
        }
    }

    /**
     * Android keeps the sound and importance of a channel that already exists and only updates
     * details such as its name and description. Changing the sound therefore means using a new
     * channel id and adding the old id to the delete list.
     */
    static void ensureMessagesChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) {
            return;
        }
        // Deleting a channel that does not exist has no effect, and any exception is swallowed so
        // channel creation still goes ahead.
        for (String id : new String[]{MESSAGES_CHANNEL_LEGACY, MESSAGES_CHANNEL_V2}) {
            try {
                nm.deleteNotificationChannel(id);
            } catch (Exception ignored) {}
        }
        NotificationChannel ch = new NotificationChannel(
                MESSAGES_CHANNEL_ID,
                "Messages",
                NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("EduLink chat messages and alerts (follows phone notification volume)");
        ch.enableVibration(true);
        ch.enableLights(true);
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        ch.setShowBadge(true);
        // Falls back to the system default notification sound when MessageSoundPlayer supplies no
        // URI.
        Uri sound = MessageSoundPlayer.notificationUri(context);
        if (sound == null) {
            sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }
        ch.setSound(sound, MessageSoundPlayer.notificationAttributes());
        nm.createNotificationChannel(ch);
    }

    private void ensureMessagesChannel() {
        ensureMessagesChannel(this);
    }

    /** Removes legacy call channels and registers the call UI and call alert channels on API 26+. */
    static void ensureIncomingCallChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) {
            return;
        }
        for (String legacy : new String[]{
                CHANNEL_ID_LEGACY, CHANNEL_ID_V2, CHANNEL_ID_V3, CHANNEL_ID_V4, CHANNEL_ID_V5, CHANNEL_ID_V6, CHANNEL_ID_V7, CHANNEL_ID_V9
        }) {
            try {
                nm.deleteNotificationChannel(legacy);
            } catch (Exception ignored) {}
        }
        // The call UI channel has high importance so the heads-up and full-screen display are
        // allowed, but its sound is cleared below because the app plays the ring itself.
        NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "Incoming calls", NotificationManager.IMPORTANCE_HIGH);
        ch.setDescription("EduLink incoming call UI (ringtone played in-app)");
        ch.enableVibration(true);
        ch.enableLights(true);
        ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        ch.setBypassDnd(false);
        ch.setSound(null, null);
        nm.createNotificationChannel(ch);

        // A second channel with the phone ringtone as its sound, using ringtone usage attributes
        // so that ringer volume applies.
        Uri ringUri = CallRingtonePlayer.defaultRingUri(context);
        AudioAttributes ringAttrs = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        NotificationChannel ringCh = new NotificationChannel(
                CHANNEL_ID_FCM_RING,
                "Incoming call alerts",
                NotificationManager.IMPORTANCE_HIGH);
        ringCh.setDescription("EduLink call wake (phone ringtone)");
        ringCh.enableVibration(true);
        ringCh.enableLights(true);
        ringCh.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        ringCh.setBypassDnd(false);
        if (ringUri != null) {
            ringCh.setSound(ringUri, ringAttrs);
        } else {
            // The system default ringtone is used when CallRingtonePlayer gives no URI.
            ringCh.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), ringAttrs);
        }
        nm.createNotificationChannel(ringCh);
    }

    /** Cancels any call notification shown for the given call id. */
    public static void cancelFcmCallTray(Context context, int callId) {
        // Ids below 1 are skipped, so nothing is cancelled for a call without an id.
        if (context == null || callId < 1) {
            return;
        }
        try {
            NotificationManager nm = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            if (nm == null) {
                return;
            }
            // Cancels both forms a call notification can take: the tag edulink_call_<id> with id
            // 0, and the untagged 900000 plus the call id used by showCallNotification.
            nm.cancel("edulink_call_" + callId, 0);
            nm.cancel(900000 + callId);
        } catch (Exception e) {
            Log.w(TAG, "cancelFcmCallTray failed", e);
        }
    }

    private void cancelFcmCallTray(int callId) {
        cancelFcmCallTray(this, callId);
    }

    private void ensureChannel() {
        ensureIncomingCallChannel(this);
    }

    /**
     * The package restriction delivers this broadcast only to receivers in this app; null type,
     * title and body are replaced so listeners never read null.
     */
    private void broadcastChatMessage(int conversationId, int messageId, String type, String title, String body) {
        Intent b = new Intent(EduLinkCallBridge.ACTION_CHAT_MESSAGE_FCM);
        b.setPackage(getPackageName());
        b.putExtra(EduLinkCallBridge.EXTRA_CONVERSATION_ID, conversationId);
        b.putExtra(EduLinkCallBridge.EXTRA_MESSAGE_ID, messageId);
        b.putExtra(EduLinkCallBridge.EXTRA_TYPE, type == null ? "school_chat_message" : type);
        b.putExtra(EduLinkCallBridge.EXTRA_TITLE, title == null ? "" : title);
        b.putExtra(EduLinkCallBridge.EXTRA_BODY, body == null ? "" : body);
        sendBroadcast(b);
    }

    private void broadcastIncomingCall(
            int callId,
            int conversationId,
            String callerName,
            String media,
            String deepLink,
            Map<String, String> data
    ) {
        Intent b = new Intent(EduLinkCallBridge.ACTION_INCOMING_CALL_FCM);
        b.setPackage(getPackageName());
        b.putExtra(EduLinkCallBridge.EXTRA_CALL_ID, callId);
        b.putExtra(EduLinkCallBridge.EXTRA_CONVERSATION_ID, conversationId);
        b.putExtra(EduLinkCallBridge.EXTRA_CALLER_NAME, callerName);
        b.putExtra(EduLinkCallBridge.EXTRA_MEDIA, media);
        b.putExtra(EduLinkCallBridge.EXTRA_DEEP_LINK, deepLink);
        b.putExtra(EduLinkCallBridge.EXTRA_CALLER_TYPE, str(data, "caller_type"));
        // The caller and callee fields come straight from the payload; a missing field becomes ""
        // for the type or 0 for the id.
        b.putExtra(EduLinkCallBridge.EXTRA_CALLER_ID, parseInt(data.get("caller_id")));
        b.putExtra(EduLinkCallBridge.EXTRA_CALLEE_TYPE, str(data, "callee_type"));
        b.putExtra(EduLinkCallBridge.EXTRA_CALLEE_ID, parseInt(data.get("callee_id")));
        sendBroadcast(b);
    }

    /**
     * Parses an id leniently: " 12 " gives 12, while null, "12a" or a value too large for an int
     * all give 0.
     */
    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s == null ? "0" : s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Returns the trimmed value, or "" when the key is missing; data must not be null.
     */
    private static String str(Map<String, String> data, String key) {
        String v = data.get(key);
        return v == null ? "" : v.trim();
    }
}
