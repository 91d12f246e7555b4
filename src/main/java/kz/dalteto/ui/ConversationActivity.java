/*
 * Shows one message thread and lets the user send messages, offers and reviews through a
 * SendMessageDelegate bound to the bottom input bar. The conversation arrives either as a
 * parcelable in the intent or only as an id; with only an id, messages are requested from
 * MessagesManager and the conversation is taken from the first response. MessagesManager results
 * arrive as Otto events. Each successful load or send passes through setResponseUI, which replaces
 * the adapter list, updates the offer, marks incoming messages read and decides whether to scroll.
 * When the conversation has an advert id, an AdvertisementLoader fetches it to fill the list
 * header, the price and the options menu.
 */
package kz.dalteto.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import kz.albevo.sdk.api.Storage;
import kz.albevo.sdk.api.models.Advertisement;
import kz.albevo.sdk.network.Response;
import kz.albevo.sdk.network.exceptions.ServerResponseException;
import kz.albevo.sdk.util.Logger;
import kz.albevo.sdk.util.Utils;
import kz.dalteto.R;
import kz.dalteto.data.MarketApiClient;
import kz.dalteto.data.MarketApiErrorCodes;
import kz.dalteto.data.advert.AdvertisementLoader;
import kz.dalteto.data.messages.MessageEvent;
import kz.dalteto.data.messages.MessagesManager;
import kz.dalteto.model.MarketAdvertisement;
import kz.dalteto.model.messages.Conversation;
import kz.dalteto.model.messages.MessagesResponse;
import kz.dalteto.model.messages.ServerMessage;
import kz.dalteto.ui.adapter.MessagesListAdapter;
import kz.dalteto.ui.adapter.OnMessageClickedListener;
import kz.dalteto.ui.widget.Loadable;
import kz.dalteto.ui.widget.messages.SendMessageDelegate;

/**
 * Serves as loader callback for the advert, click listener for list items, and listener for
 * keyboard and offer panel changes reported by the delegate.
 */
