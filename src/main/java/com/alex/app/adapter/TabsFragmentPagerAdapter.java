/*
 * Supplies a two-tab ViewPager with a new-task fragment and a finished-task fragment, titled from
 * string resources.
 */
package com.alex.app.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.alex.app.R;
import com.alex.app.fragments.FinishedTaskFragment;
import com.alex.app.fragments.NewTaskFragment;

public class TabsFragmentPagerAdapter extends FragmentPagerAdapter {

    private Context mContext;

    public TabsFragmentPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        mContext = context;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;

        // Position 0 yields NewTaskFragment, and any other position yields FinishedTaskFragment,
        // which in practice is only position 1 since getCount is 2. FragmentPagerAdapter calls
        // getItem only when the FragmentManager holds no fragment for that position yet.
        switch (position) {
            case 0:
                fragment = new NewTaskFragment();
                break;
            default:
                fragment = new FinishedTaskFragment();
                break;
        }
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Generate title based on item position
        switch (position) {
            case 0:
                return mContext.getString(R.string.txt_new);
            case 1:
                return mContext.getString(R.string.finished);
            // Positions outside 0 and 1 get no title.
            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        return 2;
    }
}
