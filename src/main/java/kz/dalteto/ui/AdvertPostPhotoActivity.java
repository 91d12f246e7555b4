/*
 * Lets the user build the photo list for an advert: photos come from the camera or the gallery,
 * each is handed to a retained PhotoStoreFragment for processing, and its onPhotoLoaded callback
 * appends the result to both the grid adapter and mPhotos, which are kept in step index by index.
 * The tags in mTagsSet count the store tasks still pending. The top progress loader runs while
 * that set is non-empty, and sending is refused until it empties. Tapping a photo removes it
 * behind an undo snackbar; in edit mode, a dismissal without undo deletes an already stored photo
 * through PhotoDeleteLoader, and a failed delete reinserts it. The camera path, photo list and
 * pending tags survive recreation through the saved-state bundle.
 */
package kz.dalteto.ui;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kz.albevo.sdk.api.models.Advertisement;
import kz.albevo.sdk.api.models.files.Photo;
import kz.albevo.sdk.network.Response;
import kz.albevo.sdk.network.exceptions.NoConnectionException;
import kz.albevo.sdk.util.Logger;
import kz.dalteto.R;
import kz.dalteto.analytics.Analytics;
import kz.dalteto.data.handler.FileStorageHandleable;
import kz.dalteto.data.loader.PhotoDeleteLoader;
import kz.dalteto.model.PhotoStoreResponse;
import kz.dalteto.model.PhotoUpload;
import kz.dalteto.model.exceptions.PhotoSizeException;
import kz.dalteto.ui.adapter.PhotoAttachAdapter;
import kz.dalteto.ui.callback.OnPhotoAttachListener;
import kz.dalteto.ui.fragment.PhotoStoreFragment;
import kz.dalteto.ui.widget.BaseItemDecoration;
import kz.dalteto.ui.widget.Loadable;
import kz.dalteto.util.FileUtils;

/**
 * View of advert post - photo page. In this view photos can be attached from gallery or created
 * by camera. Any number of photos can be posted
 */
