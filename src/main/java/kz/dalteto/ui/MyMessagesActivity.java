/*
 * Shows the signed-in user's conversation threads as a paged list fed by MessagesManager events.
 * onResume subscribes to thread-list events and either requests the first page under the top
 * loader or, when a saved list was restored, only asks for a refresh; onThreadListUpdated then
 * fills the adapter, the unread badge and the empty-state view, and onPause drops the
 * subscription. Scrolling near the end asks for ten more conversations while the reported total
 * exceeds the shown count. A one-time merge offer runs alongside: a mobile-messages check, a
 * dialog, then a merge whose outcome is recorded under the "MERGE_SHOWN" setting.
 */
package kz.dalteto.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import kz.albevo.sdk.api.models.User;
import kz.albevo.sdk.network.exceptions.NoConnectionException;
import kz.dalteto.AppSettings;
import kz.dalteto.R;
import kz.dalteto.data.MarketSdkCodesHandler;
import kz.dalteto.data.messages.MessageEvent;
import kz.dalteto.data.messages.MessagesManager;
import kz.dalteto.model.messages.Conversation;
import kz.dalteto.model.messages.ConversationResponse;
import kz.dalteto.ui.adapter.BaseRecycleViewAdapter;
import kz.dalteto.ui.adapter.ConversationListAdapter;
import kz.dalteto.ui.widget.EndlessScrollListener;
import kz.dalteto.ui.widget.Loadable;

/**
 * Активити для отображения списка переписок с другими пользователями
 */
