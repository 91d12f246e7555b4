/*
 * Shows a list of payment methods, each row with a label, an optional icon and a formatted price,
 * and passes row taps to the item-click listener along with the tapped method. Rows are inflated
 * in onCreateItemViewHolder, given this adapter as their holder-click listener, and filled in
 * onBind. A tap on a row's holder view comes back through onHolderClicked, which looks the item up
 * again by position. The cabinet method added through addCabinetPaymentMethod is inserted at the
 * top, and its price becomes the fallback for other rows whose price is PRICE_INDEFINITE.
 */
package kz.dalteto.ui.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import kz.albevo.sdk.api.models.PaymentMethod;
import kz.dalteto.R;
import kz.dalteto.model.MarketPaymentMethod;
import kz.dalteto.ui.widget.BaseItemViewHolder;
import kz.dalteto.ui.widget.BaseViewHolder;

public class PaymentAdapter extends BaseRecycleViewAdapter<PaymentMethod, BaseRecycleViewAdapter.OnItemClickListener<PaymentMethod>,
        PaymentMethod, PaymentAdapter.PaymentViewHolder> implements BaseViewHolder.OnHolderClickListener {
    /**
     * Fallback price for items whose own price is PRICE_INDEFINITE. It stays PRICE_INDEFINITE
     * until addCabinetPaymentMethod sets it.
     */
    private int mStandardPrice = PaymentMethod.PRICE_INDEFINITE;

    @Override
    protected void onBindItemViewHolderPosition(PaymentViewHolder holder, int position) {
        // A null item is skipped, so the holder keeps whatever it showed before.
        PaymentMethod paymentMethod = getItem(position);
        if (paymentMethod != null) {
            holder.onBind(paymentMethod);
        }
    }

    @Override
    protected PaymentMethod convertTo(PaymentMethod object) {
        // Items and the listener payload are the same type, so the item is passed through
        // unchanged.
        return object;
    }

    @Override
    protected PaymentViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_payment, parent, false);
        return new PaymentViewHolder(view);
    }

    @Override
    protected void onBindItemViewHolderListener(PaymentViewHolder holder, int position) {
        // Every holder reports taps to this adapter, which resolves the position to an item in
        // onHolderClicked.
        holder.onBindListener(this);
    }

    @Override
    public void onHolderClicked(int position, @NonNull View viewClicked) {
        PaymentMethod paymentMethod = getItem(position);
        // Taps on a position with no item, or made while no listener is set, are dropped.
        if (paymentMethod != null && mItemClickListener != null) {
            mItemClickListener.onItemClicked(this, position, paymentMethod, viewClicked);
        }
    }

    public void addCabinetPaymentMethod(@NonNull PaymentMethod paymentMethod) {
        // The price is read before the insert, so the cabinet row and every row using the fallback
        // show the same amount.
        mStandardPrice = paymentMethod.getPrice();
        // Inserting at index 0 makes the cabinet method the first row.
        add(0, paymentMethod);
    }

    /**
     * The holder is non-static so that onBind can read the adapter's mStandardPrice.
     */
    public class PaymentViewHolder extends BaseItemViewHolder<PaymentMethod, BaseViewHolder.OnHolderClickListener> {

        private View mHolderView;
        private TextView mTitleTextView;
        private TextView mPriceTextView;

        public PaymentViewHolder(@NonNull View itemView) {
            super(itemView);
            mHolderView = itemView.findViewById(R.id.layout_item_payment_holder);
            mTitleTextView = (TextView) itemView.findViewById(R.id.layout_item_payment_title);
            mPriceTextView = (TextView) itemView.findViewById(R.id.layout_item_payment_price_text);
        }

        @Override
        public void onBind(@NonNull PaymentMethod item) {
            mTitleTextView.setText(item.getLabel());
            Context context = itemView.getContext();
            // A price of PRICE_INDEFINITE is replaced by mStandardPrice. If no cabinet method was
            // added, that is also PRICE_INDEFINITE.
            String priceText = context.getString(R.string.layout_item_payment_price_fmt,
                    item.getPrice() == PaymentMethod.PRICE_INDEFINITE ? mStandardPrice : item.getPrice());

            // Icons are looked up by the method's name. A name with no entry gives resource 0,
            // which clears the left drawable rather than keeping one from a recycled row.
            Integer iconRes = MarketPaymentMethod.sPaymentIcons.get(item.getName());
            mTitleTextView.setCompoundDrawablesWithIntrinsicBounds(iconRes != null ? iconRes : 0, 0, 0, 0);
            mPriceTextView.setText(priceText);
            // The listener is set on every bind and cleared in onRecycle, so a recycled row
            // reports no taps until it is bound again.
            mHolderView.setOnClickListener(this);
        }

        @Override
        public void onRecycle() {
            super.onRecycle();
            mHolderView.setOnClickListener(null);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.layout_item_payment_holder:
                    if (mListener != null) {
                        // The current adapter position is passed, so the adapter resolves the row
                        // where it sits now.
                        mListener.onHolderClicked(getAdapterPosition(), v);
                    }
                    break;
                default:
                    super.onClick(v);
                    break;
            }
        }
    }
}
