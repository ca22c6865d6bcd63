/*
 * Builds the PendingIntents behind the Answer and Decline buttons of the call notification, and
 * handles the broadcasts this receiver gets. Answer starts AnswerCallActivity directly with a deep
 * link carrying auto_answer=1. Decline arrives here, marks the call ended, stops ringing through
 * IncomingCallUi, and opens MainActivity on a decline_call link, with a reply message added when
 * one is present. Request codes are offset by call id so the intents of different calls do not
 * overwrite each other.
 */
package id.welsanor.edulink;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/** Handles notification Answer / Decline actions for incoming calls. */
public class IncomingCallActionReceiver extends BroadcastReceiver {
    private static final String TAG = "EduLinkCall";
    public static final String ACTION_DECLINE = "id.welsanor.edulink.ACTION_DECLINE_CALL";
    public static final String ACTION_ANSWER = "id.welsanor.edulink.ACTION_ANSWER_CALL";
    /** Short reply sent with a decline from the call screen; MainActivity hands it to the page. */
    public static final String EXTRA_DECLINE_MESSAGE = "decline_msg";

    /**
     * Builds the Answer intent, making sure the link carries auto_answer and incoming_call. For
     * example, app/c/5?incoming_call=9 becomes app/c/5?incoming_call=9&auto_answer=1, and a null
     * link with conversation -1 and call 9 becomes app/c/0?incoming_call=9&auto_answer=1. A link
     * that already has auto_answer= with any value is left as it is.
     */
    public static PendingIntent answerPendingIntent(
            Context ctx,
            int callId,
            int conversationId,
            String callerName,
            String media,
            String deepLink
    ) {
        String link = deepLink;
        if (link == null || link.isEmpty()) {
            int cid = Math.max(conversationId, 0);
            link = "app/c/" + cid + "?incoming_call=" + callId + "&auto_answer=1";
        }
        if (!link.contains("auto_answer=")) {
            link += (link.contains("?") ? "&" : "?") + "auto_answer=1";
        }
        if (!link.contains("incoming_call=") && callId > 0) {
            link += (link.contains("?") ? "&" : "?") + "incoming_call=" + callId;
        }
        // This is an activity intent, not a broadcast, so pressing Answer does not reach
        // onReceive.
        Intent i = new Intent(ctx, AnswerCallActivity.class);
        i.setPackage(ctx.getPackageName());
        i.setAction(ACTION_ANSWER);
        // The same link is stored under both edulink_deep_link and deep_link.
        i.putExtra("edulink_deep_link", link);
        i.putExtra("from_incoming_call", true);
        i.putExtra("call_id", callId);
        i.putExtra("conversation_id", conversationId);
        i.putExtra("caller_name", callerName == null ? "" : callerName);
        i.putExtra("media", media == null ? "voice" : media);
        i.putExtra("deep_link", link);
        i.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // Call 9 uses request code 60009, and an id of 0 or less uses 60042.
        int reqCode = callId > 0 ? callId + 60000 : 60042;
        return PendingIntent.getActivity(
                ctx,
                reqCode,
                i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Passes conversation 0, so a later decline link reads app/c/0.
     */
    public static PendingIntent declinePendingIntent(Context ctx, int callId) {
        return declinePendingIntent(ctx, callId, 0);
    }

    public static PendingIntent declinePendingIntent(Context ctx, int callId, int conversationId) {
        Intent i = new Intent(ctx, IncomingCallActionReceiver.class);
        i.setAction(ACTION_DECLINE);
        i.setPackage(ctx.getPackageName());
        i.putExtra("call_id", callId);
        i.putExtra("conversation_id", conversationId);
        int reqCode = callId > 0 ? callId + 70000 : 70042;
        return PendingIntent.getBroadcast(
                ctx,
                reqCode,
                i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        int callId = intent.getIntExtra("call_id", 0);
        Log.i(TAG, "Incoming call action=" + action + " callId=" + callId);

        // Records the call as ended and stops ringing before opening the app; with true, hardStop
        // receives a different flag here than on the duplicate Answer path.
        if (ACTION_DECLINE.equals(action)) {
            IncomingCallUi.markEnded(context, callId);
            IncomingCallUi.hardStop(context, callId, true);

            int conversationId =
                    intent.getIntExtra("conversation_id", 0);
            // With call id 0 the ringing is still stopped, but no app screen is opened.
            if (callId > 0) {
                int cid = Math.max(conversationId, 0);
                String link = "app/c/" + cid + "?decline_call=" + callId;
                String message = intent.getStringExtra(EXTRA_DECLINE_MESSAGE);
                if (message != null && !message.isEmpty()) {
                    // Uri.encode keeps the message from breaking the query; for example, On my way
                    // & more becomes On%20my%20way%20%26%20more.
                    link += "&decline_msg=" + Uri.encode(message);
                }
                Intent i = new Intent(context, MainActivity.class);
                i.setPackage(context.getPackageName());
                i.putExtra("edulink_deep_link", link);
                i.putExtra("from_incoming_call", true);
                MainActivity.markFromApp(context, i);
                i.addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                try {
                    context.startActivity(i);
                } catch (Exception e) {
                    Log.e(TAG, "Could not start MainActivity from Decline", e);
                }
            }
            return;
        }
        if (!ACTION_ANSWER.equals(action)) {
            return;
        }
        // A repeated Answer while one is already in progress only stops the ringing, passing
        // false, and does not open the call a second time.
        if (IncomingCallUi.isAnswering(context, callId)) {
            Log.i(TAG, "Answer ignored — already answering " + callId);
            IncomingCallUi.hardStop(context, callId, false);
            return;
        }
        // Extras missing from the intent reach answerAndOpenMain as null, and a missing
        // conversation id reaches it as 0.
        IncomingCallUi.answerAndOpenMain(
                context,
                callId,
                intent.getIntExtra("conversation_id", 0),
                intent.getStringExtra("deep_link"),
                intent.getStringExtra("media"),
                intent.getStringExtra("caller_name"));
    }
}