public class MyMessagesActivity extends BaseNavigationActivity
        implements BaseRecycleViewAdapter.OnItemClickListener<Conversation>, EndlessScrollListener.Listener {

    private static final String CONVERSATIONS_LIST = "conversations";

    private static final int VISIBLE_THRESHOLD = 5;

    /**
     * True until a thread list arrives or a saved list is restored; onResume reads it to choose
     * between a full request with the top loader and a quiet refresh.
     */
    private boolean mIsNeedToInit = true;

    private RecyclerView mRecyclerView;

    private ConversationListAdapter mRecycleViewAdapter;

    private View mNoConversationView;

    /**
     * Last successful thread-list response. While it is null, onNeedToLoadMore requests nothing,
     * so paging starts only after the first successful load.
     */
    @Nullable
    private ConversationResponse mConversationResponse;

    private AppCompatTextView mUnreadThreadsCounter;

    private EndlessScrollListener<EndlessScrollListener.Listener> mScrollListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar toolbar = initToolbar(R.id.layout_toolbar);
        toolbar.setDisplayHomeAsUpEnabled(true);

        mNoConversationView = findViewById(R.id.activity_my_messages_no_conversation);
        mRecyclerView = (RecyclerView) findViewById(R.id.activity_my_message_recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mScrollListener = new EndlessScrollListener<>(VISIBLE_THRESHOLD);
        mScrollListener.setListener(this);
        mRecyclerView.addOnScrollListener(mScrollListener);
        mRecycleViewAdapter = new ConversationListAdapter();
        mRecycleViewAdapter.setItemClickListener(this);
        mRecyclerView.setAdapter(mRecycleViewAdapter);

        mUnreadThreadsCounter = (AppCompatTextView) findViewById(R.id.activity_my_messages_unread_threads);

        // The merge offer is checked only on a fresh creation with a signed-in user, not after
        // recreation; onUserLogin runs the same check after a later sign-in.
        if (savedInstanceState == null) {
            User user = User.getCurrentUser();
            if (user != null) {
                requestUserMergeCheckIfNeed();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the unsubscribe in onPause, so this subscription is held only while the
        // screen is resumed.
        MessagesManager.getInstance().subscribe(this, MessageEvent.ThreadListLoaded.class);
        if (mIsNeedToInit) {
            initMessages(0);
        } else {
            MessagesManager.getInstance().updateConversationsList();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Android calls this after onCreate and before onResume, so a restored list sets
        // mIsNeedToInit to false in time for onResume to skip the initial request.
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            ArrayList<Conversation> conversations;
            if ((conversations = savedInstanceState.getParcelableArrayList(CONVERSATIONS_LIST)) != null) {
                mRecycleViewAdapter.setList(conversations);
                mIsNeedToInit = false;
            }
            setNoConversationLabelIfNeed();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        List<Conversation> adapterList = mRecycleViewAdapter.getList();
        if (adapterList != null) {
            // Copied into an ArrayList because putParcelableArrayList accepts only that type.
            ArrayList<Conversation> conversations = new ArrayList<>(mRecycleViewAdapter.getList());
            outState.putParcelableArrayList(CONVERSATIONS_LIST, conversations);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MessagesManager.getInstance().unsubscribe(this, MessageEvent.ThreadListLoaded.class);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaching the listener leaves the scroll listener with no reference back to this
        // activity.
        if (mScrollListener != null) {
            mScrollListener.setListener(null);
        }
        // Drops the one-shot subscriptions in case their events never arrived before the screen
        // closed.
        MessagesManager.getInstance().unsubscribe(this, MessageEvent.IsHaveMobileMessagesEvent.class);
        MessagesManager.getInstance().unsubscribe(this, MessageEvent.MergeResult.class);
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_my_messages;
    }

    @Override
    public int getTopId() {
        return R.id.layout_progress_bar_top;
    }

    @Override
    public int getFullId() {
        return R.id.layout_progress_full_screen;
    }

    @Override
    public int getBottomId() {
        return R.id.layout_progress_bar_bottom;
    }

    @Override
    public void onItemClicked(RecyclerView.Adapter adapter, int position, Conversation item, View clickedView) {
        Intent intent = ConversationActivity.createIntent(this, item);
        startActivity(intent);
    }

    @Subscribe
    public void onThreadListUpdated(MessageEvent.ThreadListLoaded event) {
        if (!isFinishing()) {
            mIsNeedToInit = false;
            // Every thread list event stops all loading views, whether it answers the first load,
            // a refresh or a page request.
            stopLoader(Loadable.ANY);
            if (event.isSuccess()) {
                mConversationResponse = event.getResponse();

                // For example, unread 3 shows "3" on the badge; unread 0 hides it with INVISIBLE,
                // which keeps its layout space.
                long unread = mConversationResponse.getUnread();
                if (unread > 0) {
                    mUnreadThreadsCounter.setVisibility(View.VISIBLE);
                    mUnreadThreadsCounter.setText(String.valueOf(unread));
                } else {
                    mUnreadThreadsCounter.setVisibility(View.INVISIBLE);
                    mUnreadThreadsCounter.setText("");
                }

                // The adapter list is replaced, not appended to, with the conversations in this
                // response.
                mRecycleViewAdapter.setList(mConversationResponse.getConversations());
            } else {
                handleException(event.getException());
            }
            // Runs after both success and failure, so the empty view always matches what the
            // adapter now holds.
            setNoConversationLabelIfNeed();
        }
    }

    @Subscribe
    public void onUserLogout(User.OnSignedOutEvent event) {
        // Если пользователь разлогинился с текущего экрана,
        // то она пользователь нам не нужен
        finish();
    }

    @Subscribe
    public void onUserLogin(User.OnSignedInEvent event) {
        requestUserMergeCheckIfNeed();
    }

    @Subscribe
    public void mergedResponse(MessageEvent.MergeResult event) {
        if (!isFinishing()) {
            // The merge subscription is one-shot; both retry paths subscribe again before they
            // call mergeMessages.
            MessagesManager.getInstance().unsubscribe(this, MessageEvent.MergeResult.class);

            // On success the list is refreshed so merged threads appear; the flag stops the offer
            // from being shown again.
            if (event.isSuccess()) {
                showSnackbar(getRootView(), getString(R.string.activity_my_messages_merge_success));

                // Сохраняем то что данный юзер уже показывали
                AppSettings.getEditor().putBoolean("MERGE_SHOWN", true);

                // Обновляем сообщения только в том случае, если он хочет объединить чаты
                MessagesManager.getInstance().updateConversationsList();
            } else {
                handleException(event.getException());
            }
        }
    }

    @Override
    public void onNoConnection(NoConnectionException e, int requestCode) {
        // The retry action re-subscribes to MergeResult, which mergedResponse removed, then
        // repeats the merge for the current user.
        showSnackbar(getRootView(), getString(MarketSdkCodesHandler.getErrorCodeMessage(e.getCode())),
                Snackbar.LENGTH_LONG, getString(R.string.action_retry), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MessagesManager.getInstance().subscribe(MyMessagesActivity.this, MessageEvent.MergeResult.class);
                        MessagesManager.getInstance().mergeMessages(User.getCurrentUser());
                    }
                });
    }

    @Subscribe
    public void setIsMobileUserEmpty(MessageEvent.IsHaveMobileMessagesEvent mobileMessagesEvent) {
        // Unsubscribing first means only the first answer to each check is handled, even when the
        // screen is finishing.
        MessagesManager.getInstance().unsubscribe(this, MessageEvent.IsHaveMobileMessagesEvent.class);

        if (!isFinishing() && mobileMessagesEvent.isHaveMessages()) {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Positive starts the merge; negative sets MERGE_SHOWN so
                    // requestUserMergeCheckIfNeed skips later checks. Any other dismissal leaves
                    // the flag unset, so the offer returns on the next fresh creation or sign-in.
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            MessagesManager.getInstance().subscribe(MyMessagesActivity.this, MessageEvent.MergeResult.class);
                            MessagesManager.getInstance().mergeMessages(User.getCurrentUser());
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            AppSettings.getEditor().putBoolean("MERGE_SHOWN", true);
                            break;
                    }
                }
            };

            showDialog(R.string.activity_my_messages_merge_title, R.string.activity_my_messages_merge_text,
                    R.string.activity_my_messages_merge_agree, listener,
                    R.string.activity_my_messages_merge_cancel, listener);
        }
    }

    @Override
    public void onNeedToLoadMore() {
        // No page request while loader Loadable.ANY is running or before the first response.
        if (!isLoaderLoading(Loadable.ANY) && mConversationResponse != null) {
            long total = mConversationResponse.getTotal();
            //грузим дальше только если есть чы то для подгрузки
            //Мы не можем полагаться на unread, так как он учитывает только нерпочитаные диалоги
            if (total > mRecycleViewAdapter.getItemCount()) {
                // This bottom loader blocks further page requests until onThreadListUpdated stops
                // every loader.
                startLoader(Loadable.BOTTOM);
                MessagesManager.getInstance().requestMoreConversations(10);
            }
        }
    }

    private void requestUserMergeCheckIfNeed() {
        // проверка того если уже это действие было показано
        if (!AppSettings.getEditor().getBoolean("MERGE_SHOWN", false)) {
            MessagesManager.getInstance().subscribe(this, MessageEvent.IsHaveMobileMessagesEvent.class);
            MessagesManager.getInstance().checkMobileMessages();
        }
    }

    private void initMessages(int showLoader) {
        // Only the value 3 skips the top loader; onResume passes 0, so the first request always
        // shows it.
        if (showLoader != 3) {
            startLoader(Loadable.TOP);
        }
        MessagesManager.getInstance().requestConversationsList();
    }

    private void setNoConversationLabelIfNeed() {
        // With no items the list is hidden and the empty-state view shown, and the reverse
        // otherwise; both use INVISIBLE rather than GONE.
        if (mRecycleViewAdapter.getItemCount() == 0) {
            mNoConversationView.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.INVISIBLE);
        } else {
            mNoConversationView.setVisibility(View.INVISIBLE);
            mRecyclerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Событие загрузки количества непрочитанных сообщений
     * Берем готовый метод из парента
     *
     * @param event - информация о непрочитанных сообщениях
     */
    @Subscribe
    @Override
    public void onUnreadCountLoaded(MessageEvent.UnreadCountLoadEvent event) {
        // Failed unread-count loads are ignored and leave the last shown count in place.
        if (event.isSuccess()) {
            setUnreadCount(event.getResponse().getUnread());
        }
    }

}
