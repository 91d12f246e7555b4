/*
 * Builds the profile screen's pager from an ordered list of tab types, creating each page's
 * fragment and title from its type rather than its position. getTabs gives the two lists in use:
 * the user's own profile gets profile, balance and payment history, while another user's profile
 * gets profile and adverts. Titles are resolved once, in the constructor, into a map keyed by tab
 * type, and setAdvertsCount later replaces the adverts title with one that includes a count.
 * getTabPosition maps a type back to its page index.
 */
package kz.dalteto.ui.adapter;

import android.content.Context;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

import kz.albevo.sdk.api.models.User;
import kz.dalteto.R;
import kz.dalteto.ui.fragment.BalanceHistoryFragment;
import kz.dalteto.ui.fragment.BaseFragment;
import kz.dalteto.ui.fragment.ProfileFragment;
import kz.dalteto.ui.fragment.TopUpListFragment;
import kz.dalteto.ui.fragment.UserAdvertListFragment;

public class ProfilePagerAdapter extends FragmentPagerAdapter {

    public static final int PROFILE_TAB = 0;
    public static final int ADVERTS_TAB = 1;
    public static final int ACCOUNT_BALANCE = 2;
    public static final int PAYMENT_HISTORY = 3;
    /**
     * Tab titles are keyed by tab type, not by page position.
     */
    private SparseArray<String> mTitles;

    @TabType
    private List<Integer> mTabItems;

    private User mUser;

    public ProfilePagerAdapter(@NonNull FragmentManager fm, @NonNull Context context, @NonNull User user, @NonNull List<Integer> tabItems) {
        super(fm);
        mUser = user;
        // The list is copied, so later changes to the caller's list cannot change the pages or
        // their count.
        mTabItems = new ArrayList<>(tabItems);
        // This call must run after mTabItems is set. It throws IllegalArgumentException for any
        // type outside the four constants.
        mTitles = setupTitles(context, mTabItems);
    }

    @Override
    public Fragment getItem(int position) {
        BaseFragment fragment;

        @TabType
        int type = mTabItems.get(position);
        switch (type) {
            case PROFILE_TAB:
                // Only the profile and adverts pages take the user; the balance and history pages
                // are created without arguments.
                fragment = ProfileFragment.newInstance(mUser);
                break;
            case ADVERTS_TAB:
                fragment = UserAdvertListFragment.newInstance(mUser);
                break;
            case ACCOUNT_BALANCE:
                fragment = new TopUpListFragment();
                break;
            case PAYMENT_HISTORY:
                fragment = new BalanceHistoryFragment();
                break;
            default:
                // This is reached only for a value outside TabType, which setupTitles would
                // already have rejected in the constructor.
                throw new IllegalArgumentException("Item at position " + position + " is not defined");
        }
        return fragment;
    }

    @Override
    public int getCount() {
        return mTabItems.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        @TabType
        int type = mTabItems.get(position);
        // The title is looked up by type. For example, with tabs [PROFILE_TAB, ADVERTS_TAB],
        // position 1 gives the title stored under key 1.
        return mTitles.get(type);
    }

    public int getTabPosition(@TabType int tabType) {
        for (int i = 0; i < mTabItems.size(); i++) {
            // Comparing an Integer with an int unboxes the Integer, so values are compared rather
            // than references.
            if (mTabItems.get(i) == tabType) {
                return i;
            }
        }
        // Returns -1 when the type is not one of this adapter's tabs, for example ADVERTS_TAB on
        // the user's own profile, whose tabs are [0, 2, 3].
        return -1;
    }

    public void setAdvertsCount(Context context, int advertsCount) {
        // The entry is stored even if ADVERTS_TAB is not a page. Such a title is never read,
        // because getPageTitle only asks for types in mTabItems.
        mTitles.put(ADVERTS_TAB, context.getString(R.string.activity_profile_user_advert_fmt, advertsCount));
        // This makes the pager read the page titles again, so the new count appears.
        notifyDataSetChanged();
    }

    public static List<Integer> getTabs(boolean isMyProfile) {
        List<Integer> tabItems = new ArrayList<>();
        tabItems.add(PROFILE_TAB);
        // The user's own profile gives [0, 2, 3]; another user's profile gives [0, 1].
        if (isMyProfile) {
            tabItems.add(ACCOUNT_BALANCE);
            tabItems.add(PAYMENT_HISTORY);
        } else {
            tabItems.add(ADVERTS_TAB);
        }
        return tabItems;
    }

    /**
     * Setup tab titles
     *
     * @param context context
     * @param tabItems specified tab types
     * @return Map<@TabType Integer, String tab title>
     */
    @NonNull
    private static SparseArray<String> setupTitles(@NonNull Context context,
                                                   @NonNull List<Integer> tabItems) {
        // The array is sized to the tab count. A repeated type overwrites its earlier entry.
        SparseArray<String> titles = new SparseArray<>(tabItems.size());
        for (int i = 0; i < tabItems.size(); i++) {
            @TabType
            int key = tabItems.get(i);
            int titleRes;
            switch(key) {
                case PROFILE_TAB:
                    titleRes = R.string.activity_profile_title;
                    break;
                case ADVERTS_TAB:
                    titleRes = R.string.activity_profile_user_advert;
                    break;
                case ACCOUNT_BALANCE:
                    titleRes = R.string.activity_profile_account;
                    break;
                case PAYMENT_HISTORY:
                    titleRes = R.string.activity_profile_payment_history;
                    break;
                default:
                    throw new IllegalArgumentException("Item " + key + " is not defined");
            }
            String title = context.getString(titleRes);
            titles.put(key, title);
        }
        return titles;
    }

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({PROFILE_TAB, ADVERTS_TAB, ACCOUNT_BALANCE, PAYMENT_HISTORY})
    public @interface TabType { }
}
