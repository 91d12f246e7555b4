/*
 * Bundles one conversation thread with its server messages and a separately stored message total;
 * all fields are fixed at construction since no setters exist.
 */
package kz.dalteto.model.messages;

import android.support.annotation.NonNull;

import java.util.List;

public class MessagesResponse {

    public static final String CONVERSATION = "thread";
    public static final String NUMBER_OF_MESSAGES = "nbMessages";
    public static final String MESSAGES = "messages";

    @NonNull
    private Conversation mConversation;

    /**
     * Kept apart from mMessages, so it is not derived from the list size.
     */
    private long mTotalMessagesNumber;

    @NonNull
    private List<ServerMessage> mMessages;

    public MessagesResponse(@NonNull Conversation conversation,
                            long totalMessagesNumber,
                            @NonNull List<ServerMessage> messages) {
        this.mConversation        = conversation;
        this.mTotalMessagesNumber = totalMessagesNumber;
        // Stores the caller's list reference, so later changes to that list show through
        // getMessages.
        this.mMessages            = messages;
    }

    @NonNull
    public Conversation getConversation() {
        return mConversation;
    }

    public long getTotalMessagesNumber() {
        return mTotalMessagesNumber;
    }

    @NonNull
    public List<ServerMessage> getMessages() {
        return mMessages;
    }
}
