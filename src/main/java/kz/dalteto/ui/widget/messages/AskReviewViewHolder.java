/*
 * Shows a server message that asks for a rating, with a rating bar and a send button, and passes
 * the chosen whole-star rating to the listener when the button is tapped. initView looks up both
 * views, and onBind uses the button, so initView must have run before onBind. The button listener
 * is attached in onBind and removed in onRecycle, so taps count only while the holder is bound.
 * Text, date and profile binding are left empty.
 */
package kz.dalteto.ui.widget.messages;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;

import kz.dalteto.R;
import kz.dalteto.model.messages.ServerMessage;
import kz.dalteto.ui.widget.BaseViewHolder;

public class AskReviewViewHolder<L extends AskReviewViewHolder.OnReviewClickedViewHolder> extends MessageViewHolder<ServerMessage, L> {


    private RatingBar mRatingBar;
    private Button mSendButton;

    public AskReviewViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    @Override
    public void onBind(@NonNull final ServerMessage item) {
        super.onBind(item);

        mSendButton.setOnClickListener(this);
    }

    @Override
    public void onRecycle() {
        mSendButton.setOnClickListener(null);
    }

    @Override
    public void onBindProfile(@Nullable String profile) {
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.layout_message_type_ask_review_send_button) {
            if (mListener != null) {
                // The cast drops fractional stars: a rating of 3.5 becomes 3, and 0.5 becomes 0
                // and is not sent.
                int appReview = (int) mRatingBar.getRating();
                // Zero means no star was chosen, so nothing reaches the listener.
                if (appReview > 0) {
                    mListener.onReviewSentClicked(appReview, v);
                }
            }
        } else {
            // Any other view falls back to the inherited click handling.
            super.onClick(v);
        }
    }

    @Override
    protected void initView(@NonNull View itemView) {
        mRatingBar = (RatingBar) itemView.findViewById(R.id.layout_message_type_ask_review_rating_bar);
        mSendButton = (Button) itemView.findViewById(R.id.layout_message_type_ask_review_send_button);
    }

    @Override
    protected void bindText(ServerMessage item) {
        //nothing
    }

    @Override
    protected void bindDate(@NonNull ServerMessage item) {
    }

    /**
     * Contract for the listener: it receives a rating of at least 1 and the send button that was
     * tapped.
     */
    public interface OnReviewClickedViewHolder extends BaseViewHolder.OnHolderClickListener {

        void onReviewSentClicked(int appReview, @NonNull View v);
    }

}
