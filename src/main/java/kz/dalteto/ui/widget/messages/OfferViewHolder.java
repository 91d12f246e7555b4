/*
 * Binds a server offer message into a list row. The constructor looks up the offer title view, and
 * onBind runs the parent binding before setting that title from ResourceUtils.getOfferTitle.
 * bindText hides the message text view when the offer has no accompanying text and shows it again
 * when it does.
 */
package kz.dalteto.ui.widget.messages;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import kz.albevo.sdk.util.Logger;
import kz.dalteto.R;
import kz.dalteto.model.messages.ServerOffer;
import kz.dalteto.ui.widget.BaseViewHolder;
import kz.dalteto.util.AppUtils;
import kz.dalteto.util.ResourceUtils;

public class OfferViewHolder<L extends BaseViewHolder.OnHolderClickListener> extends MessageViewHolder<ServerOffer, L> {
    private static final String TAG = Logger.makeLogTag("OfferViewHolder");

    private TextView mOfferTextView;

    public OfferViewHolder(@NonNull final View itemView) {
        super(itemView);
        mOfferTextView = (TextView) itemView.findViewById(R.id.layout_item_message_offer_title);
    }

    @Override
    public void onBind(@NonNull final ServerOffer item) {
        super.onBind(item);
        bindOffer(item);
    }

    /**
     * Protected so that subclasses can change how the title is bound; it is called on every
     * onBind.
     */
    protected void bindOffer(@NonNull final ServerOffer offer) {
        Context context = itemView.getContext();
        mOfferTextView.setText(ResourceUtils.getOfferTitle(context, offer));
    }

    @Override
    protected void bindText(ServerOffer item) {
        if (mMessageTextView != null) {
            if (!AppUtils.isEmpty(item.getText())) {
                // Visibility is set back to VISIBLE explicitly because a row hidden for an empty
                // offer can later be reused for one that has text.
                mMessageTextView.setVisibility(View.VISIBLE);
                super.bindText(item);
            } else {
                mMessageTextView.setVisibility(View.GONE);
            }
        }
    }
}
