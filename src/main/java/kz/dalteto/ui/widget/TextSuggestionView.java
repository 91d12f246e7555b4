/*
 * Implements a search bar card that switches between an idle bar (logo, menu, search and
 * unread-counter icons) and a search-input mode (back and clear icons, hint, suggestion dropdown)
 * around a MarketAutoCompleteView. Clicks, focus changes, key presses and text edits all end in
 * setState and changes to the text field. The typed text is kept in mSearchText so it can move out
 * of and back into the field as focus leaves and returns, and can be saved to and restored from a
 * Bundle. A host TextSuggestionListener receives chosen suggestions, drawer requests and shadow
 * toggles, and each call to it is skipped while it is null.
 */
package kz.dalteto.ui.widget;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import kz.dalteto.R;
import kz.dalteto.analytics.Analytics;
import kz.dalteto.model.Suggestion;
import kz.dalteto.ui.adapter.SuggestionAdapter;
import kz.dalteto.util.AppUtils;

public class TextSuggestionView extends CardView implements View.OnClickListener,
        AdapterView.OnItemClickListener, TextWatcher, MarketAutoCompleteView.Listener,
        SuggestionAdapter.SuggestionItemClickListener {

    /**
     * These name the setState argument: SHOW_SUGGESTION_VIEW (false) selects input mode and
     * SHOW_BACKSTAGE (true) selects the idle bar.
     */
    protected final static boolean SHOW_SUGGESTION_VIEW = false;
    protected final static boolean SHOW_BACKSTAGE = true;
    /**
     * Bundle key under which onSaveState stores the field's text.
     */
    private static final String SEARCH_TEXT = "search_text";
    protected TextSuggestionListener mListener;
    protected MarketAutoCompleteView mSuggestionText;
    protected ImageView mLogo;
    protected ImageView mMenu;
    protected ImageView mBack;
    protected ImageView mClear;
    protected ImageView mSearch;
    protected TextView mUnreadCounter;
    protected View mBottomLine;
    protected SuggestionAdapter mAdapter;
    /**
     * Text kept outside the field: captured on clicks, key presses and focus loss, and written
     * back into the field on refocus or restore.
     */
    protected String mSearchText;

    public TextSuggestionView(Context context) {
        super(context);
        // init must run before bindListeners, which uses the views and adapter that init creates.
        init();
        bindListeners();
    }

    public TextSuggestionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        bindListeners();
    }

    public TextSuggestionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
        bindListeners();
    }

    @Override
    public void onClick(View v) {
        // Snapshot taken before the switch so the menu and default branches test the text as it
        // was at the moment of the click.
        mSearchText = mSuggestionText.getText().toString();
        switch (v.getId()) {
            // mClear is hidden at the end because setState(true) leaves it visible whenever
            // mSearchText is non-empty.
            case R.id.layout_text_suggestion_back:
                mSuggestionText.setText("");
                if (mListener != null) {
                    mListener.actionToShadow(false);
                }
                setState(!SHOW_SUGGESTION_VIEW);
                mSuggestionText.clearFocus();
                mClear.setVisibility(INVISIBLE);
                break;
            case R.id.layout_text_suggestion_clear:
                mSuggestionText.setText("");
                break;
            case R.id.layout_text_suggestion_menu:
                // The drawer opens only when the field was empty at click time.
                if (AppUtils.isEmpty(mSearchText)) {
                    if (mListener != null) {
                        mListener.actionToDrawer();
                    }
                }
                break;
            case R.id.layout_text_suggestion_search:
                mSuggestionText.requestFocus();
                Analytics.getInstance().sendEvent("tap2search",
                        "search");
                break;
            default:
                // Reached only by views other than the four bound in bindListeners; with an empty
                // field it re-applies the mode shown by the logo, so a visible logo gives
                // setState(true).
                if (AppUtils.isEmpty(mSearchText)) {
                    setState(mLogo.getVisibility() == VISIBLE);
                }
                break;

        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // With no listener set, the click changes nothing, not even the field.
        if (mListener != null) {
            final Suggestion item = (Suggestion) parent.getAdapter().getItem(position);
            mListener.onSuggestionItemClicked(item);
            // Both the stored text and the field are emptied so the next focus does not bring the
            // chosen query back.
            mSearchText = "";
            mSuggestionText.setText("");
            mSuggestionText.clearFocus();
        }
    }

    @Override
    public void onSuggestionArrowClicked(@NonNull Suggestion suggestion) {
        // The cursor goes to the end of the query, so "phone" gives selection 5; afterTextChanged
        // then switches the icons to input mode.
        mSuggestionText.setText(suggestion.getQuery());
        mSuggestionText.setSelection(suggestion.getQuery().length());
    }

    @Override
    public void onHideKeyboard() {
        onKeyboardClosed();
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Delegates to the protected afTerTextChanged, which subclasses may override; the other
        // two TextWatcher callbacks do nothing.
        afTerTextChanged(s);
    }

    public void onSaveState(Bundle saveState) {
        String text = mSuggestionText.getText().toString();
        // Empty text is not stored, so onRestoreState then finds no key and leaves the bar
        // untouched.
        if (!AppUtils.isEmpty(text)) {
            saveState.putString(SEARCH_TEXT, text);
        }
    }

    public void onRestoreState(@NonNull Bundle savedInstanceState) {
        // When the key is present, non-empty text opens input mode and empty text the idle bar;
        // the cursor is then placed after the restored text.
        if (savedInstanceState.containsKey(SEARCH_TEXT)) {
            mSearchText = savedInstanceState.getString(SEARCH_TEXT);
            if (AppUtils.isEmpty(mSearchText)) {
                setState(SHOW_BACKSTAGE);
            } else {
                setState(SHOW_SUGGESTION_VIEW);
            }
            mSuggestionText.setText(mSearchText);
            mSuggestionText.setSelection(mSearchText.length());
        }
    }

    public void onBackPressed() {
        onClick(mBack);
    }

    public void onKeyboardClosed() {
        // mClear is hidden at the end because setState(SHOW_BACKSTAGE) shows it whenever
        // mSearchText is non-empty.
        mSearchText = mSuggestionText.getText().toString();
        mSuggestionText.setText("");
        setState(SHOW_BACKSTAGE);
        mSuggestionText.clearFocus();
        mClear.setVisibility(INVISIBLE);
    }

    public void setListener(TextSuggestionListener listener) {
        mListener = listener;
    }

    protected void afTerTextChanged(Editable s) {
        // Empty text hides only the clear icon and divider; any text switches the icons to input
        // mode.
        if (AppUtils.isEmpty(s.toString())) {
            mBottomLine.setVisibility(INVISIBLE);
            mClear.setVisibility(INVISIBLE);
        } else {
            mLogo.setVisibility(INVISIBLE);
            mClear.setVisibility(VISIBLE);
            mMenu.setVisibility(INVISIBLE);
            mBack.setVisibility(VISIBLE);
            mBottomLine.setVisibility(VISIBLE);
        }
    }

    protected void init() {
        Context context = getContext();
        // getLayout runs inside the constructor, so an override must not depend on subclass
        // fields, which are not yet assigned.
        inflate(context, getLayout(), this);
        mSuggestionText = (MarketAutoCompleteView) findViewById(R.id.layout_text_suggestion_text);
        mLogo = (ImageView) findViewById(R.id.layout_text_suggestion_logo);
        mMenu = (ImageView) findViewById(R.id.layout_text_suggestion_menu);
        mBack = (ImageView) findViewById(R.id.layout_text_suggestion_back);
        mClear = (ImageView) findViewById(R.id.layout_text_suggestion_clear);
        mSearch = (ImageView) findViewById(R.id.layout_text_suggestion_search);
        mUnreadCounter = (TextView) findViewById(R.id.layout_text_suggestion_unread_counter);
        mBottomLine = findViewById(R.id.layout_text_suggestion_div);
        mAdapter = new SuggestionAdapter(context, R.layout.layout_text_search_line);
        mSuggestionText.setAdapter(mAdapter);
        mSuggestionText.setListener(this);
        mSuggestionText.setOnItemClickListener(this);
        mSuggestionText.addTextChangedListener(this);
        // Focus and key events go to the protected onFocusChanged and onKeyListener, which
        // subclasses can override.
        mSuggestionText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                TextSuggestionView.this.onFocusChanged(v, hasFocus);
            }
        });
        mSuggestionText.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                return TextSuggestionView.this.onKeyListener(view, keyCode, event);
            }
        });
    }

    protected void bindListeners() {
        mMenu.setOnClickListener(this);
        mBack.setOnClickListener(this);
        mClear.setOnClickListener(this);
        mSearch.setOnClickListener(this);
        mAdapter.setSuggestionItemClickListener(this);
    }

    /**
     * The text watcher and item-click handler set in init stay attached.
     */
    public void unbindListeners() {
        mMenu.setOnClickListener(null);
        mBack.setOnClickListener(null);
        mClear.setOnClickListener(null);
        mSearch.setOnClickListener(null);
        mAdapter.setSuggestionItemClickListener(null);
        mSuggestionText.setOnFocusChangeListener(null);
        mSuggestionText.setOnKeyListener(null);
    }

    // status == true shows the idle bar (logo, menu, search); false shows the search input mode
    protected void setState(boolean status) {
        mLogo.setVisibility(status ? VISIBLE : INVISIBLE);
        if (mListener != null) {
            // The host's shadow is on in input mode and off on the idle bar.
            mListener.actionToShadow(!status);
        }
        mSuggestionText.setHint(status ? "" : getContext().getString(R.string.layout_search_text));
        mMenu.setVisibility(status ? VISIBLE : INVISIBLE);
        mBack.setVisibility(status ? INVISIBLE : VISIBLE);
        mSearch.setVisibility(status ? VISIBLE : INVISIBLE);
        // The counter shows only on the idle bar and only when it holds text, so a zero count
        // stays hidden.
        mUnreadCounter.setVisibility(status && !AppUtils.isEmpty(mUnreadCounter.getText().toString()) ? VISIBLE : INVISIBLE);
        // The clear icon is hidden only on the idle bar with no stored text; in input mode it is
        // always shown.
        if (AppUtils.isEmpty(mSearchText) && status) {
            mClear.setVisibility(INVISIBLE);
        } else {
            mClear.setVisibility(VISIBLE);
        }
    }

    protected void onFocusChanged(View v, boolean hasFocus) {
        // setState runs before mSearchText is updated, so its clear-icon check uses the text
        // stored before this focus change.
        setState(!hasFocus);
        if (hasFocus) {
            // Gaining focus puts the stored text back with the cursor at its end, or at 0 when
            // nothing is stored.
            mSuggestionText.setText(mSearchText);
            mSuggestionText.setSelection(mSearchText != null ? mSearchText.length() : 0);
            AppUtils.showKeyboard(v);
            Analytics.getInstance().sendEvent("tap2search",
                    "search");
        } else {
            // Losing focus stashes the text and empties the field, so the idle bar shows no text
            // while it is kept.
            mSearchText = mSuggestionText.getText().toString();
            mSuggestionText.setText("");
            AppUtils.hideKeyboard(v);
        }
    }

    protected boolean onKeyListener(View view, int keyCode, KeyEvent event) {
        boolean handled = false;
        // Only key-down events are processed; other actions return false.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            mSearchText = mSuggestionText.getText().toString();
            switch (keyCode) {
                // Enter is always consumed, even with no listener or empty text; when both are
                // present, the typed text is sent as a new Suggestion through the same callback
                // that a dropdown pick uses.
                case KeyEvent.KEYCODE_ENTER:
                    if (mListener != null && !AppUtils.isEmpty(mSearchText)) {
                        mBottomLine.setVisibility(INVISIBLE);
                        Suggestion item = new Suggestion(mSearchText, null, false, null, false, 0);
                        mListener.onSuggestionItemClicked(item);
                    }
                    handled = true;
                    break;
            }
        }
        return handled;
    }


    public void setUnreadCounter(long unreadCounter) {
        // Zero empties and removes the counter; any other value, negative included, is shown as
        // decimal text, so 12 gives "12".
        if (unreadCounter == 0) {
            mUnreadCounter.setText("");
            mUnreadCounter.setVisibility(GONE);
        } else {
            mUnreadCounter.setVisibility(VISIBLE);
            mUnreadCounter.setText(String.valueOf(unreadCounter));
        }
    }

    @LayoutRes
    protected int getLayout() {
        return R.layout.layout_text_suggestion;
    }

    public interface TextSuggestionListener {
        /**
         * Receives either a dropdown row's Suggestion or one built from the typed text on Enter.
         */
        void onSuggestionItemClicked(Suggestion item);

        /**
         * Called from the menu icon only when the field is empty.
         */
        void actionToDrawer();

        /**
         * Receives true when the bar enters input mode and false when it returns to idle.
         */
        void actionToShadow(boolean status);
    }
}
