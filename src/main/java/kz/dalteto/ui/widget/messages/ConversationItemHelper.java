package kz.dalteto.ui.widget.messages;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import kz.albevo.sdk.api.models.User;
import kz.albevo.sdk.network.ImageLoader;
import kz.dalteto.R;
import kz.dalteto.model.messages.Conversation;
import kz.dalteto.model.messages.Offer;
import kz.dalteto.model.messages.ServerOffer;
import kz.dalteto.util.AppUtils;
import kz.dalteto.util.ResourceUtils;

import uk.co.chrisjenx.calligraphy.CalligraphyUtils;

/**
 * Static helpers that fill a conversation list row from a Conversation.
 */
public class ConversationItemHelper {


    public static void setTime(@NonNull Conversation conversation, AppCompatTextView timeTextView) {
        // Today's midnight is the reference point, with a day-month pattern and an hour-minute
        // pattern. getUpdatedAtTime chooses which one applies.
        String date = conversation.getUpdatedAtTime(AppUtils.getTodayMidnight(), "d MMM", "HH:mm", AppUtils.LOCALE_RUSSIA);
        timeTextView.setText(date);
    }

    public static void setLastMessageText(@NonNull Conversation conversation, TextView messageTextView) {
        Context context = messageTextView.getContext();

        // The default color is set first because rows are reused. The special message types below
        // replace it.
        messageTextView.setTextColor(ContextCompat.getColor(context, R.color.app_black_trans_70));

        String content = conversation.getLastMessageText();

        // Types other than offer, "ask_review" and "review" show the raw last message text in the
        // default color.
        String messageType = conversation.getLastMessageType();
        if(ServerOffer.isOfferType(messageType)) {
            messageTextView.setTextColor(ContextCompat.getColor(context, R.color.layout_item_conversation_message_offer_color));

            Offer offer = conversation.getOffer();
            if (offer == null) {
                return;
            }

            content = ResourceUtils.getOfferTitle(context, messageType, conversation.isLastMessageOther(),
                    offer.getPrice());

        } else if ("ask_review".equals(messageType)) {
            content = context.getString(R.string.layout_item_conversation_ask_review);
            messageTextView.setTextColor(ContextCompat.getColor(context, R.color.layout_item_conversation_message_offer_color));

        } else if ("review".equals(messageType)) {
            content = ResourceUtils.getReviewTitleForConversation(context, conversation.isLastMessageOther());
            messageTextView.setTextColor(ContextCompat.getColor(context, R.color.layout_item_conversation_message_offer_color));
        }

        messageTextView.setText(content);

    }

    public static void setUnreadStyle(@NonNull Conversation conversation, View container,
                                      TextView nameTextView, ImageView unreadImageView) {

        Context context = container.getContext();


        String fontName;
        int backgroundColor;
        // Both branches set both the font and the background, so a reused row never keeps the
        // previous read state.
        if (conversation.isUnread()) {
            fontName = "fonts/Roboto-Medium.ttf";
            backgroundColor = R.color.app_grey_100;
        } else {
            fontName = "fonts/Roboto-Regular.ttf";
            backgroundColor = R.color.app_white;
        }

        CalligraphyUtils.applyFontToTextView(context, nameTextView, fontName);
        container.setBackgroundColor(ContextCompat.getColor(context, backgroundColor));

        boolean hasUnread = conversation.isOtherUnread();

        // INVISIBLE keeps the marker's space, so the row layout does not shift between read and
        // unread.
        unreadImageView.setVisibility(hasUnread ? View.VISIBLE : View.INVISIBLE);
    }

    public static void setChatMember(Context context, @Nullable String image, ImageView imageView,
                                     @NonNull String name, TextView nameTextView) {
        // A null or empty image falls back to the placeholder. Setting it explicitly also replaces
        // a picture left from an earlier bind.
        if (!AppUtils.isEmpty(image)) {
            ImageLoader.with(context)
                    .load(image)
                    .into(imageView);
        } else {
            imageView.setImageResource(R.drawable.com_facebook_profile_picture_blank_square);
        }

        nameTextView.setText(name);
    }

    @NonNull
    public static String getUserName(Context context, @NonNull Conversation conversation, boolean own) {
        String name;
        if (own) {
            name = conversation.getOther().getName();
        } else {
            if (conversation.isLastMessageOther()) {
                name = conversation.getOther().getName();
            } else {
                User currentUser = User.getCurrentUser();
                if (currentUser == null) {
                    name = context.getString(R.string.layout_advert_details_conversations_you);
                } else {
                    name = currentUser.getAdditionalInfo().getName();
                    if (AppUtils.isEmpty(name)) {
                        name = context.getString(R.string.layout_advert_details_conversations_you);
                    }
                }
            }
        }
        return name;
    }

    @Nullable
    public static String getProfileImage(@NonNull Conversation conversation, boolean own) {
        String imageUrl;
        if (own) {
            imageUrl = conversation.getOther().getProfileLogo();
        } else {
            if (conversation.isLastMessageOther()) {
                imageUrl = conversation.getOther().getProfileLogo();
            } else {
                User currentUser = User.getCurrentUser();
                imageUrl = currentUser == null ? null : currentUser.getAdditionalInfo().getProfileLogo();
            }
        }

        return imageUrl;

    }

}
