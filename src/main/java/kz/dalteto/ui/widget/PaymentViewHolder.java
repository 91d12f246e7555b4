/*
 * RecyclerView holders for a payment list in which each itemView is a TextView. Method rows show a
 * payment method's label and icon and forward clicks with the method and adapter position to a
 * Listener. Header rows show a string resource. onRecycle clears a Method's bound state, so the
 * holder must be bound again before a click can be reported.
 */
package kz.dalteto.ui.widget;

import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import kz.albevo.sdk.api.models.PaymentMethod;
import kz.dalteto.R;
import kz.dalteto.model.MarketPaymentMethod;

public abstract class PaymentViewHolder extends RecyclerView.ViewHolder {

    public PaymentViewHolder(View itemView) {
        super(itemView);
    }

    public void onRecycle() {

    }

    public static class Method extends PaymentViewHolder implements View.OnClickListener {
        private Listener mListener;
        private PaymentMethod mMethod;

        public Method(View itemView) {
            super(itemView);
        }

        public void onBind(PaymentMethod method, Listener listener) {
            this.mListener = listener;

            TextView text = (TextView) itemView;
            text.setText(method.getLabel());

            int iconId = getDrawableRes(method);
            text.setCompoundDrawablesWithIntrinsicBounds(iconId, 0, 0, 0);
            text.setOnClickListener(this);

            mMethod = method;
        }

        @Override
        public void onRecycle() {
            super.onRecycle();
            mMethod = null;
            // Removes the click listener together with the method, so a recycled row no longer
            // calls back. onBind sets both again.
            itemView.setOnClickListener(null);
            mListener = null;
        }

        @Override
        public void onClick(View v) {
            if (mMethod == null) {
                // A click while no method is bound fails loudly instead of passing null to the
                // listener.
                throw new IllegalStateException("Trying to click on view: " + itemView + " while payment method is already null at position: " + getAdapterPosition());
            }

            if (this.mListener != null) {
                // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while the adapter
                // has pending changes.
                mListener.onViewHolderClicked(mMethod, getAdapterPosition());
            }
        }

        @DrawableRes
        public int getDrawableRes(PaymentMethod method) {
            Integer icon = MarketPaymentMethod.sPaymentIcons.get(method.getName());
            // A missing icon entry, or an entry of 0, falls back to the default payment icon.
            return (icon == null || icon == 0) ? R.drawable.ic_standart_icon_pay : icon;
        }
    }

    public static class Header extends PaymentViewHolder {

        public Header(View itemView) {
            super(itemView);
        }

        public void onBind(@StringRes Integer resource) {
            TextView text = (TextView) itemView;
            text.setText(resource);
        }
    }

    public interface Listener {
        void onViewHolderClicked(PaymentMethod method, int position);
    }
}
