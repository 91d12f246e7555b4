/*
 * Holds the reply to a send: the numeric conversation id and the message id as a string. Both are
 * set only by the constructor and have no setters. The constants name the keys under which the two
 * values appear.
 */
package kz.dalteto.model.messages;

import android.support.annotation.NonNull;

public class SendMessageResponse {
    public static final String CONVERSATION_ID = "thread_id";
    public static final String MESSAGE_ID = "message_id";

    private long mConversationId;

    @NonNull
    private String mMessageId;

    public SendMessageResponse(long conversationId, @NonNull String messageId) {
        mConversationId = conversationId;
        mMessageId = messageId;
    }

    public long getConversationId() {
        return mConversationId;
    }

    @NonNull
    public String getMessageId() {
        return mMessageId;
    }
}
