/*
 * Runs a two-step in-app rating prompt. The first step asks whether the user likes the app. The
 * second step is either a rate-us prompt that opens the store listing, or a prompt to write a
 * report through WriteLetterActivity. Both buttons go to onClick, which chooses the action from
 * mIsLikeBlockVisible first and then from the wish flags in mState. SavedState keeps those flags
 * in fields and writes every change through to the AppSettings editor store, so a SavedState built
 * with the no-argument constructor picks up the last written choices. determineStep combines those
 * flags with version, search and advert counts to decide whether show() displays anything.
 */
package kz.dalteto.ui.widget;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import kz.albevo.sdk.util.Logger;
import kz.dalteto.AppSettings;
import kz.dalteto.R;
import kz.dalteto.analytics.Analytics;
import kz.dalteto.ui.WriteLetterActivity;
import kz.dalteto.util.AppUtils;

public class ScoreView extends RelativeLayout implements View.OnClickListener {

    /**
     * Keys for values kept in the AppSettings editor store; SavedState reads and writes the
     * report, review and first-showing flags under three of them, and the static reset helpers
     * clear several others.
     */
    public static final String IS_REVIEWED_KEY = "is_reviewed";

    public static final String NOTHING_SELECTED_KEY = "nothing_selected";

    public static final String SHOW_REPORT_LATER = "show_report_later";

    public static final String SHOW_REVIEW_LATER = "show_review_later";

    public static final String IS_FAVORITE_SAVED = "is_favorite_saved";

    public static final String SCORE_SHOWED_FIRST_TIME_KEY = "score_showed_first_time";

    public static final String COUNT_ADVERT_VIEWS_KEY = "count_advert_views";

    public static final String COUNT_SEARCHES_KEY = "count_searches";

    private static final String TAG = Logger.makeLogTag("ScoreView");

    /**
     * The market scheme is tried first; openGooglePlay falls back to the web address below when no
     * activity handles it, and both get the package name appended.
     */
    private static final String MARKET_URL = "market://details?id=";

    private static final String PLAY_GOOGLE_URL = "https://play.google.com/store/apps/details?id=";

    @Nullable
    private OnScoreReviewFinishedListener mOnScoreReviewFinishedListener;

    /**
     * True while the first "like it" question is on screen; onClick checks it before the wish
     * flags, so the same two buttons answer the first question while it is set and the second one
     * otherwise. init starts it as true.
     */
    private boolean mIsLikeBlockVisible;

    @NonNull
    private SavedState mState;

    public ScoreView(Context context) {
        super(context);
        init(context);
    }

    public ScoreView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ScoreView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void setOnScoreReviewFinishedListener(@Nullable OnScoreReviewFinishedListener onScoreReviewFinishedListener) {
        mOnScoreReviewFinishedListener = onScoreReviewFinishedListener;
    }

    @Override
    public void onClick(View v) {
        // Both buttons share this listener and are told apart by view id; any other id falls
        // through the switch with no effect.
        switch (v.getId()) {
            case R.id.layout_review_button_yes:
                // Yes on the first question keeps the block visible and swaps it to the rate-us
                // wording.
                if (mIsLikeBlockVisible) {
                    askScoreOnGooglePlay();
                } else if (mState.isWishToReview()) {
                    AppSettings.saveLastReviewedVersion();
                    resetCounters();
                    Analytics.getInstance().sendEvent("feedback_open", "advert");
                    hideBlock();
                    if (mOnScoreReviewFinishedListener != null) {
                        mOnScoreReviewFinishedListener.onScoreReviewFinished();
                    }
                    openGooglePlay();

                } else if (mState.isWishToReport()) {
                    getContext().startActivity(new Intent(getContext(), WriteLetterActivity.class));
                    Analytics.getInstance().sendEvent("error_report", "advert");
                    mState.setIsNothingLike(false);
                    mState.setIsScoreShowedFirstTime(false);
                    hideBlock();
                    if (mOnScoreReviewFinishedListener != null) {
                        mOnScoreReviewFinishedListener.onScoreReviewFinished();
                    }
                }
                break;
            case R.id.layout_review_button_no:
                // No on the first question swaps to the report wording, also without hiding the
                // block.
                if (mIsLikeBlockVisible) {
                    askForReport();
                } else if (mState.isWishToReview()) {
                    mState.setIsNothingLike(false);
                    AppSettings.saveSearchesCount(false);
                    mState.setIsScoreShowedFirstTime(false);
                    mState.setIsWishToReview(true);
                    mState.setIsWishToReport(false);
                    hideBlock();
                    if (mOnScoreReviewFinishedListener != null) {
                        mOnScoreReviewFinishedListener.onScoreReviewFinished();
                    }
                } else if (mState.isWishToReport()) {
                    mState.setIsNothingLike(false);
                    mState.setIsWishToReview(false);
                    mState.setIsWishToReport(true);
                    AppSettings.getEditor().putBoolean(IS_FAVORITE_SAVED, false);
                    mState.setIsScoreShowedFirstTime(false);
                    hideBlock();
                    if (mOnScoreReviewFinishedListener != null) {
                        mOnScoreReviewFinishedListener.onScoreReviewFinished();
                    }
                }

                break;
        }
    }

