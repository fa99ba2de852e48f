/*
 * Hosts a two-tab pager of active and finished trips under a title, plus a bottom menu whose stop
 * button offers to log out or to stop every running trip. onResume rebuilds the pager adapter each
 * time, then colours the stop button green when Trip reports a running trip and grey otherwise.
 * From attach to detach, a broadcast receiver for "action_server_trip_update_receiver" makes both
 * tab fragments reload their local data. Tab fragments are found by the tags
 * "android:switcher:<pager id>:0" (NewTaskFragment) and ":1" (FinishedTaskFragment); a lookup
 * returns null until that tab exists.
 */
package com.alex.app.fragments;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.alex.app.LoginActivity;
import com.alex.app.MainActivity;
import com.alex.app.R;
import com.alex.app.adapter.TabsFragmentPagerAdapter;
import com.alex.app.backgroundservices.mypositions.MyPosition;
import com.alex.app.backgroundservices.mypositions.MyPositionService;
import com.alex.app.db.structure.Trip;
import com.alex.app.models.Logger;
import com.alex.app.models.SafeJSONArray;
import com.alex.app.models.SafeJSONObject;
import com.alex.app.models.URLs;
import com.alex.app.utilities.UIUtils;

public class FragmentTasks extends ParentFragment {
    @BindView(R.id.viewpager)
    ViewPager viewPager;
    @BindView(R.id.sliding_tabs)
    TabLayout tabLayout;
    @BindView(R.id.btnMenu)
    ImageView btnMenu;
    @BindView(R.id.layoutBottom)
    RelativeLayout layoutBottom;
    @BindView(R.id.layoutMenu)
    LinearLayout layoutMenu;
    /**
     * Its background shows whether any trip is running: green selector when one is, grey shape
     * when none is; onResume and bottomVisible both refresh it.
     */
    @BindView(R.id.btnStopTask)
    public Button btnStopTasks;
    TabsFragmentPagerAdapter mAdapter;
    /**
     * Kept as a field because the button listeners are created before the dialog exists; it is
     * assigned just before show(), so every click finds it set.
     */
    AlertDialog alertDialog = null;
    /**
     * Taken from the "isShowDialog" argument; it stays false when there are no arguments, and
     * Bundle.getBoolean also returns false when the key is absent.
     */
    public boolean isShowDialog = false;

    @Override
    protected int getLayoutRes() {
        return R.layout.fragments_tasks;
    }

    @Override
    protected void setViews(View view) {

    }

