/*
 * Binds one conversation into a list row showing the profile image, name, subject, last message
 * text, time and unread marker. Every view is looked up once in the constructor and reused for
 * each bind. onBind hands most of the formatting to ConversationItemHelper and sets only the
 * subject itself. The whole row is clickable from construction, so taps go to the holder's
 * inherited onClick.
 */
package kz.dalteto.ui.widget.messages;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatTextView;
import android.view.View;
import android.widget.ImageView;

import kz.albevo.sdk.util.Logger;
import kz.dalteto.R;
import kz.dalteto.model.messages.Conversation;
import kz.dalteto.ui.widget.BaseItemViewHolder;
import kz.dalteto.ui.widget.BaseViewHolder;

public class ConversationViewHolder extends BaseItemViewHolder<Conversation, BaseViewHolder.OnHolderClickListener> {

    private static final String TAG = Logger.makeLogTag("ConversationViewHolder");

    private ImageView mProfileImageView;
    private AppCompatTextView mNameTextView;
    private AppCompatTextView mSubjectTextView;
    private AppCompatTextView mMessageTextView;
    private AppCompatTextView mTimeTextView;
    private ImageView mUnreadImageView;

    public ConversationViewHolder(@NonNull View itemView) {
        super(itemView);

        // The listener is set once here and never cleared, so every bound row stays clickable.
        itemView.setOnClickListener(this);

        mProfileImageView = (ImageView) itemView.findViewById(R.id.layout_item_conversation_profile);
        mNameTextView = (AppCompatTextView) itemView.findViewById(R.id.layout_item_conversation_name);
        mSubjectTextView = (AppCompatTextView) itemView.findViewById(R.id.layout_item_conversation_subject);
        mMessageTextView = (AppCompatTextView) itemView.findViewById(R.id.layout_item_conversation_message);
        mTimeTextView = (AppCompatTextView) itemView.findViewById(R.id.layout_item_conversation_time);
        mUnreadImageView = (ImageView) itemView.findViewById(R.id.layout_item_conversation_unread_image_view);

    }


    @Override
    public void onBind(@NonNull Conversation item) {
        Context context = itemView.getContext();

        // The row and the name view are passed together, so the unread style can change both the
        // row and the name.
        ConversationItemHelper.setUnreadStyle(item, itemView, mNameTextView, mUnreadImageView);
        ConversationItemHelper.setTime(item, mTimeTextView);
        // The image and the name come from the same item, each built with the flag true, and are
        // applied together to the profile and name views.
        ConversationItemHelper.setChatMember(context, ConversationItemHelper.getProfileImage(item, true),
                mProfileImageView, ConversationItemHelper.getUserName(context, item, true), mNameTextView);
        ConversationItemHelper.setLastMessageText(item, mMessageTextView);

        // The subject is the only field set without going through the helper.
        mSubjectTextView.setText(item.getSubject());

    }

}
