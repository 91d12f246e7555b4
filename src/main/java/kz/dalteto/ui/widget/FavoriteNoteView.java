/*
 * Shows and edits the user's note on a favourite advert, using an inflated layout with add, remove
 * and save buttons, a text field and a date line. setAdvert must be called first, since most paths
 * read the advert and throw without it. updateView hides the whole view for non-favourites and
 * otherwise sets colours and buttons from the field's focus, its enabled state and the stored
 * note. A note is saved by the save button, by the keyboard's done action, or after a one-second
 * pause in typing. Each save writes the note into the advert and reports it through OnNoteUpdate.
 */
package kz.dalteto.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import kz.albevo.sdk.api.models.Advertisement;
import kz.albevo.sdk.util.Utils;
import kz.dalteto.R;
import kz.dalteto.util.AppUtils;

/**
 * ViewGroup layout to control Favorite note of an advert
 */
public class FavoriteNoteView extends RelativeLayout implements View.OnClickListener, View.OnFocusChangeListener, TextView.OnEditorActionListener, TextWatcher {

    /**
     * One second, in milliseconds, of typing inactivity before an edit is saved automatically.
     */
    private static final long TEXT_EDIT_THRESHOLD = TimeUnit.SECONDS.toMillis(1);

    private ImageButton mAddNoteButton;
    private ImageButton mRemoveNoteButton;
    private ImageButton mSaveNoteButton;
    private EditText mNoteEditText;
    private TextView mDateTextView;
    @Nullable
    private OnNoteUpdate mOnNoteUpdate;
    @Nullable
    private Advertisement mAdvertisement;

    // timer to delay text update
    @Nullable
    private Timer mTextWatcherTimer;

    public FavoriteNoteView (Context context) {
        super(context);
        initView();
    }

    public FavoriteNoteView (Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public FavoriteNoteView (Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_favorite_note_add:
                onEditNoteClick();
                break;
            case R.id.layout_favorite_note_remove:
                onRemoveNoteClick();
                break;
            case R.id.layout_favorite_note_save:
                onSaveNoteClick();
                break;
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // The enabled state changes before updateView runs, so it reads the new state. Losing
        // focus disables the field.
        mNoteEditText.setEnabled(hasFocus);
        updateView();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            onSaveNoteClick();
            handled = true;
        }
        return handled;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // do nothing
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Each keystroke cancels the pending save, so only the timer started by the last edit in a
        // burst survives.
        if (mTextWatcherTimer != null) {
            mTextWatcherTimer.cancel();
        }
    }

