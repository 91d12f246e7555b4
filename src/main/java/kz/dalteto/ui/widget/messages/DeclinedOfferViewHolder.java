/*
 * Shows an offer that was declined, with a profile image, a sentence saying who declined and an
 * optional comment. onBind runs the OfferViewHolder binding first and then fills the declined
 * views. If the offer is from the other party, the sentence names them, or uses a placeholder name
 * when they or their name are missing. Otherwise it uses a fixed own-decline string. The regular
 * message text is hidden, and the profile image is loaded in onBindProfile after the base
 * handling.
 */
package kz.dalteto.ui.widget.messages;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import kz.dalteto.R;
import kz.dalteto.model.messages.ServerOffer;
import kz.dalteto.ui.widget.BaseViewHolder;
import kz.dalteto.util.AppUtils;

public class DeclinedOfferViewHolder<L extends BaseViewHolder.OnHolderClickListener> extends OfferViewHolder<L> {

    private ImageView mProfile;
    private TextView mCanceledText;
    private ViewGroup mComment;
    private TextView mCanceledComment;

    public DeclinedOfferViewHolder(@NonNull View itemView) {
        super(itemView);

        // The field is typed as ImageView, but the cast needs a CircleImageView at this id in the
        // layout.
        mProfile = (CircleImageView) itemView.findViewById(R.id.layout_message_offer_declined_profile);
        mCanceledText = (TextView) itemView.findViewById(R.id.layout_message_offer_declined_text);
        mComment = (ViewGroup) itemView.findViewById(R.id.layout_message_offer_declined_comment_group);
        mCanceledComment = (TextView) itemView.findViewById(R.id.layout_message_offer_declined_comment);
    }

    @Override
    public void onBind(@NonNull ServerOffer item) {
        super.onBind(item);

        if (item.isOther()) {
            // A null other party or an empty name falls back to the placeholder name resource, so
            // the format string never gets a null name.
            String username = (item.getOther() != null && !AppUtils.isEmpty(item.getOther().getName())) ?
                    item.getOther().getName() : mCanceledText.getContext().getString(R.string.layout_offer_other_no_name);
            mCanceledText.setText(mCanceledText.getContext().getString(R.string.layout_item_message_offer_decline_other_fmt, username));

        } else {
            mCanceledText.setText(R.string.layout_item_message_offer_decline);
        }

        // The comment group is shown only for non-empty text. It is set to GONE otherwise, so a
        // reused row does not keep an earlier comment visible.
        if (!AppUtils.isEmpty(item.getText())) {

            mComment.setVisibility(View.VISIBLE);
            mCanceledComment.setText(mCanceledComment.getContext().getString(R.string.layout_item_message_offer_comment_text_fmt,
                    item.getText()));

        } else {
            mComment.setVisibility(View.GONE);
        }
    }

    @Override
    protected void bindText(ServerOffer item) {
        // The offer text is shown inside the comment group instead, so the plain message view is
        // always hidden.
        mMessageTextView.setVisibility(View.GONE);
    }

    @Override
    public void onBindProfile(@Nullable String image) {
        super.onBindProfile(image);
        AppUtils.loadProfileImage(image, mProfile);
    }
}
