/*
 * Runs a single shared instance that loads conversation lists, messages, unread counts and send,
 * merge and delete results from MarketApiClient on AsyncTasks, and hands each result to listeners
 * as a MessageEvent. Listeners register per event class through subscribe, which keeps a
 * subscriber set and a separate Otto Bus for each of eight event types; task callbacks on the UI
 * thread post results to the matching bus through deliverMessage. The latest conversation list is
 * held in mResponse, and a copy is serialized to a cache-directory file so a cold start can show
 * it before the network answers. Polling uses a Handler: RepeatableAsyncTask subclasses record
 * their follow-up runnable in mRunnables and post it after a delay, and subscribe and unsubscribe
 * pause or resume it as an event's subscriber set empties or refills. init must run before
 * getInstance, and push payloads become system notifications unless that conversation is already
 * open.
 */
package kz.dalteto.data.messages;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;

import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import kz.albevo.sdk.api.models.User;
import kz.albevo.sdk.auth.Auth;
import kz.albevo.sdk.auth.AuthenticationException;
import kz.albevo.sdk.network.Response;
import kz.albevo.sdk.network.exceptions.NoConnectionException;
import kz.albevo.sdk.network.exceptions.ServerResponseException;
import kz.albevo.sdk.util.TorvilioBus;
import kz.albevo.sdk.util.Logger;
import kz.albevo.sdk.util.Utils;
import kz.dalteto.AppSettings;
import kz.dalteto.R;
import kz.dalteto.data.MarketApiClient;
import kz.dalteto.model.messages.Conversation;
import kz.dalteto.model.messages.ConversationResponse;
import kz.dalteto.model.messages.MessagesResponse;
import kz.dalteto.model.messages.OutgoingMessage;
import kz.dalteto.model.messages.SendMessageResponse;
import kz.dalteto.ui.ConversationActivity;

/**
 * Only one instance exists at a time, reached through getInstance after init or forceInit; its
 * constructor is private, so every caller shares the same cache, subscriber sets and polling
 * state.
 */
public class MessagesManager {
    /**
     * Number of messages requested for one conversation, used both by plain message loads and by
     * the reload that follows a send with list update.
     */
    private static final int MESSAGES_LIMIT = 100;
    /**
     * Page size of the first conversation request, lower bound of the refresh request size, and
     * the maximum number of conversations written to the cache file by the periodic refresh.
     */
    private static final int INITIAL_CONVERSATION_LISTS_SIZE = 20;
    /**
     * Name of the file inside the application cache directory that holds the serialized
     * ConversationResponse; clearStorage and getFile both resolve it against getCacheDir.
     */
    public static final String CONVERSATIONS_FILE = "messages";
    private static final String TAG = Logger.makeLogTag("MessagesManager");

    /**
     * Interval between periodic conversation list refreshes once UpdateListLoadingTask has run: 20
     * seconds, converted to milliseconds for Handler.postDelayed.
     */
    private static final long CONVERSATION_LIST_DELAY = TimeUnit.SECONDS.toMillis(20);
    /**
     * Interval, 5 seconds in milliseconds, used for polling an open conversation's messages and
     * also for the first refresh after the initial list load.
     */
    private static final long MESSAGES_LIST_DELAY = TimeUnit.SECONDS.toMillis(5);

    /**
     * Replaced by forceInit and read by getInstance, which throws while it is still null.
     */
    private static MessagesManager sInstance;

    /**
     * Subscriber sets keyed by exact event class; subscribe ignores any class that has no entry
     * here, and an event's set going empty or non-empty is what pauses or resumes its polling.
     */
    private Map<Class<? extends MessageEvent>, Set<Object>> mSubscribers;
    /**
     * One Otto Bus per event class, so an object registered for one event type receives only what
     * is posted to that bus, even if it has Subscribe methods for other types.
     */
    private Map<Class<? extends MessageEvent>, Bus> mBusses;
    /**
     * Last follow-up runnable scheduled for each event class together with its delay; entries are
     * added by repeat, removed when a repeatable task starts or when updates are stopped, and read
     * to resume polling when a first subscriber arrives.
     */
    private Map<Class<? extends MessageEvent>, Pair<Runnable, Long>> mRunnables;
    /**
     * Created with the no-argument constructor, so it is bound to the Looper of the thread that
     * builds the manager; all delayed refreshes run on that thread.
     */
    private Handler mHandler;

    @NonNull
    private Context mContext;
    @Nullable
    private ConversationResponse mResponse;
    /**
     * Most recent message-loading task, kept so a new requestMessages call or a full unsubscribe
     * can cancel the previous load before it re-arms polling.
     */
    private AsyncTask mMessagesLoadingTask;

