/*
 * Screen for adding a new stop to a trip. The user either picks stored addresses in a separate
 * activity, or types an address number that is looked up through the server's address search, and
 * can enter quantities per freight unit in a list. Each chosen address becomes a pending task in
 * the tasks field, and its address carries a per-unit balance array; in balance mode,
 * calculateTotalRemainingBalance fills each balance's total from every trip that shares the trip
 * number's prefix. The stop button runs addStop for each pending task on a worker thread. addStop
 * writes the task, address, task detail, goods, package line and package details to local tables,
 * flags them with a dirty value of "1" and records a live-stream event. Tasks are built on worker
 * threads behind a non-cancelable progress dialog, which blocks the screen until they are ready.
 */
package com.alex.app.fragments;

import com.alex.app.models.URLs;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.alex.app.MainActivity;
import com.alex.app.R;
import com.alex.app.SeletAddressActivity;
import com.alex.app.adapter.AdapterViewHolder;
import com.alex.app.adapter.RecyclerViewAdapter;
import com.alex.app.db.structure.Address;
import com.alex.app.db.structure.Freight;
import com.alex.app.db.structure.Goods;
import com.alex.app.db.structure.InstructionsDetail;
import com.alex.app.db.structure.LiveStream;
import com.alex.app.db.structure.PackageLine;
import com.alex.app.db.structure.PackageLineDetail;
import com.alex.app.db.structure.Task;
import com.alex.app.db.structure.TaskDetail;
import com.alex.app.db.structure.Trip;
import com.alex.app.listners.AsyncTaskCallBack;
import com.alex.app.models.Constants;
import com.alex.app.models.Logger;
import com.alex.app.models.SafeJSONArray;
import com.alex.app.models.SafeJSONObject;
import com.alex.app.utilities.UIUtils;
import com.alex.app.webservices.Request;

import java.util.List;

/**
 * Keeps the screen's state in fields shared by its flows: the pending tasks and their addresses,
 * written by the selection and search flows and read by the stop button; the initial package
 * detail used to match balances; and the freight units edited in the list.
 */
public class AddNewStopFragment extends ParentFragment {
    /**
     * Request code sent by selectClick through startActivityForResult and checked again in
     * onActivityResult.
     */
    public static final int SELECT_ADDRESS = 1;
    @BindView(R.id.btnStop)
    Button btnStop;
    @BindView(R.id.etComments)
    EditText txtComments;
    @BindView(R.id.txtTitle)
    TextView txtTitle;
    @BindView(R.id.imgBack)
    ImageView imgBack;
    @BindView(R.id.checkbox)
    CheckBox checkbox;
    @BindView(R.id.layoutFreightInfo)
    RelativeLayout layoutFreightInfo;
    @BindView(R.id.recyclerView)
    RecyclerView recyclerView;
    @BindView(R.id.btnRadioPreEnteredAddress)
    RadioButton btnRadioPreEnteredAddress;
    @BindView(R.id.btnRadioDifferent)
    RadioButton btnRadioDifferent;
    @BindView(R.id.layoutSpiner)
    RelativeLayout layoutSpiner;
    @BindView(R.id.layoutDiffAddress)
    RelativeLayout layoutDiffAddress;
    /**
     * Created on the first setStopAdapter call and kept; later calls only hand it the freight
     * array again.
     */
    RecyclerViewAdapter mAdapter;
    boolean isEntered = false;
    /**
     * Keyboard service, fetched in setViews and used to hide the keyboard when a quantity is
     * saved.
     */
    InputMethodManager imm;
    /**
     * Trip the stop is added to, read from the "tripNo" argument. calculateTotalRemainingBalance
     * expects it to contain a hyphen.
     */
    String tripNo;
    /**
     * Addresses of the pending tasks. The stop button shows an alert and stops while this is null
     * or empty.
     */
    private SafeJSONArray _addressesArray = new SafeJSONArray();
    /**
     * Initial package detail rows of the trip's first initial package line. addStop creates
     * package details only for units of measure listed here, and calculateTotalRemainingBalance
     * reassigns it for each trip it visits.
     */
    private SafeJSONArray _initialArray;
    /**
     * Freight units of measure shown in the list. The list edits each item's quantity and
     * isSelected values in place, and addStop saves the items as goods rows.
     */
    private SafeJSONArray _frieghtListArray = new SafeJSONArray();
    /**
     * Comes from the Constants.balance argument. While false, calculateTotalRemainingBalance
     * returns at once and no totals are filled.
     */
    private boolean isCurrentBalance = false;
    /**
     * Pending tasks, each a new task object with its address nested under "address".
     * onActivityResult, getVerification and the stop button replace it, and the stop button's
     * worker thread iterates it.
     */
    private SafeJSONArray tasks = new SafeJSONArray();
    /**
     * Progress dialog shown while tasks are built or saved. Each flow dismisses it from the UI
     * thread once its work ends.
     */
    private ProgressDialog pdialog;
    /**
     * Coordinates and timestamps of the last address found by the search. The stop button copies
     * them into a typed address, and a search with no match clears them.
     */
    String lat = "", lon = "", created_at = "", updated_at = "";

    @Override
    protected void setViews(View view) {
        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        // Turning off nested scrolling lets the list scroll with the surrounding layout instead of
        // scrolling on its own.
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setNestedScrollingEnabled(false);
        imgBack.setVisibility(View.VISIBLE);
        // The typed-address block starts hidden. The btnRadioDifferent listener shows it when that
        // option is checked.
        layoutDiffAddress.setVisibility(View.GONE);
        recyclerView.setFocusable(false);
    }