    @Override
    public void afterTextChanged(final Editable s) {
        // Empty text and text equal to the stored note start no save, so clearing the field never
        // saves automatically.
        if (s.length() != 0 && !s.toString().equals(getAdvertisement().getNote())) {
            final Timer timer = new Timer();
            mTextWatcherTimer = timer;
            mTextWatcherTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // Cancelling inside the task ends the timer's background thread after this
                        // single run.
                        timer.cancel();
                        ((Activity) getContext()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                saveFavoriteNote(s.toString());
                            }
                        });
                    }
                },
                TEXT_EDIT_THRESHOLD);
        }
    }

    public void setOnNoteUpdateListener(@Nullable OnNoteUpdate onNoteUpdate) {
        mOnNoteUpdate = onNoteUpdate;
    }

    /**
     * set advert to the layout
     * @param advertisement
     */
    public void setAdvert(@NonNull Advertisement advertisement) {
        // The first advert is stored. Later ones are merged into it with setFavoriteItem, and the
        // view redraws only when the advert is no longer a favourite or has no note; otherwise the
        // field's text is left as it is.
        if (mAdvertisement == null) {
            mAdvertisement = advertisement;
            // note is editable only while it is empty
            mNoteEditText.setEnabled(TextUtils.isEmpty(mAdvertisement.getNote()));
            updateView();
        } else {
            mAdvertisement.setFavoriteItem(advertisement);
            if (!mAdvertisement.isFavorite() || TextUtils.isEmpty(mAdvertisement.getNote())) {
                updateView();
            }
        }
    }

    /**
     * set add favorite time
     * @param favoriteDate
     */
    public void setFavoriteUpdateDate(@NonNull Date favoriteDate) {
        final Advertisement advertisement = getAdvertisement();
        if (advertisement.getNote() == null) {
            // updateView calls this last, so this null check decides the date line's final
            // visibility and overrides the one updateView set.
            mDateTextView.setVisibility(GONE);
        } else {
            mDateTextView.setVisibility(VISIBLE);
        }
        advertisement.setFavoriteAddedDate(favoriteDate.getTime());
        // Formatted with a Russian locale, so month names appear in Russian.
        mDateTextView.setText(Utils.formatDate(favoriteDate, "d MMMM yyyy HH:mm", AppUtils.LOCALE_RUSSIA));
    }

    private void initView() {
        inflate(getContext(), R.layout.layout_favorite_note, this);

        mAddNoteButton = (ImageButton) findViewById(R.id.layout_favorite_note_add);
        mRemoveNoteButton = (ImageButton) findViewById(R.id.layout_favorite_note_remove);
        mSaveNoteButton = (ImageButton) findViewById(R.id.layout_favorite_note_save);
        mNoteEditText = (EditText) findViewById(R.id.layout_favorite_note_edit);
        mDateTextView = (TextView)findViewById(R.id.layout_favorite_note_date);

        mNoteEditText.setOnFocusChangeListener(this);
        mAddNoteButton.setOnClickListener(this);
        mRemoveNoteButton.setOnClickListener(this);
        mSaveNoteButton.setOnClickListener(this);
        mNoteEditText.setOnEditorActionListener(this);
        mNoteEditText.addTextChangedListener(this);
    }

    private void updateView() {
        if (!getAdvertisement().isFavorite()) {
            setVisibility(GONE);
        } else {
            setVisibility(VISIBLE);
            Advertisement advertisement = getAdvertisement();

            // A focused field counts as having a note, so the note colours and buttons show while
            // the user types a first note.
            boolean hasNote = mNoteEditText.hasFocus() || !TextUtils.isEmpty(getAdvertisement().getNote());
            boolean isEdit = mNoteEditText.isEnabled();
            int advertBackgroundColor = hasNote ? R.color.layout_item_advert_note : R.color.app_grey_100;
            @ColorRes int color = hasNote ? R.color.app_black : R.color.app_grey_500;
            @ColorInt int colorInt = ContextCompat.getColor(getContext(), color);

            setBackgroundColor(ContextCompat.getColor(getContext(), advertBackgroundColor));
            DrawableCompat.setTint(mAddNoteButton.getDrawable(), colorInt);
            // Remove shows for a saved note in read mode, and save shows only while editing.
            // INVISIBLE keeps their space in the layout.
            mRemoveNoteButton.setVisibility(hasNote && !isEdit ? VISIBLE : INVISIBLE);
            mSaveNoteButton.setVisibility(hasNote && isEdit ? VISIBLE : INVISIBLE);
            mDateTextView.setVisibility(hasNote ? VISIBLE : GONE);
            // The watcher is detached while the stored note is written back, so this programmatic
            // change starts no auto-save.
            mNoteEditText.removeTextChangedListener(this);
            mNoteEditText.setText(advertisement.getNote());
            mNoteEditText.addTextChangedListener(this);
            setFavoriteUpdateDate(new Date(advertisement.getFavoriteAddedDate()));
        }
    }

    private void onEditNoteClick() {
        mNoteEditText.setEnabled(true);
        mNoteEditText.requestFocus();
        // move cursor to the end of text in a posted runnable
        mNoteEditText.post(new Runnable() {
            @Override
            public void run() {
                mNoteEditText.setSelection(mNoteEditText.getText().length() );
            }
        });
        updateView();
    }

    private void onRemoveNoteClick() {
        final Advertisement advertisement = getAdvertisement();
        // The note is cleared directly and again through saveFavoriteNote, which also passes null
        // to the listener.
        advertisement.setNote(null);
        saveFavoriteNote(null);
        // Re-enables the empty field so a new note can be typed, then drops focus so updateView
        // shows the grey no-note state.
        mNoteEditText.setEnabled(true);
        mNoteEditText.clearFocus();
        updateView();
    }

    private void onSaveNoteClick() {
        saveFavoriteNote(mNoteEditText.getText().toString());
        AppUtils.hideKeyboard(mNoteEditText);
        // Clearing focus fires onFocusChange when the field was focused, and that refreshes the
        // view in read mode.
        mNoteEditText.setEnabled(false);
        mNoteEditText.clearFocus();
    }

    @NonNull
    private Advertisement getAdvertisement() {
        if (mAdvertisement == null) {
            // Thrown when a note action or a view refresh happens before setAdvert.
            throw new NullPointerException("You should set advertisement");
        }
        return mAdvertisement;
    }

    /*
    * notify owner about changes
    */
    private void saveFavoriteNote(@Nullable String note) {
        Advertisement advertisement = getAdvertisement();
        // The advert is updated before the listener is told, so the listener also finds the new
        // note on the advert.
        advertisement.setNote(note);
        if (mOnNoteUpdate != null) {
            mOnNoteUpdate.onNoteUpdate(note);
        }
    }

    public interface OnNoteUpdate {
        void onNoteUpdate(@Nullable String updatedNote);
    }
}
