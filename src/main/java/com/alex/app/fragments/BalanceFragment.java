/*
 * Shows a trip's balances as an expandable list with three kinds of group: a total group, an
 * initial group, and one group per package line. The trip number comes from the fragment
 * arguments. Its part before the first '-' selects the related trips, and for each trip the local
 * Task, PackageLine and PackageLineDetail tables are read and summed per unit of measure. onResume
 * rebuilds the adapter each time. The menu button toggles a bottom panel whose buttons open
 * InitialBalanceFragment or a leave-balance dialog. Leaving the balance records the total group's
 * rows as a LiveStream entry; the logout choice also clears the session and returns to
 * LoginActivity.
 */
package com.alex.app.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.annotation.UiThread;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.alex.app.LoginActivity;
import com.alex.app.MainActivity;
import com.alex.app.MyApplication;
import com.alex.app.R;
import com.alex.app.adapter.BalanceAdapter;
import com.alex.app.backgroundservices.mypositions.MyPosition;
import com.alex.app.balance.BalanceChild;
import com.alex.app.balance.BalanceParent;
import com.alex.app.db.structure.Address;
import com.alex.app.db.structure.LiveStream;
import com.alex.app.db.structure.PackageLine;
import com.alex.app.db.structure.PackageLineDetail;
import com.alex.app.db.structure.Task;
import com.alex.app.db.structure.Trip;
import com.alex.app.listners.AsyncTaskCallBack;
import com.alex.app.models.Logger;
import com.alex.app.models.SafeJSONArray;
import com.alex.app.models.SafeJSONObject;
import com.alex.app.utilities.UIUtils;
import com.alex.app.webservices.Request;
import com.bignerdranch.expandablerecyclerview.ExpandableRecyclerAdapter;
import com.bignerdranch.expandablerecyclerview.model.Parent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class BalanceFragment extends ParentFragment {

    @BindView(R.id.imgBack)
    ImageView imgBack;

    @BindView(R.id.txtTitle)
    TextView txtTitle;

    @BindView(R.id.recyclerView)
    RecyclerView recyclerView;

    @BindView(R.id.btnMenu)
    ImageView btnMenu;

    @BindView(R.id.layoutMenu)
    LinearLayout layoutMenu;

    @BindView(R.id.layoutBottom)
    RelativeLayout layoutBottom;

    @BindView(R.id.btnLeaveBalance)
    Button btnLeaveBalance;

    @BindView(R.id.btnInitialBalance)
    Button btnInitialBalance;

    BalanceAdapter mAdapter;

    /**
     * true while the bottom panel is hidden; bottomVisible is the only method that flips it, and
     * the panel starts hidden in setValues to match.
     */
    boolean isBottom = true;
    /**
     * Kept in a field so the dialog's button listeners can dismiss it; it is assigned in
     * alertDialog() before show(), so it is set before any click.
     */
    AlertDialog alertDialog;
    /**
     * Both are read from the arguments. tripNo drives every list builder and the LiveStream
     * record, while taskID only goes into that record and the log.
     */
    String tripNo, taskID;
    private SafeJSONObject objMain;

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_balance;
    }

    @Override
    protected void setViews(View view) {
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        imgBack.setVisibility(View.VISIBLE);
    }

    @Override
    protected void setValues(View view) {
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            taskID = bundle.getString("task_id");
            tripNo = bundle.getString("tripNo");
            Logger.debug("packageLine taskId: " + taskID);
            // Without a trip number, the bottom panel and title are left as inflated, and
            // onResume builds no list. The balance builders take tripNo's prefix before the first
            // '-', so they expect a value that contains one.
            if (tripNo == null || tripNo.length() <= 0) {
                return;
            }

        }
        // Hidden to match isBottom = true, so the first menu tap shows the panel.
        layoutBottom.setVisibility(View.INVISIBLE);
        layoutMenu.setBackgroundResource(R.drawable.transperant);
        txtTitle.setText(getResources().getString(R.string.total_balance));
    }

    @Override
    protected void setActions(View view) {
        imgBack.setOnClickListener(this);
        btnMenu.setOnClickListener(this);
        btnLeaveBalance.setOnClickListener(this);
        btnInitialBalance.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.imgBack:
                // Pops only when the back stack has an entry; with an empty stack the tap does
                // nothing.
                if (getFragmentManager().getBackStackEntryCount() > 0) {
                    getFragmentManager().popBackStack();
                }
                break;
            case R.id.btnMenu:
                bottomVisible();
                break;
            case R.id.btnLeaveBalance:
                alertDialog();
                break;

            case R.id.btnInitialBalance:
                // Flips the panel state before InitialBalanceFragment is shown, so an open panel
                // is closed; the trip number is passed on under the same "tripNo" key.
                bottomVisible();
                Bundle bundle = new Bundle();
                bundle.putString("tripNo", tripNo);
                InitialBalanceFragment initialLoadFragment = new InitialBalanceFragment();
                initialLoadFragment.setArguments(bundle);

                MainActivity.getMainActivity(getActivity()).changeFragment(initialLoadFragment, false,
                        true, "initialBalanceFragment");
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The whole list is rebuilt on every resume, so changes made in InitialBalanceFragment
        // show up when returning here. Without a trip number there is no list.
        if (tripNo != null && tripNo.length() > 0)
            getBalanceDataFromLocal();
    }

    /**
     * Parents are added in a fixed order: the total group first, the initial group second, then
     * one group per package line with nonzero quantities. The first two each start with a heading
     * child of type "headingCode" and row value -1.
     */
    public void getBalanceDataFromLocal() {
        final List<BalanceParent> mainBalanceList = new ArrayList<>();
        List<BalanceChild> totalBalanceList = new ArrayList<>();
        BalanceChild totalHeading = new BalanceChild("\u00bdPLL", "56", R.drawable.star_icon, "headingCode", -1);
        totalBalanceList.add(totalHeading);
        addTotalBalanceToList(totalBalanceList);
        BalanceParent totalParent = new BalanceParent(getString(R.string.total_balance), totalBalanceList, 0);
        mainBalanceList.add(totalParent);

        List<BalanceChild> initialBalanceList = new ArrayList<>();
        BalanceChild initialHeading = new BalanceChild("Initial", "56", R.drawable.star_icon, "headingCode", -1);
        initialBalanceList.add(initialHeading);
        addInitialBalanceToList(initialBalanceList);
        BalanceParent initialParent = new BalanceParent(getString(R.string.initial_balance), initialBalanceList, 0);
        mainBalanceList.add(initialParent);

        addAllFilledReceiptsToList(mainBalanceList);
        // A new adapter is built on each call, so the list always reflects the current database
        // rows rather than patching the old adapter.
        mAdapter = new BalanceAdapter(getActivity(), mainBalanceList);
        mAdapter.setExpandCollapseListener(new ExpandableRecyclerAdapter.ExpandCollapseListener() {
            @UiThread
            @Override
            public void onParentExpanded(int parentPosition) {
            }

            @UiThread
            @Override
            public void onParentCollapsed(int parentPosition) {
            }
        });
        recyclerView.setAdapter(mAdapter);
        List<BalanceParent> parents = mAdapter.getParentList();
        // parents.get(0) is the total group because it was added first, so only that group opens
        // expanded.
        mAdapter.expandParent(parents.get(0));
    }

    /**
     * For each related trip and each of its initial detail rows, the net for that row's unit is
     * the initial received quantity, plus received and minus delivered over every task line detail
     * with the same unit. Nonzero nets are merged per unit into productMap. For example, initial
     * 10 with task details received 3 and delivered 5 gives 10 + 3 - 5 = 8.
     */
    private void addTotalBalanceToList(List<BalanceChild> listBalance) {
        // Keeps the text before the first '-': "T100-2" gives "T100", and Trip.getTripsNo returns
        // the trips sharing that prefix. Without a '-', indexOf returns -1 and substring throws.
        String pTripNo = tripNo.substring(0, tripNo.indexOf("-"));
        List<String> tripList = Trip.getTripsNo(pTripNo);
        if (tripList != null) {
            LinkedHashMap<String, SafeJSONObject> productMap = new LinkedHashMap<>();
            for (int i = 0; i < tripList.size(); i++) {
                String packageTripNo = tripList.get(i);
                SafeJSONArray initialLineJsonArray = PackageLine.getInitialPackageLines(packageTripNo);

                SafeJSONArray arrayTasks = Task.getTasksByTripNo(packageTripNo, false,null);
                if (initialLineJsonArray != null) {
                    SafeJSONObject tempDataObj = null;
                    // Only the first initial package line of each trip supplies the entryNo whose
                    // details are read.
                    String lineEntryNo = initialLineJsonArray.getJSONObject(0).getString("entryNo");

                    SafeJSONArray initialBalanceArray = PackageLineDetail.getInitialPackageDetail(packageTripNo, lineEntryNo);

                    for (int j = 0; j < initialBalanceArray.length(); j++) {
                        SafeJSONObject productDetailObj = initialBalanceArray.getJSONObject(j);
                        String uom = productDetailObj.getString("unitOfMeasure");
                        String translatedCode = productDetailObj.getString("translatedCode");

                        // Reset for each initial detail row. The task scan below runs again for
                        // every row, summing only details in that row's unit.
                        int totalReceivedQuantity = 0;
                        if (arrayTasks != null) {
                            for (int k = 0; k < arrayTasks.length(); k++) {
                                SafeJSONObject tempTaskObj = arrayTasks.getJSONObject(k);
                                if (tempTaskObj != null) {
                                    String taskId = tempTaskObj.getString("id");

                                    SafeJSONArray tempLineArray = PackageLine.getPackageLines(packageTripNo, taskId);

                                    if (tempLineArray != null) {
                                        for (int a = 0; a < tempLineArray.length(); a++) {
                                            SafeJSONObject lineObj = tempLineArray.getJSONObject(a);
                                            if (lineObj != null) {
                                                String entryNo = lineObj.getString("entryNo");
                                                SafeJSONArray packageDetailBalanceArray = PackageLineDetail.getPackageDetail(entryNo);
                                                if (packageDetailBalanceArray != null) {
                                                    for (int b = 0; b < packageDetailBalanceArray.length(); b++) {
                                                        SafeJSONObject tempDetailDataObj = packageDetailBalanceArray.getJSONObject(b);
                                                        // Units are matched ignoring case, so "pal" and
                                                        // "PAL" count toward the same row.
                                                        if (uom.equalsIgnoreCase(tempDetailDataObj.getString("unitOfMeasure"))) {
                                                            totalReceivedQuantity += tempDetailDataObj.getInt("receivedQuantity");
                                                            totalReceivedQuantity -= tempDetailDataObj.getInt("deliveredQuantity");

                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }


                        // The initial received quantity is added after the task movements.
                        totalReceivedQuantity += productDetailObj.getInt("receivedQuantity");


                        // A zero net for this trip adds nothing. Otherwise it is added to the
                        // unit's running total from earlier trips: trip A nets 8 and trip B nets
                        // -2, so the stored total is 6.
                        if (totalReceivedQuantity != 0) {
                            if (productMap.containsKey(uom)) {
                                tempDataObj = productMap.get(uom);
                                totalReceivedQuantity += tempDataObj.getInt("total");
                                tempDataObj.putInt("total", totalReceivedQuantity);
                                productMap.put(uom, tempDataObj);
                            } else {
                                tempDataObj = new SafeJSONObject();
                                tempDataObj.putInt("total", totalReceivedQuantity);
                                tempDataObj.putString("translatedCode", translatedCode);
                                productMap.put(uom, tempDataObj);
                            }
                        }
                    }
                }
            }
            // LinkedHashMap keeps units in the order they were first met, which becomes the order
            // of the rows.
            List<String> listKeys = new ArrayList(productMap.keySet());
            for (int i = 0; i < listKeys.size(); i++) {
                String key = listKeys.get(i);
                SafeJSONObject tempObj = productMap.get(key);
                String balance = tempObj.getString("total");
                String translatedCode = tempObj.getString("translatedCode");
                // Falls back to the unit code as the label when no translated code was stored.
                if (translatedCode == null || translatedCode.length() <= 0) {
                    translatedCode = key;
                }
                // Merged totals can still cancel out, for example 8 and -8, and such units get no
                // row. The i % 2 value alternates 0/1 by key position and counts skipped keys too.
                if (!balance.equalsIgnoreCase("0")) {
                    BalanceChild listItem = new BalanceChild(translatedCode, balance, R.drawable.star_icon, "childCode", i % 2);
                    listBalance.add(listItem);
                }
            }
        }
    }

    /**
     * Sums only the initial received quantity per unit across the related trips, with no task
     * movements, using the same first-initial-line rule as the total group.
     */
    private void addInitialBalanceToList(List<BalanceChild> listBalance) {
        String pTripNo = tripNo.substring(0, tripNo.indexOf("-"));
        List<String> tripList = Trip.getTripsNo(pTripNo);
        if (tripList != null) {
            LinkedHashMap<String, SafeJSONObject> productMap = new LinkedHashMap<>();
            for (int i = 0; i < tripList.size(); i++) {
                String packageTripNo = tripList.get(i);
                SafeJSONArray initialLineJsonArray = PackageLine.getInitialPackageLines(packageTripNo);
                if (initialLineJsonArray != null) {
                    SafeJSONObject tempDataObj = null;
                    String lineEntryNo = initialLineJsonArray.getJSONObject(0).getString("entryNo");

                    SafeJSONArray initialBalanceArray = PackageLineDetail.getInitialPackageDetail(packageTripNo, lineEntryNo);

                    for (int j = 0; j < initialBalanceArray.length(); j++) {
                        SafeJSONObject packageLineDetail = initialBalanceArray.getJSONObject(j);

                        String uom = packageLineDetail.getString("unitOfMeasure");

                        String translatedCode = packageLineDetail.getString("translatedCode");

                        int receivedQty = packageLineDetail.getInt("receivedQuantity");
                        // Zero rows are skipped. Unlike the total group, every stored unit is
                        // shown afterwards, even one whose summed total reached zero.
                        if (receivedQty != 0) {
                            if (productMap.containsKey(uom)) {
                                tempDataObj = productMap.get(uom);
                                receivedQty = packageLineDetail.getInt("receivedQuantity");
                                receivedQty += tempDataObj.getInt("total");
                                tempDataObj.putInt("total", receivedQty);
                                productMap.put(uom, tempDataObj);
                            } else {
                                tempDataObj = new SafeJSONObject();
                                receivedQty = packageLineDetail.getInt("receivedQuantity");
                                tempDataObj.putInt("total", receivedQty);
                                tempDataObj.putString("translatedCode", translatedCode);
                                productMap.put(uom, tempDataObj);
                            }
                        }
                    }
                }
            }
            List<String> listKeys = new ArrayList(productMap.keySet());
            for (int i = 0; i < listKeys.size(); i++) {
                String key = listKeys.get(i);
                SafeJSONObject tempObj = productMap.get(key);
                String balance = tempObj.getString("total");
                String translatedCode = tempObj.getString("translatedCode");
                if (translatedCode == null || translatedCode.length() <= 0) {
                    translatedCode = key;
                }
                BalanceChild listItem = new BalanceChild(translatedCode, balance, R.drawable.star_icon, "childCode", i % 2);
                listBalance.add(listItem);
            }
        }
    }

    /**
     * Adds one parent per package line of every task of every related trip. Its children show each
     * detail's received and delivered quantities, its title comes from the line's settlement
     * address, and its type is the line's "external" value. Lines whose details are all zero
     * produce no group.
     */
    private void addAllFilledReceiptsToList(List<BalanceParent> listBalance) {
        String pTripNo = tripNo.substring(0, tripNo.indexOf("-"));
        List<String> tripList = Trip.getTripsNo(pTripNo);
        if (tripList != null) {
            for (int tripIndex = 0; tripIndex < tripList.size(); tripIndex++) {
                String packageTripNo = tripList.get(tripIndex);
                Logger.debug("packageTripNo : tripNo=" + packageTripNo);
                //Task Details one by one...
                SafeJSONArray arrayTasks = Task.getTasksByTripNo(packageTripNo, false,null);
                if (arrayTasks != null) {
                    for (int i = 0; i < arrayTasks.length(); i++) {
                        SafeJSONObject tempTaskObj = arrayTasks.getJSONObject(i);
                        String taskId = tempTaskObj.getString("id");

                        SafeJSONArray tempLineArray = PackageLine.getPackageLines(packageTripNo, taskId);

                        if (tempLineArray != null) {
                            for (int j = 0; j < tempLineArray.length(); j++) {
                                SafeJSONObject tempLineObj = tempLineArray.getJSONObject(j);
                                List<BalanceChild> listBalanceChild = new ArrayList<>();
                                String name = "";
                                String lineEntryNo = tempLineObj.getString("entryNo");
                                int packageType = tempLineObj.getInt("external");
                                SafeJSONArray packageDetailBalanceArray = PackageLineDetail.getPackageDetail(lineEntryNo);
                                if (packageDetailBalanceArray != null) {
                                    for (int k = 0; k < packageDetailBalanceArray.length(); k++) {
                                        SafeJSONObject tempDetailDataObj = packageDetailBalanceArray.getJSONObject(k);
                                        int receivedQty = tempDetailDataObj.getInt("receivedQuantity");
                                        int deliveredQty = tempDetailDataObj.getInt("deliveredQuantity");
                                        // A detail with both quantities zero contributes no row.
                                        if (receivedQty == 0 && deliveredQty == 0) {
                                            continue;
                                        }
                                        // The heading row is added only when the first detail row
                                        // (k == 0) passes the zero check. If that row was skipped,
                                        // the group has no heading.
                                        if (k == 0) {
                                            BalanceChild listItemHeadingCode = new BalanceChild("", "", "", R.drawable.star_icon, "headingLoaded", -1);
                                            listBalanceChild.add(listItemHeadingCode);
                                        }
                                        String uom = tempDetailDataObj.getString("unitOfMeasure");
                                        String translatedCode = tempDetailDataObj.getString("translatedCode");
                                        if (translatedCode == null || translatedCode.length() <= 0) {
                                            translatedCode = uom;
                                        }
                                        // The last argument uses the task index i, so all rows
                                        // from one task's lines share the same 0/1 value.
                                        BalanceChild listItem = new BalanceChild(translatedCode, tempDetailDataObj.getString("receivedQuantity"), tempDetailDataObj.getString("deliveredQuantity"), R.drawable.star_icon, "childLoaded", i % 2);
                                        listBalanceChild.add(listItem);
                                    }
                                }
                                String senderAddress = tempLineObj.getString("settlementAddress");
                                String parentName = "";
                                // The address is looked up even when the line gave no children,
                                // but a group is added only when there is at least one child.
                                SafeJSONObject addressObj = Address.getAddress(senderAddress);
                                if (listBalanceChild.size() > 0) {
                                    if (addressObj != null) {
                                        String addressCode = addressObj.getString("addressCode");
                                        name = addressObj.getString("name");
                                        parentName = addressCode + " " + name;
                                        BalanceParent parentItem = new BalanceParent(parentName, listBalanceChild, packageType);
                                        listBalance.add(parentItem);
                                    } else {
                                        // When the settlement address is not found locally, the
                                        // group is titled with the literal text "NULL".
                                        parentName = "NULL";
                                        BalanceParent parentItem = new BalanceParent(parentName, listBalanceChild, packageType);
                                        listBalance.add(parentItem);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Switches the menu icon, the menu background and the bottom panel between shown and hidden,
     * and flips isBottom so the next call does the opposite.
     */
    public void bottomVisible() {
        if (isBottom) {
            btnMenu.setImageResource(R.drawable.menu_selected);
            layoutMenu.setBackgroundResource(R.drawable.faded_background);
            layoutBottom.setVisibility(View.VISIBLE);
            isBottom = false;
        } else {
            btnMenu.setImageResource(R.drawable.menu_bar);
            layoutMenu.setBackgroundResource(R.drawable.transperant);
            layoutBottom.setVisibility(View.INVISIBLE);
            isBottom = true;

        }


    }

    /**
     * Builds the confirmation dialog from the shared stop-all-tasks layout with a leave-balance
     * message. Cancel only dismisses it. The logout button records the balance and ends the
     * session, and the keep-using button records the balance and stays on this screen.
     */
    public void alertDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = this.getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.stop_all_task_pop_up, null);
        alertDialogBuilder.setView(dialogView);

        Button logoutButton = dialogView.findViewById(R.id.yesLogout);
        TextView txtMessage = dialogView.findViewById(R.id.txtStop);
        Button keepUsingButton = dialogView.findViewById(R.id.yesKeepUsing);
        Button cancelButton = dialogView.findViewById(R.id.btnNo);

        txtMessage.setText(getResources().getString(R.string.txt_leave_balance));

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        logoutButton.setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onClick(View v) {
                bottomVisible();
                requestLogout(MainActivity.getMainActivity());

                // These steps run in order off the UI thread. leaveBalanceOnTrail reads the trip's
                // status, so it must run before Trip.deleteEntireData removes the trip data.
                new Thread(new Runnable() {
                    public void run() {
                        SafeJSONArray totalBalanceData = getTotalBalanceArray();
                        leaveBalanceOnTrail(totalBalanceData);

                        MyPosition myPosition = new MyPosition(MainActivity.getMainActivity());
                        myPosition.stopService();
                        // keep only the token when clearing preferences
                        String token = UIUtils.getSharedPreferencesString(MainActivity.getMainActivity(), "token");
                        // On a SharedPreferences editor, clear() takes effect before the puts in
                        // the same edit, so the token survives; apply() writes asynchronously.
                        MainActivity.getMainActivity().getSharedPreferences(UIUtils.PREFS_NAME, 0).edit().clear().putString("token", token).apply();
                        Trip.deleteEntireData();
                        Intent mIntent = new Intent(getActivity(), LoginActivity.class);
                        MainActivity.getMainActivity().startActivity(mIntent);
                        // finishAffinity finishes MainActivity and the activities below it in the
                        // same task after LoginActivity has been started.
                        MainActivity.getMainActivity().finishAffinity();

                    }
                }).start();


            }
        });
        keepUsingButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Records the same total-balance snapshot as the logout path, but keeps the
                // session and the trip data.
                alertDialog.dismiss();
                SafeJSONArray totalBalanceData = getTotalBalanceArray();
                leaveBalanceOnTrail(totalBalanceData);
            }
        });
        alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Turns each child of the adapter's total-balance group, except its heading row, into
     * {translatedCode, total}. The result is an empty array when there is no such group or it has
     * no other children. mAdapter is set in onResume only when there is a trip number, so this
     * expects the list to have been built.
     */
    private SafeJSONArray getTotalBalanceArray() {
        SafeJSONArray listBalanceObj = new SafeJSONArray();

        List<BalanceChild> listData = null;
        if (mAdapter.getTotalBalance() != null) {
            listData = mAdapter.getTotalBalance().getChildList();
        }
        if (listData != null) {
            for (BalanceChild tempBalanceObj : listData) {
                // Heading rows carry no balance, so they are identified by type and left out of
                // the record.
                if (tempBalanceObj.getType().equals("headingCode"))
                    continue;
                Logger.debug(tempBalanceObj.getName() + " ::: " + tempBalanceObj.getBalances());
                SafeJSONObject childBalanceObj = new SafeJSONObject();
                childBalanceObj.putString("translatedCode", tempBalanceObj.getName());
                childBalanceObj.putString("total", tempBalanceObj.getBalances());
                listBalanceObj.addJSONObject(childBalanceObj);
            }
        }
        return listBalanceObj;
    }

    /**
     * Writes one LiveStream row of type "leave_balance_on_trailer" holding the user number, trip
     * number, task id, trip status and the balance array. The insert result is only logged.
     */
    private void leaveBalanceOnTrail(SafeJSONArray listBalanceObj) {
        String userNo = UIUtils.getSharedPreferencesString(getActivity(), "userNo");
        SafeJSONObject tripObj = Trip.getTripByNo(tripNo);
        // Used as the status when the trip is not found locally.
        String status = "0";
        if (tripObj != null) {
            status = tripObj.getString("status");
        }
        long result = LiveStream.insert(userNo, tripNo, taskID, status, "leave_balance_on_trailer", listBalanceObj);
        Logger.debug("livestream: result=" + result + ", type=leave_balance_on_trailer, tripNo=" + tripNo + ", taskId=" + taskID + ", status=" + status + ", balance=" + listBalanceObj);
    }

    /**
     * Sends a request with the user, code and driverId parameters. Both callbacks only dismiss the
     * progress dialog they are given, so the response is not otherwise used.
     */
    private void leaveBalanceForTrailer() {
        Request request = new Request(getActivity(), "");
        request.setParams("user", UIUtils.getSharedPreferencesString(getActivity(), "userNo"));
        request.setParams("code", UIUtils.getSharedPreferencesString(getActivity(), "code"));
        // user and driverId both come from the "userNo" preference, read through the activity and
        // the application context respectively.
        request.setParams("driverId", UIUtils.getSharedPreferencesString(MyApplication.getAppContext(), "userNo"));
        request.executeString(new AsyncTaskCallBack() {

            @Override
            public void onRequestComplete(String result, Dialog dialog) {
                if (dialog != null) {
                    dialog.dismiss();
                }

            }

            @Override
            public void onRequestError(int resultCode, String resultMsg, Dialog dialog) {
                if (dialog != null) {
                    dialog.dismiss();
                }

            }

        });
    }
}