public class ConversationActivity extends BaseActivity implements
		LoaderManager.LoaderCallbacks<Response<Advertisement>>, OnMessageClickedListener,
		SendMessageDelegate.OnSendMessageUiChangeListener {

	/**
	 * Milliseconds to wait after the keyboard or offer panel opens before scrolling to the last
	 * item.
	 */
	private static final long KEYBOARD_OPEN_DELAY = 300;

	/**
	 * Set before finishing when the conversation was deleted here, when the user is not a
	 * participant, or when the advert screen returns result 1.
	 */
	public static final int RESULT_CONVERSATION_DELETED = 1;

	/**
	 * Passed to handleException for the advert load; onNotFound checks it to switch the input to
	 * the deleted state instead of the default handling.
	 */
	private static final int RC_ADVERTISEMENT = 1;

	/**
	 * Loader id for the AdvertisementLoader started in setUpConversation.
	 */
	private static final int L_ADVERT = 0;

	private static final String TAG = Logger.makeLogTag("ConversationActivity");

	/**
	 * Used both as an intent extra and as a saved-state key for the parcelable Conversation.
	 */
	private static final String CONVERSATION_KEY = "conversation_key";

	/**
	 * Intent extra holding only the conversation id, read by loadConversationId when no parcelable
	 * conversation was passed.
	 */
	private static final String CONVERSATION_ID_KEY = "conversation_id_key";

	/**
	 * Saved-state key for the adapter's message list, so the old list shows while the reload runs.
	 */
	private static final String MESSAGES_LIST = "messages_list";

	/**
	 * Saved-state flags that make onRestoreInstanceState show the not-participant or delete dialog
	 * again.
	 */
	private static final String PARTICIPANT_DIALOG = "participant_dialog";
	private static final String CONFIRM_DIALOG_SHOW = "confirm_dialog_show";

	private static final String OFFER_OPENED = "offer_opened";

	private MessagesListAdapter mAdapter;

	private RecyclerView mRecyclerView;

	private LinearLayoutManager mLayoutManager;

	private SendMessageDelegate mMessageDelegate;
	/**
	 * Stays null until the advert loader succeeds; the options menu choice and openAdvert depend
	 * on it.
	 */
	@Nullable
	private MarketAdvertisement mAdvertisement;

	/**
	 * True only between onResume and onPause; getConversationId reports -1 otherwise.
	 */
	private boolean isActive;

	/**
	 * Holds the delete confirmation while it exists; both of its buttons reset this to null.
	 */
	private DialogInterface mDeleteConfirmDialog;
	@Nullable
	private DialogInterface mNotParticipantDialog;

	/**
	 * Null until known: set from the intent, from saved state, or from the first messages
	 * response.
	 */
	private Conversation mConversation;
	/**
	 * Forces a scroll to the last message on the next matching setResponseUI. It starts true, is
	 * set again after a successful send, and is cleared after each response whose id matches.
	 */
	private boolean mIsNeedToScroll = true;


	/**
	 * Carries the full conversation, so onCreate can set it up at once.
	 */
	public static Intent createIntent(@NonNull Context context, @NonNull Conversation conversation) {
		Intent intent = new Intent(context, ConversationActivity.class);
		intent.putExtra(CONVERSATION_KEY, (android.os.Parcelable) conversation);
		return intent;
	}

	/**
	 * Carries only the id; the conversation itself comes from the first messages response.
	 */
	public static Intent createIntent(@NonNull Context context, long conversationId) {
		Intent intent = new Intent(context, ConversationActivity.class);
		intent.putExtra(CONVERSATION_ID_KEY, conversationId);
		return intent;
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		initToolbar(R.id.layout_toolbar);
		mRecyclerView = (RecyclerView) findViewById(R.id.activity_converse_recycler_view);

		mLayoutManager = new LinearLayoutManager(this);
		mRecyclerView.setLayoutManager(mLayoutManager);
		mRecyclerView.setItemAnimator(new DefaultItemAnimator());

		mAdapter = new MessagesListAdapter();
		mAdapter.setItemClickListener(this);
		mAdapter.setHeader(null);

		mRecyclerView.setAdapter(mAdapter);
		// Subscribes before loadConversationId or setUpConversation below issue the first message
		// request.
		MessagesManager.getInstance().subscribe(this, MessageEvent.MessagesLoadedEvent.class);

		long conversationId;

		// One of the two extras is required: with neither, loadConversationId throws
		// IllegalStateException; with only the id, it also starts loading.
		mConversation = getIntent().getParcelableExtra(CONVERSATION_KEY);
		if (mConversation == null) {
			conversationId = loadConversationId();
		} else {
			conversationId = mConversation.getId();
		}

		// The delegate gets the id as a string, e.g. 42 becomes "42", and exists before
		// setUpConversation binds it to the input bar.
		mMessageDelegate = new SendMessageDelegate("thread_id", String.valueOf(conversationId), true);
		mMessageDelegate.setUiChangeListener(this);

		// An id-only start is set up later, in setResponseUI, when the first response supplies the
		// conversation.
		if (mConversation != null) {
			setUpConversation(mConversation);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		if (savedInstanceState != null) {
			// The saved conversation replaces the intent one. Without it, the intent id is
			// requested again.
			mConversation = savedInstanceState.getParcelable(CONVERSATION_KEY);
			if (mConversation == null) {
				loadConversationId();
			} else {
				// setUpConversation starts a fresh load, while the saved messages fill the adapter
				// in the meantime.
				setUpConversation(mConversation);
				List<ServerMessage> messages = savedInstanceState.getParcelableArrayList(MESSAGES_LIST);
				if (messages != null) {
					mAdapter.setList(messages, mConversation, true);
				}
			}

			boolean isOfferOpened = savedInstanceState.getBoolean(OFFER_OPENED, false);
			if (isOfferOpened) {
				mMessageDelegate.openOfferView();
			} else {
				mMessageDelegate.closeOfferView();
			}

			if (savedInstanceState.getBoolean(CONFIRM_DIALOG_SHOW)) {
				showDeleteConversationDialog();
			}

			if (savedInstanceState.getBoolean(PARTICIPANT_DIALOG)) {
				showParticipantDialog();
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		List<ServerMessage> messages = mAdapter.getList();
		if (messages != null) {
			// Copied into an ArrayList because putParcelableArrayList takes that type.
			outState.putParcelableArrayList(MESSAGES_LIST, new ArrayList<>(messages));
		}

		// Only whether the dialog is showing is saved; onRestoreInstanceState recreates it from
		// that flag, and onDestroy dismisses it.
		if (mDeleteConfirmDialog != null) {
			outState.putBoolean(CONFIRM_DIALOG_SHOW, ((Dialog) mDeleteConfirmDialog).isShowing());
		}

		// Stores null when the conversation has not arrived yet; restoring then falls back to the
		// intent id.
		outState.putParcelable(CONVERSATION_KEY, mConversation);
		outState.putBoolean(OFFER_OPENED, mMessageDelegate.isOfferOpened());

		if (mNotParticipantDialog != null) {
			outState.putBoolean(PARTICIPANT_DIALOG, ((Dialog) mNotParticipantDialog).isShowing());
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses both dialogs before the window goes away.
		if (mDeleteConfirmDialog != null) {
			mDeleteConfirmDialog.dismiss();
		}
		if (mNotParticipantDialog != null) {
			mNotParticipantDialog.dismiss();
		}
		mMessageDelegate.recycle();
		// Removes both event subscriptions, although ConversationDeleteEvent is subscribed only
		// once deletion is confirmed.
		MessagesManager.getInstance().unsubscribe(this,
				MessageEvent.MessagesLoadedEvent.class, true);
		MessagesManager.getInstance().unsubscribe(this,
				MessageEvent.ConversationDeleteEvent.class, true);
	}

	@Override
	protected void onPause() {
		isActive = false;
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		isActive = true;
	}

	@NonNull
	@Override
	public ActionBar initToolbar(int toolbarId) {
		// Clears the title and enables the up arrow on the main toolbar.
		ActionBar actionBar = super.initToolbar(toolbarId);
		actionBar.setTitle("");
		actionBar.setDisplayHomeAsUpEnabled(true);
		return actionBar;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No menu is inflated until mConversation is set. A user conversation uses the user menu
		// if the other side has a user id, else the mobile-user menu. An advert conversation uses
		// the advert menu only once the advert has loaded and is LIVE, else the mobile-user menu.
		// setUpConversation and onLoadFinished call invalidateOptionsMenu to rebuild it.
		if (mConversation != null) {
			int menuRes;

			if (!mConversation.isAdvert()) {
				String otherId = mConversation.getOther().getUserId();
				if (otherId != null) {
					menuRes = R.menu.activity_conversation_user;
				} else {
					menuRes = R.menu.activity_conversation_mobile_user;
				}
			} else if (mAdvertisement != null && mAdvertisement.getStorageId() == Storage.LIVE) {
				menuRes = R.menu.activity_conversation_advert;
			} else {
				menuRes = R.menu.activity_conversation_mobile_user;
			}
			getMenuInflater().inflate(menuRes, menu);
		}
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_open_advert:
				// openAdvert throws IllegalStateException if mAdvertisement is still null.
				openAdvert(mAdvertisement);
				break;

			case R.id.action_delete_conversation:
				showDeleteConversationDialog();
				break;

			case R.id.action_open_profile:
				openProfile();
				break;

			default:
				break;
		}
		// Every item, handled or not, is still passed to the superclass.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public Loader<Response<Advertisement>> onCreateLoader(int id, Bundle args) {
		// args are built in setUpConversation from the advert id plus Storage.LIVE and
		// Storage.ARCHIVE.
		return new AdvertisementLoader(this, args);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 6 is the one openAdvert uses. Result 1 from the advert screen finishes this
		// screen with RESULT_CONVERSATION_DELETED.
		if (requestCode == 6 && resultCode == 1) {
			setResult(RESULT_CONVERSATION_DELETED);
			finish();
		}
	}

	@Override
	protected int getContentView() {
		return R.layout.activity_converse;
	}

	@Override
	public int getBottomId() {
		return R.id.layout_progress_bar_bottom;
	}

	@Override
	public void onLoadFinished(Loader<Response<Advertisement>> loader, Response<Advertisement> data) {
		// On success, the advert fills the list header and the delegate's price, and an archived
		// advert puts the input into its archived state. On failure, the exception is handled with
		// RC_ADVERTISEMENT so onNotFound can tell this request apart. The menu is rebuilt in both
		// cases because it depends on mAdvertisement.
		if (data.isSuccess()) {
			mAdvertisement = new MarketAdvertisement(data.result);
			mMessageDelegate.setPrice(mAdvertisement.getPriceCurrency(null));
			mAdapter.setHeader(mAdvertisement);

			if (mAdvertisement.getStorageId() == Storage.ARCHIVE) {
				mMessageDelegate.setArchivedState();
			}
		} else {
			handleException(data.exception, RC_ADVERTISEMENT);
		}
		invalidateOptionsMenu();
	}

	@Override
	public void onLoaderReset(Loader<Response<Advertisement>> loader) {

	}

	@Override
	public void onReviewSentClicked(RecyclerView.Adapter adapter, int rating, @NonNull View viewClicked) {
		mMessageDelegate.sendReview(rating);
	}

	@Override
	public void onAdvertClicked(RecyclerView.Adapter adapter, MarketAdvertisement advertisement, @NonNull View viewClicked) {
		openAdvert(advertisement);
	}

	@Override
	public void onUserPhotoClicked(RecyclerView.Adapter adapter, Conversation conversation, @NonNull View viewClicked) {
		String userId = conversation.getOther().getUserId();

		// Nothing opens when the other side has no user id.
		if (userId != null) {
			Intent intent = ProfileActivity.createIntent(this, Long.valueOf(userId), true);
			startActivity(intent);
		}
	}

	@Override
	public void onItemClicked(RecyclerView.Adapter adapter, int position, ServerMessage item, View clickedView) {

	}

	@Override
	public void onKeyboardOrOfferChanged(boolean isOpened) {
		// Scrolls only if the newest message was already the last visible item. Opening waits
		// KEYBOARD_OPEN_DELAY; closing scrolls at once.
		if (isLastElementVisible()) {
			if (isOpened) {
				// далаем пустышку, чтобы клавиатура успела открыться (иначе скролл не вноситься)
				mRecyclerView.postDelayed(new Runnable() {
					@Override
					public void run() {
						mRecyclerView.scrollToPosition(mAdapter.getItemCount() - 1);
					}
				}, KEYBOARD_OPEN_DELAY);

			} else {
				mRecyclerView.scrollToPosition(mAdapter.getItemCount() - 1);
			}

		}
	}

	@Override
	public void onServerResponse(ServerResponseException e, int requestCode) {
		int serverCodeError = e.getApiErrorCode();
		// NOT_PARTICIPANT shows a dialog that finishes the screen; other API errors get the
		// default handling.
		switch (serverCodeError) {
			case MarketApiErrorCodes.NOT_PARTICIPANT:
				showParticipantDialog();
				break;

			default:
				super.onServerResponse(e, requestCode);
				break;
		}
	}

	@Subscribe
	public void onMessageSend(MessageEvent.MessageSendEventUpdate event) {
		// Ignored once finishing. A successful send clears the input and sets mIsNeedToScroll, so
		// the returned thread is shown scrolled to the end. The delegate's loading state ends
		// either way.
		if(!isFinishing()) {
			if (event.isSuccess()) {
				mIsNeedToScroll = true;
				event.getMessagesResponse();
				mMessageDelegate.clearInput();
				setResponseUI(event.getMessagesResponse());
			} else {
				handleException(event.getException());
			}
			mMessageDelegate.stopLoading();
		}
	}

	@Subscribe
	public void messagesLoaded(MessageEvent.MessagesLoadedEvent event) {
		if(!isFinishing()) {
			// Failure hides the bottom progress here; on success setResponseUI hides it, but only
			// when the ids match.
			if (!event.isSuccess()) {
				handleException(event.getException());
				stopLoader(Loadable.BOTTOM);
			} else {
				setResponseUI(event.getResponse());
			}
		}
	}

	@Override
	public void onNotFound(Resources.NotFoundException e, int requestCode) {
		if(requestCode == RC_ADVERTISEMENT) {
			// A missing advert switches the input to the deleted state instead of the default
			// handling.
			mMessageDelegate.setDeletedState();
		} else {
			super.onNotFound(e, requestCode);
		}
	}

	public long getConversationId() {
		// Returns -1 when the conversation is unknown or the screen is not resumed, e.g. while
		// paused.
		return mConversation != null && isActive ? mConversation.getId() : -1;
	}

	protected void setResponseUI(@NonNull MessagesResponse response) {
		Conversation responseConversation = response.getConversation();
		// For an id-only start, the first response supplies the conversation and sets it up. A
		// response for another id is only logged.
		if (mConversation == null) {
			mConversation = responseConversation;
			setUpConversation(responseConversation);
		}

		if (mConversation.getId() != responseConversation.getId()) {
			Logger.w(TAG, "Received conversation have different id, than original");
		} else {
			// перед тем как посылать клоеннт, нужно опредилть видимо ли последнее сообщение последней сообщение или нет
			boolean isNewMessageCome = isNewMessageCome(response);
			// Both checks run before setList because they compare against the list still on
			// screen.
			boolean isLastElementVisible = isLastElementVisible();

			stopLoader(Loadable.BOTTOM);
			mConversation = response.getConversation();

			mAdapter.setList(response.getMessages(), mConversation, false);
			mMessageDelegate.updateOffer(mConversation.getOffer());

			markAsReadIfNeed(response);

			// Scrolls to the end when forced, or when the last item was visible and the response
			// brings a new message; && binds tighter than ||.
			if (mIsNeedToScroll || isLastElementVisible && isNewMessageCome) {
				mRecyclerView.scrollToPosition(mAdapter.getItemCount() - 1);
			}
			mIsNeedToScroll = false;
		}
	}

	protected void markAsReadIfNeed(@NonNull MessagesResponse response) {
		// Walks the messages in order and stops at the first one from the other side, marking it
		// read if it is unread. Own messages are skipped, and an empty list does nothing. E.g.
		// [mine, other unread, other] marks only the second.
		if (response.getMessages().size() > 0) {

			for (int i = 0; i < response.getMessages().size(); i++) {
				ServerMessage lastMessage = response.getMessages().get(i);
				if (lastMessage.isOther()) { // прочитываем только чьи-то сообщения
					if (!lastMessage.isRead()) {
						MessagesManager.getInstance().markAsRead(lastMessage.getId(), mConversation);
					}

					return;
				}
			}
		}
	}

	private void openProfile() {
		// Needs a numeric other-user id. A null id, or one that Utils.convertToLong maps to -1,
		// throws IllegalStateException.
		String otherId = mConversation.getOther().getUserId();
		if (otherId == null) {
			throw new IllegalStateException("You are trying to open profile but conversation doesn't contains " +
					"other user id, other is: " + mConversation.getOther());
		}

		long convertedId = Utils.convertToLong(otherId, -1);
		if (convertedId == -1) {
			throw new IllegalStateException("other id cannot be converted to long. " +
					"Value is: " + otherId);
		}

		Intent intent = ProfileActivity.createIntent(this, convertedId, true);
		startActivity(intent);
	}

	private void openAdvert(MarketAdvertisement advertisement) {
		if (advertisement == null) {
			throw new IllegalStateException("You are trying to open advertisement when advertisement is  null");
		}

		Intent intent = AdvertActivity.createIntent(this, advertisement);
		// Request code 6 matches the check in onActivityResult.
		startActivityForResult(intent, 6);
	}

	private void showDeleteConversationDialog() {
		// Confirming subscribes to ConversationDeleteEvent only now, then asks MessagesManager to
		// delete; onConversationDeleted finishes on success. Both buttons clear the field, so
		// onSaveInstanceState stops saving the flag.
		mDeleteConfirmDialog = showDialog(R.string.dialog_delete_conversation_title, R.string.dialog_button_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				MessagesManager.getInstance().subscribe(ConversationActivity.this, MessageEvent.ConversationDeleteEvent.class);
				MessagesManager.getInstance().deleteConversation(mConversation.getId());
				dialog.dismiss();
				mDeleteConfirmDialog = null;
			}
		}, R.string.action_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				mDeleteConfirmDialog = null;
			}
		}, true, R.style.AlertDialogCustom);
	}

	/**
	 * сравниваем первый эллемент в переданном респонсе и последний эллемент адаптера
	 * если они одинаковы, то новых сообщений нет
	 */
	private boolean isNewMessageCome(@NonNull MessagesResponse response) {
		boolean isNewMessageCome = true;
		ServerMessage lastMessage = getFirstMessage(response.getMessages());
		ServerMessage oldLastMessage = getLastMessage(mAdapter.getList());
		// The result stays true when either list is empty, so the first load into an empty adapter
		// counts as new.
		if (lastMessage != null && oldLastMessage != null &&
				lastMessage.getId() == oldLastMessage.getId()) {
			isNewMessageCome = false;
		}
		return isNewMessageCome;
	}

	@Nullable
	private ServerMessage getFirstMessage(@Nullable List<ServerMessage> list) {
		ServerMessage message = null;

		if (list != null && !list.isEmpty()) {
			message = list.get(0);
		}

		return message;
	}

	@Nullable
	private ServerMessage getLastMessage(@Nullable List<ServerMessage> list) {
		ServerMessage message = null;

		if (list != null) {
			// For an empty list the index is -1 and the result is null.
			int lastElementIndex = list.size() - 1;
			if (lastElementIndex >= 0 && lastElementIndex < list.size()) {
				message = list.get(lastElementIndex);
			}
		}

		return message;
	}

	/**
	 * является ли послений эллемент адаптера последним
	 */
	private boolean isLastElementVisible() {
		// findLastVisibleItemPosition returns -1 when nothing is laid out, so an empty adapter
		// with count 0 counts as visible.
		int last = mLayoutManager.findLastVisibleItemPosition();
		return last == mAdapter.getItemCount() - 1;
	}

	/**
	 * загрузить диалог via id. Метод вызывается если в интенте небыл обнаружен конкретный диалог,
	 * а только id. Например пользователь открыл ConversationActivity из пуша. Нужно подгрузить диалог
	 */
	private long loadConversationId() {
		Intent intent = getIntent();
		// -1 marks a missing id.
		long conversationId = getIntent().getLongExtra(CONVERSATION_ID_KEY, -1);
		if (conversationId == -1) {
			throw new IllegalStateException("You have to send conversation or it's ID");
		}

		startConversationLoading(conversationId);

		// If the intent carries an "id" string extra, it is reported through sendPushRead.
		String pushId = intent.getStringExtra("id");
		if (pushId != null) {
			MarketApiClient.getMarketInstance().sendPushRead(pushId);
		}

		return conversationId;
	}

	private void startConversationLoading(long conversationId) {
		// The response arrives later as MessagesLoadedEvent, where the bottom progress is hidden
		// again.
		MessagesManager.getInstance().requestMessages(conversationId, true);
		startLoader(Loadable.BOTTOM);
	}

	private void setUpConversation(@NonNull Conversation conversation) {
		// Reads mConversation rather than the argument, so the field must be set first. Each
		// caller passes that same object.
		MessagesManager.getInstance().clearNotifications(mConversation.getId());
		startConversationLoading(conversation.getId());

		View bottomBar = findViewById(R.id.layout_message_input_field_holder);
		mMessageDelegate.bind(bottomBar, this);
		mMessageDelegate.setOther(new SendMessageDelegate.Profile(conversation.getOther()));
		mMessageDelegate.setOffer(conversation.getOffer());

		// todo it's desturcive to loader, so if we have to start conversation with another conversation
		// todo we won't be able to load advert.
		if (conversation.getAdvertId() != -1) {
			LoaderManager loaderManager = getSupportLoaderManager();
			Bundle args = AdvertisementLoader.createBundle(conversation.getAdvertId(), Storage.LIVE, Storage.ARCHIVE);
			loaderManager.initLoader(L_ADVERT, args, this);
		} else {
			// Without an advert there is no header and no offer button, and the title becomes the
			// other user's name.
			setNonAdvertToolbar(conversation);
			mMessageDelegate.hideOfferButton();
		}
		invalidateOptionsMenu();
	}

	private void setNonAdvertToolbar(@NonNull Conversation conversation) {
		mAdapter.clearHeaders();

		// Shows a second toolbar and makes it the action bar in place of the one set up in
		// onCreate.
		Toolbar toolbar = (Toolbar) findViewById(R.id.layout_toolbar_user_only);
		toolbar.setVisibility(View.VISIBLE);

		ActionBar actionBar = super.initToolbar(toolbar);

		actionBar.setTitle(conversation.getOther().getName());
		actionBar.setDisplayHomeAsUpEnabled(true);
	}

	private void showParticipantDialog() {
		// The dialog's only button finishes with RESULT_CONVERSATION_DELETED.
		mNotParticipantDialog = showDialog(
				getString(R.string.error),
				getString(R.string.not_participant),
				getString(R.string.dialog_button_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						setResult(RESULT_CONVERSATION_DELETED);
						finish();
					}}, null, null);
	}

	@Subscribe
	public void onConversationDeleted (MessageEvent.ConversationDeleteEvent event) {
		// Only success is handled; after a failed delete the screen stays open.
		if(event.isSuccess()) {
			Toast.makeText(getBaseContext(), R.string.conversation_delete_toast_message, Toast.LENGTH_LONG).show();
			setResult(RESULT_CONVERSATION_DELETED);
			finish();
		}
	}
}