    /**
     * Inflates the question layout into this view and wires both buttons to onClick; the state is
     * loaded from the store, and the nothing-selected flag is written false.
     */
    public void init(@NonNull Context context) {
        LayoutInflater.from(context).inflate(R.layout.layout_review_question, this, true);
        findViewById(R.id.layout_review_button_yes).setOnClickListener(this);
        findViewById(R.id.layout_review_button_no).setOnClickListener(this);
        mState = new SavedState();
        mIsLikeBlockVisible = true;
        mState.setIsNothingLike(false);
    }

    /**
     * Shows the first question directly, skipping determineStep and resetCounters; because it
     * clears the first-showing flag, an unanswered prompt here does not put the advert-view gate
     * on the next show().
     */
    public void showFromAboutScreen() {
        setVisibility(VISIBLE);
        mIsLikeBlockVisible = true;
        mState.setIsWishToReview(false);
        mState.setIsWishToReport(false);
        mState.setIsScoreShowedFirstTime(false);
        ((TextView) findViewById(R.id.layout_review_text_message)).setText(R.string.fragment_about_like_it_title);
        ((TextView) findViewById(R.id.layout_review_button_no)).setText(R.string.fragment_about_no);
        ((TextView) findViewById(R.id.layout_review_button_yes)).setText(R.string.fragment_about_yes);
    }

    /**
     * Returns DONT_SHOW unless the current version needs review. Example: review needed,
     * first-showing false, like question not needed, review wish true, no report wish, search
     * count 5 gives SHOW_SECOND_QUESTION; a search count of 4 gives DONT_SHOW.
     */
    @ReviewStep
    public static int determineStep(@NonNull SavedState state) {
        boolean isNeedToReview = AppSettings.isCurrentVersionNeedsReview();
        if (isNeedToReview) {
            boolean isWishToReview = state.isWishToReview();
            boolean wishToReport = state.isWishToReport();
            boolean isScoreShowedFirstTime = state.isScoreShowedFirstTime();

            int savedCount = AppSettings.getSearchesCount();
            int countAdverts = AppSettings.getAdvertsViewCount();

            // A first question that was shown but left unanswered comes back only after at least 5
            // advert views, whatever the other flags hold.
            if (isScoreShowedFirstTime) {
                return countAdverts >= 5 ? ReviewStep.SHOW_FIRST_QUESTION : ReviewStep.DONT_SHOW;
            } else if (AppSettings.isLikeQuestionNeeded() && !wishToReport
                    || (wishToReport && AppSettings.getEditor().getBoolean(IS_FAVORITE_SAVED, false))) {
                // Since && binds tighter than ||, this runs when the like question is needed and
                // no report is wished, or when a report is wished and IS_FAVORITE_SAVED is true.
                return ReviewStep.SHOW_FIRST_QUESTION;
            } else if (isWishToReview && savedCount >= 5) {
                return ReviewStep.SHOW_SECOND_QUESTION;
            } else {
                return ReviewStep.DONT_SHOW;
            }
        }
        return ReviewStep.DONT_SHOW;
    }