public class AdvertPostPhotoActivity extends BaseActivity implements View.OnClickListener,
		OnPhotoAttachListener, FileStorageHandleable, PhotoStoreFragment.PhotoStoreCallback {

	private static final String TAG = Logger.makeLogTag(AdvertPostPhotoActivity.class.getSimpleName());

	/**
	 * Keys under which onSaveInstanceState stores the camera output path, the photo list and the
	 * pending store-task tags, read back in onRestoreInstanceState.
	 */
	private static final String PHOTO_LIST_KEY = "photo_list";
	private static final String CURRENT_PHOTO_PATH_KEY = "current_photo_path";
	private static final String TAGS_KEY = "tags_key";

	private static final String ADVERT_KEY = "advert";
	/**
	 * Advert id given to new PhotoUpload items when no advertisement was passed in, that is in
	 * create mode.
	 */
	private static final long DEFAULT_ADVERT_ID = -1;

	/**
	 * Fixed once at class load: true on API 18 and later, where the gallery is opened with
	 * EXTRA_ALLOW_MULTIPLE and the result is read from ClipData; otherwise a single pick is read
	 * from getData.
	 */
	private static final boolean IS_MULTIPLE_CHOOSE_MODE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;

	/**
	 * Request codes matched in onActivityResult; RC_PICK_PHOTO is also how createImageFile tells
	 * PhotoStoreFragment that a path came from the gallery rather than the camera.
	 */
	private static final int RC_TAKE_PHOTO = 1;
	private static final int RC_PICK_PHOTO = 2;

	private PhotoAttachAdapter mAttachAdapter;
	private RecyclerView mPhotoRecyclerView;
	private View mEmptyHintView;

	/**
	 * Tags of PhotoStoreFragments that were added but not yet finished; a non-empty set means a
	 * photo is still being processed.
	 */
	private Set<String> mTagsSet = new HashSet<>();
	/**
	 * Mirrors the adapter contents by index: every add and remove here has a matching adapter call
	 * at the same position, so a click position is valid for both.
	 */
	private List<Photo> mPhotos;
	private FragmentManager mFragmentManager;
	/**
	 * Null means a new advert is being created; non-null means its photos are being edited and
	 * removals may reach the server.
	 */
	@Nullable
	private Advertisement mAdvertisement;

	/**
	 * File the camera app writes into; kept in saved state because the activity can be recreated
	 * while the camera is in front.
	 */
	private String mCurrentPhotoPath;
	/**
	 * Limits the IO and out-of-memory snackbars to one per resume, so a batch of failing gallery
	 * photos shows a single message; cleared in onResume.
	 */
	private boolean mPhotoAttachFailureShown;
	private boolean mIsEditMode;

	/**
	 * Passing a null advertisement opens the screen in create mode.
	 */
	public static Intent createIntent(Context context, @Nullable Advertisement advertisement) {
		Intent intent = new Intent(context, AdvertPostPhotoActivity.class);
		intent.putExtra(ADVERT_KEY, advertisement);
		return intent;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mAdvertisement = getIntent().getParcelableExtra(ADVERT_KEY);
		// Edit mode follows only from whether the intent carried an advertisement.
		mIsEditMode = mAdvertisement != null;
		mFragmentManager = getSupportFragmentManager();
		ActionBar actionBar = initToolbar(R.id.layout_toolbar);

		if (mIsEditMode) {
			actionBar.setTitle(R.string.activity_advert_photo_title_edit);
		}

		actionBar.setDisplayHomeAsUpEnabled(true);

		Button sendPhotoButton = (Button) findViewById(R.id.activity_advert_post_photo_send_button);
		mPhotoRecyclerView = (RecyclerView) findViewById(R.id.activity_advert_post_photo_recycler_view);
		mEmptyHintView = findViewById(R.id.activity_advert_post_photo_hint);
		View cameraAttachButton = findViewById(R.id.activity_advert_post_photo_attach_camera);
		View galleryAttachButton = findViewById(R.id.activity_advert_post_photo_attach_gallery);

		cameraAttachButton.setOnClickListener(this);
		galleryAttachButton.setOnClickListener(this);
		sendPhotoButton.setOnClickListener(this);

		int columnSize = getResources().getInteger(R.integer.fragment_advert_photo_column_size);
		mPhotoRecyclerView.setLayoutManager(new GridLayoutManager(this, columnSize));
		mPhotoRecyclerView.addItemDecoration(new BaseItemDecoration(this));

		mAttachAdapter = new PhotoAttachAdapter();
		mPhotoRecyclerView.setAdapter(mAttachAdapter);
		mAttachAdapter.setItemClickListener(this);

		// Progress starts hidden; onRestoreInstanceState shows it again if store tasks are still
		// pending after recreation.
		stopLoader(Loadable.ANY);

		// Only on first creation is the temp storage cleared and the list seeded from the advert;
		// on recreation onRestoreInstanceState refills the adapter from the saved list instead.
		if (savedInstanceState == null) {
			FileUtils.clearTempStorage(this);

			if (mAdvertisement != null && mAdvertisement.hasPhotos()) {
				mPhotos = mAdvertisement.getPhotos();
			} else {
				mPhotos = new ArrayList<>();
			}

			// Adapter and mPhotos start with the same photos in the same order.
			mAttachAdapter.addAll(mPhotos);
			onAdapterChanged();
		}
	}

	@Override
	protected int getContentView() {
		return R.layout.activity_advert_post_photo;
	}

	@Override
	public int getTopId() {
		return R.id.layout_progress_bar;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(CURRENT_PHOTO_PATH_KEY, mCurrentPhotoPath);
		// Copied into an ArrayList because putParcelableArrayList takes only that type.
		outState.putParcelableArrayList(PHOTO_LIST_KEY, new ArrayList<>(mPhotos));

		// The tag set is stored as a String array, sized to the set, and rebuilt into a new
		// HashSet on restore.
		String[] array = new String[mTagsSet.size()];
		outState.putStringArray(TAGS_KEY, mTagsSet.toArray(array));
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mCurrentPhotoPath = savedInstanceState.getString(CURRENT_PHOTO_PATH_KEY);
		// When the bundle holds no list this is null and the adapter is left empty.
		mPhotos = savedInstanceState.getParcelableArrayList(PHOTO_LIST_KEY);

		String[] tagsArray = savedInstanceState.getStringArray(TAGS_KEY);

		if (tagsArray != null) {
			mTagsSet = new HashSet<>(Arrays.asList(tagsArray));
		} else {
			mTagsSet = new HashSet<>();
		}

		if (mPhotos != null) {
			mAttachAdapter.addAll(mPhotos);
			onAdapterChanged();
		}

		// Retained store fragments outlive recreation, so the progress indicator is shown again
		// while any of their tags remain.
		if (isPhotoStoreCurrentlyActive()) {
			startLoader(Loadable.TOP);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.activity_advert_post_photo_send_button:
				onSendPhotoClick();
				break;
			case R.id.activity_advert_post_photo_attach_gallery:
				startGalleryIntent();
				break;
			case R.id.activity_advert_post_photo_attach_camera:
				startCameraIntent();
				break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The camera has already written the image to mCurrentPhotoPath, which was passed as
		// EXTRA_OUTPUT before launch.
		if (requestCode == RC_TAKE_PHOTO && resultCode == RESULT_OK) {
			createImageFile(mCurrentPhotoPath, requestCode);
		} else if (requestCode == RC_PICK_PHOTO && resultCode == RESULT_OK && data != null) {
			if (IS_MULTIPLE_CHOOSE_MODE) {
				collectMultiplePhotos(data, requestCode);
			} else {
				collectSinglePhoto(data, requestCode);
			}
		}

		// A cancel stays silent; any code other than OK or CANCELED is logged and reported.
		if (resultCode != RESULT_OK && resultCode != RESULT_CANCELED) {
			Logger.e(TAG, "Activity result isn't OK. result code is: " + resultCode);
			showSnackbar(R.string.activity_advert_photo_error_activity_result);
		}
	}

	@Override
	public void handleException(Throwable e, int requestCode) {
		// Two-argument variant: IO errors and out-of-memory go to their own handlers, everything
		// else to the base class.
		if (e instanceof IOException) {
			handleIOException((IOException) e, requestCode);
		} else if (e instanceof OutOfMemoryError) {
			handleOutOfMemory((OutOfMemoryError) e, DEFAULT_LOADER_ID);
		} else {
			super.handleException(e, requestCode);
		}
	}

	@Override
	public void handleOutOfMemory(OutOfMemoryError e, int requestCode) {
		// Shares the once-per-resume flag with handleIOException and onOutOfMemory.
		if (!mPhotoAttachFailureShown) {
			showSnackbar(R.string.activity_advert_photo_error_out_of_memory);
			mPhotoAttachFailureShown = true;
		}
	}

	@Override
	public void handleIOException(IOException e, int requestCode) {
		if (!mPhotoAttachFailureShown) {
			showSnackbar(R.string.activity_advert_photo_error_io);
			mPhotoAttachFailureShown = true;
		}
	}

	/**
	 * Left empty; removal is driven by onPhotoClicked instead.
	 */
	@Override
	public void onItemClicked(RecyclerView.Adapter adapter, int position, Photo item, View clickedView) {
	}

	@Override
	public void onPhotoClicked(Photo photo, int position, View clickedView) {
		// Ignores positions past the end of mPhotos, for example position 3 when only 3 photos
		// exist.
		if (mPhotos.size() > position) {
			deletePhotoFromUI(photo, position, clickedView);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Analytics analytics = Analytics.getInstance();
		analytics.sendEvent("click_previous_page", "new_ad");
	}

	/**
	 * Create image file by path and request. Request needed to handle differently file path from
	 * camera intent and gallery intent
	 *
	 * @param path         path of image
	 * @param fromRequest request type
	 */

	private void createImageFile(String path, int fromRequest) {
		// The second argument is true only for paths resolved from a gallery pick.
		Bundle bundle = PhotoStoreFragment.createBundle(path, fromRequest == RC_PICK_PHOTO);
		startPhotoStoreTask(bundle);
	}

	/**
	 * Handle content uri from gallery intent
	 *
	 * @param uri uri from gallery intent
	 */

	private void createImageFile(@NonNull Uri uri) {
		Bundle bundle = PhotoStoreFragment.createBundle(uri);
		startPhotoStoreTask(bundle);
	}

	/**
	 * Append photo to {@link PhotoAttachAdapter}
	 *
	 * @param path path of image
	 */

	@MainThread
	private void addPhoto(@NonNull String path) {
		// Not yet uploaded photo gets a negative temporary id
		Photo photo = new PhotoUpload(
				mAdvertisement != null ? mAdvertisement.getId() : DEFAULT_ADVERT_ID,
				(mAttachAdapter.getItemCount() + 1) * -1,
				path,
				0,
				0
		);

		// The id above uses the count before this add: with 2 items already shown the new photo
		// gets id -3, and after the add index 2 is scrolled to.
		mAttachAdapter.add(photo);

		if (mAttachAdapter.getItemCount() > 0) {
			int scrollPosition = mAttachAdapter.getItemCount() - 1;
			mPhotoRecyclerView.smoothScrollToPosition(scrollPosition);
		}

		// Added to mPhotos after the adapter so both hold the same order.
		mPhotos.add(photo);
		onAdapterChanged();
	}

	/**
	 * Be sure to change {@link #mEmptyHintView} and {@link #mPhotoRecyclerView} visibility after
	 * {@link #mAttachAdapter} changed
	 */

	@UiThread
	private void onAdapterChanged() {
		// The hint and the grid swap visibility, so exactly one of them is visible after each
		// change.
		if (mAttachAdapter.getItemCount() == 0) {
			mEmptyHintView.setVisibility(View.VISIBLE);
			mPhotoRecyclerView.setVisibility(View.INVISIBLE);
		} else {
			mEmptyHintView.setVisibility(View.INVISIBLE);
			mPhotoRecyclerView.setVisibility(View.VISIBLE);
		}
	}

	private void onSendPhotoClick() {
		// Sending is refused while any store task is pending, so the next screen never gets a list
		// missing a photo still being processed.
		if (isPhotoStoreCurrentlyActive()) {
			showSnackbar(R.string.activity_advert_photo_wait_please);
		} else {
			// Passes a copy of the list under the key photo, and the advertisement under advert
			// only in edit mode.
			ArrayList<Photo> photos = new ArrayList<>(mPhotos);

			Bundle args = new Bundle();
			args.putParcelableArrayList("photo", photos);

			if (mAdvertisement != null) {
				args.putParcelable("advert", mAdvertisement);
			}

			Intent intent = AdvertPostParamActivity.createIntent(getApplicationContext(), args);
			startActivity(intent);
		}
	}

	/**
	 * Start intent if browse image from camera
	 */

	private void startCameraIntent() {
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// When no app can take pictures, the tap only logs an error.
		if (takePictureIntent.resolveActivity(getPackageManager()) == null) {
			Logger.e(TAG, "takePictureIntent cannot resolve activity");
		} else {
			try {
				// The advert id becomes part of the temp file name; in create mode an empty string
				// is passed.
				String s = mAdvertisement != null ? mAdvertisement.getId() + "" : "";
				File photoFile = FileUtils.createTempImageFile(getApplicationContext(), s);
				// Saved before launch because onActivityResult reads this path back to process the
				// photo.
				mCurrentPhotoPath = photoFile.getAbsolutePath();
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
				startActivityForResult(takePictureIntent, RC_TAKE_PHOTO);
			} catch (IOException | NullPointerException e) {
				Logger.e(TAG, e.getLocalizedMessage(), e);
				handleException(e);
			}
		}
	}

	/**
	 * If device is running on API Level >= 18 there will multiple pictures choose, otherwise
	 * only single photo picking is allowed
	 */

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private void startGalleryIntent() {
		try {
			// Multi-select goes through a chooser with ACTION_GET_CONTENT; older devices use
			// ACTION_PICK on external images.
			if (IS_MULTIPLE_CHOOSE_MODE) {
				Intent intent = new Intent();
				intent.setType("image/*");
				intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
				intent.setAction(Intent.ACTION_GET_CONTENT);

				String title = getString(R.string.activity_advert_photo_select_pictures);
				startActivityForResult(Intent.createChooser(intent, title), RC_PICK_PHOTO);
			} else {
				Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(intent, RC_PICK_PHOTO);
			}
		} catch (ActivityNotFoundException e) {
			showSnackbar(getRootView(), R.string.gallery_unavailable_error);
			Logger.e(TAG, e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Collects photo from single photo intent
	 *
	 * @param data data to receive uri
	 * @param fromRequest request code
	 */

	private void collectSinglePhoto(Intent data, int fromRequest) {
		// A pick without a data URI means the picking app returned nothing usable.
		if (data.getData() != null) {
			Uri uri = data.getData();

			if (!collectPhoto(uri, fromRequest)) {
				showSnackbar(R.string.activity_advert_photo_error_single_path);
			}
		} else {
			showSnackbar(R.string.activity_advert_photo_error_photo_app);
		}
	}

	/**
	 * Collects photos from multiple photo intent
	 *
	 * @param data data to receive uri
	 * @param fromRequest request code
	 */

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void collectMultiplePhotos(Intent data, int fromRequest) {
		// ClipData is set when several images are picked; some apps return a single choice only in
		// getData, handled by the fallback branch.
		ClipData clipData = data.getClipData();

		if (clipData != null) {
			for (int i = 0; i < clipData.getItemCount(); i++) {
				Uri uri = clipData.getItemAt(i).getUri();

				// Each failing URI shows its own snackbar, and the loop goes on with the remaining
				// ones.
				if (!collectPhoto(uri, fromRequest)) {
					showSnackbar(R.string.activity_advert_photo_error_multiple_photo_path);
				}
			}
		} else if (data.getData() != null) {
			collectSinglePhoto(data, fromRequest);
		} else {
			showSnackbar(R.string.activity_advert_photo_error_photo_app);
		}
	}

	/**
	 * Create image from {@code uri}
	 *
	 * @param uri uri of image from file
	 * @param request request code
	 * @return true on success
	 */

	private boolean collectPhoto(Uri uri, int request) {
		// Content URIs are passed to the store fragment as they are; other URIs are resolved to a
		// file path first, and an unresolvable one returns false.
		if (FileUtils.isContentType(uri)) {
			createImageFile(uri);
		} else {
			String imageFilePath = FileUtils.getPath(getApplicationContext(), uri);

			if (imageFilePath == null) {
				return false;
			}

			createImageFile(imageFilePath, request);
		}

		return true;
	}

	/**
	 * Contract of deleting photo from UI and server:<br/>
	 * 1. photo gets deleted from UI and starts snackbar waiting action<br/>
	 * 2.1 If action was performed (e.g. user pressed additional button "cancel") then photo gets
	 * added to place
	 * 2.2 If action wasn't performed (e.g. timeout or swipe) then photo gets deleted from server
	 * if it's in editing mode
	 *
	 * @param photo deleting photo
	 * @param position position of the photo in the list
	 * @param clickedView view the snackbar is shown for
	 */

	private void deletePhotoFromUI(Photo photo, int position, View clickedView) {
		// Removed from adapter and list at the same index before the snackbar, so undo can
		// reinsert at that position.
		mAttachAdapter.remove(position);
		mPhotos.remove(position);

		showSnackbar(clickedView,
				getString(R.string.activity_advert_photo_removed),
				Snackbar.LENGTH_LONG,
				getString(R.string.activity_advert_photo_cancel),
				new android.view.View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Undo puts the photo back at its former index in both collections.
						mAttachAdapter.add(position, photo);
						mPhotos.add(position, photo);
						onAdapterChanged();
					}
				},
				new Snackbar.Callback() {
					@Override
					public void onDismissed(Snackbar snackbar, int event) {
						// Server deletion runs only when the snackbar closes by timeout or swipe
						// rather than its action, in edit mode, and only for photos that are not
						// PhotoUpload, that is ones already stored on the server.
						if (event != Snackbar.Callback.DISMISS_EVENT_ACTION
								&& mIsEditMode && !(photo instanceof PhotoUpload)) {
							deletePhotoFromServer(photo, position, clickedView);
						}
					}
				}
		);

		onAdapterChanged();
	}

	/**
	 * Delete photo from server by call {@link #deletePhotoFromUI(Photo, int, View)} before it
	 *
	 * @param photo deleting photo
	 * @param position position of the photo in the list
	 * @param clickedView view the snackbar is shown for
	 */

	private void deletePhotoFromServer(@NonNull Photo photo, int position, View clickedView) {
		// Callers reach this only in edit mode, where the advertisement is non-null.
		if (mAdvertisement == null) {
			throw new IllegalStateException(
					"You're trying to delete photo from server, from null advertisement"
			);
		}

		Bundle args = PhotoDeleteLoader.createBundle(
				mAdvertisement.getStorageId(),
				mAdvertisement.getId(),
				photo.getId()
		);

		// Restart so a retry doesn't get the cached result of an earlier attempt
		getSupportLoaderManager().restartLoader((int) photo.getId(), args,
				new PhotoDeleteCallback(photo, position, clickedView));
	}

	/**
	 * Start retained fragment for photo store task
	 *
	 * @param args arguments for fragment
	 */

	private void startPhotoStoreTask(Bundle args) {
		// The fragment's toString is used both as its fragment tag and as its entry in mTagsSet,
		// so finishPhotoStoreTask removes the same string.
		PhotoStoreFragment storeFragment = PhotoStoreFragment.newInstance(args);
		mTagsSet.add(storeFragment.toString());
		mFragmentManager.beginTransaction()
				.add(storeFragment, storeFragment.toString())
				.commitAllowingStateLoss();

		// One progress indicator covers all concurrent store tasks.
		if (!isLoaderLoading(Loadable.TOP)) {
			startLoader(Loadable.TOP);
		}
	}

	/**
	 * Remove fragment from {@link FragmentManager}, safely be sure to call this method after
	 * {@link PhotoStoreFragment.PhotoStoreCallback#handleException(Throwable)}
	 * or {@link PhotoStoreFragment.PhotoStoreCallback#onPhotoLoaded(PhotoStoreResponse, Fragment)}
	 *
	 * @param fragment fragment to remove from {@link FragmentManager}
	 */

	private void finishPhotoStoreTask(Fragment fragment) {
		// Commits only while the activity and its fragment manager are alive; otherwise the tag
		// stays in mTagsSet.
		if (!isFinishing() && !mFragmentManager.isDestroyed()) {
			mFragmentManager.beginTransaction()
					.remove(fragment)
					.commitAllowingStateLoss();

			mTagsSet.remove(fragment.toString());

			// The last finished task hides the progress indicator.
			if (mTagsSet.isEmpty()) {
				stopLoader(Loadable.ANY);
			}
		} else {
			Logger.e(TAG, "Tried to remove fragment stack on destroyed state");
		}
	}

	/**
	 * @return true if any photo store task is tracked in {@link #mTagsSet}
	 */

	private boolean isPhotoStoreCurrentlyActive() {
		return !mTagsSet.isEmpty();
	}

	@UiThread
	private void onOutOfMemory() {
		if (!mPhotoAttachFailureShown) {
			showSnackbar(R.string.activity_advert_photo_error_out_of_memory);
			mPhotoAttachFailureShown = true;
		}
	}

	@UiThread
	private void onNullPointerException() {
		// Shows the same message as a gallery URI that could not be resolved to a path.
		showSnackbar(R.string.activity_advert_photo_error_single_path);
	}

	@UiThread
	private void onIllegalFormatSize(PhotoSizeException e) {
		// Each size error code maps to its own message; a code not listed here shows nothing.
		switch (e.getErrorCode()) {
			case PhotoSizeException.SMALL_WIDTH:
				showSnackbar(R.string.activity_advert_photo_error_width_too_small);
				break;

			case PhotoSizeException.LARGE_WIDTH:
				showSnackbar(R.string.activity_advert_photo_error_width_too_large);
				break;

			case PhotoSizeException.SMALL_HEIGHT:
				showSnackbar(R.string.activity_advert_photo_error_height_too_small);
				break;

			case PhotoSizeException.LARGE_HEIGHT:
				showSnackbar(R.string.activity_advert_photo_error_height_too_large);
				break;

			case PhotoSizeException.LARGE_FILE_SIZE:
				showSnackbar(R.string.activity_advert_photo_error_file_size_too_large);
				break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each resume allows one new IO or out-of-memory message.
		mPhotoAttachFailureShown = false;
	}

	@Override
	public void onPhotoLoaded(PhotoStoreResponse result, Fragment fragment) {
		// Success adds the stored file as a new photo, failure reports the throwable; in both
		// cases the fragment is then finished and its tag released.
		if (result.isSuccess()) {
			addPhoto(result.getFilePath());
		} else {
			handleException(result.getThrowable());
		}

		finishPhotoStoreTask(fragment);
	}

	@Override
	public void onCreateThumbnail(@NonNull PhotoUpload photoUpload, final int position) {
		// Decodes the image on a new thread, scaled to the grid cell size from dimensions, then
		// hands the bitmap to the adapter on the UI thread for the given position.
		Resources resources = getResources();

		int width = resources.getDimensionPixelSize(R.dimen.fragment_advert_photo_attach_width);
		int height = resources.getDimensionPixelSize(R.dimen.fragment_advert_photo_attach_height);

		final String thumbnailPath = photoUpload.getPath();

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final Bitmap scaledBitmap = FileUtils.scaleBitmap(thumbnailPath, width, height);

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Skips the adapter update when the activity is closing by the time
							// decoding ends.
							if (!isFinishing()) {
								mAttachAdapter.appendThumbnailPhoto(thumbnailPath, scaledBitmap, position);
							}
						}
					});
				} catch (final OutOfMemoryError e) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							handleException(e);
						}
					});
				}
			}
		}).start();
	}

	@Override
	public void handleException(Throwable exception) {
		// One-argument variant used by store results and thumbnails: out-of-memory, photo size and
		// null-pointer cases get their own messages, the rest go to the base class.
		if (exception instanceof OutOfMemoryError) {
			onOutOfMemory();
		} else if (exception instanceof PhotoSizeException) {
			onIllegalFormatSize((PhotoSizeException) exception);
		} else if (exception instanceof NullPointerException) {
			onNullPointerException();
		} else {
			super.handleException(exception);
		}
	}

	/**
	 * Keeps the photo, its former position and the clicked view so a failed delete can restore the
	 * photo and offer a retry.
	 */
	private class PhotoDeleteCallback implements LoaderManager.LoaderCallbacks<Response<Advertisement>> {

		private Photo mPhoto;
		private int mPosition;
		private View mClickedView;

		public PhotoDeleteCallback(Photo photo, int position, View clickedView) {
			mPhoto = photo;
			mPosition = position;
			mClickedView = clickedView;
		}

		@Override
		public Loader<Response<Advertisement>> onCreateLoader(int id, Bundle args) {
			return new PhotoDeleteLoader(getApplicationContext(), args);
		}

		@Override
		public void onLoadFinished(Loader<Response<Advertisement>> loader,
				Response<Advertisement> data) {
			// On success nothing changes, as the photo is already gone from the UI; on failure it
			// is reinserted at its old position.
			if (!data.isSuccess()) {
				mAttachAdapter.add(mPosition, mPhoto);
				mPhotos.add(mPosition, mPhoto);

				onAdapterChanged();

				int errorMessageId = R.string.activity_advert_photo_error_delete_failed;

				// A missing connection gets its own message; any other failure shows the generic
				// delete error.
				if (data.exception instanceof NoConnectionException) {
					errorMessageId = R.string.activity_advert_photo_error_no_internet_connection;
				}

				showSnackbar(getRootView(),
						getString(errorMessageId),
						Snackbar.LENGTH_LONG,
						getString(R.string.activity_advert_photo_retry),
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Retry repeats the UI removal and its snackbar, so a later
								// dismissal starts the server delete again.
								deletePhotoFromUI(mPhoto, mPosition, mClickedView);
							}
						}
				);
			}
		}

		/**
		 * Nothing is held from the loader's data, so there is nothing to release.
		 */
		@Override
		public void onLoaderReset(Loader<Response<Advertisement>> loader) {

		}
	}
}
