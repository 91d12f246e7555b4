/*
 * Lists top-up payment methods as two sections, online and offline, each under a header row.
 * addPaymentMethods sorts the incoming methods by name: "terminal" and "branches" go to the
 * offline list, every other name goes to the online list. Position maths in getItemViewType,
 * getItemCount and getPaymentMethod all rely on the same layout: online header at 0, then the
 * online methods, then the offline header, then the offline methods. Rows report clicks back to
 * the adapter as the holder Listener, and the adapter forwards them to the OnItemSelectedListener.
 */
package kz.dalteto.ui.adapter;

import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kz.albevo.sdk.api.models.PaymentMethod;
import kz.dalteto.R;
import kz.dalteto.ui.widget.PaymentViewHolder;

public class TopUpListAdapter extends RecyclerView.Adapter<PaymentViewHolder>
        implements PaymentViewHolder.Listener {

    /**
     * Negative view types, so they cannot clash with 0, which getItemViewType returns for every
     * method row.
     */
    private static final int ONLINE_HEADER_VH = -1;
    private static final int OFFLINE_HEADER_VH = -2;

    /**
     * Payment method names that are put in the offline section; matching is exact and
     * case-sensitive through List.contains.
     */
    private static final List<String> sOfflinePayments = new ArrayList<String>() {{
        add("terminal");
        add("branches");
    }};

    public interface OnItemSelectedListener {
        void onItemSelected(TopUpListAdapter parent, PaymentMethod model, int position);
    }

    private final List<PaymentMethod> mPaymentMethods = new ArrayList<>();
    private final List<PaymentMethod> mOfflinePaymentMethods = new ArrayList<>();
    private OnItemSelectedListener mListener;

    @Override
    public PaymentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        PaymentViewHolder holder = null;
        switch (viewType) {
            case OFFLINE_HEADER_VH:
            case ONLINE_HEADER_VH:
                View view = layoutInflater.inflate(R.layout.layout_item_top_up_header, parent, false);
                holder = new PaymentViewHolder.Header(view);
                break;
            default:
                view = layoutInflater.inflate(R.layout.layout_item_top_up, parent, false);
                holder = new PaymentViewHolder.Method(view);
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(PaymentViewHolder holder, int position) {
        if (holder instanceof PaymentViewHolder.Header) {
            PaymentViewHolder.Header header = (PaymentViewHolder.Header) holder;
            // Position 0 is always the online header, so any other header row gets the offline
            // title.
            header.onBind(position == 0 ? R.string.fragment_top_up_list_online : R.string.fragment_top_up_list_offline);
        } else if (holder instanceof PaymentViewHolder.Method) {
            PaymentViewHolder.Method method = (PaymentViewHolder.Method) holder;
            method.onBind(getPaymentMethod(position), this);
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return ONLINE_HEADER_VH;
        } else if (position == mPaymentMethods.size() + 1) {
            return OFFLINE_HEADER_VH;
        }
        return 0;
    }

    @Override
    public int getItemCount() {
        // The online header is always counted, even with no online methods. The offline header is
        // counted only when offline methods exist. With 3 online and 2 offline methods the count
        // is (3+1)+(2+1)=7.
        return (mPaymentMethods.size() + 1) + (mOfflinePaymentMethods.isEmpty() ? 0 : mOfflinePaymentMethods.size() + 1);
    }

    @Override
    public void onViewHolderClicked(PaymentMethod model, int adapterPosition) {
        if (mListener != null) {
            mListener.onItemSelected(this, model, adapterPosition);
        }
    }

    @Override
    public void onViewRecycled(PaymentViewHolder holder) {
        holder.onRecycle();
    }

    @UiThread
    public void addPaymentMethods(@NonNull final PaymentMethod... methodList) {
        addPaymentMethods(Arrays.asList(methodList));
    }

    @UiThread
    public void removePaymentMethods() {
        mPaymentMethods.clear();
        mOfflinePaymentMethods.clear();
        notifyDataSetChanged();
    }

    /**
     * Replaces both lists instead of appending to them, so calling it twice does not duplicate
     * rows.
     */
    @UiThread
    public void addPaymentMethods(@NonNull final List<PaymentMethod> methodList) {
        mPaymentMethods.clear();
        mOfflinePaymentMethods.clear();
        for (PaymentMethod method : methodList) {
            if (sOfflinePayments.contains(method.getName())) {
                mOfflinePaymentMethods.add(method);
            } else {
                mPaymentMethods.add(method);
            }
        }
        notifyDataSetChanged();
    }

    public void setListener(OnItemSelectedListener listener) {
        mListener = listener;
    }

    /**
     * Turns an adapter position into a list index by skipping the headers. In the 3 online / 2
     * offline case, position 6 becomes 5, which is not below 3, so 5-(3+1)=1 picks the second
     * offline method. Header positions must not be passed here.
     */
    private PaymentMethod getPaymentMethod(int position) {
        position -= 1;
        PaymentMethod method;
        if (position < mPaymentMethods.size()) {
            method = mPaymentMethods.get(position);
        } else {
            position -= mPaymentMethods.size() + 1;
            method = mOfflinePaymentMethods.get(position);
        }
        return method;
    }

    /**
     * Returns a new list, online methods first and then offline, so changing it does not change
     * the adapter's rows.
     */
    public List<PaymentMethod> getPaymentMethods() {
        ArrayList<PaymentMethod> paymentMethods = new ArrayList<>(mPaymentMethods);
        paymentMethods.addAll(mOfflinePaymentMethods);
        return paymentMethods;
    }

}