    @Override
    protected void setValues(View view) {

        // HideReturnsTransformationMethod shows the characters of the address number and postal
        // code as typed, with no masking.
        getEditText(R.id.etAddressNo).setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        getEditText(R.id.etPostalCode).setTransformationMethod(HideReturnsTransformationMethod.getInstance());

        // Without arguments, tripNo stays null, and the stop button's task building and
        // calculateTotalRemainingBalance both depend on it.
        Bundle bundle = getArguments();
        if (bundle != null) {
            tripNo = bundle.getString("tripNo");
            isCurrentBalance = bundle.getBoolean(Constants.balance);
            // The title tells the user whether the stop is added in balance mode.
            if (isCurrentBalance)
                txtTitle.setText(getString(R.string.add_new_stop_current_balance));
            else
                txtTitle.setText(getString(R.string.add_new_stop));
            // Only the first initial package line is used: its entryNo selects the initial detail
            // rows kept in _initialArray. If no line is found, _initialArray stays null and
            // addStop builds no package details.
            SafeJSONArray lines = PackageLine.getInitialPackageLines(tripNo);
            if (lines != null) {
                SafeJSONObject obj = lines.getJSONObject(0);
                if (obj != null) {
                    String entryNo = obj.getString("entryNo");
                    _initialArray = PackageLineDetail.getInitialPackageDetail(tripNo, entryNo);
                }
            }
        }
        // The stored-address option is the default, so on the first press the stop button checks
        // the selected-address list.
        btnRadioPreEnteredAddress.setChecked(true);

        // The freight units are loaded before the adapter is built, so the list opens filled.
        _frieghtListArray = Freight.getFreightUnitOfMeasures();
        setStopAdapter();
    }

