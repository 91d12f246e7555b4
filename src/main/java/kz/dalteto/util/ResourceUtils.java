/*
 * Static helpers that turn app resources into values the UI shows. A table built on first use maps
 * paid-service codes 1 to 4 to colors, drawables are rendered to bitmaps, and review and offer
 * events become localized titles. Offer titles pick a format string by matching the type
 * case-insensitively, then fill it with the price and, for the other party, a name. The color
 * table is stored in a static field on the first call, so that call's Context supplies the colors
 * for every later call.
 */
package kz.dalteto.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.SparseArrayCompat;

import kz.dalteto.R;
import kz.dalteto.model.messages.ReviewMessage;
import kz.dalteto.model.messages.ServerOffer;

public class ResourceUtils {

    /**
     * Null until the first getPaidColor call, then reused for the life of the class.
     */
    private static SparseArrayCompat<Integer> sPaidColors;

    /**
     * Looks the code up in the cached table. For example, code 3 yields paid_service_blue, and
     * code 0 or 5 yields defColor.
     */
    public static int getPaidColor(Context context, int paidColor, int defColor) {
        if (sPaidColors == null) {
            sPaidColors = constructPaidColors(context);
        }
        return sPaidColors.get(paidColor, defColor);
    }

    private static SparseArrayCompat<Integer> constructPaidColors(Context context) {
        // Keys are added in ascending order, so append can place each one at the end of the sorted
        // array.
        SparseArrayCompat<Integer> integerSparseArrayCompat = new SparseArrayCompat<>(4);
        integerSparseArrayCompat.append(1, context.getResources().getColor(R.color.paid_service_red));
        integerSparseArrayCompat.append(2, context.getResources().getColor(R.color.paid_service_yellow));
        integerSparseArrayCompat.append(3, context.getResources().getColor(R.color.paid_service_blue));
        integerSparseArrayCompat.append(4, context.getResources().getColor(R.color.paid_service_green));
        return integerSparseArrayCompat;
    }

