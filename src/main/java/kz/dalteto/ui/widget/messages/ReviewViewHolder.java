/*
 * Binds review messages. initView looks up a rating bar and a title view, and bindText fills them
 * from the review's rate and from ResourceUtils.getReviewTitle in place of the parent's plain text
 * binding.
 */
package kz.dalteto.ui.widget.messages;

import android.support.annotation.NonNull;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import kz.dalteto.R;
import kz.dalteto.model.messages.ReviewMessage;
import kz.dalteto.ui.widget.BaseViewHolder;
import kz.dalteto.util.ResourceUtils;

public class ReviewViewHolder<L extends BaseViewHolder.OnHolderClickListener> extends MessageViewHolder<ReviewMessage, L> {
    private RatingBar mRatingBar;
    private TextView mTitleTextView;

    public ReviewViewHolder(@NonNull final View itemView) {
        super(itemView);
    }

    @Override
    protected void initView(@NonNull final View itemView) {
        super.initView(itemView);
        mRatingBar = (RatingBar) itemView.findViewById(R.id.layout_message_type_review_rating_bar);
        mTitleTextView = (TextView) itemView.findViewById(R.id.layout_item_message_review_title);
    }

    @Override
    protected void bindText(final ReviewMessage item) {
        // super.bindText is not called, so the parent's usual text binding is replaced by the
        // rating and title.
        mRatingBar.setRating(item.getRate());
        mTitleTextView.setText(ResourceUtils.getReviewTitle(itemView.getContext(), item));
    }
}
