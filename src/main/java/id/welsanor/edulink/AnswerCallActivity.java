/*
 * Reads the call details from the launching intent, hands them to
 * IncomingCallUi.answerAndOpenMain, then finishes at once without a transition animation.
 */
package id.welsanor.edulink;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Trampoline that answers the incoming call, opens the main screen and
 * finishes immediately without an animation.
 */
public class AnswerCallActivity extends Activity {
    private static final String TAG = "EduLinkAnswer";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Each extra falls back to 0 or null when the intent or key is absent, so
        // answerAndOpenMain can receive callId 0 and null strings.
        int callId = intent != null ? intent.getIntExtra("call_id", 0) : 0;
        int conversationId = intent != null ? intent.getIntExtra("conversation_id", 0) : 0;
        String media = intent != null ? intent.getStringExtra("media") : null;
        String deepLink = intent != null ? intent.getStringExtra("deep_link") : null;
        String callerName = intent != null ? intent.getStringExtra("caller_name") : null;

        Log.i(TAG, "Answer trampoline callId=" + callId);
        try {
            IncomingCallUi.answerAndOpenMain(this, callId, conversationId, deepLink, media, callerName);
        } catch (Exception err) {
            Log.e(TAG, "Answer trampoline failed", err);
        }
        // Reached even when answering throws, because the exception is only logged, so this
        // activity never stays on screen.
        finish();
        try {
            overridePendingTransition(0, 0);
        } catch (Exception ignored) {
        }
    }
}
