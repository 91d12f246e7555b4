/*
 * Shows a completed offer with the agreed price and two profile images. onBind stores the offer in
 * mOffer, and onBindProfile reads it to decide which image goes in which view. onBind must
 * therefore run before onBindProfile, or mOffer is still null. The plain message text is hidden,
 * with a null check on its view.
 */
package kz.dalteto.ui.widget.messages;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import kz.albevo.sdk.api.models.User;
import kz.dalteto.R;
import kz.dalteto.model.messages.ServerOffer;
import kz.dalteto.ui.widget.BaseViewHolder;
import kz.dalteto.util.AppUtils;

public class DoneOfferViewHolder<L extends BaseViewHolder.OnHolderClickListener> extends OfferViewHolder<L> {

    private ImageView mProfile;
    private ImageView mProfileOther;
    private TextView mPrice;


    private ServerOffer mOffer;

    public DoneOfferViewHolder(@NonNull View itemView) {
        super(itemView);

        mProfile = (CircleImageView) itemView.findViewById(R.id.layout_message_offer_done_profile);
        mProfileOther = (CircleImageView) itemView.findViewById(R.id.layout_message_offer_done_profile_other);
        mPrice = (TextView) itemView.findViewById(R.id.layout_message_offer_done_price);
    }

    @Override
    public void onBind(@NonNull ServerOffer item) {
        super.onBind(item);

        // Kept for onBindProfile, which needs isOther and the other party's logo.
        mOffer = item;


        // The raw price goes through formatDigits and then into the price format string.
        mPrice.setText(mPrice.getContext().getString(R.string.layout_offer_price_fmt, AppUtils.formatDigits(item.getOffer().getPrice())));
    }

    @Override
    protected void bindText(ServerOffer item) {
        if (mMessageTextView != null) {
            mMessageTextView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBindProfile(@Nullable String image) {
        super.onBindProfile(image);

        String imageLeft = null;
        String imageRight = null;

        // With no other party, both image strings stay null and both views are loaded with null.
        if (mOffer.getOther() != null) {

            // If the offer is from the other party, the current user's logo goes to mProfile and
            // the passed image to mProfileOther. Otherwise the passed image goes to mProfile and
            // the other party's logo to mProfileOther.
            if (mOffer.isOther()) {

                User user = User.getCurrentUser();
                // With no current user the image stays null.
                imageRight = user == null ? null : user.getAdditionalInfo().getProfileLogo();
                imageLeft = image;

            } else {

                imageRight = image;
                imageLeft = mOffer.getOther().getProfileLogo();

            }
        }

        AppUtils.loadProfileImage(imageRight, mProfile);
        AppUtils.loadProfileImage(imageLeft, mProfileOther);
    }

}
