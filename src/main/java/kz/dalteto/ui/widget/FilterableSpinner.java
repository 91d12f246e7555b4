/*
 * A spinner whose tap opens a dialog with a search field and a single-choice list in place of the
 * normal dropdown. On each open, getOrMakeAlertDialog copies the non-null items of the spinner's
 * adapter into mListAdapter as IndexedValue pairs that keep each item's adapter position. The
 * dialog and its listeners are built once and reused. Typing filters the rows, and tapping a row
 * selects the stored position in the spinner and dismisses the dialog. After
 * DATA_SET_CHANGE_NOTIFY_DELAY, the row whose index equals the spinner's selection is checked
 * again.
 */
package kz.dalteto.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatSpinner;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SpinnerAdapter;

import kz.dalteto.R;

public class FilterableSpinner extends AppCompatSpinner {

    /**
     * Milliseconds to wait before checking rows after the list data changes. ArrayAdapter
     * filtering runs asynchronously, so an immediate lookup would still see the old rows.
     */
    private static final long DATA_SET_CHANGE_NOTIFY_DELAY = 300L;
    private ListView mListView;
    /**
     * Its toString values are the row text and the filter input. Each stored index maps a row back
     * to the spinner adapter position even after filtering shifts the row numbers.
     */
    private ArrayAdapter<IndexedValue> mListAdapter;
    private static final int ITEMS_COUNT_FILTERABLE_MIN = 12;

    private AlertDialog mAlertDialog;

    /**
     * Inflated once and later handed to the dialog through setView. It holds both the list and the
     * search EditText that the dialog code looks up.
     */
    private View contentView;

    public FilterableSpinner(Context context) {
        super(context, null);
        init(context);
    }


