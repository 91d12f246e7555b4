/*
 * Shows an editable list of Phone entries, one row per number, with a text field, WhatsApp and
 * Viber checkboxes and a clear button. Each row's PhoneViewHolder reports edits back to the
 * adapter by adapter position, through OnPhoneClickListener. The adapter writes those edits
 * straight into the matching Phone object, so the adapter's list is the current form state. add,
 * addAll and remove report the new item count to the OnPhoneChangeListener. The first row cannot
 * be cleared, and clearing never removes the last remaining row.
 */
package kz.dalteto.ui.adapter;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;

import java.util.Collection;
import java.util.List;

import kz.albevo.sdk.api.models.Mask;
import kz.dalteto.R;
import kz.dalteto.model.Phone;
import kz.dalteto.ui.callback.OnPhoneChangeListener;
import kz.dalteto.ui.callback.OnPhoneClickListener;
import kz.dalteto.ui.widget.BaseItemViewHolder;
import kz.dalteto.util.AppUtils;
import kz.dalteto.util.PhoneTextWatcher;

public class ContactAdapter
        extends BaseRecycleViewAdapter<Phone, OnPhoneChangeListener, Phone, ContactAdapter.PhoneViewHolder>
        implements OnPhoneClickListener {

    /**
     * Shared by every row: it is each holder's starting watcher mask, and its mask string is the
     * reference for deciding whether a field is still empty.
     */
    public static final Mask DEFAULT_MASK = new Mask("+7 (###) ###-##-##");

    public ContactAdapter() {
        this(null);
    }

    /**
     * Each given string becomes a Phone with a null second argument. The strings go through the
     * overridden add, so a size notification is sent only if a listener is already set.
     */
    public ContactAdapter(@Nullable String[] phones) {
        if (phones != null) {
            for (String phone : phones) {
                add(new Phone(phone, null));
            }
        }
    }

    @Override
    protected void onBindItemViewHolderPosition(PhoneViewHolder holder, int position) {
        // getItem may return null for a position outside the list, so binding is skipped rather
        // than handing null to onBind.
        Phone item = getItem(position);
        if (item != null) {
            holder.onBind(item);
        }
    }

    @Override
    protected Phone convertTo(Phone object) {
        return object;
    }

    @Override
    protected PhoneViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.layout_item_contact_phone, parent, false);
        return new PhoneViewHolder(view);
    }

    @Override
    protected void onBindItemViewHolderListener(PhoneViewHolder holder, int position) {
        // The adapter itself is every row's listener, so row events come back into the methods
        // below with the row's adapter position.
        holder.onBindListener(this);
    }

    @Override
    public void onHolderClicked(int position, @NonNull View viewClicked) {

    }

    @Override
    public void onClickWhatsapp(int position, boolean isWhatApp) {
        Phone item = getItem(position);
        if (item != null) {
            item.setWhatsapp(isWhatApp);
        }
    }

    @Override
    public void onClickViber(int position, boolean isViber) {
        Phone item = getItem(position);
        if (item != null) {
            item.setViber(isViber);
        }
    }

    @Override
    public void afterTextChanged(int position, Editable s, Mask lastSelectedMask) {
        Phone item = getItem(position);
        if (item != null) {
            // The mask is stored before the number, so the Phone always holds the mask that
            // formatted its current text.
            item.setMask(lastSelectedMask);
            item.setNumber(s.toString());
        }
    }

    @Override
    public void onClearPhone(int position) {
        // Removes only when more than one row exists and the position is inside the list. For
        // example, with 3 rows, position 2 is removed; with a single row, nothing happens and the
        // form keeps one field.
        if (getItemCount() != 1 && getItemCount() > position) {
            remove(position);
        }
    }

    @Nullable
    @Override
    public Phone remove(int location) {
        // The listener is told after the base removal, so it receives the count that is already
        // reduced.
        final Phone removedItem = super.remove(location);
        if (mItemClickListener != null) {
            mItemClickListener.onItemSizeChanged(getItemCount());
        }
        return removedItem;
    }

    @Override
    public boolean add(@NonNull Phone object) {
        final boolean add = super.add(object);
        if (mItemClickListener != null) {
            mItemClickListener.onItemSizeChanged(getItemCount());
        }
        return add;
    }

    @Override
    public boolean addAll(@NonNull Collection<? extends Phone> collection) {
        final boolean addAll = super.addAll(collection);
        if (mItemClickListener != null) {
            mItemClickListener.onItemSizeChanged(getItemCount());
        }
        return addAll;
    }

    @Override
    public boolean isClearAvailable(@NonNull Phone item) {
        final List<Phone> list = getList();
        // Clearing is offered for any item whose indexOf result is not 0. An item not found (-1)
        // also counts as clearable, and a null list makes nothing clearable.
        return list != null && list.indexOf(item) != 0;
    }

    public void addEmptyPhone() {
        // Both fields are null, so when the row is bound its number is empty and it starts with
        // the prefix string resource.
        Phone emptyPhone = new Phone(null, null);
        add(emptyPhone);
    }

    /**
     * One phone row. It owns its views and a PhoneTextWatcher created with DEFAULT_MASK, attaches
     * its listeners in onBind and detaches most of them in onRecycle.
     */
    public static class PhoneViewHolder extends BaseItemViewHolder<Phone, OnPhoneClickListener>
            implements View.OnFocusChangeListener, View.OnTouchListener,
            PhoneTextWatcher.Callback, CompoundButton.OnCheckedChangeListener {

        private EditText mPhoneEditText;
        private CheckBox mWhatsappCheckBox;
        private CheckBox mViberCheckBox;
        private ImageButton mClearImageButton;
        private PhoneTextWatcher mPhoneTextWatcher;

        public PhoneViewHolder(@NonNull View itemView) {
            super(itemView);
            mPhoneEditText = itemView.findViewById(R.id.layout_item_contact_phone_input);
            mWhatsappCheckBox = itemView.findViewById(R.id.layout_item_contact_phone_whatsapp);
            mViberCheckBox = itemView.findViewById(R.id.layout_item_contact_phone_viber);
            mClearImageButton = itemView.findViewById(R.id.layout_item_contact_phone_clear);
            mPhoneTextWatcher = new PhoneTextWatcher(DEFAULT_MASK);
        }

        @Override
        public void onBind(@NonNull Phone phone) {
            mPhoneTextWatcher.setCallback(this);
            // The watcher is added on every bind, and onRecycle removes it, which keeps a reused
            // holder from stacking watchers.
            mPhoneEditText.addTextChangedListener(mPhoneTextWatcher);
            mPhoneEditText.setOnFocusChangeListener(this);
            mPhoneEditText.setOnTouchListener(this);
            mWhatsappCheckBox.setOnCheckedChangeListener(this);
            mViberCheckBox.setOnCheckedChangeListener(this);
            mClearImageButton.setOnClickListener(this);

            // Listeners are attached before these calls, so a checkbox whose state changes here
            // fires onCheckedChanged. That method throws when no listener is set, so
            // onBindListener must already have run.
            mWhatsappCheckBox.setChecked(phone.isWhatsapp());
            mViberCheckBox.setChecked(phone.isViber());

            // The watcher always takes the bound phone's mask, so a reused holder does not carry
            // over the mask of the phone it showed before.
            if (mPhoneTextWatcher.getLastSelectedMask() != phone.getMask()) {
                mPhoneTextWatcher.setLastSelectedMask(phone.getMask());
            }

            // An empty number shows the prefix resource instead of blank text. setText runs
            // through the watcher attached above.
            if (TextUtils.isEmpty(phone.getNumber())) {
                mPhoneEditText.setText(R.string.layout_item_contacts_phones_prefix);
            } else {
                mPhoneEditText.setText(phone.getNumber());
            }

            if (mListener != null) {
                final boolean available = mListener.isClearAvailable(phone);
                // INVISIBLE rather than GONE keeps the button's space, so rows stay aligned
                // whether or not they can be cleared.
                mClearImageButton.setVisibility(available ? View.VISIBLE : View.INVISIBLE);
            }
        }

        @Override
        public void onRecycle() {
            super.onRecycle();
            // Clearing the callback and the listeners stops a recycled view from writing into the
            // Phone at its old position.
            mPhoneTextWatcher.setCallback(null);
            mPhoneEditText.removeTextChangedListener(mPhoneTextWatcher);
            mPhoneEditText.setOnFocusChangeListener(null);
            mPhoneEditText.setOnTouchListener(null);
            mClearImageButton.setOnClickListener(null);
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Checks only on focus loss, passing false so an empty field is not flagged here; only
            // a partly typed number gets an error.
            if (!hasFocus) {
                CharSequence phone = ((EditText) v).getText();
                showError(phone, hasFocus);
            }
        }

        /**
         * Consumes every event (returns true). Only DOWN and UP are forwarded to the EditText, so
         * other actions such as MOVE get no default handling.
         */
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mPhoneEditText.onTouchEvent(event);
                    // Focus is requested explicitly because the event is consumed here rather than
                    // left to the view.
                    mPhoneEditText.requestFocus();
                    break;

                case MotionEvent.ACTION_UP:
                    mPhoneEditText.onTouchEvent(event);
                    // getSelectionStart is -1 when there is no cursor, which the non-negative
                    // check below filters out.
                    int userSelection = mPhoneEditText.getSelectionStart();
                    int selection = getNonEditableCharPosition(mPhoneEditText);
                    // The cursor is clamped to whichever is earlier: the tap position or the first
                    // character that is not part of a number. For example, with text "+7 x",
                    // getNonEditableCharPosition gives 3; a tap at 4 becomes 3, while a tap at 1
                    // stays 1.
                    if (userSelection < selection) {
                        selection = userSelection;
                    }
                    if (selection >= 0) {
                        mPhoneEditText.setSelection(selection);
                    }
                    // The touch is consumed, so performClick is called by hand to keep click
                    // handling and accessibility events.
                    view.performClick();
                    break;
            }
            return true;
        }

        public void validate() {
            // Passing true also reports an empty field, unlike the check on focus loss.
            showError(mPhoneEditText.getText(), true);
        }

        private void showError(CharSequence phone, boolean hasFocus) {
            // The empty check comes first. isPhoneUnfinished also excludes empty text, so empty
            // text with hasFocus false falls through to clearing the error.
            if (AppUtils.isEmptyPhone(phone, DEFAULT_MASK.getMask()) && hasFocus) {
                mPhoneEditText.setError(itemView.getContext().getString(R.string.layout_item_contacts_phones_empty));
            } else if (isPhoneUnfinished(phone)) {
                mPhoneEditText.setError(itemView.getContext().getString(R.string.layout_item_contacts_phones_unfinished));
            } else {
                mPhoneEditText.setError(null);
            }
        }

        private boolean isPhoneUnfinished(CharSequence phone) {
            final Mask lastSelectedMask = mPhoneTextWatcher.getLastSelectedMask();

            // Unfinished means non-empty text that the watcher's current mask rejects. With no
            // mask selected, text is never unfinished.
            return !AppUtils.isEmptyPhone(phone, DEFAULT_MASK.getMask())
                    && lastSelectedMask != null
                    && !lastSelectedMask.isValid(String.valueOf(phone));
        }

        // Index of the first char that is neither a digit nor a phone formatting symbol, or the text length
        private int getNonEditableCharPosition(EditText editText) {
            String text = String.valueOf(editText.getText());

            // Digits, space, parentheses, plus and minus are the characters a formatted number can
            // contain; the scan stops at the first character outside that set.
            for (int i = 0; i < text.length(); i++) {
                char currentChar = text.charAt(i);
                if ((currentChar < '0' || currentChar > '9')
                        && currentChar != ' '
                        && currentChar != '('
                        && currentChar != ')'
                        && currentChar != '+'
                        && currentChar != '-') {

                    return i;
                }
            }
            return text.length();
        }

        @Override
        public void afterTextChanged(Editable s, Mask lastSelectedMask) {
            if (mListener != null) {
                // Passes the adapter position, so the adapter updates the Phone currently shown by
                // this row.
                mListener.afterTextChanged(getAdapterPosition(), s, lastSelectedMask);
            }
        }

        @Override
        public void setError(@Nullable String error) {
            mPhoneEditText.setError(error);
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (mListener == null) {
                throw new IllegalStateException("You should set listener");
            }
            // One listener serves both checkboxes, so the view id picks which flag is updated.
            switch (buttonView.getId()) {
                case R.id.layout_item_contact_phone_whatsapp:
                    mListener.onClickWhatsapp(getAdapterPosition(), isChecked);
                    break;

                case R.id.layout_item_contact_phone_viber:
                    mListener.onClickViber(getAdapterPosition(), isChecked);
                    break;
            }
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.layout_item_contact_phone_clear:
                    if (mListener != null) {
                        mListener.onClearPhone(getAdapterPosition());
                    }
                    break;

                default:
                    // Any id other than the clear button is left to the base holder's click
                    // handling.
                    super.onClick(v);

            }
        }
    }
}
