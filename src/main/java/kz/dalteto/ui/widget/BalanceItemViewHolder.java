/*
 * Binds one balance operation to a list row: the signed amount, the HTML comment and the formatted
 * date, with positive operations shown in green and others in dark grey. onBind fills the three
 * text views found once in the constructor and registers the holder as the row's click handler, so
 * taps reach the listener through the base holder's onClick. onRecycle undoes both registrations.
 * Links inside the comment are rebuilt without underlines.
 */
package kz.dalteto.ui.widget;

import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import kz.albevo.sdk.api.models.BalanceOperation;
import kz.dalteto.R;

public class BalanceItemViewHolder extends BaseItemViewHolder<BalanceOperation, BaseViewHolder.OnHolderClickListener> {

    private TextView mTitle;
    private TextView mDate;
    private TextView mSum;

    public BalanceItemViewHolder(View itemView) {
        super(itemView);
        initView(itemView);
    }

    protected void initView(View view) {
        mTitle = (TextView) view.findViewById(R.id.layout_item_balance_list_comment);
        mDate = (TextView) view.findViewById(R.id.layout_item_balance_list_time);
        mSum = (TextView) view.findViewById(R.id.layout_item_balance_list_sum);
    }

    @Override
    public void onBind(@NonNull BalanceOperation item) {
        // fill UI here
        populateSum(item);
        populateComment(item);
        populateDate(item);
        // The holder itself is the click listener. The base onClick only forwards a tap when a
        // listener was bound and the adapter position is valid.
        itemView.setOnClickListener(this);
    }

    @Override
    public void onRecycle() {
        super.onRecycle();
        // Clears the click handler so a recycled row cannot fire for a stale item before it is
        // bound again.
        itemView.setOnClickListener(null);
    }

    private void populateDate(BalanceOperation item) {
        mDate.setText(item.getFormattedDate());
    }

    private void populateComment(BalanceOperation item) {
        mTitle.setText(Html.fromHtml(item.getComment()));
        // Must run after setText, since it reads the spans back from the text view and replaces
        // its text with a rewritten copy.
        stripUnderlines(mTitle);
        int colorRes = item.isPositive() ?
                ContextCompat.getColor(mSum.getContext(), R.color.layout_item_balance_list_green) :
                ContextCompat.getColor(mSum.getContext(), R.color.app_grey_800);
        mTitle.setTextColor(colorRes);
    }

    private void populateSum(BalanceOperation item) {

        int colorRes = ContextCompat.getColor(mSum.getContext(), R.color.app_grey_800);
        String sum = item.getSum();
        if (item.isPositive()) {
            colorRes = ContextCompat.getColor(mSum.getContext(), R.color.layout_item_balance_list_green);
            // Only positive amounts pass through the format string, with the raw sum as its
            // argument. Other amounts are shown exactly as the model returns them.
            sum = mSum.getContext().getResources().getString(R.string.fragment_account_balance_positive_fmt, sum);
        }
        mSum.setText(sum);
        mSum.setTextColor(colorRes);
    }

    /**
     * Keeps the URL and click behaviour of URLSpan and only turns off the underline when drawing.
     */
    private class URLSpanNoUnderline extends URLSpan {
        public URLSpanNoUnderline(String url) {
            super(url);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }
    }

    private void stripUnderlines(TextView textView) {
        Spannable s = new SpannableString(textView.getText());
        // getSpans returns an array, so spans can be removed and added inside the loop without
        // disturbing the iteration.
        URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
        for (URLSpan span : spans) {
            int start = s.getSpanStart(span);
            int end = s.getSpanEnd(span);
            s.removeSpan(span);
            span = new URLSpanNoUnderline(span.getURL());
            // The replacement covers the same start and end range as the removed span.
            s.setSpan(span, start, end, 0);
        }
        textView.setText(s);
    }
}
