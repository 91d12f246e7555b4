/*
 * Shows the advertisement header above a message thread: the first photo or an error state, the
 * title, and the price with a currency sign. A click listener is attached only for ads in LIVE
 * storage and is removed on recycle, so only live ads respond to taps. The currency sign is read
 * from resources once, in the constructor.
 */
package kz.dalteto.ui.widget.messages;

import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import kz.albevo.sdk.api.Storage;
import kz.albevo.sdk.api.models.files.Photo;
import kz.dalteto.R;
import kz.dalteto.model.MarketAdvertisement;
import kz.dalteto.ui.widget.BaseViewHolder;
import kz.dalteto.ui.widget.PhotoErrorView;
import kz.dalteto.ui.widget.PhotoStatusFlipper;

public class MessageHeaderViewHolder<L extends BaseViewHolder.OnHolderClickListener> extends MessagesBaseViewHolder<MarketAdvertisement, L> {

    private PhotoStatusFlipper mPhotoStatusFlipper;
    private TextView mAdvertTitle;
    private TextView mAdvertPrice;

    private String mPriceWithCurrency;

    public MessageHeaderViewHolder(@NonNull View itemView) {
        super(itemView);

        mPhotoStatusFlipper = (PhotoStatusFlipper) itemView.findViewById(R.id.layout_item_message_header_photo_status_flipper);
        mAdvertTitle = (TextView) itemView.findViewById(R.id.layout_item_message_header_title);
        mAdvertPrice = (TextView) itemView.findViewById(R.id.layout_item_message_header_price);

        // Read once here and reused on every bind.
        mPriceWithCurrency = mAdvertPrice.getContext().getString(R.string.fragment_filters_tenge_sign);
    }

    @Override
    public void onBind(@NonNull MarketAdvertisement item) {

        // Only ads in LIVE storage get a click listener. onBind never removes it.
        if (item.getStorageId() == Storage.LIVE) {
            itemView.setOnClickListener(this);
        }

        if (item.hasPhotos()) {
            // Only the first photo is shown.
            Photo photo = item.getPhotos().get(0);

            // An unmoderated photo is not loaded; the flipper shows the moderation error instead.
            if (photo.isModerated()) {
                mPhotoStatusFlipper.loadPhoto(photo);
            } else {
                // photo not moderated yet
                mPhotoStatusFlipper.getErrorView().setErrorViewState(PhotoErrorView.PHOTO_MODERATION_ERROR);
                mPhotoStatusFlipper.showErrorState();
            }

        } else {
            // no photos
            mPhotoStatusFlipper.getErrorView().setErrorViewState(PhotoErrorView.NO_PHOTO_ERROR);
            mPhotoStatusFlipper.showErrorState();
        }

        mAdvertTitle.setText(item.getTitle());

        // The advertisement builds the price text itself from the flag true and the currency sign.
        mAdvertPrice.setText(item.getPriceCurrency(true, mPriceWithCurrency));
    }

    @Override
    public void onRecycle() {
        super.onRecycle();
        // onBind only ever sets the listener, so clearing it here keeps a reused holder from
        // staying clickable when it is next bound to an ad that is not live.
        itemView.setOnClickListener(null);
    }

}