    @Override
    protected void setValues(View view) {
        // The " (TEST)" suffix marks builds pointed at the test base URL, e.g. "Tasks" becomes
        // "Tasks (TEST)".
        if (URLs.isBaseURLTest()) {
            ((TextView) view.findViewById(R.id.txtTitle)).setText(getString(R.string.task_of_day) + " (TEST)");
        } else {
            ((TextView) view.findViewById(R.id.txtTitle)).setText(getString(R.string.task_of_day));
        }

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            isShowDialog = bundle.getBoolean("isShowDialog");
        }

    }

    @Override
    protected void setActions(View view) {
        view.findViewById(R.id.txtAppVersion).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.txtAppVersion) {

            String appPackageName = getActivity().getPackageName();
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (ActivityNotFoundException anfe) {
                // If no installed app handles the market scheme, the same page is opened as a web
                // URL instead.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A fresh adapter is built on every resume and the tabs are linked to the pager again, so
        // the tab strip matches the new adapter.
        mAdapter = new TabsFragmentPagerAdapter(getActivity(), getChildFragmentManager());

        viewPager.setAdapter(mAdapter);
        tabLayout.setupWithViewPager(viewPager);




        if (Trip.isAnyRunningTrip()) {
            btnStopTasks.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.button_green_selector));
        } else {
            btnStopTasks.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.grey_button_shape));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registered on the attaching context; onDetach unregisters it, so the receiver is live
        // only while the fragment is attached. The field is initialised at construction, so it
        // exists by this point.
        IntentFilter intentFilter = new IntentFilter("action_server_trip_update_receiver");
        context.registerReceiver(serverUpdateReceiver, intentFilter);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Unregistering is skipped when there is no activity to unregister from.
        if (getActivity() != null) {
            getActivity().unregisterReceiver(serverUpdateReceiver);
        }
    }

    @OnClick(R.id.btnMenu)
    void menuClick() {
        bottomVisible();
    }


    /**
     * Toggles the bottom menu. When it is open, it is hidden with the plain menu icon and a
     * transparent backdrop; INVISIBLE keeps its layout space. When it is closed, it is shown with
     * the selected icon and a faded backdrop, and the stop button colour is refreshed because
     * trips may have started or stopped while the menu was hidden.
     */
    public void bottomVisible() {
        if (layoutBottom.getVisibility() == View.VISIBLE) {
            btnMenu.setImageResource(R.drawable.menu_bar);
            layoutMenu.setBackgroundResource(R.drawable.transperant);
            layoutBottom.setVisibility(View.INVISIBLE);
        } else {
            btnMenu.setImageResource(R.drawable.menu_selected);
            layoutMenu.setBackgroundResource(R.drawable.faded_background);
            layoutBottom.setVisibility(View.VISIBLE);

            if (Trip.isAnyRunningTrip()) {
                btnStopTasks.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.button_green_selector));
            } else {
                btnStopTasks.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.grey_button_shape));
            }
        }

    }


    /**
     * Closes the menu and opens BalanceFragment for the first trip listed in the current tab.
     * tripNo stays "" when the tab fragment is not found, its adapter is null or its list is
     * empty.
     */
    void viewBalanceClick() {
        bottomVisible();

        //View in balance

        //Get trip on current tab
        String tripNo = "";
        ParentFragment fragment;
        // Position 0 is the new-task tab; any other position is treated as the finished tab.
        if (viewPager.getCurrentItem() == 0) {
            fragment = (NewTaskFragment) getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":0");
        } else {
            fragment = (FinishedTaskFragment) getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":1");
        }

        if (fragment != null) {
            SafeJSONObject jsonObject = null;
            if (fragment instanceof NewTaskFragment) {
                if (((NewTaskFragment) fragment).mAdapter != null &&
                        ((NewTaskFragment) fragment).mAdapter.getItemCount() > 0) {
                    // Only the first list item is used to pick the trip number.
                    jsonObject = ((NewTaskFragment) fragment).mAdapter.getItem(0);
                }
            } else {
                if (((FinishedTaskFragment) fragment)._mAdapter != null &&
                        ((FinishedTaskFragment) fragment)._mAdapter.getItemCount() > 0) {
                    jsonObject = ((FinishedTaskFragment) fragment)._mAdapter.getItem(0);
                }
            }

            if (jsonObject != null) {
                tripNo = jsonObject.getString("tripNo");

            }
        }
        Logger.debug("tripNO: " + tripNo);


        // Only tripNo is filled in; task_id and shipmentNo are passed as empty strings.
        Bundle bundle = new Bundle();
        bundle.putString("task_id", "");
        bundle.putString("tripNo", tripNo);
        bundle.putString("shipmentNo", "");
        BalanceFragment balanceFragment = new BalanceFragment();
        balanceFragment.setArguments(bundle);
        MainActivity.getMainActivity(getActivity()).changeFragment(balanceFragment, true, true, "balanceFragment");
    }

    @OnClick(R.id.btnStopTask)
    void stopTask() {
        // stop all task
        if (Trip.isAnyRunningTrip()) {
            alertDialog();
        }
    }

    /**
     * Builds the stop-all popup with three buttons: No only dismisses it, yesLogout logs out
     * fully, and yesKeepUsing stops every local trip but keeps the session.
     */
    public void alertDialog() {
        AlertDialog.Builder alertDialogView = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.stop_all_task_pop_up, null);
        alertDialogView.setView(view);
        Button yesLogout = view.findViewById(R.id.yesLogout);
        Button keepUsing = view.findViewById(R.id.yesKeepUsing);
        Button btnNo = view.findViewById(R.id.btnNo);
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
        yesLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                bottomVisible();
                requestLogout(MainActivity.getMainActivity());

                // Logout work runs in this thread in order: stop the position service, wipe
                // preferences except the token, delete all trip data, start LoginActivity, then
                // finishAffinity closes this activity and those below it in the task that share
                // its affinity.
                Thread logoutThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        MyPosition currentPosition = new MyPosition(MainActivity.getMainActivity());
                        currentPosition.stopService();

                        // The token is read before clear() so it can be written back; apply() then
                        // saves the preferences asynchronously.
                        String token = UIUtils.getSharedPreferencesString(MainActivity.getMainActivity(), "token");
                        SharedPreferences settings = MainActivity.getMainActivity().getSharedPreferences(UIUtils.PREFS_NAME, 0);
                        settings.edit().clear().putString("token", token).apply();

                        Trip.deleteEntireData();

                        MainActivity.getMainActivity().startActivity(new Intent(getActivity(), LoginActivity.class));
                        MainActivity.getMainActivity().finishAffinity();
                    }
                });
                logoutThread.start();
            }
        });
        keepUsing.setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onClick(View v) {
                bottomVisible();

                // Each local trip gets is_started set to "0"; the debug log records the count that
                // updateField returns for each trip.
                SafeJSONArray localTrips = Trip.getTrips(true);
                if (localTrips != null) {
                    for (int i = 0; i < localTrips.length(); i++) {
                        //Stop all trips

                        int updated = Trip.updateField(localTrips.getJSONObject(i).getString("tripNo"), "is_started", "0");
                        Logger.debug("stop all trips " + updated);
                    }

                    // gps is a static that may be null; position tracking is paused only when it
                    // is set.
                    if (MyPositionService.gps != null) {
                        MyPositionService.gps.pause();
                    }
                    //refresh new trip
                    NewTaskFragment fragment = (NewTaskFragment) getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":0");
                    fragment.getDataFromLocal();
                }

                // Dismissal happens even when getTrips returns null.
                alertDialog.dismiss();
            }
        });

        alertDialog = alertDialogView.create();
        alertDialog.show();
    }


    /**
     * Marks the title with "*" for 4000 ms, then restores it, e.g. "Tasks (TEST)" → "Tasks
     * (TEST)*" → "Tasks (TEST)". It does nothing when the fragment has no view.
     */
    public void updateTitleWithStar() {
        if (getView() != null) {
            final TextView txtTitle = getView().findViewById(R.id.txtTitle);

            final String finalTaskOfDay = getString(R.string.task_of_day) + (URLs.isBaseURLTest() ? " (TEST)" : "");

            txtTitle.setText(finalTaskOfDay + "*");

            // new Handler() binds to the calling thread's Looper, so this must be called on the UI
            // thread for the delayed reset to run there.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (txtTitle != null) {
                        txtTitle.setText(finalTaskOfDay.replace("*", ""));
                    }
                }
            }, 4000);

        }
    }

    /**
     * receiver to refresh active trips and finished trips on a server trip update
     */
    BroadcastReceiver serverUpdateReceiver = new BroadcastReceiver() {

        // Each tab reloads only if its fragment has already been created; a null lookup is
        // skipped.
        @Override
        public void onReceive(Context context, Intent serverChangeIntent) {
            //refresh new trip
            NewTaskFragment newTaskFragment = (NewTaskFragment) getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":0");
            if (newTaskFragment != null) {
                newTaskFragment.getDataFromLocal();
            }

            //refresh finished fragment
            FinishedTaskFragment finishedTaskFragment = (FinishedTaskFragment) getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":1");
            if (finishedTaskFragment != null) {
                finishedTaskFragment.getDataFromLocal();
            }
        }
    };

    /**
     * Shows the store link; clicks on it go to onClick. It does nothing before the view exists or
     * after it is gone.
     */
    public void showNewVersionAvailable() {
        if (getView() != null) {
            getView().findViewById(R.id.txtAppVersion).setVisibility(View.VISIBLE);
        }
    }

    public void hideNewVersionAvailable() {
        if (getView() != null) {
            // GONE also removes the link's layout space, unlike the INVISIBLE used for the bottom
            // menu.
            getView().findViewById(R.id.txtAppVersion).setVisibility(View.GONE);
        }
    }
}