    /**
     * A null argument is replaced by a SavedState loaded from the store, and the chosen state
     * becomes this view's state before the step is worked out.
     */
    public void show(@Nullable SavedState savedState) {
        if (savedState == null) {
            savedState = new SavedState();
        }
        mState = savedState;
        switch (determineStep(mState)) {
            case ReviewStep.SHOW_FIRST_QUESTION:
                showLikeQuestion();
                break;
            case ReviewStep.SHOW_SECOND_QUESTION:
                askScoreOnGooglePlay();
                break;
            case ReviewStep.DONT_SHOW:
                break;
        }
    }

    /**
     * Sets the first-showing flag so determineStep can tell an unanswered question from a fresh
     * one, and clears both wishes after resetting the stored counters.
     */
    private void showLikeQuestion() {
        mIsLikeBlockVisible = true;
        resetCounters();
        mState.setIsScoreShowedFirstTime(true);
        mState.setIsWishToReview(false);
        mState.setIsWishToReport(false);
        ((TextView) findViewById(R.id.layout_review_text_message)).setText(R.string.fragment_about_like_it_title);
        ((TextView) findViewById(R.id.layout_review_button_no)).setText(R.string.fragment_about_no);
        ((TextView) findViewById(R.id.layout_review_button_yes)).setText(R.string.fragment_about_yes);
        setVisibility(VISIBLE);
    }

    /**
     * Writes false under the four flag keys and passes false to the advert and search count
     * savers; called when the first question appears and when the rating is accepted.
     */
    public static void resetCounters() {
        AppSettings.getEditor().putBoolean(IS_FAVORITE_SAVED, false);
        AppSettings.getEditor().putBoolean(SHOW_REPORT_LATER, false);
        AppSettings.getEditor().putBoolean(SHOW_REVIEW_LATER, false);
        AppSettings.getEditor().putBoolean(NOTHING_SELECTED_KEY, false);
        AppSettings.saveAdvertsViewCount(false);
        AppSettings.saveSearchesCount(false);
    }

    /**
     * Adds two writes to resetCounters: -1 as the last reviewed version and false under
     * IS_REVIEWED_KEY.
     */
    public static void clearScoreState(){
        resetCounters();
        AppSettings.getEditor().putInt("last_reviewed_version",-1);
        AppSettings.getEditor().putBoolean(IS_REVIEWED_KEY,false);
    }

    /**
     * Does nothing when there is no context.
     */
    private void openGooglePlay() {
        Context context = getContext();
        if (context != null) {
            final String appPackageName = context.getPackageName();
            try {
                context.startActivity(AppUtils.getBrowserIntent(MARKET_URL + appPackageName));
            } catch (ActivityNotFoundException anfe) {
                Logger.w(TAG, "Play market not found ", anfe);
                context.startActivity(AppUtils.getBrowserIntent(PLAY_GOOGLE_URL + appPackageName));
            }
        }
    }

    /**
     * Switches to the rate-us wording and sets the review wish, clearing the report wish and the
     * first-showing flag; reached from yes on the first question or from show() for the second
     * step.
     */
    private void askScoreOnGooglePlay() {
        setVisibility(VISIBLE);
        mIsLikeBlockVisible = false;
        mState.setIsScoreShowedFirstTime(false);
        AppSettings.saveSearchesCount(false);
        mState.setIsWishToReview(true);
        mState.setIsWishToReport(false);
        ((TextView) findViewById(R.id.layout_review_text_message)).setText(R.string.fragment_about_rate_us);
        ((TextView) findViewById(R.id.layout_review_button_no)).setText(R.string.fragment_about_later);
        ((TextView) findViewById(R.id.layout_review_button_yes)).setText(R.string.dialog_button_yes);
    }

    /**
     * Switches to the report wording without changing visibility, since the view is already shown
     * when no is pressed on the first question.
     */
    private void askForReport() {
        mIsLikeBlockVisible = false;
        mState.setIsWishToReview(false);
        mState.setIsWishToReport(true);
        mState.setIsScoreShowedFirstTime(false);
        AppSettings.getEditor().putBoolean(IS_FAVORITE_SAVED, false);
        ((TextView) findViewById(R.id.layout_review_text_message)).setText(R.string.fragment_about_ask_like);
        ((TextView) findViewById(R.id.layout_review_button_no)).setText(R.string.fragment_about_later);
        ((TextView) findViewById(R.id.layout_review_button_yes)).setText(R.string.dialog_button_yes);
    }