    /**
     * A BitmapDrawable hands back its own bitmap instead of drawing. Any other drawable is drawn
     * into a new ARGB_8888 bitmap of its intrinsic size.
     */
    public static Bitmap getBitmap(@NonNull Drawable drawable) {
        Bitmap bitmap;
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            if (drawable instanceof VectorDrawable) {
                bitmap = getBitmap((VectorDrawable) drawable);
            } else {
                // Bitmap.createBitmap throws IllegalArgumentException when a size is 0 or less.
                // That happens for drawables without an intrinsic size, which report -1.
                bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                // The bounds must cover the whole canvas, otherwise the drawable paints with
                // whatever bounds it had before.
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);
            }
        }
        return bitmap;
    }

    /**
     * VectorDrawable exists only from API 21, so its reference stays in this annotated overload.
     * The steps match the generic branch.
     */
    @TargetApi(21)
    private static Bitmap getBitmap(VectorDrawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    @Nullable
    public static String getReviewTitle(Context context, @NonNull ReviewMessage reviewMessage) {
        if (reviewMessage.isOther()) {
            return context.getString(R.string.layout_item_message_review_title_other_fmt,
                    reviewMessage.getOther() != null ? reviewMessage.getOther().getName() : context.getString(R.string.layout_offer_other_no_name));
        } else {
            return context.getString(R.string.layout_item_message_review_title);
        }
    }

    @Nullable
    public static String getReviewTitleForConversation(Context context, final boolean reviewOther) {
        if (reviewOther) {
            return context.getString(R.string.layout_item_conversation_review_other);
        } else {
            return context.getString(R.string.layout_item_conversation_review);
        }
    }

    @Nullable
    public static String getOfferTitle(Context context, String offerType, boolean offerOther, String offerPrice) {
        int resId = -1;
        String result = null;
        if (offerOther) {
            if ("offer_create".equalsIgnoreCase(offerType)) {
                resId = R.string.layout_item_conversation_offer_create_title_other_fmt;
            } else if ("offer_remind".equalsIgnoreCase(offerType)) {
                resId = R.string.layout_item_conversation_offer_remind_title_other_fmt;
            } else if ("offer_accept".equalsIgnoreCase(offerType)) {
                resId = R.string.layout_item_conversation_offer_accept_title_other_fmt;
            } else if ("offer_done".equalsIgnoreCase(offerType)) {
                resId = R.string.layout_item_conversation_offer_done_title_other_fmt;
            } else if ("offer_decline".equalsIgnoreCase(offerType)) {
                // The decline string takes no price, so it is read directly. resId is then reset
                // to -1 so the formatting step below is skipped and does not overwrite it.
                resId = R.string.layout_item_conversation_offer_decline_title_other;
                result = context.getString(resId);
                resId = -1;
            }

            if (resId != -1) {
                result = context.getString(resId, offerPrice);
            }
        } else {
            if ("offer_create".equalsIgnoreCase(offerType)) {
                resId = R.string.layout_item_conversation_offer_create_title_fmt;
            } else if ("offer_remind".equalsIgnoreCase(offerType)) {
                resId = R.string.layout_item_conversation_offer_remind_title_fmt;
            } else if ("offer_accept".equalsIgnoreCase(offerType)) {
                resId = R.string.layout_item_conversation_offer_accept_title_fmt;
            } else if ("offer_done".equalsIgnoreCase(offerType)) {
                resId = R.string.layout_item_conversation_offer_done_title_fmt;
            } else if ("offer_decline".equalsIgnoreCase(offerType)) {
                // Same decline handling as the other-party branch: read without arguments, then
                // resId is reset to -1.
                resId = R.string.layout_item_conversation_offer_decline_title;
                result = context.getString(resId);
                resId = -1;
            }

            if (resId != -1) {
                result = context.getString(resId, offerPrice);
            }
        }
        return result;
    }

    @Nullable
    public static String getOfferTitle(Context context, @NonNull ServerOffer serverOffer) {
        int resId = -1;
        String result = null;
        String type = serverOffer.getType();
        if (serverOffer.isOther()) {
            String otherName = serverOffer.getOther() != null ? serverOffer.getOther().getName() : context.getString(R.string.layout_offer_other_no_name);
            if ("offer_create".equalsIgnoreCase(type)) {
                resId = R.string.layout_item_message_offer_create_title_other_fmt;
            } else if ("offer_remind".equalsIgnoreCase(type)) {
                resId = R.string.layout_item_message_offer_remind_title_other_fmt;
            } else if ("offer_accept".equalsIgnoreCase(type)) {
                resId = R.string.layout_item_message_offer_accept_title_other_fmt;
            } else if ("offer_done".equalsIgnoreCase(type)) {
                resId = R.string.layout_item_message_offer_done_title_other_fmt;
            } else if ("offer_decline".equalsIgnoreCase(type)) {
                resId = R.string.layout_item_message_offer_decline_title_other_fmt;
                // The other party's decline format takes only the name.
                result = context.getString(resId, otherName);
                resId = -1;
            }

            if (resId != -1) {
                // Arguments are passed as name, then price, which must match the order of the
                // placeholders in the other-party format strings.
                result = context.getString(resId, otherName, serverOffer.getOffer().getPrice());
            }

        } else {
            if ("offer_create".equalsIgnoreCase(type)) {
                resId = R.string.layout_item_message_offer_create_title_fmt;
            } else if ("offer_remind".equalsIgnoreCase(type)) {
                resId = R.string.layout_item_message_offer_remind_title_fmt;
            } else if ("offer_accept".equalsIgnoreCase(type)) {
                resId = R.string.layout_item_message_offer_accept_title_fmt;
            } else if ("offer_done".equalsIgnoreCase(type)) {
                resId = R.string.layout_item_message_offer_done_title_fmt;
            } else if ("offer_decline".equalsIgnoreCase(type)) {
                resId = R.string.layout_item_message_offer_decline_title;
                result = context.getString(resId);
                resId = -1;
            }

            if (resId != -1) {
                // For the user's own offers, only the price is passed.
                result = context.getString(resId, serverOffer.getOffer().getPrice());
            }
        }
        return result;
    }
}
