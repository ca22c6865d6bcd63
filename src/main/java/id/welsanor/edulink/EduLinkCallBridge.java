/*
 * Holds the broadcast action names and intent extra keys that the messaging service and the call
 * receivers both use, so each sender and reader of these intents agrees on the exact strings.
 */
package id.welsanor.edulink;

/** Intent extras shared across call + chat FCM broadcasts. */
public final class EduLinkCallBridge {
    private EduLinkCallBridge() {}

    /**
     * These actions go out with setPackage set to the app's own package, so only receivers inside
     * this app get them.
     */
    public static final String ACTION_INCOMING_CALL_FCM = "id.welsanor.edulink.ACTION_INCOMING_CALL_FCM";
    public static final String ACTION_CHAT_MESSAGE_FCM = "id.welsanor.edulink.ACTION_CHAT_MESSAGE_FCM";
    public static final String ACTION_CALL_ENDED = "id.welsanor.edulink.ACTION_CALL_ENDED";

    /**
     * The literal keys such as call_id and conversation_id also appear written out directly in
     * IncomingCallActionReceiver, so renaming one here does not rename it there.
     */
    public static final String EXTRA_CALL_ID = "call_id";
    public static final String EXTRA_CONVERSATION_ID = "conversation_id";
    public static final String EXTRA_CALLER_NAME = "caller_name";
    public static final String EXTRA_MEDIA = "media";
    public static final String EXTRA_DEEP_LINK = "deep_link";
    public static final String EXTRA_CALLER_TYPE = "caller_type";
    public static final String EXTRA_CALLER_ID = "caller_id";
    public static final String EXTRA_CALLEE_TYPE = "callee_type";
    public static final String EXTRA_CALLEE_ID = "callee_id";

    /**
     * Chat extras; EXTRA_TYPE carries the FCM data type value, such as school_chat_message,
     * through to the listener.
     */
    public static final String EXTRA_MESSAGE_ID = "message_id";
    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_BODY = "body";
    public static final String EXTRA_REASON = "reason";
}