    /**
     * Restores the first-question wording, the same texts showLikeQuestion and showFromAboutScreen
     * set, then hides with GONE so the view takes no layout space.
     */
    private void hideBlock() {
        ((TextView) findViewById(R.id.layout_review_text_message)).setText(R.string.fragment_about_like_it_title);
        ((TextView) findViewById(R.id.layout_review_button_no)).setText(R.string.fragment_about_no);
        ((TextView) findViewById(R.id.layout_review_button_yes)).setText(R.string.fragment_about_yes);
        ScoreView.this.setVisibility(View.GONE);
    }

    @NonNull
    public SavedState getState() {
        return mState;
    }

    /**
     * Step codes returned by determineStep and switched on in show().
     */
    @IntDef({ReviewStep.DONT_SHOW, ReviewStep.SHOW_FIRST_QUESTION, ReviewStep.SHOW_SECOND_QUESTION})
    public @interface ReviewStep {
        int DONT_SHOW = -1;

        int SHOW_FIRST_QUESTION = 0;
        int SHOW_SECOND_QUESTION = 1;
    }

    /**
     * Called after an answer on the second step hides the block; answers on the first question
     * only swap the wording and do not call it.
     */
    public interface OnScoreReviewFinishedListener {
        void onScoreReviewFinished();
    }

    /**
     * Holds the report wish, review wish and first-showing flag; the no-argument constructor loads
     * them from the store, while the parcel constructor takes them from the parcel alone.
     */
    public static class SavedState implements Parcelable {
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
        private boolean mIsWishToReport;
        private boolean mIsWishToReview;
        private boolean mIsScoreShowedFirstTime;

        public SavedState() {
            mIsWishToReport = AppSettings.getEditor().getBoolean(SHOW_REPORT_LATER, false);
            mIsWishToReview = AppSettings.getEditor().getBoolean(SHOW_REVIEW_LATER, false);
            mIsScoreShowedFirstTime = AppSettings.getEditor().getBoolean(SCORE_SHOWED_FIRST_TIME_KEY, false);
        }

        public boolean isWishToReport() {
            return mIsWishToReport;
        }

        public boolean isWishToReview() {
            return mIsWishToReview;
        }

        public boolean isScoreShowedFirstTime() {
            return mIsScoreShowedFirstTime;
        }

        /**
         * Each setter updates the field and writes the same value to the store, keeping both in
         * step.
         */
        public void setIsWishToReport(boolean isWishToReport) {
            mIsWishToReport = isWishToReport;
            AppSettings.getEditor().putBoolean(SHOW_REPORT_LATER, isWishToReport);
        }

        public void setIsWishToReview(boolean isWishToReview) {
            mIsWishToReview = isWishToReview;
            AppSettings.getEditor().putBoolean(SHOW_REVIEW_LATER, isWishToReview);
        }

        /**
         * Only writes the store; no field keeps this flag, so it is not parcelled.
         */
        public void setIsNothingLike(boolean isNothingLike) {
            AppSettings.getEditor().putBoolean(NOTHING_SELECTED_KEY, isNothingLike);
        }

        public void setIsScoreShowedFirstTime(boolean isScoreShowedFirstTime) {
            mIsScoreShowedFirstTime = isScoreShowedFirstTime;
            AppSettings.getEditor().putBoolean(SCORE_SHOWED_FIRST_TIME_KEY, isScoreShowedFirstTime);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // One byte per flag, in the same order the parcel constructor reads them back;
            // changing one order without the other swaps flags.
            dest.writeByte(mIsWishToReport ? (byte) 1 : (byte) 0);
            dest.writeByte(mIsWishToReview ? (byte) 1 : (byte) 0);
            dest.writeByte(mIsScoreShowedFirstTime ? (byte) 1 : (byte) 0);
        }

        /**
         * Marks nothing selected in the store only when neither wish is set; it never writes
         * false.
         */
        public void storeState() {
            if (!mIsWishToReview && !mIsWishToReport) {
                AppSettings.getEditor().putBoolean(NOTHING_SELECTED_KEY, true);
            }
        }

        protected SavedState(Parcel in) {
            this.mIsWishToReport = in.readByte() != 0;
            this.mIsWishToReview = in.readByte() != 0;
            this.mIsScoreShowedFirstTime = in.readByte() != 0;
        }
    }
}
