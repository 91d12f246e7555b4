/*
 * Stand-in for com.google.firebase.messaging.RemoteMessage, not the real library: firebase-messaging
 * of the support-library era is not served (see FirebaseInstanceId). It holds the message extras as
 * the library does: data keys, plus the "gcm.notification.*" keys of a notification message. Only
 * the members the app calls exist.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private static final String NOTIFICATION_PREFIX = "gcm.notification.";

    private final Bundle mBundle;

    public RemoteMessage(Bundle bundle) {
        mBundle = bundle;
    }

    /**
     * @return the data payload: every string extra except the reserved "google.", "gcm." and
     * "from" keys
     */
    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : mBundle.keySet()) {
            Object value = mBundle.get(key);
            if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                    && !key.equals("from")) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    /**
     * @return the notification part, or null for a data-only message
     */
    public Notification getNotification() {
        if (mBundle.containsKey(NOTIFICATION_PREFIX + "title") || mBundle.containsKey(NOTIFICATION_PREFIX + "body")) {
            return new Notification(mBundle.getString(NOTIFICATION_PREFIX + "title"),
                    mBundle.getString(NOTIFICATION_PREFIX + "body"));
        }
        return null;
    }

    @Override
    public String toString() {
        return "RemoteMessage" + mBundle;
    }

    public static class Notification {
        private final String mTitle;
        private final String mBody;

        Notification(String title, String body) {
            mTitle = title;
            mBody = body;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getBody() {
            return mBody;
        }
    }

    /**
     * Builds an upstream message addressed to {@code to}.
     */
    public static class Builder {
        private final Bundle mBundle = new Bundle();

        public Builder(String to) {
            mBundle.putString("google.to", to);
        }

        public Builder setMessageId(String messageId) {
            mBundle.putString("google.message_id", messageId);
            return this;
        }

        public Builder setMessageType(String messageType) {
            mBundle.putString("message_type", messageType);
            return this;
        }

        public Builder addData(String key, String value) {
            mBundle.putString(key, value);
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(new Bundle(mBundle));
        }
    }
}