    public FilterableSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FilterableSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        // The parent is null because the view is not attached here; the dialog attaches it when it
        // is built.
        contentView = LayoutInflater.from(context).inflate(R.layout.layout_filterable_spinner_dialog, null, false);
        mListView = (ListView) contentView.findViewById(android.R.id.list);
        mListView.setAdapter(mListAdapter);
        // Uses the platform single-choice row layout, so setItemChecked shows as a checked mark on
        // the row.
        mListAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_single_choice);
    }

    /**
     * Replaces the spinner's own popup. The dialog is refilled and shown, and returning true
     * reports the click as handled.
     */
    @Override
    public boolean performClick() {
        getOrMakeAlertDialog().show();
        return true;
    }

    public void setChecked(int position) {
        // Until the dialog has been built, position is shifted down by one to get the list row;
        // afterwards the row showing that position is looked up.
        int index = mAlertDialog == null ? position - 1 : findRowForPosition(position);
        mListView.setItemChecked(index, true);
        mListView.setSelection(index);
    }

    public boolean isFilterablePopupShown() {
        return mAlertDialog != null && mAlertDialog.isShowing();
    }

    /**
     * The next open clears this adapter and refills it from the spinner's adapter, so only its row
     * layout and filter behaviour carry over.
     */
    public void setListAdapter(ArrayAdapter<IndexedValue> listAdapter) {
        mListAdapter = listAdapter;
        mListView.setAdapter(mListAdapter);
    }

    /**
     * Runs on every open. It refills the rows, builds the dialog on the first call or resets the
     * search text on later calls, then schedules checking and centring the selected row.
     */
    private AlertDialog getOrMakeAlertDialog() {
        Context context = getContext();
        SpinnerAdapter adapter = getAdapter();

        // Null items are skipped, so row numbers can differ from adapter positions. For example,
        // items [A, null, C] become row 0 = A (index 0) and row 1 = C (index 2).
        mListAdapter.clear();
        for (int i = 0, count = adapter.getCount(); i < count; i++) {
            if (adapter.getItem(i) != null)
                mListAdapter.add(new IndexedValue(i, adapter.getItem(i).toString()));
        }


        if (mAlertDialog == null) {
            //use same listAdapter (mListAdapter)
            mAlertDialog = new AlertDialog.Builder(context)
                    .setView(contentView)
                    .create();
            EditText editText = (EditText) contentView.findViewById(android.R.id.edit);

            // Element 0 of getCompoundDrawables is the left drawable. It is wrapped and mutated so
            // the tint applies only to this instance and not to other users of the same drawable.
            Drawable drawable = editText.getCompoundDrawables()[0];

            if (drawable != null) {
                drawable = DrawableCompat.wrap(drawable);
                int colorRes = ContextCompat.getColor(getContext(), R.color.app_grey_600);
                DrawableCompat.setTint(drawable.mutate(), colorRes);
                editText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            }

            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(final CharSequence s, int start, int before, int count) {
                    // ArrayAdapter's default filter compares the query against the lowercased text
                    // of each item.
                    mListAdapter.getFilter().filter(s.toString().toLowerCase());
                    mListAdapter.notifyDataSetChanged();
                    // Checks are cleared because filtering renumbers the rows, and an old checked
                    // row would point at a different item.
                    mListView.clearChoices();
                    // The spinner position is captured now. After the delay, the first filtered
                    // row carrying that index is checked; if the item was filtered out, no row is
                    // checked.
                    final int selectedPos = getSelectedItemPosition();
                    mListView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            for (int i = 0, count = mListAdapter.getCount(); i < count; i++) {
                                if (selectedPos == mListAdapter.getItem(i).index) {
                                    mListView.setItemChecked(i, true);
                                    break;
                                }
                            }
                        }
                    }, DATA_SET_CHANGE_NOTIFY_DELAY);
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            mListView.setAdapter(mListAdapter);
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    IndexedValue item = mListAdapter.getItem(position);
                    // The stored index comes from the last refill, so it is range-checked against
                    // the spinner adapter's current count before it is used.
                    if (mListAdapter.isEnabled(position) && item.index < getAdapter().getCount()) {
                        setSelection(item.index, false);
                        dismiss();
                    }
                }
            });
        } else {
            // On reopen, the search text is cleared. The resulting onTextChanged call filters with
            // an empty string, which brings back the full list.
            mListAdapter.notifyDataSetChanged();
            EditText editText = (EditText) mAlertDialog.findViewById(android.R.id.edit);
            editText.setText(null);
        }
        // Centres the selected row: its top is placed at half the list height minus half a row
        // height. For example, a 600px list with 48px rows gives 300 - 24 = 276. The row height is
        // 0 if no child views exist yet.
        mListView.postDelayed(new Runnable() {
            @Override
            public void run() {
                int selectedRow = findRowForPosition(getSelectedItemPosition());
                mListView.setItemChecked(selectedRow, true);
                int listViewHeight = mListView.getHeight();
                int listViewChildHeight = 0;
                if (mListView.getChildCount() > 0)
                    listViewChildHeight = mListView.getChildAt(0).getHeight();

                mListView.setSelectionFromTop(selectedRow, listViewHeight / 2 - listViewChildHeight / 2);
            }
        }, DATA_SET_CHANGE_NOTIFY_DELAY);
        return mAlertDialog;
    }

    /**
     * A linear scan that returns the first row whose stored index equals position. It returns
     * ListView.INVALID_POSITION (-1) when no row matches, for example when the item is filtered
     * out.
     */
    private int findRowForPosition(int position) {
        for (int i = 0, count = mListAdapter.getCount(); i < count; i++) {
            if (mListAdapter.getItem(i).index == position)
                return i;
        }
        return ListView.INVALID_POSITION;
    }

    public void dismiss() {
        if (mAlertDialog != null)
            mAlertDialog.dismiss();
    }

    /**
     * Only positions from 1 to count - 1 are scrolled to; any other value does nothing.
     */
    public void scrollTo(int position) {
        if (mListView != null && position > 0 && position < mListView.getCount())
            mListView.smoothScrollToPosition(position);
    }

    /**
     * Pairs a spinner adapter position with its display text. toString supplies the text that the
     * list rows and the filter use.
     */
    public static class IndexedValue {
        final int index;
        final String value;

        IndexedValue(int index, String value) {
            this.index = index;
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }

        public int getIndex() {
            return index;
        }


        public String getValue() {
            return value;
        }
    }


}
