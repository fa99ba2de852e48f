/*
 * Hosts a trip's stop lists as tabbed pages, plus a pop-up bottom menu for adding a stop, stopping
 * the task or opening the balance screen. setViews reads the trip number, driver id and starting
 * tab from the fragment arguments. The trip number and driver id then feed the title set in
 * onResume, the start-trip dialog and the navigation bundles. While the fragment is attached, a
 * broadcast receiver listens for server task updates and asks the first two pager pages to reload.
 * Each menu button closes the menu through bottomVisible before MainActivity swaps in the next
 * screen.
 */
package com.alex.app.fragments;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.alex.app.MainActivity;
import com.alex.app.R;
import com.alex.app.adapter.TabsStartPagerAdapter;
import com.alex.app.backgroundservices.mypositions.MyPositionService;
import com.alex.app.db.structure.Trip;
import com.alex.app.models.Constants;
import com.alex.app.models.URLs;

public class StopListMainFragment extends ParentFragment {

    @BindView(R.id.viewpager)
    ViewPager viewPager;

    @BindView(R.id.sliding_tabs)
    TabLayout tabLayout;

    /**
     * Filled only from the fragment arguments in setViews, so both stay null when no arguments
     * were passed and are then forwarded as null in the bundles built below.
     */
    public String tripNO;
    public String driverID;

    private TabsStartPagerAdapter mAdapter;
    /**
     * Kept as a field so the button listeners created in alertDialogStartTask can dismiss a dialog
     * that is only built after they are attached.
     */
    private AlertDialog alertDialog;

    // Bottom Action Buttons

    @BindView(R.id.layoutBottom)
    RelativeLayout layoutBottom;
    @BindView(R.id.layoutMenu)
    LinearLayout layoutMenu;
    @BindView(R.id.btnMenu)
    ImageView btnMenu;

    @Override
    protected int getLayoutRes() {
        return R.layout.fragments_ongoing;
    }

    @Override
    protected void setViews(View view) {
        view.findViewById(R.id.imgBack).setVisibility(View.VISIBLE);

        // Defaults to the first tab when there are no arguments or no "tab_position" key.
        int tabPosition = 0;
        Bundle bundle = getArguments();
        if (bundle != null){
            tripNO = bundle.getString("tripNo");
            driverID = bundle.getString("driverId");
            tabPosition = bundle.getInt("tab_position", 0);
        }

        // Uses the child fragment manager so the page fragments belong to this fragment; the
        // receiver below looks them up in that same manager.
        mAdapter = new TabsStartPagerAdapter(getActivity(), getChildFragmentManager());

        viewPager.setAdapter(mAdapter);
        tabLayout.setupWithViewPager(viewPager);

        // Must follow setAdapter, because the pager has no pages to select before an adapter is
        // set.
        viewPager.setCurrentItem(tabPosition);
    }

    @Override
    protected void setActions(View view) {

    }

    @Override
    protected void setValues(View view) {

    }

    @Override
    public void onResume() {
        super.onResume();

        // Reset on every resume, so coming back to this screen clears the shared flag again.
        Constants.isBackStack = false;

        // When debug is on, the title also shows the driver: trip "T1" with driver "D7" gives "T1
        // [User=D7]", and a missing value prints as "null" through string concatenation.
        if (URLs.isDebugON()){
            TextView txtTitle = view.findViewById(R.id.txtTitle);
            txtTitle.setText(tripNO + " [User="+driverID+"]");
        }else{
            TextView txtTitle = view.findViewById(R.id.txtTitle);
            txtTitle.setText(tripNO);           
        }
       
    }

    @Override
    public void onClick(View v) {

       
    }

    /**
     * Asks for confirmation before starting the trip; the dialog ignores back presses and outside
     * taps, so the user must press Yes or No.
     */
    public void alertDialogStartTask(){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.layout_start_task_pop_up, null);
        alertDialogBuilder.setView(dialogView);
        Button btnYes = dialogView.findViewById(R.id.btnYes);
        Button btnNo = dialogView.findViewById(R.id.btnNo);

        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        btnYes.setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                // The position tracker is resumed only if the service has already created it; the
                // trip is started either way, with the driver id passed before the trip number.
                if (MyPositionService.gps != null)
                    MyPositionService.gps.resume();

                Trip.startTrip(driverID, tripNO);
            }
        });

        // Assigned before show(), so by the time either button listener can run, the field points
        // at this dialog.
        alertDialog = alertDialogBuilder.create();
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    /**
     * Reloads the open stop lists when a server update arrives. The tags follow the
     * "android:switcher:<pager id>:<position>" form that FragmentPagerAdapter gives its pages, so
     * position 0 is expected to hold the ongoing list and position 1 the finished list.
     */
    BroadcastReceiver serverUpdateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            Fragment viewPagerFragment = getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + 0);
            // A page that has not been created yet has no fragment under its tag and is skipped; a
            // page of another type would fail the cast.
            if (viewPagerFragment != null) {
                OnGoingStopListFragment f = (OnGoingStopListFragment) viewPagerFragment;
                f.setData();
            }

            viewPagerFragment = getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + 1);
            if (viewPagerFragment != null) {
                FinishedStopListFragment f = (FinishedStopListFragment) viewPagerFragment;
                f.setData();
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registered on attach and removed on detach, so updates are received for as long as the
        // fragment is attached.
        IntentFilter filter = new IntentFilter("action_server_task_update_receiver");
        context.registerReceiver(serverUpdateReceiver, filter);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (getActivity() != null)
            getActivity().unregisterReceiver(serverUpdateReceiver);
    }

    @OnClick(R.id.imgBack)
    void backClick(){
        // Pops the top entry of the back stack of the manager that holds this fragment, which
        // returns to the previous screen.
        getFragmentManager().popBackStack();
    }

    @OnClick(R.id.btnMenu)
    void menuClick(){
        bottomVisible();
    }

    /**
     * Toggles the bottom action area. If it is visible, it is hidden and the menu icon and
     * background revert; otherwise it is shown with the selected icon and the faded background.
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
        }
    }

    @OnClick(R.id.btnAddStop)
    void addStopClick(){
        // Toggled first so the menu that was opened to reach this button is closed before
        // navigating away.
        bottomVisible();
        Fragment fragment = new AddNewStopFragment();
        Bundle bundle = new Bundle();
        // The balance flag is the only difference from stopTask, which opens the same
        // AddNewStopFragment with true.
        bundle.putBoolean(Constants.balance, false);
        bundle.putString("tripNo", tripNO);
        fragment.setArguments(bundle);
        MainActivity.getMainActivity(getActivity()).changeFragment(fragment, false, true, "addNewStop");

    }

    @OnClick(R.id.btnStopTask)
    void stopTask(){
        bottomVisible();
        Fragment fragment = new AddNewStopFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(Constants.balance, true);
        bundle.putString("tripNo", tripNO);
        fragment.setArguments(bundle);
        MainActivity.getMainActivity(getActivity()).changeFragment(fragment, false, true, "addNewStop");
    }

    @OnClick(R.id.btnBalance)
    void balanceClick(){

        Bundle bundle = new Bundle();
        // No particular task or shipment is chosen from this screen, so both keys are passed as
        // empty strings alongside the trip number.
        bundle.putString("task_id", "");
        bundle.putString("tripNo", tripNO);
        bundle.putString("shipmentNo", "");

        BalanceFragment fragment = new BalanceFragment();
        fragment.setArguments(bundle);
        bottomVisible();
        MainActivity.getMainActivity(getActivity()).changeFragment(fragment, false, true, "balanceFragment");
       
    }
}
