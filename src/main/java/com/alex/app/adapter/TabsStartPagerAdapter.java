/*
 * Supplies a two-tab ViewPager with ongoing and finished stop-list fragments, titled from string
 * resources.
 */
package com.alex.app.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.alex.app.R;
import com.alex.app.fragments.FinishedStopListFragment;
import com.alex.app.fragments.OnGoingStopListFragment;

public class TabsStartPagerAdapter extends FragmentPagerAdapter {

    private Context mContext;

    public TabsStartPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        mContext = context;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        // Position 0 builds OnGoingStopListFragment and every other position builds
        // FinishedStopListFragment, each as a fresh instance per call; given getCount, that other
        // position is only 1.
        switch (position) {
            case 0:
                fragment = new OnGoingStopListFragment();
                break;
            default:
                fragment = new FinishedStopListFragment();
                break;
        }
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return mContext.getString(R.string.ongoing);
            case 1:
                return mContext.getString(R.string.finished);
            // Returns null for any position past the two tabs.
            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        // Must stay in step with the cases in getItem and getPageTitle.
        return 2;
    }
}
