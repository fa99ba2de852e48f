/*
 * StopListFragment variant for non-ongoing tasks. It hides the top bar, adds no views or actions
 * of its own, and ignores clicks.
 */
package com.alex.app.fragments;

import android.view.View;
import android.widget.RelativeLayout;

import com.alex.app.R;

public class FinishedStopListFragment extends StopListFragment {
    @Override
    protected void setViews(View baseView) {
    }

    @Override
    protected void setValues(View baseView) {
        RelativeLayout topBar = baseView.findViewById(R.id.topBar);
        topBar.setVisibility(View.GONE);
    }

    @Override
    protected void setActions(View baseView) {
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    protected int getLayoutRes() {
        return R.layout.general_recycler_view;
    }

    @Override
    protected boolean isOnGoingTasks() {
        // Reports this list as not the ongoing one. StopListFragment reads this to pick which
        // tasks to show.
        return false;
    }
}
