/*
 * A search-toolbar form of TextSuggestionView that hides itself as INVISIBLE when its back button
 * is pressed or the keyboard closes. It adds its visibility to the saved bundle and shows or hides
 * the clear, back and bottom-line views as the text changes. In setState it switches the hint and
 * search button and passes the inverse of the status to the listener's actionToShadow.
 */
package kz.dalteto.ui.widget;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.View;

import kz.dalteto.R;
import kz.dalteto.util.AppUtils;

public class TextSuggestionSearchView extends TextSuggestionView {

    private static final String VIEW_VISIBILITY = "visibility";

    public TextSuggestionSearchView(Context context) {
        super(context);
    }

    public TextSuggestionSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextSuggestionSearchView(final Context context, AttributeSet attrs,
                                    int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.layout_text_suggestion_back:
                // The view is hidden before the superclass handles the back click, and the return
                // keeps the shared call below from running a second time.
                setVisibility(INVISIBLE);
                super.onClick(v);
                return;
        }
        super.onClick(v);
    }

    public void requestView() {
        mSuggestionText.requestFocus();
    }

    @Override
    public void onSaveState(final Bundle saveState) {
        super.onSaveState(saveState);
        // Stored as a boolean, so GONE and INVISIBLE both come back as INVISIBLE.
        saveState.putBoolean(VIEW_VISIBILITY, getVisibility() == VISIBLE);
    }

    @Override
    public void onRestoreState(@NonNull final Bundle savedInstanceState) {
        super.onRestoreState(savedInstanceState);

        // A bundle without the key leaves the current visibility unchanged.
        if (savedInstanceState.containsKey(VIEW_VISIBILITY)) {
            final boolean isVisible = savedInstanceState.getBoolean(VIEW_VISIBILITY);
            setVisibility(isVisible ? VISIBLE : INVISIBLE);
        }
    }

    @Override
    public void onKeyboardClosed() {
        super.onKeyboardClosed();
        setVisibility(INVISIBLE);
    }

    @Override
    protected void afTerTextChanged(final Editable s) {
        // Empty text hides the clear button and bottom line but leaves back as it was; any text
        // shows all three.
        if (AppUtils.isEmpty(s.toString())) {
            mBottomLine.setVisibility(INVISIBLE);
            mClear.setVisibility(INVISIBLE);
        } else {
            mClear.setVisibility(VISIBLE);
            mBack.setVisibility(VISIBLE);
            mBottomLine.setVisibility(VISIBLE);
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.layout_text_suggestion_toolbar;
    }

    @Override
    protected void bindListeners() {
        // These four targets must match unbindListeners, which sets the same ones to null.
        mBack.setOnClickListener(this);
        mClear.setOnClickListener(this);
        mSearch.setOnClickListener(this);
        mAdapter.setSuggestionItemClickListener(this);
    }

    @Override
    public void unbindListeners() {
        mBack.setOnClickListener(null);
        mClear.setOnClickListener(null);
        mSearch.setOnClickListener(null);
        mAdapter.setSuggestionItemClickListener(null);
    }

    @Override
    protected void setState(final boolean status) {
        if (mListener != null) {
            mListener.actionToShadow(!status);
        }
        mSuggestionText.setHint(status ? "" : getContext().getString(R.string.layout_search_text));
        mSearch.setVisibility(status ? VISIBLE : INVISIBLE);
        if (AppUtils.isEmpty(mSearchText)) {
            mClear.setVisibility(INVISIBLE);
        } else {
            mClear.setVisibility(VISIBLE);
        }
    }
}
