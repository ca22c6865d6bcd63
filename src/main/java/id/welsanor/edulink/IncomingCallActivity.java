/*
 * Holds the current call's extras in fields that showCall sets on create and on each new intent,
 * so one instance can switch to a newer call. The buttons hand the work off: Accept goes to
 * IncomingCallUi, while Decline and Message broadcast to IncomingCallActionReceiver, and each then
 * closes the screen without animation. requestFinish sends a package-only broadcast keyed by call
 * id. The receiver for it is registered in onCreate and unregistered in onDestroy, together with
 * the IncomingCallUi binding.
 */
package id.welsanor.edulink;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

/**
 * Full-screen incoming-call screen, shown over the lock screen. Accept answers and opens the main
 * screen; Decline and Message decline as the notification's Decline action does.
 */
public class IncomingCallActivity extends Activity {
    private static final String TAG = "EduLinkCallScreen";
    /**
     * Action of the finish broadcast; the receiver registered in onCreate filters on it.
     */
    private static final String ACTION_FINISH = "id.welsanor.edulink.ACTION_FINISH_INCOMING_CALL";
    /**
     * Shown in this order by the Message dialog; the tapped item's text becomes the decline
     * message.
     */
    private static final String[] QUICK_REPLIES = {
        "Can't talk now. I'll call you back.",
        "I'm in class. I'll message you later.",
        "Please send me a message.",
    };

    /**
     * Zero when the intent has no call id. The finish receiver reads this field at delivery time,
     * so it matches the call shown last.
     */
    private int callId;
    private int conversationId;
    private String callerName;
    private String media;
    private String deepLink;
    private BroadcastReceiver finishReceiver;

    /** Closes a showing call screen of this call, wherever in the app the request comes from. */
    public static void requestFinish(Context ctx, int callId) {
        Intent intent = new Intent(ACTION_FINISH);
        // Restricting the broadcast to this package pairs with the not-exported receiver in
        // onCreate.
        intent.setPackage(ctx.getPackageName());
        // The receiver compares this id with the shown call's id, so a request for another call
        // leaves the screen open.
        intent.putExtra(EduLinkCallBridge.EXTRA_CALL_ID, callId);
        ctx.sendBroadcast(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The manifest's showWhenLocked and turnScreenOn do the same from Android 8.1 on.
        getWindow().addFlags(
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_incoming_call);
        // Bound for the activity's lifetime; onDestroy unbinds this same instance.
        IncomingCallUi.bindActivity(this);

        finishReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing id reads as 0, which matches only while the shown call also has no id.
                if (intent.getIntExtra(EduLinkCallBridge.EXTRA_CALL_ID, 0) == callId) {
                    finishQuietly();
                }
            }
        };
        // RECEIVER_NOT_EXPORTED means broadcasts from other apps cannot close the screen.
        ContextCompat.registerReceiver(
            this, finishReceiver, new IntentFilter(ACTION_FINISH), ContextCompat.RECEIVER_NOT_EXPORTED);

        findViewById(R.id.btnAccept).setOnClickListener(v -> {
            // Uses the fields as last set by showCall, so after a new intent Accept answers the
            // newer call.
            IncomingCallUi.answerAndOpenMain(this, callId, conversationId, deepLink, media, callerName);
            finishQuietly();
        });
        findViewById(R.id.btnDecline).setOnClickListener(v -> decline(null));
        // A tapped item declines with that reply. Dismissing the dialog without a choice leaves
        // the call screen showing.
        findViewById(R.id.btnMessage).setOnClickListener(v -> new AlertDialog.Builder(this)
            .setItems(QUICK_REPLIES, (dialog, which) -> decline(QUICK_REPLIES[which]))
            .show());
        // Runs after the receiver and listeners are set up, so an immediate finish for an already
        // handled call still gets onDestroy's cleanup.
        showCall(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the call now on screen.
        setIntent(intent);
        showCall(intent);
    }

    private void showCall(Intent intent) {
        // All five fields are replaced before any check. For example, with call 9 shown and a new
        // intent for call 10, callId becomes 10 and the labels follow.
        callId = intent.getIntExtra(EduLinkCallBridge.EXTRA_CALL_ID, 0);
        conversationId = intent.getIntExtra(EduLinkCallBridge.EXTRA_CONVERSATION_ID, 0);
        callerName = intent.getStringExtra(EduLinkCallBridge.EXTRA_CALLER_NAME);
        media = intent.getStringExtra(EduLinkCallBridge.EXTRA_MEDIA);
        deepLink = intent.getStringExtra(EduLinkCallBridge.EXTRA_DEEP_LINK);
        // A call with no positive id is always shown. Otherwise IncomingCallUi decides, and a call
        // already being answered or ended closes the screen before the labels are set.
        if (callId > 0 && IncomingCallUi.shouldIgnoreIncomingUi(this, callId)) {
            Log.i(TAG, "Call screen closed — call answering/ended " + callId);
            finishQuietly();
            return;
        }
        ((TextView) findViewById(R.id.callerName)).setText(
            callerName == null || callerName.isEmpty() ? "Incoming call" : callerName);
        ((TextView) findViewById(R.id.mediaLabel)).setText(
            "video".equalsIgnoreCase(media) ? "Video call" : "Voice call");
    }

    /** Sends the notification's Decline action, with the chosen short reply when there is one. */
    private void decline(String message) {
        // The explicit component plus setPackage keeps this broadcast inside the app.
        Intent intent = new Intent(this, IncomingCallActionReceiver.class);
        intent.setAction(IncomingCallActionReceiver.ACTION_DECLINE);
        intent.setPackage(getPackageName());
        intent.putExtra(EduLinkCallBridge.EXTRA_CALL_ID, callId);
        intent.putExtra(EduLinkCallBridge.EXTRA_CONVERSATION_ID, conversationId);
        // Null for the plain Decline button, so no reply text travels with the decline.
        intent.putExtra(IncomingCallActionReceiver.EXTRA_DECLINE_MESSAGE, message);
        sendBroadcast(intent);
        // Closes right after sending, without waiting for the receiver to run.
        finishQuietly();
    }

    /** Closes the screen without a close animation. */
    void finishQuietly() {
        finish();
        // Must follow finish so that zero enter and exit animations replace the closing
        // transition.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        // The field is reset to null so the receiver is unregistered at most once.
        if (finishReceiver != null) {
            unregisterReceiver(finishReceiver);
            finishReceiver = null;
        }
        IncomingCallUi.unbindActivity(this);
        super.onDestroy();
    }
}
