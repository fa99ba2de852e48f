/*
 * Builds and shows the stop list for the parent fragment's trip. setData reads the trip's tasks
 * from the local tables and gives each one its address, its merged goods and its joined
 * instruction text. It also sets a type from the action code, then passes the array to an adapter
 * that setAdapter creates on first use. Binding a row shows quantity totals per unit and
 * highlights new tasks. It lets MANUAL tasks be removed from the swipe action area and opens a
 * load, unload or created-stop screen on tap. Tapping the quantity text opens a dialog of per-unit
 * balances. Subclasses choose the task subset through isOnGoingTasks, and onResume reloads
 * everything each time.
 */
package com.alex.app.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.method.HideReturnsTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.alex.app.MainActivity;
import com.alex.app.R;
import com.alex.app.adapter.AdapterViewHolder;
import com.alex.app.adapter.OngoingRecyclerAdapter;
import com.alex.app.adapter.RecyclerViewAdapter;
import com.alex.app.db.structure.Address;
import com.alex.app.db.structure.Goods;
import com.alex.app.db.structure.InstructionsDetail;
import com.alex.app.db.structure.LiveStream;
import com.alex.app.db.structure.PackageLine;
import com.alex.app.db.structure.PackageLineDetail;
import com.alex.app.db.structure.Task;
import com.alex.app.db.structure.TaskDetail;
import com.alex.app.db.structure.Trip;
import com.alex.app.models.Logger;
import com.alex.app.models.SafeJSONArray;
import com.alex.app.models.SafeJSONObject;
import com.alex.app.models.URLs;
import com.alex.app.utilities.UIUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class StopListFragment extends ParentFragment {

    @BindView(R.id.recyclerView)
    RecyclerView recyclerView;
    /**
     * Created once by setAdapter on the first setData call; later setData calls only push a new
     * array into it.
     */
    OngoingRecyclerAdapter mAdapter;
    /**
     * Rows currently shown. setData replaces it as a whole, and deleting a manual task rebuilds it
     * without that row before handing it back to the adapter.
     */
    private SafeJSONArray mArray = new SafeJSONArray();
    /**
     * Assigned from getParentFragment on every setData call. Row handlers, openAlertBox and
     * isEditable all read tripNO and driverID from it, so they rely on setData having run with a
     * StopListMainFragment parent.
     */
    StopListMainFragment parentFrag = null;
    /**
     * Kept as a field so the close icon's listener inside openAlertBox can reach the dialog built
     * later in the same method.
     */
    Dialog balanceDialog = null;

    @Override
    protected void setViews(View view) {

    }

    @Override
    protected void setValues(View view) {

    }

    @Override
    protected void setActions(View view) {

    }

    @OnClick(R.id.imgBack)
    void backClick() {
        // Leaves the list by removing the top entry of this fragment manager's back stack.
        getFragmentManager().popBackStack();
    }

    /**
     * Starts from an empty array each call, so when there is no parent fragment the adapter is
     * given an empty list rather than stale rows.
     */
    public void setData() {
        mArray = new SafeJSONArray();
        parentFrag = (StopListMainFragment) getParentFragment();
        if (parentFrag != null) {
            // isOnGoingTasks decides which subset of the trip's tasks is loaded, so each subclass
            // shows a different list from the same code.
            SafeJSONArray taskObjArray = Task.getTasksByTripNo(parentFrag.tripNO, isOnGoingTasks(), null);
            if (taskObjArray != null) {
                for (int j = 0; j < taskObjArray.length(); j++) {
                    SafeJSONObject taskObj = taskObjArray.getJSONObject(j);
                    String taskId = taskObj.getString("id");
                    // The task's "address" value is used as a lookup key and replaced by the full
                    // address object only when the lookup finds one.
                    SafeJSONObject addrObjData = Address.getAddress(taskObj.getString("address"));
                    if (addrObjData != null) {
                        taskObj.putSafeJSONObject("address", addrObjData);
                        Logger.debug("sequence Final: " + taskObj.getString("sequence") + ", address= " + addrObjData.getString("name"));
                        Logger.debug("task: " + taskObj);
                    }
                    SafeJSONArray shipArr = TaskDetail.getTaskDetails(parentFrag.tripNO, taskId);
                    Logger.debug("taskDetails: " + shipArr);
                    // Goods from every shipment of the task are appended into one array stored as
                    // "goods". A task without shipments gets no "goods" value, and the row then
                    // shows empty quantity text.
                    if (shipArr != null && shipArr.length() > 0) {
                        SafeJSONArray goodArrAll = new SafeJSONArray();
                        for (int k = 0; k < shipArr.length(); k++) {
                            SafeJSONObject shipObj = shipArr.getJSONObject(k);
                            String shipNo = shipObj.getString("shipmentNo");
                            Logger.debug("iD: " + taskId + " , shipmentNo: " + shipNo);
                            SafeJSONArray goodArr = Goods.getFreightQuantities(parentFrag.tripNO, taskId, shipNo);
                            Logger.debug("goods: temp " + goodArr);
                            if (goodArr != null) {
                                for (int i = 0; i < goodArr.length(); i++) {
                                    goodArrAll.addJSONObject(goodArr.getJSONObject(i));
                                }
                            }

                            // Instruction descriptions of a shipment are joined with newlines into
                            // "comment". Each shipment that has instructions writes "comment"
                            // again, so the text of the last such shipment is what remains, e.g.
                            // descriptions "A" and "B" give "A\nB".
                            SafeJSONArray arrInst = InstructionsDetail.getInstructionsDetail(parentFrag.tripNO, taskId, shipNo);
                            if (arrInst != null) {
                                StringBuilder temp = new StringBuilder();
                                if (arrInst != null) {
                                    // The separator is empty for the first description and a
                                    // newline afterwards, so the text has no leading or trailing
                                    // newline.
                                    String sep = "";
                                    for (int i = 0; i < arrInst.length(); i++) {
                                        temp.append(sep);
                                        sep = "\n";
                                        temp.append(arrInst.getJSONObject(i).getString("description"));
                                    }
                                }
                                if (temp.length() > 0) {
                                    taskObj.putString("comment", temp.toString());
                                }
                            }
                            Logger.debug("shipment goods: " + goodArrAll);
                        }
                        taskObj.putSafeJSONArray("goods", goodArrAll.getJSONArrayObject());
                        Logger.debug("all shipments goods: " + goodArrAll);
                    }

                    // Case-insensitive mapping: "UNLOAD DEPOT" and "LEVERING" become unloading,
                    // "MANUAL" becomes newloading, and any other code, including an unknown one,
                    // becomes loading.
                    String actionCode = taskObj.getString("actionCode");
                    if (actionCode.equalsIgnoreCase("UNLOAD DEPOT") ||
                            actionCode.equalsIgnoreCase("LEVERING")) {
                        taskObj.putString("type", "unloading");
                    } else if (actionCode.equalsIgnoreCase("MANUAL")) {
                        taskObj.putString("type", "newloading");
                    } else {
                        taskObj.putString("type", "loading");
                    }
                    Logger.debug("taskFinal: task: " + taskObj + " , " + j);
                    mArray.addJSONObject(taskObj);
                }
            }
        }

        // The first call builds and attaches the adapter; on later calls, such as each onResume,
        // the existing adapter just receives the rebuilt array.
        if (mAdapter != null) {
            mAdapter.setItemsData(mArray);
        }
        else
        {
            setAdapter();
        }
    }

    /**
     * An anonymous OngoingRecyclerAdapter subclass supplies all row binding here. The recycler
     * view gets both the adapter and a vertical LinearLayoutManager before the data is pushed in.
     */
    public void setAdapter() {
        mAdapter = new OngoingRecyclerAdapter(getActivity(), mArray, this) {

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder vhD, final int position) {
                final AdapterViewHolder viewHolder = (AdapterViewHolder) vhD;
                final SafeJSONObject data = getItem(position);
                String comment = data.getString("comment");

                // The star marks rows that received instruction text in setData.
                if (comment != null && comment.length() > 0) {
                    viewHolder.getImageView(R.id.imgStar).setVisibility(View.VISIBLE);
                } else {
                    viewHolder.getImageView(R.id.imgStar).setVisibility(View.GONE);
                }

                // New tasks (is_new 1) get a light green background; opening the row sets is_new
                // to 0 in the database, so the highlight clears after the next reload.
                if (data.getInt("is_new") == 1) {
                    viewHolder.getRelativeLayout(R.id.layoutMain).setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.light_green));
                } else {
                    viewHolder.getRelativeLayout(R.id.layoutMain).setBackgroundColor(Color.WHITE);
                }

                // The reason text is visible only in debug mode, and tapping it shows the task's
                // "notify" value in an OK alert.
                if (URLs.isDebugON()) {
                    viewHolder.getTextView(R.id.txtReason).setVisibility(View.VISIBLE);
                } else {
                    viewHolder.getTextView(R.id.txtReason).setVisibility(View.GONE);
                }

                viewHolder.getTextView(R.id.txtReason).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        UIUtils.showAlertWithOkButton(mContext, data.getString("notify"), "", null, true);
                    }
                });

                // Only MANUAL tasks get a handler on the action area revealed by the swipe layout;
                // tapping it first closes the swipe.
                if (data.getString("actionCode").equalsIgnoreCase("MANUAL")) {
                    viewHolder.getFrameLayout(R.id.layout_action).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            viewHolder.getSwipeRevealLayout(R.id.swipeLayout).close(true);
                            // When editable, the task is flagged is_deleted in the database and a
                            // "task_delete_manual" LiveStream entry with driver, trip and task id
                            // is queued. The row is then dropped from mArray at the position
                            // captured when this row was bound. When not editable, the parent
                            // shows its start-task prompt instead.
                            if (isEditable(data)) {
                                Task.updateField(parentFrag.tripNO, data.getString("id"), "is_deleted", "1");
                                SafeJSONObject safeJSONObject = new SafeJSONObject();
                                safeJSONObject.putString("driverId", parentFrag.driverID);
                                safeJSONObject.putString("tripNo", parentFrag.tripNO);
                                safeJSONObject.putString("id", data.getString("id"));
                                // A positive return from LiveStream.insert is treated as queued;
                                // the result is only logged and does not stop the row removal.
                                boolean isSent = LiveStream.insert(parentFrag.driverID, parentFrag.tripNO, data.getString("id"), data.getString("status"), "task_delete_manual", safeJSONObject) > 0;
                                Logger.debug("livestream: add manual task result = " + isSent);
                                mArray = mArray.removeSafeJsonObject(position, mArray);
                                mAdapter.setItemsData(mArray);
                            } else {
                                parentFrag.alertDialogStartTask();
                            }
                        }
                    });
                }

                viewHolder.getTextView(R.id.txtCC).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openAlertBox(viewHolder.getTextView(R.id.txtCC), data.getString("id"));
                    }
                });

                // Sums non-zero goods quantities per unit of measure and keeps every addend in
                // rawText. Example: 2 PAL, 3 PAL, 1 KG give totals PAL=5.0 and KG=1.0, and rawText
                // " 2.0PAL + 3.0PAL 1.0KG". A unit whose running total is exactly 0 starts again
                // as if first seen.
                SafeJSONArray goodArr = data.getJSONArray("goods");
                Map<String, Double> unitQty = new HashMap<>();
                if (goodArr != null && goodArr.length() > 0) {
                    StringBuilder rawText = new StringBuilder();
                    for (int i = 0; i < goodArr.length(); i++) {
                        double goodQty = goodArr.getJSONObject(i).getDouble("quantity");
                        if (goodQty != 0.0) {
                            String uom = goodArr.getJSONObject(i).getString("unitOfMeasure");
                            double totalOfUnit = 0;
                            if (unitQty.containsKey(uom)) {
                                totalOfUnit = unitQty.get(uom);
                            }
                            if (totalOfUnit == 0.0) {
                                rawText.append(" ");
                                rawText.append(goodQty + uom);
                                unitQty.put(uom, goodQty);
                                Logger.debug("parse: " + parseDouble(goodQty));
                            } else {
                                rawText.append(" + " + goodQty + uom);
                                unitQty.put(uom, totalOfUnit + goodQty);
                            }
                        }
                    }

                    // Per-unit totals are joined with ", " in HashMap iteration order, which need
                    // not match the order of the goods.
                    StringBuilder totals = new StringBuilder();
                    for (String uom : unitQty.keySet()) {
                        if (totals.length() == 0) {
                            totals.append(parseDouble(unitQty.get(uom)) + uom);
                        } else {
                            totals.append(", " + parseDouble(unitQty.get(uom)) + uom);
                        }
                    }
                    // Debug mode prefixes sequence, task id and status and appends the raw addends
                    // after "=", so the totals can be checked by eye.
                    if(URLs.isDebugON()) {
                        viewHolder.getTextView(R.id.txtCC).setText("[Seq=" + data.getString("sequence") + "][" + data.getString("id") + "][" + data.getString("status") + "] " + totals + " =" + rawText.toString());
                    }else {
                        viewHolder.getTextView(R.id.txtCC).setText(totals);
                    }
                } else {
                    viewHolder.getTextView(R.id.txtCC).setText("");
                }

                // In debug mode a row without goods shows its identifiers instead of the empty
                // text set above.
                if(URLs.isDebugON() && (goodArr == null || goodArr.length() == 0)){
                    viewHolder.getTextView(R.id.txtCC).setText("[Seq=" + data.getString("sequence") + "][task_id=" + data.getString("id") + "][" + data.getString("status") + "]");
                }

                // If the address lookup in setData found nothing, "address" is not an object here
                // and the three address views are left unchanged.
                SafeJSONObject addressObj = data.getJSONObject("address");
                if (addressObj != null) {
                    viewHolder.getTextView(R.id.txtStopName).setText(addressObj.getString("addressCode") + " " + addressObj.getString("name"));
                    viewHolder.getTextView(R.id.txtStopLocation).setText(addressObj.getString("countryCode") + "-" + addressObj.getString("postCode") + " " + addressObj.getString("city"));
                    viewHolder.getTextView(R.id.txtStopLines).setText(addressObj.getString("addressLine") + " " + addressObj.getString("addressLine2"));
                }
                // Opening a row clears is_new for the task and passes trip, driver, task id and
                // the row's view type to the next screen.
                viewHolder.getRelativeLayout(R.id.layoutMain).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SafeJSONObject jsonObject = getItem(position);
                        Task.updateField(parentFrag.tripNO, jsonObject.getString("id"), "is_new", "0");
                        Bundle bundle = new Bundle();

                        bundle.putInt("type", getItemViewType(position));
                        bundle.putString("tripNo", parentFrag.tripNO);
                        bundle.putString("driverId", parentFrag.driverID);
                        bundle.putString("task_id", jsonObject.getString("id"));

                        // View type 0 opens StopLoadFragment with list=true and stores "list" in
                        // the "list" preference. Type 1 opens the same fragment, and type 2 opens
                        // StopUnloadFragment. Type 3 opens CreatedStopFragment, and any other type
                        // does nothing.
                        if (getItemViewType(position) == 0) {
                            StopLoadFragment stopLoadFragment = new StopLoadFragment();
                            bundle.putBoolean("list", true);
                            UIUtils.setSharedPreferencesString(getActivity(), "list", "list");
                            stopLoadFragment.setArguments(bundle);
                            MainActivity.getMainActivity(getActivity()).changeFragment(stopLoadFragment, true, true, "taskLoad");
                        } else if (getItemViewType(position) == 1) {
                            StopLoadFragment stopLoadFragment = new StopLoadFragment();
                            // For view type 1, the first row leaves both the "list" argument and
                            // the preference unset; only later rows mark them as not coming from
                            // the list.
                            if (position != 0) {
                                bundle.putBoolean("list", false);
                                UIUtils.setSharedPreferencesString(getActivity(), "list", "notList");
                            }
                            stopLoadFragment.setArguments(bundle);
                            MainActivity.getMainActivity(getActivity()).changeFragment(stopLoadFragment, true, true, "taskLoad");
                        } else if (getItemViewType(position) == 2) {
                            StopUnloadFragment stopUnloadFragment = new StopUnloadFragment();
                            stopUnloadFragment.setArguments(bundle);
                            MainActivity.getMainActivity(getActivity()).changeFragment(stopUnloadFragment, true, true, "taskLoadSender");
                        } else if (getItemViewType(position) == 3) {
                            CreatedStopFragment createdStopFragment = new CreatedStopFragment();
                            createdStopFragment.setArguments(bundle);
                            MainActivity.getMainActivity(getActivity()).changeFragment(createdStopFragment, true, true, "createdStop");
                        }
                    }
                });

            }
        };
        recyclerView.setAdapter(mAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAdapter.setItemsData(mArray);
    }

    /**
     * Disables the tapped view and sums each package line detail's "balanceAfter" per unit of
     * measure. It then shows the totals in a dialog and re-enables the view 500 ms later. A
     * LinkedHashMap keeps units in first-seen order, e.g. 4 PAL, 2 KG, 1 PAL give rows PAL=5 then
     * KG=2.
     */
    private void openAlertBox(final View btnView, String taskId) {
        // Disabling the view here and re-enabling it after 500 ms keeps quick repeated taps from
        // opening several dialogs.
        btnView.setEnabled(false);
        SafeJSONArray packageLines = PackageLine.getPackageLines(parentFrag.tripNO, taskId);
        SafeJSONArray balanceArrAll = new SafeJSONArray();
        LinkedHashMap<String, Double> unitQty = new LinkedHashMap<>();
        // With no package lines for the task, no dialog is built, but the delayed re-enable below
        // still runs.
        if (packageLines != null) {
            for (int i = 0; i < packageLines.length(); i++) {
                SafeJSONObject lineObj = packageLines.getJSONObject(i);
                if (lineObj != null) {
                    String entryNo = lineObj.getString("entryNo");
                    SafeJSONArray lineArrDetail = PackageLineDetail.getPackageDetail(entryNo);
                    if (lineArrDetail != null) {
                        for (int l = 0; l < lineArrDetail.length(); l++) {
                            SafeJSONObject lineDetailObj = lineArrDetail.getJSONObject(l);
                            // Zero balances are skipped, so a unit whose details are all zero gets
                            // no row.
                            double qty = lineDetailObj.getDouble("balanceAfter");
                            if (qty != 0.0) {
                                Logger.debug("NumberFormat: " + qty);
                                String uom = lineDetailObj.getString("unitOfMeasure");
                                double totalOfUnit = 0;
                                if (unitQty.containsKey(uom)) {
                                    totalOfUnit = unitQty.get(uom);
                                }
                                if (totalOfUnit == 0.0) {
                                    unitQty.put(uom, qty);
                                } else {
                                    unitQty.put(uom, totalOfUnit + qty);
                                }
                            }
                        }
                    }
                }
            }

            // Each unit becomes a row holding the unit name and its total formatted by parseDouble
            // as a string.
            for (String uom : unitQty.keySet()) {
                SafeJSONObject balanceRow = new SafeJSONObject();
                balanceRow.putString("unitOfMeasure", uom);
                balanceRow.putString("balanceAfter", parseDouble(unitQty.get(uom)));
                balanceArrAll.addJSONObject(balanceRow);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            View view = getLayoutInflater().inflate(R.layout.dailog_popup, null);

            RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            final TextView txtLoaded = view.findViewById(R.id.txtLoaded);

            // The dialog rows are read-only: the edit field, pencil and save icons are all hidden
            // on every bind.
            final RecyclerViewAdapter adapter = new RecyclerViewAdapter(getActivity(), this, R.layout.item_new_stop_loaded) {
                @Override
                public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
                    AdapterViewHolder viewHolder = (AdapterViewHolder) vh;
                    SafeJSONObject data = getItem(position);
                    LinearLayout layout = viewHolder.getLinearLayout(R.id.layoutMain);
                    // Rows alternate grey (even positions) and white (odd).
                    if (position % 2 == 0) {
                        layout.setBackgroundColor(getResources().getColor(R.color.CEBEBEB));
                    } else {
                        layout.setBackgroundColor(Color.WHITE);
                    }
                    final TextView txtHeaderTitle = viewHolder.getTextView(R.id.txtTitle);
                    final TextView txtHeaderQty = viewHolder.getTextView(R.id.txtLoad);
                    final ImageView editPencil = viewHolder.getImageView(R.id.imgEdit);
                    final ImageView saveEdited = viewHolder.getImageView(R.id.imgSaveLoad);
                    EditText etLoad = viewHolder.getEditTextView(R.id.etLoad);
                    etLoad.setTransformationMethod(HideReturnsTransformationMethod.getInstance());

                    txtHeaderTitle.setText(data.getString("unitOfMeasure"));
                    txtHeaderQty.setText(data.getString("balanceAfter"));
                    layout.setOnClickListener(mListener);
                    etLoad.setVisibility(View.INVISIBLE);
                    saveEdited.setVisibility(View.INVISIBLE);
                    editPencil.setVisibility(View.INVISIBLE);
                    // The dialog header is set to "BALANCE" on each row bind; with no rows it
                    // keeps its layout text.
                    txtLoaded.setText("BALANCE");
                }
            };
            recyclerView.setAdapter(adapter);
            adapter.setItemsData(balanceArrAll);

            ImageView cross = view.findViewById(R.id.imgCross);
            cross.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // balanceDialog is assigned below before show(), so it is set by the time this
                    // can be tapped.
                    balanceDialog.dismiss();
                }
            });
            builder.setView(view);
            balanceDialog = builder.create();
            // A transparent window background lets the inflated layout draw its own shape instead
            // of the default dialog frame.
            balanceDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Back and outside taps are both disabled, so the cross icon is the only way to close
            // the dialog.
            balanceDialog.setCancelable(false);
            balanceDialog.setCanceledOnTouchOutside(false);
            balanceDialog.show();
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                btnView.setEnabled(true);
            }
        }, 500);
    }

    // A task can only be changed on a started or finished trip, while it is not at status 30 and not signed
    private boolean isEditable(SafeJSONObject obj) {
        // A null task counts as editable.
        if (obj != null) {
            int status = obj.getInt("status");
            String sign = "";
            // Only the first package line's signature is checked; an empty signature means the
            // task is unsigned.
            SafeJSONArray packageLines = PackageLine.getPackageLines(parentFrag.tripNO, obj.getString("id"));
            if (packageLines != null) {
                SafeJSONObject packageLine = packageLines.getJSONObject(0);
                sign = packageLine.getString("signature");
            }
            // Editing needs the trip to be started (is_started 1) or finished, and then a status
            // other than 30 and no signature.
            if (Trip.getTripByNo(parentFrag.tripNO).getInt("is_started") == 1 || Trip.isTripFinished(parentFrag.tripNO)) {
                if (status != 30 && sign.length() <= 0) {
                    return true;
                } else {
                    return false;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Chooses the task subset passed to Task.getTasksByTripNo for this list.
     */
    protected abstract boolean isOnGoingTasks();

    @Override
    public void onResume() {
        // Reloading on every resume lets changes made in the opened stop screens appear when the
        // user comes back.
        super.onResume();
        setData();
    }

    @Override
    public void onClick(View view) {

    }


}