    /**
     * Shared by both conversation list tasks as their scheduled follow-up; because it is the same
     * object, repeat's removeCallbacks drops any earlier pending copy before posting it again.
     */
    private Runnable mUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            updateConversationsList();
        }
    };

    /**
     * Fills both maps with the same eight event classes; any event class left out here can neither
     * be subscribed to nor delivered, since deliverMessage throws for it.
     */
    private MessagesManager(@NonNull Context context) {
        mContext = context;
        mSubscribers = new ConcurrentHashMap<>();
        mSubscribers.put(MessageEvent.ThreadListLoaded.class, new HashSet<>());
        mSubscribers.put(MessageEvent.MessageSendEvent.class, new HashSet<>());
        mSubscribers.put(MessageEvent.MessageSendEventUpdate.class, new HashSet<>());
        mSubscribers.put(MessageEvent.MessagesLoadedEvent.class, new HashSet<>());
        mSubscribers.put(MessageEvent.IsHaveMobileMessagesEvent.class, new HashSet<>());
        mSubscribers.put(MessageEvent.MergeResult.class, new HashSet<>());
        mSubscribers.put(MessageEvent.ConversationDeleteEvent.class, new HashSet<>());
        mSubscribers.put(MessageEvent.UnreadCountLoadEvent.class, new HashSet<>());

        mBusses = new ConcurrentHashMap<>();
        mBusses.put(MessageEvent.ThreadListLoaded.class, new Bus());
        mBusses.put(MessageEvent.MessageSendEvent.class, new Bus());
        mBusses.put(MessageEvent.MessageSendEventUpdate.class, new Bus());
        mBusses.put(MessageEvent.MessagesLoadedEvent.class, new Bus());
        mBusses.put(MessageEvent.IsHaveMobileMessagesEvent.class, new Bus());
        mBusses.put(MessageEvent.MergeResult.class, new Bus());
        mBusses.put(MessageEvent.ConversationDeleteEvent.class, new Bus());
        mBusses.put(MessageEvent.UnreadCountLoadEvent.class, new Bus());
        mRunnables = new ConcurrentHashMap<>();
        mHandler = new Handler();

        // Registering on the global bus lets onSignedOut receive sign-out events; forceInit
        // unregisters the previous instance so only the current one reacts.
        TorvilioBus.getBus().register(this);
    }

    /**
     * Creates the instance only the first time; later calls keep the existing one even if a
     * different context is passed.
     */
    public static void init(@NonNull Context context) {
        if (sInstance == null) {
            forceInit(context);
        }
    }

    /**
     * Always builds a fresh instance, dropping the old cache, subscribers and buses held by the
     * previous one.
     */
    public static void forceInit(@NonNull Context context) {
        if (sInstance != null) {
            TorvilioBus.getBus().unregister(sInstance);
        }
        // Keeping the application context rather than the caller's context means the long-lived
        // singleton does not hold on to an Activity.
        sInstance = new MessagesManager(context.getApplicationContext());
    }

    /**
     * Needs an initialized manager because getInstance throws otherwise; it clears the in-memory
     * list, deletes the cache file if present and sets the MERGE_SHOWN flag to false through the
     * settings editor.
     */
    public static void clearStorage(Context context) {
        getInstance().mResponse = null;
        File cacheFolder = context.getApplicationContext().getCacheDir();
        File responseFile = new File(cacheFolder, CONVERSATIONS_FILE);
        AppSettings.getEditor().putBoolean("MERGE_SHOWN", false);
        if (responseFile.exists()) {
            responseFile.delete();
        }
    }

    /**
     * Fails fast with IllegalStateException instead of returning null, so every caller must make
     * sure init or forceInit has already run.
     */
    public static MessagesManager getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("You have to init() manager first");
        }

        return sInstance;
    }

    /**
     * Delivers the list from memory, then from the cache file when memory is empty, then from the
     * network, and finally schedules periodic refreshes.
     */
    public void requestConversationsList() {
        InitialListLoadingTask task = new InitialListLoadingTask();
        execute(getAuth(), task);
    }

    /**
     * Requires a loaded list because the next page starts after the conversations already held;
     * for example, with 20 loaded and a total of 45, the request asks for limit conversations from
     * offset 20.
     */
    public void requestMoreConversations(int limit) {
        if (mResponse == null) {
            throw new IllegalStateException("You have to requestConversationList() first");
        }

        int offset;

        // A response without a conversation list counts as zero loaded, so the next page starts
        // from the beginning.
        if (mResponse.getConversations() == null) {
            offset = 0;
        } else {
            offset = mResponse.getConversations().size();
        }

        // Once the loaded count equals the server total nothing is requested; with 45 of 45 loaded
        // the call does nothing and no event is delivered.
        if (offset != getTotal()) {
            LoadMoreListLoadingTask task = new LoadMoreListLoadingTask(limit, offset);
            execute(getAuth(), task);
        }
    }

    public void sendMessage(@NonNull OutgoingMessage message) {
        sendMessage(message, false);
    }

    /**
     * With withListUpdate the task also reloads the target conversation's messages after sending
     * and delivers MessageSendEventUpdate; otherwise it delivers MessageSendEvent with only the
     * send response.
     */
    public void sendMessage(@NonNull OutgoingMessage message, boolean withListUpdate) {
        SendMessageTaskAbs task;

        if (withListUpdate) {
            task = new SendMessageTaskUpdate(message);
        } else {
            task = new SendMessageTask(message);
        }

        execute(getAuth(), task);
    }

    /**
     * Only one message load is active at a time; when isNeedToScheduleUpdates is true each result
     * schedules another load 5 seconds later through MessagesUpdateRunnable.
     */
    public void requestMessages(long conversationId, boolean isNeedToScheduleUpdates) {
        LoadMessagesTask task = new LoadMessagesTask(conversationId, isNeedToScheduleUpdates);

        // Cancelling the earlier task stops it from scheduling a new poll after its result, which
        // matters when switching conversations.
        if (mMessagesLoadingTask != null) {
            mMessagesLoadingTask.cancel(true);
        }

        mMessagesLoadingTask = task;

        execute(getAuth(), task);
    }

    /**
     * Also runs on every tick of mUpdateRunnable, so each call both refreshes the list and re-arms
     * the 20-second refresh cycle.
     */
    public void updateConversationsList() {
        UpdateListLoadingTask task = new UpdateListLoadingTask();
        execute(getAuth(), task);
    }

    public void loadUnreadCount() {
        UnreadCountLoaderTask task = new UnreadCountLoaderTask();
        execute(getAuth(), task);
    }

    /**
     * Loads only the conversation count to tell whether messages exist; the failure case is
     * dropped and only a successful check reaches subscribers.
     */
    public void checkMobileMessages() {
        CheckMobileUserMessagesTask task = new CheckMobileUserMessagesTask();
        // Runs with a null auth, unlike the other requests, which pass the current user.
        execute(null, task);
    }

    /**
     * Uses the auth passed by the caller rather than the current user, and delivers the server's
     * boolean result or the error as MergeResult.
     */
    public void mergeMessages(Auth auth) {
        MergeMessagesTask task = new MergeMessagesTask();
        execute(auth, task);
    }

    /**
     * On a successful mark the conversation's messages are reloaded without scheduling further
     * polls; the unread count is reloaded whether or not the mark succeeded.
     */
    public void markAsRead(long messageId, Conversation conversation) {
        MarkAsReadTask task = new MarkAsReadTask(messageId, conversation);
        execute(getAuth(), task);
    }

    /**
     * Delivers ConversationDeleteEvent with the server's result or the error, then refreshes the
     * unread count.
     */
    public void deleteConversation(long conversationId) {
        DeleteConversationTask task = new DeleteConversationTask(conversationId);
        execute(getAuth(), task);
    }

    /**
     * Subscribes for MessageEvents, event of which type is set in 'event' parameter.
     * Reactions on messages are handled with OTTO Bus.
     * Use Subscribe annotation.
     *
     * @param obj   Object to subscribe
     * @param event Type of event to subscribe, must be 'MessageEvent' subclass
     */
    public void subscribe(@NonNull Object obj, @NonNull Class<? extends MessageEvent> event) {
        Set<Object> subscribers = mSubscribers.get(event);

        // Unknown event classes are silently ignored, so a subscriber for an event type outside
        // the eight registered ones never receives anything.
        if (subscribers == null) {
            return;
        }

        // The size before adding tells whether this is the first listener, which is the moment a
        // paused poll is resumed.
        int wasSubscribers = subscribers.size();

        if (subscribers.add(obj)) {
            // A duplicate subscription leaves the set unchanged, so it neither restarts polling
            // nor registers the object on the bus a second time.
            if (wasSubscribers == 0) {
                Pair<Runnable, Long> scheduled = mRunnables.get(event);

                if (scheduled != null) {
                    mHandler.removeCallbacks(scheduled.first);
                    // Re-posting with zero delay runs the paused refresh at once instead of
                    // waiting out its interval, so a returning screen sees fresh data immediately.
                    mHandler.postDelayed(scheduled.first, 0);
                }
            }

            // Registration happens after polling is resumed, but the posted runnable runs later on
            // the Handler thread, so the new listener is registered before any result arrives.
            Bus bus = mBusses.get(event);

            if (bus != null) {
                bus.register(obj);
            }
        }
    }

    public void unsubscribe(@NonNull Object obj, @NonNull Class<? extends MessageEvent> event) {
        unsubscribe(obj, event, false);
    }

    /**
     * Unsubscribes specified listener from specified event
     * @param obj Object to be unsubscribed
     * @param event Type of event to unsubscribe from.
     * @param stopAllUpdates set 'true' to cancel periodic runnable set
     */
    public void unsubscribe(@NonNull Object obj,
                            @NonNull Class<? extends MessageEvent> event,
                            boolean stopAllUpdates) {
        Set<Object> subscribers = mSubscribers.get(event);

        if (subscribers == null) {
            return;
        }

        // Bus unregistration happens only if the object was actually in the set, matching the
        // single registration done by subscribe.
        if (subscribers.remove(obj)) {
            Bus bus = mBusses.get(event);

            if (bus != null) {
                bus.unregister(obj);
            }
        }

        // The pending callback is removed once the last subscriber of the event is gone, or when
        // all updates are stopped.
        Pair<Runnable, Long> scheduled = mRunnables.get(event);

        if (scheduled != null && (subscribers.isEmpty() || stopAllUpdates)) {
            mHandler.removeCallbacks(scheduled.first);
        }

        // Stopping all updates also cancels the current message load and forgets the scheduled
        // runnable, so a later first subscriber does not restart this poll.
        if (stopAllUpdates) {
            if (mMessagesLoadingTask != null) {
                mMessagesLoadingTask.cancel(true);
            }
            mRunnables.remove(event);
        }
    }

    /**
     * Returns the current user, which may be null; tasks pass it on to MarketApiClient as the
     * first parameter.
     */
    @Nullable
    public Auth getAuth() {
        return User.getCurrentUser();
    }

    /**
     * Called through the global bus; every event's listeners are unregistered and cleared and each
     * pending poll is removed, while mRunnables entries are kept, so the next first subscriber of
     * an event restarts its last scheduled runnable.
     */
    @Subscribe
    public void onSignedOut(User.OnSignedOutEvent event) {
        for (Map.Entry<Class<? extends MessageEvent>, Set<Object>> entry : mSubscribers.entrySet()) {
            Class<? extends MessageEvent> key = entry.getKey();
            Bus bus = mBusses.get(key);

            if (bus != null) {
                for (Object listener : entry.getValue()) {
                    bus.unregister(listener);
                }
            }

            // Clearing the set after unregistering keeps the set and bus registrations matching,
            // so later unsubscribe calls for these listeners do nothing.
            entry.getValue().clear();

            Pair<Runnable, Long> scheduled = mRunnables.get(key);

            if (scheduled != null) {
                mHandler.removeCallbacks(scheduled.first);
            }
        }
    }

    /**
     * Payload keys read here and in sendNotification are conversation_id, title and body; the
     * unread count is reloaded for every payload, whether or not a notification is shown.
     */
    public void onMessageNotificationReceived(Map<String, String> payload) {
        long conversationId = Utils.convertToLong(payload.get("conversation_id"), 0);

        // No notification is shown for the conversation already open on screen; when no
        // conversation is open the active id is -1.
        if (conversationId != getActiveConversationId()) {
            sendNotification(payload);
        }

        loadUnreadCount();
    }

    /* Useful methods ***********************************************************************/

    private int getTotal() {
        // The server total is narrowed from long to int for comparison with the loaded list size.
        return (mResponse == null) ? 0 : (int) mResponse.getTotal();
    }

    /**
     * Every request goes through this single call with one auth argument, which tasks read as
     * params[0]; AsyncTask.execute runs tasks one after another on a shared background thread.
     */
    private void execute(@Nullable Auth auth, AsyncTask<Auth, ?, ?> task) {
        task.execute(auth);
    }

    /**
     * Lookup uses the exact runtime class, so a subclass of a registered event type is not found
     * and causes the exception below.
     */
    private void deliverMessage(MessageEvent event) {
        Bus bus = mBusses.get(event.getClass());

        // An unregistered event class is a programming error, so it throws rather than dropping
        // the result.
        if (bus == null) {
            throw new IllegalStateException
                    ("You have to initialize Bus for event: " + event.getClass());
        }

        bus.post(event);
    }

    /**
     * Finds the open conversation by checking listeners of MessagesLoadedEvent that are
     * ConversationActivity instances and returning the first id other than -1.
     */
    private long getActiveConversationId() {
        Set<Object> subscribers = mSubscribers.get(MessageEvent.MessagesLoadedEvent.class);

        for (Object subscriber : subscribers) {
            if (!(subscriber instanceof ConversationActivity)) {
                continue;
            }

            long conversationId = ((ConversationActivity) subscriber).getConversationId();

            if (conversationId != -1) {
                return conversationId;
            }
        }

        // -1 means no conversation is open, so onMessageNotificationReceived shows the
        // notification for any conversation id except -1.
        return -1;
    }

    /**
     * Subroutine method for onMessageNotificationReceived.
     */
    private void sendNotification(Map<String, String> payload) {
        // The same conversation id drives the notification id, the pending intent request code and
        // the screen that tapping opens.
        long conversationId = Utils.convertToLong(payload.get("conversation_id"), 0);
        // Fits the long id into an int; for example 2147483650 % 2147483647 gives 3, while ids
        // below Integer.MAX_VALUE stay unchanged, so each conversation reuses one notification
        // slot.
        int id = (int) (conversationId % Integer.MAX_VALUE);

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(mContext)
                        .setSmallIcon(R.drawable.ic_push)
                        .setColor(ContextCompat.getColor(mContext, R.color.app_primary))
                        .setContentTitle(payload.get("title"))
                        .setContentText(payload.get("body"))
                        .setSound(soundUri)
                        .setVibrate(new long[]{500, 500});

        Intent resultIntent = ConversationActivity.createIntent(mContext, conversationId);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);
        // Adds the back stack for the Intent (but not the Intent itself)
        stackBuilder.addParentStack(ConversationActivity.class);

        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(resultIntent);
        // Using the id as request code keeps pending intents for different conversations apart,
        // and FLAG_UPDATE_CURRENT replaces the extras of an existing one for the same
        // conversation.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(id,
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        mBuilder.setAutoCancel(true);
        NotificationManager mNotificationManager =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifying with the same id replaces an earlier notification for that conversation rather
        // than stacking a new one.
        mNotificationManager.notify(id, mBuilder.build());
    }

    /**
     * Computes the id exactly as sendNotification does, so it cancels the notification posted for
     * this conversation.
     */
    public void clearNotifications(long conversationId) {
        int id = (int) (conversationId % Integer.MAX_VALUE);

        NotificationManager notificationManager =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(id);
    }

    /**
     * Copies conversation response and removes from it all conversations except
     * {@link #INITIAL_CONVERSATION_LISTS_SIZE} first.
     *
     * @param response Response to trim
     * @return copied, trimmed response or null if there is no conversations list inside.
     */
    @Nullable
    private ConversationResponse copyConversationResponse(ConversationResponse response) {
        ConversationResponse returnedResponse;

        if (response.getConversations() == null) {
            returnedResponse = null;
        } else {
            // Copies at most 20 conversations; for example, a response with 45 becomes a copy with
            // 20 conversations and limit 20, keeping total, unread, offset and status unchanged.
            int length = Math.min(response.getConversations().size(), INITIAL_CONVERSATION_LISTS_SIZE);
            List<Conversation> conversationToSave = new ArrayList<>(length);

            for (int i = 0; i < length; ++i) {
                conversationToSave.add(response.getConversations().get(i));
            }

            // The copied list is new, but the Conversation objects inside it are the same
            // instances as in the original response.
            returnedResponse = new ConversationResponse(
                    response.getTotal(),
                    response.getUnread(),
                    response.getOffset(),
                    length,
                    response.getStatus(),
                    conversationToSave
            );
        }

        return returnedResponse;
    }

    /**
     * Overwrites the cache file with a Java-serialized response, so ConversationResponse and the
     * objects it holds must be Serializable; any IOException, including a failed file creation, is
     * logged and gives false.
     */
    private boolean storeConversationResponse(ConversationResponse response) {
        boolean isStored = false;

        File responseFile = getFile(CONVERSATIONS_FILE);
        // Creating the file is only needed when it is missing; a failure here returns before any
        // stream is opened.
        if (!responseFile.exists()) {
            try {
                responseFile.createNewFile();
            } catch (IOException e) {
                Logger.e(TAG, e.getLocalizedMessage(), e);
                return false;
            }
        }

        ObjectOutputStream out = null;

        try {
            // FileOutputStream truncates the existing file, so the stored response fully replaces
            // the previous one.
            out = new ObjectOutputStream(new FileOutputStream(responseFile));
            out.writeObject(response);
            out.close();
            isStored = true;
        } catch (IOException e) {
            Logger.e(TAG, e.getLocalizedMessage(), e);

            // The stream is closed on failure too, so the file handle is not left open after a
            // failed write.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e1) {
                    Logger.e(TAG, e.getLocalizedMessage(), e);
                }
            }
        }

        return isStored;
    }

    @Nullable
    private ConversationResponse readLocalConversationResponse()
            throws IOException, ClassNotFoundException {
        // Returns null when the file is missing or cannot be read, rethrowing only
        // ClassNotFoundException; InitialListLoadingTask catches both exceptions and logs them.
        File responseFile = getFile(CONVERSATIONS_FILE);

        // A missing file is the normal state before the first successful network load or after
        // clearStorage.
        if (!responseFile.exists()) {
            Logger.w(TAG, "messages file does not exist");
            return null;
        }

        ObjectInputStream in = null;
        ConversationResponse response = null;

        // A cast failure from an object of another type would be a ClassCastException, which none
        // of the catch blocks here handle.
        try {
            in = new ObjectInputStream(new FileInputStream(responseFile));
            response = (ConversationResponse) in.readObject();
            in.close();
        } catch (IOException e) {
            Logger.e(TAG, e.getLocalizedMessage(), e);

            if (in != null) {
                in.close();
            }
        } catch (ClassNotFoundException e) {
            if (in != null) {
                in.close();
            }
            throw e;
        }

        return response;
    }

    @NonNull
    private File getFile(String fileName) {
        // All files are resolved in the cache directory, so the system may delete the cached list
        // at any time and readers must handle its absence.
        File cacheFolder = mContext.getCacheDir();
        return new File(cacheFolder, fileName);
    }

    /* AsyncTask section ************************************************************************/

    private abstract class RepeatableAsyncTask<Params, Progress, Result>
            extends AsyncTask<Params, Progress, Result> {
        /**
         * Event class whose scheduled runnable this task manages in mRunnables.
         */
        protected Class<? extends MessageEvent> mEvent;

        public RepeatableAsyncTask(Class<? extends MessageEvent> event) {
            mEvent = event;
        }

        /**
         * Runs on the UI thread before the background work and forgets the previous follow-up for
         * this event, so unsubscribe and subscribe do not act on a stale runnable while the new
         * task is loading.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Removing only the map entry leaves any already-posted callback in the Handler queue.
            mRunnables.remove(mEvent);
        }

        /**
         * Must be called on the UI thread because it posts to mHandler; it records the runnable
         * for subscribe and unsubscribe, then re-posts it after the given delay.
         */
        public void repeat(Runnable runnable, long delay) {
            mRunnables.put(mEvent, new Pair<>(runnable, delay));
            mHandler.removeCallbacks(runnable);
            // Removing the same runnable first keeps at most one pending copy of it in the queue.
            mHandler.postDelayed(runnable, delay);
        }
    }

    /**
     * Publishes up to three ThreadListLoaded events in order: the in-memory list, the cached file,
     * then the network result or error.
     */
    private class InitialListLoadingTask
            extends RepeatableAsyncTask<Auth, MessageEvent.ThreadListLoaded, Void> {
        public InitialListLoadingTask() {
            super(MessageEvent.ThreadListLoaded.class);
        }

        /**
         * Delivers the in-memory list synchronously on the UI thread before any background work,
         * giving subscribers an immediate first result.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // With no list in memory nothing is delivered here and the cache file is tried in the
            // background instead.
            if (mResponse != null) {
                deliverMessage(new MessageEvent.ThreadListLoaded(MessageEvent.HasCachingSource.MEMORY, mResponse));
            }
        }

        @Override
        protected Void doInBackground(Auth... params) {
            // The file is read only when memory is empty, so after a warm start subscribers get
            // the memory copy and then the network copy, never the file.
            if (mResponse == null) {
                try {
                    ConversationResponse localResponse = readLocalConversationResponse();

                    if (localResponse != null) {
                        mResponse = localResponse;

                        MessageEvent.ThreadListLoaded event =
                                new MessageEvent.ThreadListLoaded(MessageEvent.HasCachingSource.LOCAL_FILE, mResponse);
                        publishProgress(event);
                    }
                } catch (IOException | ClassNotFoundException e) {
                    Logger.w(TAG, e.getLocalizedMessage(), e);
                }
            }

            // Requests the first page of 20 from offset 0, replacing whatever was loaded earlier,
            // including pages added by requestMoreConversations.
            try {
                ConversationResponse response = MarketApiClient.getMarketInstance()
                        .getAllConversations(params[0], INITIAL_CONVERSATION_LISTS_SIZE, 0).result;
                mResponse = response;
                MessageEvent.ThreadListLoaded event =
                        new MessageEvent.ThreadListLoaded(MessageEvent.HasCachingSource.NETWORK, response);
                publishProgress(event);
                // Runs after the event is published, so subscribers are not kept waiting on disk
                // writes; the stored response is the full first page of at most 20.
                storeConversationResponse(response);
            } catch (MalformedURLException | ServerResponseException
                    | AuthenticationException | NoConnectionException e) {
                // Network failures become an error event; if memory or file data was delivered
                // first, subscribers keep that data alongside the error.
                MessageEvent.ThreadListLoaded event =
                        new MessageEvent.ThreadListLoaded(e);
                publishProgress(event);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Starts the refresh cycle after 5 seconds; from then on UpdateListLoadingTask re-arms
            // it every 20 seconds.
            repeat(mUpdateRunnable, MESSAGES_LIST_DELAY);
        }

        @Override
        protected void onProgressUpdate(MessageEvent.ThreadListLoaded... values) {
            super.onProgressUpdate(values);
            // Progress callbacks run on the UI thread, so delivering here keeps all bus posts on
            // that thread.
            deliverMessage(values[0]);
        }
    }

    /**
     * Reloads the whole list from offset 0, covering every loaded page, and writes a trimmed copy
     * to the cache file.
     */
    private class UpdateListLoadingTask
            extends RepeatableAsyncTask<Auth, Void, MessageEvent.ThreadListLoaded> {
        public UpdateListLoadingTask() {
            super(MessageEvent.ThreadListLoaded.class);
        }

        @Override
        protected MessageEvent.ThreadListLoaded doInBackground(Auth... params) {
            MessageEvent.ThreadListLoaded event;

            try {
                // The request size keeps every page already loaded: with 45 loaded the limit is
                // 45, and with 5 loaded it is still 20.
                int limit = INITIAL_CONVERSATION_LISTS_SIZE;

                if (mResponse != null && mResponse.getConversations() != null) {
                    limit = Math.max(mResponse.getConversations().size(), INITIAL_CONVERSATION_LISTS_SIZE);
                }

                ConversationResponse response = MarketApiClient.getMarketInstance()
                        .getAllConversations(params[0], limit, 0).result;
                mResponse = response;
                // Only the first 20 conversations are cached, so the file stays small however many
                // pages were loaded; a response without a conversation list is not stored.
                ConversationResponse responseToSave = copyConversationResponse(response);

                if (responseToSave != null) {
                    storeConversationResponse(responseToSave);
                }

                // Unlike the initial load, the result is returned and delivered in onPostExecute
                // rather than through progress updates.
                event = new MessageEvent.ThreadListLoaded(MessageEvent.HasCachingSource.NETWORK, response);
            } catch (MalformedURLException | ServerResponseException
                    | AuthenticationException | NoConnectionException e) {
                event = new MessageEvent.ThreadListLoaded(e);
            }

            return event;
        }

        @Override
        protected void onPostExecute(MessageEvent.ThreadListLoaded event) {
            super.onPostExecute(event);
            deliverMessage(event);
            loadUnreadCount();
            // Each refresh also updates the unread count and schedules the next refresh in 20
            // seconds, keeping the cycle going until updates are removed.
            repeat(mUpdateRunnable, CONVERSATION_LIST_DELAY);
        }
    }

    /**
     * Not repeatable: it fetches one page at the given offset and appends it to mResponse, then
     * delivers the combined list.
     */
    private class LoadMoreListLoadingTask
            extends AsyncTask<Auth, Void, MessageEvent.ThreadListLoaded> {
        private int mLimit;
        private int mOffset;

        private LoadMoreListLoadingTask(int limit, int offset) {
            mLimit = limit;
            mOffset = offset;
        }

        @Override
        protected MessageEvent.ThreadListLoaded doInBackground(Auth... params) {
            MessageEvent.ThreadListLoaded event;

            try {
                ConversationResponse response = MarketApiClient.getMarketInstance()
                        .getAllConversations(params[0], mLimit, mOffset).result;

                // This check runs after the network request; an exception thrown here is not among
                // those caught, so it escapes doInBackground.
                if (mResponse == null) {
                    throw new IllegalStateException("You have to load some response first, or make your developer write better code");
                }

                // Limit grows by the page's limit, so after loading 20 then 25 the in-memory
                // response reports 45.
                mResponse.setLimit(mResponse.getLimit() + response.getLimit());
                List<Conversation> conversations = response.getConversations();

                // A page without conversations leaves the list unchanged; otherwise the page is
                // appended, or becomes the list when none was held.
                if (conversations != null) {
                    if (mResponse.getConversations() != null) {
                        mResponse.getConversations().addAll(conversations);
                    } else {
                        mResponse.setConversations(conversations);
                    }
                }
                // Total is taken from the latest page so requestMoreConversations stops once the
                // loaded count reaches it.
                mResponse.setTotal(response.getTotal());
                event = new MessageEvent.ThreadListLoaded(MessageEvent.HasCachingSource.NETWORK, mResponse);
            } catch (MalformedURLException | ServerResponseException
                    | AuthenticationException | NoConnectionException e) {
                event = new MessageEvent.ThreadListLoaded(e);
            }

            return event;
        }

        @Override
        protected void onPostExecute(MessageEvent.ThreadListLoaded event) {
            super.onPostExecute(event);
            deliverMessage(event);
        }
    }

    /**
     * Shared base for both send tasks, each delivering its result event in onPostExecute on the UI
     * thread.
     */
    private abstract class SendMessageTaskAbs<T extends MessageEvent> extends AsyncTask<Auth, Void, T> {
        OutgoingMessage mMessage;

        public SendMessageTaskAbs(@NonNull OutgoingMessage message) {
            mMessage = message;
        }

        /**
         * Delivers the success or error event returned by the subclass; the event type decides
         * which bus receives it.
         */
        @Override
        protected void onPostExecute(T t) {
            super.onPostExecute(t);
            deliverMessage(t);
        }
    }

    private class SendMessageTask extends SendMessageTaskAbs<MessageEvent.MessageSendEvent> {

        public SendMessageTask(@NonNull OutgoingMessage message) {
            super(message);
        }

        @Override
        protected MessageEvent.MessageSendEvent doInBackground(Auth... params) {
            MessageEvent.MessageSendEvent event;

            try {
                SendMessageResponse response = MarketApiClient.getMarketInstance()
                        .sendMessage(params[0], mMessage);
                event = new MessageEvent.MessageSendEvent(response);
            } catch (MalformedURLException | ServerResponseException
                    | NoConnectionException | AuthenticationException e) {
                event = new MessageEvent.MessageSendEvent(e);
            }

            return event;
        }
    }

    /**
     * Sends, then immediately reloads up to 100 messages of the conversation named in the send
     * response, delivering both in one event.
     */
    private class SendMessageTaskUpdate
            extends SendMessageTaskAbs<MessageEvent.MessageSendEventUpdate> {

        public SendMessageTaskUpdate(@NonNull OutgoingMessage message) {
            super(message);
        }

        @Override
        protected MessageEvent.MessageSendEventUpdate doInBackground(Auth... params) {
            MessageEvent.MessageSendEventUpdate event;

            try {
                MarketApiClient client = MarketApiClient.getMarketInstance();
                SendMessageResponse response = client.sendMessage(params[0], mMessage);
                // If the send succeeds but this reload fails, the whole event carries only the
                // error, and the send response is not delivered.
                MessagesResponse list = client.getMessages(
                        params[0], response.getConversationId(), MESSAGES_LIMIT);

                event = new MessageEvent.MessageSendEventUpdate(response, list);
            } catch (MalformedURLException | ServerResponseException
                    | NoConnectionException | AuthenticationException e) {
                event = new MessageEvent.MessageSendEventUpdate(e);
            }

            return event;
        }
    }

    /**
     * Loads up to 100 messages of one conversation and, when asked, keeps polling it every 5
     * seconds through MessagesUpdateRunnable.
     */
    private class LoadMessagesTask extends RepeatableAsyncTask<Auth, MessageEvent.MessagesLoadedEvent, Void> {
        private long mConversationId;
        private boolean mIsNeedToScheduleUpdates;

        public LoadMessagesTask(long conversationId, boolean isNeedToScheduleUpdates) {
            super(MessageEvent.MessagesLoadedEvent.class);
            mConversationId = conversationId;
            mIsNeedToScheduleUpdates = isNeedToScheduleUpdates;
        }

        @Override
        protected Void doInBackground(Auth... params) {
            // Publishing through progress delivers the result on the UI thread and lets
            // onProgressUpdate schedule the next poll right after it.
            try {
                MessagesResponse response = MarketApiClient.getMarketInstance()
                        .getMessages(params[0], mConversationId, MESSAGES_LIMIT);
                publishProgress(new MessageEvent.MessagesLoadedEvent(response, MessageEvent.HasCachingSource.NETWORK));
            } catch (MalformedURLException | ServerResponseException
                    | AuthenticationException | NoConnectionException e) {
                publishProgress(new MessageEvent.MessagesLoadedEvent(e));
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(MessageEvent.MessagesLoadedEvent... values) {
            super.onProgressUpdate(values);
            deliverMessage(values[0]);

            // A cancelled task, replaced by a newer requestMessages call or stopped by
            // unsubscribe, does not schedule another poll; errors still schedule one when updates
            // are requested.
            if (mIsNeedToScheduleUpdates && !isCancelled()) {
                repeat(new MessagesUpdateRunnable(mConversationId), MESSAGES_LIST_DELAY);
            }
        }
    }

    /**
     * Runs with whatever auth execute passes, which is null from checkMobileMessages; only a
     * successful check is delivered.
     */
    private class CheckMobileUserMessagesTask
            extends AsyncTask<Auth, Void, MessageEvent.IsHaveMobileMessagesEvent> {

        @Override
        protected MessageEvent.IsHaveMobileMessagesEvent doInBackground(Auth[] params) {
            MessageEvent.IsHaveMobileMessagesEvent event;
            Auth user = params[0];

            try {
                // Limit 0 and offset 0 ask only for the counters, not the conversations
                // themselves.
                Response<ConversationResponse> response =
                        MarketApiClient.getMarketInstance().getAllConversations(user, 0, 0);
                ConversationResponse conversationResponse = response.result;
                // A total of zero means there is nothing to merge; any other value reports
                // messages present.
                boolean isHaveMessages = conversationResponse.getTotal() != 0;
                event = new MessageEvent.IsHaveMobileMessagesEvent(isHaveMessages);
            } catch (MalformedURLException | ServerResponseException |
                    NoConnectionException | AuthenticationException e) {
                event = new MessageEvent.IsHaveMobileMessagesEvent(e);
            }

            return event;
        }

        @Override
        protected void onPostExecute(MessageEvent.IsHaveMobileMessagesEvent
                                             isMergeNeedMessageEvent) {
            super.onPostExecute(isMergeNeedMessageEvent);

            // Failed checks are dropped without any event or log entry.
            if (isMergeNeedMessageEvent.isSuccess()) {
                deliverMessage(isMergeNeedMessageEvent);
            }
        }
    }

    /**
     * Delivers the server's boolean merge result, or the error, to MergeResult subscribers.
     */
    private class MergeMessagesTask extends AsyncTask<Auth, Void, MessageEvent.MergeResult> {

        @Override
        protected MessageEvent.MergeResult doInBackground(Auth[] params) {
            // The auth comes from mergeMessages' caller rather than getAuth.
            Auth user = params[0];
            MessageEvent.MergeResult result;

            try {
                Response<Boolean> response
                        = MarketApiClient.getMarketInstance().postMergeMessages(user);
                result = new MessageEvent.MergeResult(response.result);
            } catch (MalformedURLException | ServerResponseException |
                    NoConnectionException | AuthenticationException e) {
                result = new MessageEvent.MergeResult(e);
            }

            return result;
        }

        @Override
        protected void onPostExecute(MessageEvent.MergeResult mergeResult) {
            super.onPostExecute(mergeResult);
            deliverMessage(mergeResult);
        }
    }

    /**
     * Fetches only counters (limit 0, offset 0) and delivers the response, from which subscribers
     * read the unread count.
     */
    private class UnreadCountLoaderTask
            extends AsyncTask<Auth, Void, MessageEvent.UnreadCountLoadEvent>{

        @Override
        protected MessageEvent.UnreadCountLoadEvent doInBackground(Auth... params) {
            MessageEvent.UnreadCountLoadEvent event;

            try {
                // Runs after list refreshes, deletions, mark-as-read and incoming notifications,
                // so the badge follows each of them.
                ConversationResponse response = MarketApiClient.getMarketInstance()
                        .getAllConversations(params[0], 0, 0).result;
                event = new MessageEvent.UnreadCountLoadEvent(response);
            } catch (MalformedURLException | ServerResponseException
                    | AuthenticationException e) {
                Logger.e(TAG, e.getLocalizedMessage(), e);
                event = new MessageEvent.UnreadCountLoadEvent(e);
            } catch (NoConnectionException e) {
                Logger.w(TAG, e.getLocalizedMessage(), e);
                event = new MessageEvent.UnreadCountLoadEvent(e);
            }

            return event;
        }

        @Override
        protected void onPostExecute(MessageEvent.UnreadCountLoadEvent event) {
            deliverMessage(event);
        }
    }

    /**
     * Marks one message as read, then refreshes the conversation's messages on success and the
     * unread count in any case.
     */
    private class MarkAsReadTask extends AsyncTask<Auth, Void, Void> {
        private long mMessageId;
        private Conversation mConversation;
        /**
         * Set on the background thread and read in onPostExecute, which AsyncTask runs after
         * doInBackground has finished.
         */
        private boolean mIsMarked;

        public MarkAsReadTask(long messageId, Conversation conversation) {
            mMessageId = messageId;
            mConversation = conversation;
        }

        @Override
        protected Void doInBackground(Auth... params) {
            try {
                long conversationId = mConversation.getId();

                // The result of the request is ignored
                MarketApiClient.getMarketInstance().postMarkAsRead(
                        params[0], mMessageId, conversationId);

                // Reached only when the request threw none of the caught exceptions.
                mIsMarked = true;
            } catch (MalformedURLException | ServerResponseException
                    | AuthenticationException | NoConnectionException e) {
                Logger.e(TAG, e.getLocalizedMessage(), e);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Reloading goes through requestMessages without polling, which also cancels any
            // message load in progress.
            if (mIsMarked) {
                requestMessages(mConversation.getId(), false);
            }

            // Runs even after a failed mark, so the badge is reloaded in every case.
            loadUnreadCount();
        }
    }

    /**
     * Requests deletion of one conversation and delivers the server's boolean result or the error.
     */
    private class DeleteConversationTask
            extends AsyncTask<Auth, Void, MessageEvent.ConversationDeleteEvent>{
        private long mConversationId;

        public DeleteConversationTask(long conversationId) {
            mConversationId = conversationId;
        }

        @Override
        protected MessageEvent.ConversationDeleteEvent doInBackground(Auth... params) {
            MessageEvent.ConversationDeleteEvent event;

            try {
                Response<Boolean> result = MarketApiClient.getMarketInstance()
                        .postDeleteConversation(params[0], mConversationId);
                event = new MessageEvent.ConversationDeleteEvent(result.result);
            } catch (MalformedURLException | ServerResponseException
                    | AuthenticationException | NoConnectionException e) {
                Logger.e(TAG, e.getLocalizedMessage(), e);
                event = new MessageEvent.ConversationDeleteEvent(e);
            }

            return event;
        }

        @Override
        protected void onPostExecute(MessageEvent.ConversationDeleteEvent event) {
            // The conversation list is not refreshed here, only the unread count.
            deliverMessage(event);
            loadUnreadCount();
        }
    }

    /**
     * Follow-up posted by LoadMessagesTask; each run starts a new load for the same conversation
     * that schedules the next one, forming a chain that stops when a task is cancelled or its
     * callback is removed.
     */
    private class MessagesUpdateRunnable implements Runnable {
        private final long mConversationId;

        private MessagesUpdateRunnable(long conversationId) {
            mConversationId = conversationId;
        }

        @Override
        public void run() {
            // Passing true keeps the chain alive, and requestMessages cancels any load still in
            // flight before starting this one.
            requestMessages(mConversationId, true);
        }
    }
}