    /**
     * Sums, for each unit code in totalBalanceArray, the stock still held across all trips of the
     * group and adds it to that entry's "total". The sum for one trip is the received minus
     * delivered quantity of every package detail on every task with that unit, plus the initial
     * received quantity. For example, one detail with received 5 and delivered 2, plus an initial
     * 10, gives 13 for that trip.
     */
    private void calculateTotalRemainingBalance(SafeJSONArray totalBalanceArray) {
        if (isCurrentBalance) {
            // Takes the part before the first hyphen as the group number, so "100-2" gives "100".
            // A trip number with no hyphen makes indexOf return -1, and substring then throws.
            String packageTripNo = tripNo.substring(0, tripNo.indexOf("-"));
            Logger.debug("packageTripNo : " + packageTripNo);
            // Every trip number returned for the group is visited, and totals add up over all of
            // them.
            List<String> list = Trip.getTripsNo(packageTripNo);
            if (list != null) {
                for (int tripIndex = 0; tripIndex < list.size(); tripIndex++) {
                    String tripNo = list.get(tripIndex);
                    Logger.debug("packageTripNo : tripNo=" + tripNo);

                    // This local tasks hides the field of the same name, so the pending tasks are
                    // not touched here.
                    SafeJSONArray initialLines = PackageLine.getInitialPackageLines(tripNo);
                    SafeJSONArray tasks = Task.getTasksByTripNo(tripNo, false, null);

                    if (initialLines != null) {
                        SafeJSONObject obj = initialLines.getJSONObject(0);
                        if (obj != null) {
                            String entryNo = obj.getString("entryNo");
                            // Reassigns the field, so after the call it holds the initial detail
                            // of the last visited trip that had an initial line. addStop later
                            // reads this value.
                            _initialArray = PackageLineDetail.getInitialPackageDetail(tripNo, entryNo);
                            if (totalBalanceArray != null) {
                                for (int it = 0; it < totalBalanceArray.length(); it++) {
                                    SafeJSONObject detail = totalBalanceArray.getJSONObject(it);
                                    String code = detail.getString("code");
                                    Logger.debug("packageTripNo : code=" + code);
                                    // Restarts at zero for each unit code within each trip, and
                                    // the result is merged into the entry's stored total further
                                    // down.
                                    int total = 0;

                                    if (tasks != null) {
                                        for (int i = 0; i < tasks.length(); i++) {
                                            SafeJSONObject task = tasks.getJSONObject(i);
                                            if (task != null) {
                                                // Finds the package lines of one task, then reads
                                                // each line's detail rows by its entryNo.
                                                SafeJSONArray packages = PackageLine.getPackageLines(tripNo, task.getString("id"));
                                                if (packages != null) {
                                                    for (int it2 = 0; it2 < packages.length(); it2++) {
                                                        SafeJSONObject pkg = packages.getJSONObject(it2);
                                                        if (pkg != null) {
                                                            SafeJSONArray pkgDetails = PackageLineDetail.getPackageDetail(pkg.getString("entryNo"));
                                                            if (pkgDetails != null) {
                                                                Logger.debug("packageTripNo : receipt is filled tripNo=" + pkg.getString("tripNo") + " taskId=" + pkg.getString("task_id") + " entryNo=" + entryNo);
                                                                for (int it3 = 0; it3 < pkgDetails.length(); it3++) {
                                                                    SafeJSONObject pkgDetail = pkgDetails.getJSONObject(it3);
                                                                    // Unit codes are compared ignoring case, so "PAL"
                                                                    // and "pal" count as the same unit.
                                                                    if (code.equalsIgnoreCase(pkgDetail.getString("unitOfMeasure"))) {
                                                                        Logger.debug("packageTripNo : code=" + code + " -> load " + pkgDetail.getInt("receivedQuantity"));
                                                                        Logger.debug("packageTripNo : code=" + code + " -> unload " + pkgDetail.getInt("deliveredQuantity"));
                                                                        // Adds the net quantity still on board for this
                                                                        // detail. Received 5 and delivered 2 adds 3, and
                                                                        // delivered above received makes the sum smaller.
                                                                        total += pkgDetail.getInt("receivedQuantity") - pkgDetail.getInt("deliveredQuantity");
                                                                        Logger.debug("packageTripNo : loaded=" + total + " <- code= " + code);
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    // Adds the trip's initial received quantity of the same unit
                                    // on top of the movements counted above.
                                    for (int i = 0; i < _initialArray.length(); i++) {
                                        SafeJSONObject initialDetail = _initialArray.getJSONObject(i);
                                        if (code.equalsIgnoreCase(initialDetail.getString("unitOfMeasure"))) {
                                            total += initialDetail.getInt("receivedQuantity");
                                        }
                                    }

                                    // A sum of zero leaves the entry unchanged, so a unit with no
                                    // movement gets no "total" key unless an earlier trip of the
                                    // group wrote one.
                                    if (total != 0) {
                                        // Accumulates across trips: if an earlier trip stored 4
                                        // and this trip sums 13, the stored total becomes "17".
                                        // Totals are stored as strings.
                                        if (detail.has("total") && !detail.getObject().isNull("total")) {
                                            detail.putString("total", String.valueOf(total + detail.getInt("total")));
                                        } else {
                                            detail.putString("total", String.valueOf(total));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void setActions(View view) {
        // Both views route to onClick in this fragment.
        imgBack.setOnClickListener(this);
        btnStop.setOnClickListener(this);

        // The checkbox shows or hides the freight information block.
        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    layoutFreightInfo.setVisibility(View.VISIBLE);
                } else {
                    layoutFreightInfo.setVisibility(View.GONE);
                }
            }
        });
        // The freight block's initial state follows an unchecked box.
        checkbox.setChecked(false);

        // Checking the different-address option swaps the address spinner for the typed-address
        // fields. Unchecking it, which happens when the other radio is chosen, swaps them back.
        btnRadioDifferent.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    layoutSpiner.setVisibility(View.GONE);
                    layoutDiffAddress.setVisibility(View.VISIBLE);
                } else {
                    layoutSpiner.setVisibility(View.VISIBLE);
                    layoutDiffAddress.setVisibility(View.GONE);
                }
            }
        });

        // Every focus change on the address number unlocks the other address fields, undoing the
        // lock set by a successful search, so the user can edit them again.
        getEditText(R.id.etAddressNo).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                getEditText(R.id.etCompanyName).setEnabled(true);
                getEditText(R.id.etAddress).setEnabled(true);
                getEditText(R.id.etPostalCode).setEnabled(true);
                getEditText(R.id.etCity).setEnabled(true);
                getEditText(R.id.etCountry).setEnabled(true);

                // Leaving the field with some text runs the address search, the same search
                // btnVerify runs.
                if (!hasFocus && getEditText(R.id.etAddressNo).getText().toString().length() > 0) {
                    getVerification();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgBack:
                // Pops only when there is an entry to pop, so the back icon does nothing on an
                // empty back stack.
                if (getFragmentManager().getBackStackEntryCount() > 0) {
                    getFragmentManager().popBackStack();
                }
                break;

            case R.id.btnStop: {
                // With stored addresses chosen, the press does nothing until the selected-address
                // list shows at least one item. The tasks built in onActivityResult are then used.
                if (btnRadioPreEnteredAddress.isChecked()) {
                    if (getRecyclerView(R.id.severalAddresses).getChildCount() <= 0) {
                        return;
                    }
                } else {
                    // Required address fields
                    if (getEditText(R.id.etAddressNo).getText().toString().length() <= 0) {
                        UIUtils.showErrorMessage(getActivity(), getString(R.string.transport_empty));
                        return;
                    }

                    if (getEditText(R.id.etCompanyName).getText().toString().length() <= 0) {
                        UIUtils.showErrorMessage(getActivity(), getString(R.string.company_empty));
                        return;
                    }

                    if (getEditText(R.id.etAddress).getText().toString().length() <= 0) {
                        UIUtils.showErrorMessage(getActivity(), getString(R.string.address_empty));
                        return;
                    }

                    if (getEditText(R.id.etPostalCode).getText().toString().length() <= 0) {
                        UIUtils.showErrorMessage(getActivity(), getString(R.string.postal_empty));
                        return;
                    }

                    if (getEditText(R.id.etCity).getText().toString().length() <= 0) {
                        UIUtils.showErrorMessage(getActivity(), getString(R.string.city_empty));
                        return;
                    }

                    if (getEditText(R.id.etCountry).getText().toString().length() <= 0) {
                        UIUtils.showErrorMessage(getActivity(), getString(R.string.country_empty));
                        return;
                    }

                    // A task is built from the typed fields only when no pending tasks exist.
                    // After a successful search, the task built in getVerification is used as it
                    // is and the typed fields are not read again.
                    if (tasks == null || tasks.length() == 0) {
                        tasks = new SafeJSONArray();
                        // Keys match those of addresses from the server search, so addStop and
                        // Address.addOrUpdate treat both kinds alike.
                        SafeJSONObject address = new SafeJSONObject();
                        address.putString("addressCode", getEditText(R.id.etAddressNo).getText().toString());
                        address.putString("name", getEditText(R.id.etCompanyName).getText().toString());
                        address.putString("addressLine", getEditText(R.id.etAddress).getText().toString());
                        address.putString("postCode", getEditText(R.id.etPostalCode).getText().toString());
                        address.putString("city", getEditText(R.id.etCity).getText().toString());
                        address.putString("countryCode", getEditText(R.id.etCountry).getText().toString());

                        // These fields are empty strings unless a search stored them, and are
                        // cleared again when a search finds nothing.
                        address.putString("lat", lat);
                        address.putString("lon", lon);
                        address.putString("created_at", created_at);
                        address.putString("updated_at", updated_at);

                        // The new task gets the typed address nested under "address", which
                        // addStop reads for the settlement address and the balances.
                        SafeJSONObject task = Task.createNewTask(tripNo);
                        task.putSafeJSONObject("address", address);
                        tasks.addJSONObject(task);

                        // Replaced with the single typed address, which also lets the
                        // empty-address check below pass.
                        _addressesArray = new SafeJSONArray();
                        _addressesArray.addJSONObject(address);

                        SafeJSONObject trip = Trip.getTripByNo(tripNo);
                        // The trip's default package units are stored as a JSON array string.
                        // Balances are set up only when that string is present and non-empty;
                        // otherwise the address gets an empty balance array.
                        if (trip != null && trip.getString("defaultWig") != null && trip.getString("defaultWig").length() > 0) {
                            // The balance array holds the unit objects taken from wig, each with
                            // received and delivered quantities set to "0".
                            SafeJSONArray wig = new SafeJSONArray(trip.getString("defaultWig"));
                            SafeJSONArray totalBalanceArray = new SafeJSONArray();

                            address.putSafeJSONArray("packageUnits", wig.getJSONArrayObject());
                            for (int it = 0; it < wig.length(); it++) {
                                SafeJSONObject detail = wig.getJSONObject(it);
                                detail.putString("receivedQuantity", "0");
                                detail.putString("deliveredQuantity", "0");
                                totalBalanceArray.addJSONObject(detail);
                            }

                            address.putSafeJSONArray("_totalBalanceArray", totalBalanceArray.getJSONArrayObject());
                            // In balance mode this fills each entry's "total", and addStop turns
                            // the totals into delivered quantities.
                            calculateTotalRemainingBalance(totalBalanceArray);
                        } else {
                            // An empty balance array means addStop finds no unit to match and
                            // writes no package details.
                            address.putSafeJSONArray("_totalBalanceArray", new SafeJSONArray().getJSONArrayObject());
                        }
                    }
                }

                // Reached after both branches. In the stored-address branch it fails when
                // onActivityResult received no addresses.
                if (_addressesArray == null || _addressesArray.length() == 0) {
                    UIUtils.showAlertWithOkButton(getActivity(), getString(R.string.add_new_stop_current_balance_is_not_available), null, null, true);
                    return;
                }

                // Not cancelable, so the user cannot leave or press again while addStop runs.
                pdialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.string_progress_msg), false, false);
                // Database writes run off the UI thread, one addStop call per pending task in list
                // order.
                new Thread(new Runnable() {
                    public void run() {
                        for (int it = 0; it < tasks.length(); it++) {
                            SafeJSONObject task = tasks.getJSONObject(it);
                            addStop(task);
                        }
                        // If the fragment has been detached meanwhile, the dialog and navigation
                        // steps are skipped.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (pdialog != null && pdialog.isShowing())
                                        pdialog.dismiss();
                                    // Leaves this screen before any follow-up screen is opened.
                                    getFragmentManager().popBackStack();

                                    // Only a single new stop opens its detail screen. With several
                                    // tasks, the user just returns to the previous screen.
                                    if(tasks != null && tasks.length() == 1) {
                                        SafeJSONObject task = tasks.getJSONObject(0);
                                        Constants.isBackStack = true;
                                        // The bundle carries the type value 3, the trip number,
                                        // and the driver and task ids read from the pending task
                                        // object.
                                        Bundle bundle = new Bundle();
                                        bundle.putInt("type", 3);
                                        bundle.putString("tripNo", tripNo);
                                        bundle.putString("driverId", task.getString("driverId"));
                                        bundle.putString("task_id", task.getString("id"));

                                        CreatedStopFragment fragment = new CreatedStopFragment();
                                        fragment.setArguments(bundle);
                                        MainActivity.getMainActivity(getActivity()).changeFragment(fragment, false, true, "createdStop");
                                    }
                                }
                            });
                        }
                    }
                }).start();
            }
            break;
        }
    }

    /**
     * Saves one pending task and everything that belongs to it. The records are linked by two
     * random keys: shipmentNo for the instruction detail, task detail, goods and package details,
     * and receiptNo as the package line's entryNo. The instruction detail, the task, the address,
     * the task detail and its goods, the package line and the package details are written in that
     * order, and a live-stream event ends the run. Runs on the stop button's worker thread.
     */
    private void addStop(SafeJSONObject selectedTask) {
        //First add package line
        SafeJSONObject packagelineObj = new SafeJSONObject();
        packagelineObj.put("tripNo", tripNo);
        packagelineObj.put("task_id", selectedTask.getString("id"));

        // Fresh random keys are made for each call, so each task gets its own shipment and
        // receipt.
        String shipmentNo = UIUtils.getRandomString();
        String receiptNo = UIUtils.getRandomString();
        // receiptNo becomes the package line's entryNo, and each package detail points back to it
        // through packageLineEntryNo.
        packagelineObj.putString("entryNo", receiptNo);
        packagelineObj.putString("packageLinesId", "");
        packagelineObj.putString("receiptNo", "");
        packagelineObj.putString("created_at", "");
        packagelineObj.putString("updated_at", "");
        packagelineObj.putString("task_id", selectedTask.getString("id"));
        packagelineObj.putString("external", "0");
        // The comment text is copied into both the package line and the instruction detail.
        packagelineObj.putString("comment", txtComments.getText().toString());
        // The settlement address is the address code of the address nested in the task.
        packagelineObj.putString("settlementAddress", selectedTask.getJSONObject("address").getString("addressCode"));

        SafeJSONArray pkgDetails = new SafeJSONArray();
        SafeJSONObject instructionDetail = new SafeJSONObject();
        String instructionCode = UIUtils.getRandomString();
        String instructionDetailsId = UIUtils.getRandomString();
        instructionDetail.put("description", txtComments.getText().toString());
        instructionDetail.put("lineNo", instructionCode);
        instructionDetail.put("created_at", "");
        instructionDetail.put("updated_at", "");
        instructionDetail.put("instructionDetailId", instructionDetailsId);
        // The instruction detail is stored first, under the new shipmentNo, apart from the other
        // rows.
        InstructionsDetail.handleInstructionDetail(tripNo, selectedTask.getString("id"), shipmentNo, instructionDetail);

        // Balance entries prepared when the task was built, with totals filled by
        // calculateTotalRemainingBalance.
        SafeJSONArray totalBalanceArray = selectedTask.getJSONObject("address").getJSONArray("_totalBalanceArray");
        // Each initial unit is matched against the balance entries. A unit missing from the
        // balances gets no package detail.
        if (_initialArray != null && _initialArray.length() > 0) {
            for (int it = 0; it < _initialArray.length(); it++) {
                SafeJSONObject obj = _initialArray.getJSONObject(it);
                for (int it2 = 0; it2 < totalBalanceArray.length(); it2++) {
                    SafeJSONObject total = totalBalanceArray.getJSONObject(it2);
                    // Unit codes match ignoring case. The balance entry itself is filled in and
                    // added as the package detail.
                    if (total.getString("code").equalsIgnoreCase(obj.getString("unitOfMeasure"))) {
                        int quantity = total.getInt("total");
                        total.putString("task_id", selectedTask.getString("id"));
                        total.putString("shipmentNo", shipmentNo);
                        total.putString("actualUnitOfMeasure", total.getString("code"));
                        total.putString("unitOfMeasure", total.getString("code"));
                        total.putString("code", total.getString("code"));
                        // A zero total leaves quantity and actualQuantity unset, while
                        // deliveredQuantity still becomes "0".
                        if (quantity != 0) {
                            total.putInt("actualQuantity", quantity);
                            total.putInt("quantity", quantity);
                        }
                        // The whole remaining balance is recorded as delivered: a total of 13
                        // gives deliveredQuantity "13", receivedQuantity "0" and quantity 13.
                        total.putString("deliveredQuantity", String.valueOf(quantity));
                        total.putString("packageLineEntryNo", receiptNo);
                        total.putString("receivedQuantity", "0");
                        total.putString("packageDetailsId", UIUtils.getRandomString());
                        total.putString("created_at", "");
                        total.putString("updated_at", "");
                        pkgDetails.addJSONObject(total);
                        // Stops at the first matching balance entry, so each initial unit gives at
                        // most one package detail.
                        break;
                    }
                }
            }
        }

        //Third add task detail
        SafeJSONObject stopObj = new SafeJSONObject();
        // The task detail is keyed by task_id and shipmentNo, the same keys used to flag it as
        // dirty below.
        stopObj.putString("taskDetailsId", "");
        stopObj.putString("shipmentNo", shipmentNo);
        stopObj.putString("sequence", selectedTask.getString("sequence"));
        stopObj.putString("status", "22");
        stopObj.putString("task_id", selectedTask.getString("id"));
        stopObj.putString("tripNo", tripNo);

        Logger.debug("task: " + selectedTask);
        // The trip-level steps below run only when the task row was written, shown by a positive
        // result.
        long result = Task.addOrUpdate(getActivity(), selectedTask);
        if (result > 0) {
            // The trip status is set to the lowest task status of the trip, which now includes the
            // new task.
            String state = Task.getLowestTaskOfTrip(tripNo);
            Trip.updateTripStatus(tripNo, state);
            Logger.debug("lowest_status: " + state + ", result=" + result);

            Task.updateDirtyField(tripNo, selectedTask.getString("id"), "1");
            // Every other task of the trip has its sequence raised by one, so sequences 1, 2 and 3
            // become 2, 3 and 4, and the new task keeps its own.
            SafeJSONArray objects = Task.getTasksByTripNo(tripNo, true, null);
            if (objects != null) {
                for (int it = 0; it < objects.length(); it++) {
                    SafeJSONObject obj = objects.getJSONObject(it);

                    if (!obj.getString("id").equalsIgnoreCase(selectedTask.getString("id"))) {
                        int sequence = obj.getInt("sequence");
                        Logger.debug("sequence Start: before " + sequence);
                        sequence++;
                        Logger.debug("sequence Start: after " + sequence);
                        Task.updateField(tripNo, obj.getString("id"), "sequence", String.valueOf(sequence));
                    }
                }
            }
        }

        Logger.debug("result: " + result);
        // The address is saved whether or not the task write succeeded.
        Address.addOrUpdate(selectedTask.getJSONObject("address"));

        //Insert Stop
        if (TaskDetail.addOrUpdate(stopObj) > 0) {
            long detailresult = TaskDetail.updateDirtyField(tripNo, selectedTask.getString("id"), shipmentNo, "1");
            Logger.debug("result: Detail dirty " + detailresult);
            Logger.debug("result: Detail dirty " + stopObj);

            if (detailresult > 0) {
                if (_frieghtListArray != null && _frieghtListArray.length() > 0) {
                    for (int it = 0; it < _frieghtListArray.length(); it++) {
                        // The same freight objects are reused for each task: their tripNo, task_id
                        // and shipmentNo are overwritten before each save, with the quantities
                        // entered in the list.
                        SafeJSONObject goods = _frieghtListArray.getJSONObject(it);
                        goods.putString("tripNo", tripNo);
                        goods.putString("task_id", selectedTask.getString("id"));
                        goods.putString("shipmentNo", shipmentNo);
                        // The unit code is copied into both unit fields, and the goods dirty flag
                        // is set by that unit.
                        goods.putString("unitOfMeasure", goods.getString("code"));
                        goods.putString("actualUnitOfMeasure", goods.getString("code"));

                        long goodsResult = Goods.addOrUpdate(goods);
                        if (goodsResult > 0) {
                            Goods.updateDirtyData(tripNo, selectedTask.getString("id"), shipmentNo, goods.getString("unitOfMeasure"), "1");
                        }
                    }
                }
            }
        }

        // The package line is flagged as dirty by its receiptNo only after a positive write
        // result.
        long packageLineResult = PackageLine.addOrUpdate(packagelineObj);
        Logger.debug("pkgObj: " + packageLineResult);
        if (packageLineResult > 0) {
            PackageLine.updateDirtyField(tripNo, selectedTask.getString("id"), receiptNo, "1");
        }

        //Second insert package details
        Logger.debug("pkgDetails: " + pkgDetails);
        // Each detail gets the trip number and a reasonMandatory of "0", and is flagged as dirty
        // by trip, task, receipt and unit code.
        if (pkgDetails.length() > 0) {
            for (int it = 0; it < pkgDetails.length(); it++) {
                SafeJSONObject pkg = pkgDetails.getJSONObject(it);
                pkg.putString("tripNo", tripNo);
                pkg.putString("reasonMandatory", "0");
                String code = pkg.getString("unitOfMeasure");
                long pdtResult = PackageLineDetail.addOrUpdate(pkg);
                if (pdtResult > 0) {
                    PackageLineDetail.updateDirtyData(tripNo, selectedTask.getString("id"), receiptNo, code, "1");
                }
            }
        }

        // Reads the stored task back for upload and logs it as a "task_add_manual" event for its
        // driver, trip and task. It relies on the task having been saved above.
        SafeJSONObject insertTask = Task.getTaskForUpload(selectedTask.getString("id"));
        long liveStreamResult = LiveStream.insert(insertTask.getString("driverId"), tripNo, selectedTask.getString("id"), selectedTask.getString("status"), "task_add_manual", insertTask);
        Logger.debug("livestream: add manual task result = " + liveStreamResult);
    }

    /**
     * Builds the freight list adapter once, then only hands it the array again. Rebinding happens
     * whenever a row is edited or saved.
     */
    public void setStopAdapter() {
        if (mAdapter == null) {
            mAdapter = new RecyclerViewAdapter(getActivity(), this, R.layout.item_new_stop_loaded) {
                @Override
                public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                    AdapterViewHolder viewHolder = (AdapterViewHolder) holder;
                    SafeJSONObject freight = getItem(position);
                    LinearLayout layout = viewHolder.getLinearLayout(R.id.layoutMain);

                    // Rows alternate colours: even positions get the grey colour and odd positions
                    // white.
                    if (position % 2 == 0)
                        layout.setBackgroundColor(getResources().getColor(R.color.CEBEBEB));
                    else
                        layout.setBackgroundColor(Color.WHITE);

                    TextView txtTitle = viewHolder.getTextView(R.id.txtTitle);
                    TextView txtLoad = viewHolder.getTextView(R.id.txtLoad);
                    ImageView imgEdit = viewHolder.getImageView(R.id.imgEdit);
                    ImageView imgSaveLoad = viewHolder.getImageView(R.id.imgSaveLoad);
                    final EditText etLoad = viewHolder.getEditTextView(R.id.etLoad);
                    etLoad.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    // The watcher of the freight item this view showed before is removed first.
                    etLoad.removeTextChangedListener((TextWatcher) etLoad.getTag());

                    // An empty quantity is set to "0" on the item itself, so later binds and saves
                    // see a number.
                    if (freight.getString("quantity").length() == 0) {
                        freight.putString("quantity", "0");
                        freight.putString("actualQuantity", "0");
                    }

                    // The selected row shows the edit box and save icon, and the others show the
                    // read-only text and edit icon.
                    if (freight.getBoolean("isSelected")) {
                        imgEdit.setVisibility(View.INVISIBLE);
                        imgSaveLoad.setVisibility(View.VISIBLE);
                        txtLoad.setVisibility(View.INVISIBLE);
                        etLoad.setVisibility(View.VISIBLE);

                        // A quantity of "0" shows as an empty box, so the user can type without
                        // first deleting the zero.
                        if (freight.getString("quantity").length() != 0 && !freight.getString("quantity").equalsIgnoreCase("0"))
                            etLoad.setText(freight.getString("quantity"));
                        else
                            etLoad.setText("");

                        // Puts the cursor at the end of the current text.
                        etLoad.setSelection(etLoad.getText().toString().length());
                        // Focus and the keyboard are requested 200 ms later, after the rebind has
                        // placed the row on screen.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The screen may have been left within the 200 ms.
                                if (getActivity() == null)
                                    return;
                                etLoad.requestFocus();
                                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.showSoftInput(etLoad, InputMethodManager.SHOW_IMPLICIT);
                            }
                        }, 200);
                    } else {
                        imgEdit.setVisibility(View.VISIBLE);
                        imgSaveLoad.setVisibility(View.INVISIBLE);
                        etLoad.setVisibility(View.INVISIBLE);
                        txtLoad.setVisibility(View.VISIBLE);
                        txtLoad.setText(freight.getString("quantity"));

                        // Posts the same delayed focus and keyboard request as the selected
                        // branch, with the same detach check.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The screen may have been left within the 200 ms.
                                if (getActivity() == null)
                                    return;
                                etLoad.requestFocus();
                                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.showSoftInput(etLoad, InputMethodManager.SHOW_IMPLICIT);
                            }
                        }, 200);
                    }

                    txtTitle.setText(freight.getString("code"));
                    txtLoad.setText(freight.getString("quantity"));

                    // Sets the box text in both branches, so an unselected row's hidden box also
                    // holds the current quantity.
                    if (freight.getString("quantity").length() != 0 && !freight.getString("quantity").equalsIgnoreCase("0"))
                        etLoad.setText(freight.getString("quantity"));
                    else
                        etLoad.setText("");

                    layout.setOnClickListener(mListener);
                    // Marks only this row as selected and rebinds the whole list, so at most one
                    // row is in edit mode.
                    imgEdit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            for (int it = 0; it < _frieghtListArray.length(); it++) {
                                SafeJSONObject obj = _frieghtListArray.getJSONObject(it);
                                if (it == position)
                                    obj.putBoolean("isSelected", true);
                                else
                                    obj.putBoolean("isSelected", false);
                            }
                            mAdapter.setItemsData(_frieghtListArray);
                        }
                    });
                    // Ends edit mode for this row and hides the keyboard. The typed value is
                    // already on the item through the watcher.
                    imgSaveLoad.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            freight.putBoolean("isSelected", false);
                            imm.hideSoftInputFromWindow(etLoad.getWindowToken(), 0);
                            mAdapter.setItemsData(_frieghtListArray);
                        }
                    });

                    // Writes typed text straight into the freight item, which addStop later saves
                    // as goods.
                    TextWatcher watcher = new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                            // Only the selected row writes, so text set on other rows while
                            // binding leaves their items unchanged.
                            if (freight.getBoolean("isSelected")) {
                                String quantity = editable.toString();
                                if (quantity != null && quantity.length() > 0) {
                                    // Typing "12" stores "12" in both quantity and actualQuantity.
                                    freight.put("quantity", quantity);
                                    freight.put("actualQuantity", quantity);
                                }
                                else {
                                    // Clearing the box stores the number 0 rather than the string
                                    // "0".
                                    freight.put("quantity", 0);
                                    freight.put("actualQuantity", 0);
                                }
                            }
                        }
                    };
                    // Kept in the tag so the next bind of this view can remove it before attaching
                    // a new one.
                    etLoad.setTag(watcher);
                    etLoad.addTextChangedListener(watcher);
                }
            };

            // On first use the data is set before the adapter is attached to the list.
            mAdapter.setItemsData(_frieghtListArray);
            recyclerView.setAdapter(mAdapter);
        } else {
            mAdapter.setItemsData(_frieghtListArray);
        }
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.add_new_stop;
    }

    /**
     * Runs the address search on demand when an address number has been typed, and does nothing
     * otherwise.
     */
    @OnClick(R.id.btnVerify)
    void verifyClick() {
        if (getEditText(R.id.etAddressNo).getText().toString().length() > 0)
            getVerification();
    }

    @OnClick(R.id.btnSelectAddress)
    void selectClick() {
        // Opens address selection for this trip.
        Intent intent = new Intent(getActivity(), SeletAddressActivity.class);
        intent.putExtra("tripNo", tripNo);
        // The addresses already listed are passed as a JSON string under "selectedAddresses" when
        // the list shows any.
        if (getRecyclerView(R.id.severalAddresses).getChildCount() > 0)
            intent.putExtra("selectedAddresses", ((RecyclerViewAdapter) getRecyclerView(R.id.severalAddresses).getAdapter()).getallItems().toString());
        startActivityForResult(intent, SELECT_ADDRESS);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled, so a cancelled selection leaves the pending tasks and the
        // list unchanged.
        switch (resultCode) {
            case Activity.RESULT_OK:
                if (requestCode == SELECT_ADDRESS) {
                    // The selection comes back as a JSON array string under "data", and an empty
                    // array is ignored.
                    String result = data.getStringExtra("data");
                    if (result != null && new SafeJSONArray(result).length() > 0) {
                        SafeJSONArray arr = new SafeJSONArray(result);
                        _addressesArray = new SafeJSONArray(result);
                        // Pending tasks are cleared on the UI thread before the worker rebuilds
                        // them from the new addresses.
                        tasks = new SafeJSONArray();
                        if (_addressesArray == null)
                            return;

                        // Shows each selected address by its name, and the stop button checks this
                        // list before saving.
                        RecyclerViewAdapter adapter = new RecyclerViewAdapter(getActivity(), R.layout.item_spinner) {
                            @Override
                            public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                                AdapterViewHolder viewHolder = (AdapterViewHolder) holder;
                                SafeJSONObject item = getItem(position);
                                TextView spinnerText = viewHolder.getTextView(R.id.spinnerText);
                                spinnerText.setText(item.getString("name"));
                            }
                        };
                        adapter.setItemsData(arr);
                        getRecyclerView(R.id.severalAddresses).setNestedScrollingEnabled(false);
                        getRecyclerView(R.id.severalAddresses).setAdapter(adapter);

                        // Build a new task for each selected address in the background
                        pdialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.string_progress_msg), false, false);
                        // For each address, the worker zeroes the received and delivered
                        // quantities of its packageUnits, attaches them as the balance array,
                        // wraps the address in a new task and, in balance mode, fills the totals.
                        new Thread(new Runnable() {
                            public void run() {
                                for (int i = 0; i < _addressesArray.length(); i++) {
                                    SafeJSONObject obj = _addressesArray.getJSONObject(i);
                                    Logger.debug("address with plans: " + obj);
                                    SafeJSONArray freights = obj.getJSONArray("packageUnits");
                                    SafeJSONArray totalBalanceArray = new SafeJSONArray();
                                    if (freights != null && freights.length() > 0) {
                                        for (int it = 0; it < freights.length(); it++) {
                                            SafeJSONObject detail = freights.getJSONObject(it);
                                            detail.putString("receivedQuantity", "0");
                                            detail.putString("deliveredQuantity", "0");
                                            totalBalanceArray.addJSONObject(detail);
                                        }
                                    }

                                    obj.putSafeJSONArray("_totalBalanceArray", totalBalanceArray.getJSONArrayObject());
                                    SafeJSONObject task = Task.createNewTask(tripNo);
                                    task.putSafeJSONObject("address", obj);
                                    tasks.addJSONObject(task);

                                    // Called once per address, so _initialArray ends up as set by
                                    // the last call.
                                    calculateTotalRemainingBalance(totalBalanceArray);

                                    // The dismissal is posted after the last address, so the
                                    // stop button waits until every task is built.
                                    if (i == _addressesArray.length() - 1 && getActivity() != null) {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (pdialog != null && pdialog.isShowing())
                                                    pdialog.dismiss();
                                            }
                                        });
                                    }
                                }
                            }
                        }).start();
                    }
                }
                break;
        }
    }

    /**
     * Looks up the typed address number on the server. The first match fills and locks the address
     * fields, stores its coordinates and timestamps, and, on a worker thread, replaces the pending
     * tasks with one task for it. With no match, the typed data is cleared so the stop button
     * builds from the fields.
     */
    private void getVerification() {
        // The base URL comes from shared preferences under "switched_url_key", with URLs.URL_BASE
        // as the fallback.
        String switchedUrl = UIUtils.getSharedPreferencesString(getActivity(), "switched_url_key", URLs.URL_BASE);
        Request request = new Request(getActivity(), switchedUrl + "address/search");
        request.showProgressDialog(false);
        request.setParams("search", getEditText(R.id.etAddressNo).getText().toString());
        // The driver id sent with the search is the stored "userNo" preference.
        request.setParams("driverId", UIUtils.getSharedPreferencesString(getActivity(), "userNo"));
        request.executeString(new AsyncTaskCallBack() {
            @Override
            public void onRequestComplete(String result, Dialog dialog) {
                // Any dialog passed back by the request is dismissed before the result is handled.
                if (dialog != null)
                    dialog.dismiss();
                SafeJSONObject json = new SafeJSONObject(result);
                SafeJSONArray arr = json.getJSONArray("data");
                if (arr != null && arr.length() > 0) {
                    // Only the first result is used, even when the search returns several
                    // addresses.
                    SafeJSONObject obj = arr.getJSONObject(0);
                    Logger.debug("address with plans: " + obj);
                    if (obj != null) {
                        // The fields are locked so the stored address is saved unchanged. The
                        // focus listener unlocks them again.
                        getEditText(R.id.etCompanyName).setEnabled(false);
                        getEditText(R.id.etAddress).setEnabled(false);
                        getEditText(R.id.etPostalCode).setEnabled(false);
                        getEditText(R.id.etCity).setEnabled(false);
                        getEditText(R.id.etCountry).setEnabled(false);

                        getEditText(R.id.etCompanyName).setText(obj.getString("name"));
                        // The two address lines are joined with one space, so "Main St 5" and
                        // "Unit 2" become "Main St 5 Unit 2".
                        getEditText(R.id.etAddress).setText(obj.getString("addressLine") + " " + obj.getString("addressLine2"));
                        getEditText(R.id.etPostalCode).setText(obj.getString("postCode"));
                        getEditText(R.id.etCity).setText(obj.getString("city"));
                        getEditText(R.id.etCountry).setText(obj.getString("countryCode"));

                        // Kept for the stop button, which copies them only when it builds a task
                        // from the fields itself.
                        lat = obj.getString("lat");
                        lon = obj.getString("lon");
                        created_at = obj.getString("created_at");
                        updated_at = obj.getString("updated_at");

                        // Build a new task for the found address in the background
                        pdialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.string_progress_msg), false, false);
                        new Thread(new Runnable() {
                            public void run() {
                                // The pending tasks and addresses are replaced inside the worker,
                                // so they hold only the found address once it ends.
                                tasks = new SafeJSONArray();
                                _addressesArray = new SafeJSONArray();
                                _addressesArray.addJSONObject(obj);

                                SafeJSONArray freights = obj.getJSONArray("packageUnits");
                                SafeJSONArray totalBalanceArray = new SafeJSONArray();
                                if (freights != null && freights.length() > 0) {
                                    for (int it = 0; it < freights.length(); it++) {
                                        SafeJSONObject detail = freights.getJSONObject(it);
                                        detail.putString("receivedQuantity", "0");
                                        detail.putString("deliveredQuantity", "0");
                                        totalBalanceArray.addJSONObject(detail);
                                    }
                                }

                                obj.putSafeJSONArray("_totalBalanceArray", totalBalanceArray.getJSONArrayObject());
                                SafeJSONObject task = Task.createNewTask(tripNo);
                                task.putSafeJSONObject("address", obj);
                                tasks.addJSONObject(task);

                                // In balance mode this fills the totals of the balance entries
                                // built just above.
                                calculateTotalRemainingBalance(totalBalanceArray);

                                if (getActivity() != null) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (pdialog != null && pdialog.isShowing())
                                                pdialog.dismiss();
                                        }
                                    });
                                }
                            }
                        }).start();
                    }
                }
                else {
                    // When nothing matches, the filled fields, the stored coordinates and
                    // timestamps, and the pending tasks and addresses are cleared, so the stop
                    // button builds its task from the typed fields. The typed number is kept and
                    // the fields stay editable.
                    tasks = new SafeJSONArray();
                    _addressesArray = new SafeJSONArray();
                    lat = "";
                    lon = "";
                    created_at = "";
                    updated_at = "";
                    getEditText(R.id.etCompanyName).setText("");
                    getEditText(R.id.etAddress).setText("");
                    getEditText(R.id.etPostalCode).setText("");
                    getEditText(R.id.etCity).setText("");
                    getEditText(R.id.etCountry).setText("");
                }
            }

            @Override
            public void onRequestError(int statusCode, String error, Dialog dialog) {
                // On an error only the dialog is closed, and the fields and pending tasks stay as
                // they were.
                if (dialog != null)
                    dialog.dismiss();
            }
        });
    }
}
