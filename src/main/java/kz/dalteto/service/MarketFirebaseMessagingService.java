/*
 * Receives FCM messages and turns them into app actions or system notifications. Messages with a
 * data payload are routed by their type key, and only the messages type is forwarded to
 * MessagesManager. Each of these messages is reported to the backend by its id. Messages with only
 * a notification part become a notification that opens MainActivity. MessagesManager is set up in
 * onCreate so it is ready when a message arrives.
 */
package kz.dalteto.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import kz.albevo.sdk.util.Logger;
import kz.dalteto.R;
import kz.dalteto.data.MarketApiClient;
import kz.dalteto.data.messages.MessagesManager;
import kz.dalteto.ui.MainActivity;
import kz.dalteto.util.AppUtils;

public class MarketFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = Logger.makeLogTag("MarketFirebaseMsgService");

    private static final String MESSAGES_NOTIFICATION = "messages";

    @SuppressWarnings("JavaDoc")
    public MarketFirebaseMessagingService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        MessagesManager.init(getApplicationContext());
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Map<String, String> data = remoteMessage.getData();
        RemoteMessage.Notification notification = remoteMessage.getNotification();

        // A data payload takes precedence: if both parts are present, the notification part is
        // ignored and no notification is built here.
        if (data != null && !data.isEmpty()) {
            // Обработка push нотификации
            processNotification(data);
            // Reported after processing, even when the type was missing or not handled; the id is
            // null if the payload has no id key.
            MarketApiClient.getMarketInstance().sendPushReceived(data.get("id"));
        } else if (notification != null) {
            // Обработка push нотификации без данных
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0,
                    new Intent(getApplicationContext(), MainActivity.class),
                    PendingIntent.FLAG_ONE_SHOT);

            // Id 0 is fixed, so a new data-less notification replaces one that is still shown.
            sendNotification(0, notification.getTitle(), notification.getBody(), pendingIntent);
        }
    }

    private void processNotification(Map<String, String> data) {
        String type = data.get("type");
        // A missing type is logged as a warning, with a NullPointerException created only to carry
        // a stack trace; nothing is thrown.
        if (type == null) {
            Logger.w(TAG, "data: " + data, new NullPointerException("Couldn't get type of push notification"));
        } else {
            switch (type) {
                case MESSAGES_NOTIFICATION:
                    MessagesManager.getInstance().onMessageNotificationReceived(data);
                    break;
                default:
                    Logger.w(TAG, "Action '" + type + "' is not handled");
            }
        }
    }

    public void sendNotification(int notificationId, String title, String message, PendingIntent pendingIntent) {
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext())
                .setSmallIcon(R.drawable.ic_push)
                .setColor(ContextCompat.getColor(getApplicationContext(), R.color.app_primary))
                .setContentTitle(title)
                .setContentText(message)
                .setSound(soundUri)
                .setVibrate(AppUtils.DEFAULT_VIBRATION_PATTERN);

        notificationBuilder.setContentIntent(pendingIntent);

        // Removes the notification once the user taps it.
        notificationBuilder.setAutoCancel(true);

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(notificationId, notificationBuilder.build());
    }

}
