package kz.dalteto.ui.widget.messages;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.ParseException;
import java.util.regex.Pattern;

import kz.albevo.sdk.util.Logger;
import kz.dalteto.R;
import kz.dalteto.model.messages.ServerMessage;
import kz.dalteto.ui.widget.BaseViewHolder;
import kz.dalteto.util.AppUtils;

/**
 * Base for chat message bubbles. The profile, text and unread views are optional per layout, hence
 * the null checks.
 */
public class MessageViewHolder<T extends ServerMessage, L extends BaseViewHolder.OnHolderClickListener> extends MessagesBaseViewHolder<T, L> {

    private static final String TAG = Logger.makeLogTag("MessageViewHolder");

    @Nullable
    protected ImageView mProfileImage;
    @Nullable
    protected TextView mMessageTextView;
    protected TextView mDateTextView;
    @Nullable
    protected View mUnreadMarker;

    public MessageViewHolder(@NonNull View itemView) {
        super(itemView);
        // Called from the constructor, so overrides run before subclass constructors and field
        // initializers.
        initView(itemView);
    }

    protected void initView(@NonNull View itemView) {
        mProfileImage = (ImageView) itemView.findViewById(R.id.layout_item_message_profile);
        mMessageTextView = (TextView) itemView.findViewById(R.id.layout_item_message_text);
        mDateTextView = (TextView) itemView.findViewById(R.id.layout_item_message_date);
        mUnreadMarker = itemView.findViewById(R.id.layout_item_message_unread);


        // Lets the link spans added in bindText respond to taps.
        if(mMessageTextView != null)
            mMessageTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onBind(@NonNull T item) {

        // Only the other participant's avatar is clickable. onRecycle removes the listener.
        if (item.isOther() && mProfileImage != null) {
            mProfileImage.setOnClickListener(this);
        }

        // Each step is a separate hook so subclasses can replace or empty one without touching the
        // rest.
        bindText(item);

        bindDate(item);

        bindIsUnread(item);
    }



    protected void bindIsUnread(@NonNull T item){
        if(mUnreadMarker != null) {

            // The marker only shows on the user's own messages that the other side has not read.
            // INVISIBLE keeps its space.
            boolean isUnread = !item.isOther() && !item.isRead();
            mUnreadMarker.setVisibility(isUnread ? View.VISIBLE : View.INVISIBLE);
        }
    }
    protected void bindDate(@NonNull T item){

        // A parse failure is only logged and the date text is not updated. mDateTextView has no
        // null check, so layouts using this method need the view.
        try {
            mDateTextView.setText(AppUtils.formatDate(item.getCreatedAtDate(),
                    itemView.getContext().getString(R.string.layout_item_message_date_format),
                    AppUtils.LOCALE_RUSSIA));

        } catch (ParseException e) {
            Logger.e(TAG, e.getLocalizedMessage(), e);
        }
    }
    protected void bindText(T item){
        if (mMessageTextView != null) {
            mMessageTextView.setText(item.getText());

            // only links to torvilio.kz, krisha.kz and market.kz become clickable
            Pattern linkSearch = AppUtils.getRegexPattern("[(http(s)?):\\/\\/(www\\.)?a-zA-Z0-9@:%._\\+~#=]*(kolesa|krisha|market)\\.kz\\b([-a-zA-Z0-9@:%_\\+.~#?&//=]*)");
            // setText must come first because addLinks scans the view's current text.
            Linkify.addLinks(mMessageTextView, linkSearch, null);
        }
    }

    @Override
    public void onBindProfile(@Nullable String image) {
        if (mProfileImage != null) {
            AppUtils.loadProfileImage(image, mProfileImage);
        }
    }

    @Override
    public void onRecycle() {
        super.onRecycle();

        if (mProfileImage != null) {
            mProfileImage.setOnClickListener(null);
        }
    }
}
