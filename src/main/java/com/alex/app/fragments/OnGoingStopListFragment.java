/*
 * A StopListFragment variant that lays its list out vertically, uses the layout_task_page layout
 * and answers true to isOnGoingTasks; it adds no values, actions or click handling of its own.
 */
package com.alex.app.fragments;

import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

import com.alex.app.R;

public class OnGoingStopListFragment extends StopListFragment {

    @Override
    protected void setValues(View view) {
    }

    @Override
    protected void setViews(View view) {
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    protected void setActions(View view) {
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_task_page;
    }

    @Override
    protected boolean isOnGoingTasks() {
        return true;
    }

}
