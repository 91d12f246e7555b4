/*
 * Event objects report the outcome of message operations: conversation list loads, unread counts,
 * message loads, sends, deletes and merges. Each event carries either a result or an Exception.
 * The base class treats a null exception as success, while some subclasses replace that rule with
 * a stored flag. Events whose data can come from different caches also say where it came from
 * through HasCachingSource.
 */
package kz.dalteto.data.messages;

import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import kz.dalteto.model.messages.ConversationResponse;
import kz.dalteto.model.messages.MessagesResponse;
import kz.dalteto.model.messages.SendMessageResponse;

public class MessageEvent {
    @Nullable
    protected Exception mException;

    public MessageEvent(@Nullable Exception exception) {
        mException = exception;
    }

    /**
     * Success here means only that no exception was stored; MergeResult and
     * ConversationDeleteEvent override this with their own flag.
     */
    public boolean isSuccess() {
        return mException == null;
    }

    @Nullable
    public Exception getException() {
        return mException;
    }

    public static class IsHaveMobileMessagesEvent extends MessageEvent {
        private boolean mIsMergeNeed;

        public IsHaveMobileMessagesEvent(boolean isMergeNeed) {
            super(null);

            mIsMergeNeed = isMergeNeed;
        }

        /**
         * With this constructor the flag stays false, so isHaveMessages reports false for
         * failures.
         */
        public IsHaveMobileMessagesEvent(@Nullable Exception exception) {
            super(exception);
        }

        public boolean isHaveMessages() {
            return mIsMergeNeed;
        }
    }

    public static class MergeResult extends MessageEvent {
        private boolean mIsSuccess;

        /**
         * Passing false produces a failed result with no exception, so getException can be null
         * even when isSuccess is false.
         */
        public MergeResult(boolean isMergeNeed) {
            super(null);
            mIsSuccess = isMergeNeed;
        }

        /**
         * Here mIsSuccess stays false, so isSuccess is false; the override never looks at the
         * stored exception.
         */
        public MergeResult(@Nullable Exception exception) {
            super(exception);
        }

        @Override
        public boolean isSuccess() {
            return mIsSuccess;
        }
    }

    public static class ThreadListLoaded extends MessageEvent implements HasCachingSource {
        private int mSource;
        private ConversationResponse mResponse;

        /**
         * These constructors are package-private, so only code in this package can create these
         * events.
         */
        ThreadListLoaded(int source, @NonNull ConversationResponse response) {
            super(null);
            mSource = source;
            mResponse = response;
        }

        /**
         * A failure event leaves the source at 0, which is none of the Source values, and leaves
         * the response null.
         */
        ThreadListLoaded(Exception exception) {
            super(exception);
        }

        @Override
        public int getSource() {
            return mSource;
        }

        public ConversationResponse getResponse() {
            return mResponse;
        }
    }

    public static class ConversationDeleteEvent extends MessageEvent {
        private boolean mIsSuccess;

        /**
         * As with MergeResult, false yields a failure that carries no exception.
         */
        public ConversationDeleteEvent(boolean isSuccess) {
            super(null);

            mIsSuccess = isSuccess;
        }

        public ConversationDeleteEvent(@Nullable Exception exception) {
            super(exception);
        }

        @Override
        public boolean isSuccess() {
            return mIsSuccess;
        }
    }

    public static class UnreadCountLoadEvent extends MessageEvent {
        private ConversationResponse mResponse;

        public UnreadCountLoadEvent(ConversationResponse response) {
            super(null);
            mResponse = response;
        }

        public UnreadCountLoadEvent(@Nullable Exception exception) {
            super(exception);
        }

        public ConversationResponse getResponse() {
            return mResponse;
        }
    }

    public static class MessagesLoadedEvent extends MessageEvent implements HasCachingSource {
        private MessagesResponse mResponse;
        private int mSource;

        public MessagesLoadedEvent(@Nullable Exception exception) {
            super(exception);
        }

        /**
         * A success event must supply a source from HasCachingSource; the exception constructor
         * leaves it at 0 and leaves the response null.
         */
        public MessagesLoadedEvent(@NonNull MessagesResponse response, int source) {
            super(null);

            mResponse = response;
            mSource = source;
        }

        public MessagesResponse getResponse() {
            return mResponse;
        }

        @Override
        public int getSource() {
            return mSource;
        }
    }

    public static class MessageSendEvent extends MessageEvent {
        @Nullable
        private SendMessageResponse mResponse;

        public MessageSendEvent(@NonNull Exception exception) {
            super(exception);
        }

        public MessageSendEvent(@NonNull SendMessageResponse response) {
            super(null);

            mResponse = response;
        }

        @Nullable
        public SendMessageResponse getResponse() {
            return mResponse;
        }
    }

    /**
     * Extends a send result with the refreshed message list; on success both are supplied
     * together, and on failure both stay null.
     */
    public static class MessageSendEventUpdate extends MessageSendEvent {
        @Nullable
        private MessagesResponse mMessagesResponse;

        public MessageSendEventUpdate(@NonNull SendMessageResponse response, @NonNull MessagesResponse messagesResponse) {
            super(response);
            mMessagesResponse = messagesResponse;
        }

        public MessageSendEventUpdate(@NonNull Exception exception) {
            super(exception);
        }

        @Nullable
        public MessagesResponse getMessagesResponse() {
            return mMessagesResponse;
        }
    }

    /**
     * The numbered constants name where the data came from: memory, a local file or the network.
     */
    public interface HasCachingSource {
        int MEMORY = 1;
        int LOCAL_FILE = 2;
        int NETWORK = 3;

        @Retention(RetentionPolicy.SOURCE)
        @IntDef({MEMORY, LOCAL_FILE, NETWORK})
        @interface Source {
        }

        @Source
        public int getSource();
    }
}
