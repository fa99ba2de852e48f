/*
 * Lets the user add a manual stop to a trip. It builds a task JSON object from defaults and trip
 * data, then takes its address from an address-picker activity, from a server search on the typed
 * address number, or from the typed fields. The field _totalBalanceArray holds the package units
 * of that address. calculateTotalRemainingBalance gives each unit a total of what is still loaded
 * across the related trips, and addStop turns those totals into delivered package details.
 * Pressing the stop button runs addStop on a background thread, which writes task, task detail,
 * address, goods, package line and package details, then opens CreatedStopFragment.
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
 * Views are bound through BindView annotations from the layout returned by getLayoutRes, and
 * ParentFragment calls the setViews, setValues and setActions hooks.
 */
public class AddNewStopFragment_Old extends ParentFragment {

    /**
     * Fetched in setViews and used by a row's save icon to hide the keyboard after a quantity is
     * entered.
     */
    InputMethodManager imm;
    /**
     * Request code passed to startActivityForResult by selectClick and matched again in
     * onActivityResult.
     */
    public static final int SELECT_ADDRESS = 1;
    /**
     * Built once by setStopAdapter; later calls only hand it the freight list again.
     */
    RecyclerViewAdapter mAdapter;
    @BindView(R.id.imgBack)
    ImageView imgBack;
    @BindView(R.id.btnStop)
    Button btnStop;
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

    @BindView(R.id.txtTitle)
    TextView txtTitle;

    @BindView(R.id.etComments)
    EditText txtComments;

    boolean isEntered = false;

    /**
     * Details of the trip's initial loading package line. setValues fills it for the current trip,
     * but calculateTotalRemainingBalance reassigns it for each trip it visits, so after a
     * calculation it holds the last visited trip's details, and that is the list addStop iterates.
     */
    private SafeJSONArray _initialArray;

    /**
     * Package units of the chosen address, each with receivedQuantity and deliveredQuantity reset
     * to "0" and a "total" added by the balance calculation. It is replaced whenever an address is
     * picked, found, missed or typed, and an empty array stops the save with an alert.
     */
    private SafeJSONArray _totalBalanceArray = new SafeJSONArray();
    /**
     * Freight units of measure from Freight.getFreightUnitOfMeasures. The recycler writes
     * quantity, actualQuantity and isSelected into these objects in place, and addStop saves each
     * one as goods.
     */
    private SafeJSONArray _frieghtListArray = new SafeJSONArray();

    /**
     * Read from the bundle under Constants.balance; it picks the title and gates the whole balance
     * calculation, so when false no unit ever receives a "total".
     */
    private boolean isCurrentBalance = false;

    @Override
    protected int getLayoutRes() {
        return R.layout.add_new_stop;
    }

    /**
     * Trip number from the fragment arguments; it stays null if no arguments were given, and the
     * trip lookups then receive null.
     */
    String tripNo;

    /**
     * Shown while addStop runs and dismissed both by the click thread and by addStop's UI
     * runnable, so each dismissal first checks isShowing.
     */
    private ProgressDialog pdialog;

    @Override
    protected void setViews(View view) {
        // Cached here because the recycler's save icon hides the keyboard through this manager.
        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setNestedScrollingEnabled(false);
        imgBack.setVisibility(View.VISIBLE);

        // Typed-address fields start hidden; the listener on btnRadioDifferent shows them when
        // that radio is checked.
        layoutDiffAddress.setVisibility(View.GONE);
        recyclerView.setFocusable(false);
    }

    /**
     * The stop being built: setValues adds defaults and trip data, the address flows add
     * "address", and addStop writes it through Task.addOrUpdate and reuses its id as task_id on
     * every related row.
     */
    private SafeJSONObject task = new SafeJSONObject();

    @Override
    protected void setValues(View view) {

        // HideReturnsTransformationMethod displays the typed characters as they are, not masked.
        getEditText(R.id.etAddressNo).setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        getEditText(R.id.etPostalCode).setTransformationMethod(HideReturnsTransformationMethod.getInstance());

        // Random id that links the task, its detail, goods, package line and LiveStream entry
        // written by addStop.
        task.putString("id", UIUtils.getRandomString());
        task.putString("status", "22");
        task.putString("actionCode", "MANUAL");
        task.putString("phone", "");
        task.putString("start", "");
        task.putString("created_at","");
        task.putString("updated_at","");

        // Without arguments none of the trip data, sequence or initial loading below is set, and
        // only the defaults above are on the task.
        Bundle bundle = getArguments();
        if (bundle != null) {
            tripNo = bundle.getString("tripNo");
            isCurrentBalance = bundle.getBoolean(Constants.balance);

            task.putString("tripNo", tripNo);

            // The trip row supplies vehicle, trailer and driver; driverId is later sent with the
            // address search and passed to LiveStream.
            SafeJSONObject tripInfo = Trip.getTripByNo(tripNo);
            if (tripInfo != null) {

                task.putString("vehicleId", tripInfo.getString("vehicleId"));
                task.putString("trailerId", tripInfo.getString("trailerId"));
                task.putString("driverId", tripInfo.getString("driverId"));
                task.putString("lat", "");
                task.putString("lon", "");

                //Use the first listed task's sequence as the new task's sequence
                SafeJSONArray taskslist = Task.getTasksByTripNo(tripNo, true, "1");
                // The new task copies the first returned task's sequence, and addStop later moves
                // every other task one step later. With tasks at 3, 4 and 5 the new task gets 3
                // and the others become 4, 5 and 6; with no task list the sequence is "1".
                if (taskslist != null) {
                    SafeJSONObject firstItem = taskslist.getJSONObject(0);
                    String least_sequence = firstItem.getString("sequence");
                    task.put("sequence", least_sequence);

                } else {
                    task.put("sequence", "1");
                }

            }

            // Same screen for both modes; only the title and whether totals are computed differ.
            if (isCurrentBalance) {
                txtTitle.setText(getString(R.string.add_new_stop_current_balance));
            } else {
                txtTitle.setText(getString(R.string.add_new_stop));
            }

            //Initial loading package details of the trip
            SafeJSONArray _loadContainerArray = PackageLine.getInitialPackageLines(tripNo);
            // Only the first initial package line is read; its entryNo selects the detail rows
            // whose unitOfMeasure and receivedQuantity describe the initial loading.
            if (_loadContainerArray != null) {
                SafeJSONObject _loadContainer = _loadContainerArray.getJSONObject(0);
                if (_loadContainer != null) {

                    String _entryNo = _loadContainer.getString("entryNo");
                    _initialArray = PackageLineDetail.getInitialPackageDetail(tripNo, _entryNo);

                }
            }

        }

        // The pre-entered (picker) address is the default choice when the screen opens.
        btnRadioPreEnteredAddress.setChecked(true);
        // Freight units are loaded before setStopAdapter so the first binding already has the list
        // to show.
        _frieghtListArray = Freight.getFreightUnitOfMeasures();
        setStopAdapter();

    }

    /**
     * Calculate The Remaining Balance That needs to be loaded/unloaded All TRIPS
     */
    private void calculateTotalRemainingBalance() {

        // Runs only for the current-balance screen; otherwise units keep no "total".
        if (isCurrentBalance) {
            // tripNo must contain a hyphen: "1200-3" gives the prefix "1200", while a number
            // without one makes indexOf return -1 and substring throw
            // StringIndexOutOfBoundsException.
            String packageTripNo = tripNo.substring(0, tripNo.indexOf("-"));

            Logger.debug("packageTripNo : " + packageTripNo);

            // Each trip number returned for the prefix is processed in turn, and its sums are
            // added onto the same unit objects.
            List<String> trips = Trip.getTripsNo(packageTripNo);

            if (trips != null) {

                for (int i = 0; i < trips.size(); i++) {
                    // This local shadows the field tripNo inside the loop; the field itself keeps
                    // the screen's trip.
                    String tripNo = trips.get(i);
                    Logger.debug("packageTripNo : tripNo=" + tripNo);

                    //Initial Container
                    SafeJSONArray _loadContainerArray = PackageLine.getInitialPackageLines(tripNo);
                    //Tasks of the trip
                    SafeJSONArray tripTasks = Task.getTasksByTripNo(tripNo, false, null);

                    if (_loadContainerArray != null) {
                        SafeJSONObject _loadContainer = _loadContainerArray.getJSONObject(0);

                        if (_loadContainer != null) {

                            String _entryNo = _loadContainer.getString("entryNo");

                            // Reassigns the shared field for the trip being visited; addStop later
                            // reads whatever the last visited trip left here.
                            _initialArray = PackageLineDetail.getInitialPackageDetail(tripNo, _entryNo);

                            // Every unit of the balance array gets its own sum per trip, matched
                            // by its "code".
                            if (_totalBalanceArray != null)
                                for (int h = 0; h < _totalBalanceArray.length(); h++) {
                                    SafeJSONObject item = _totalBalanceArray.getJSONObject(h);
                                    // Restarts at zero for each unit and each trip, so one trip's
                                    // sum never carries into the next one's except through
                                    // "total".
                                    int totalLoaded = 0;

                                    String unitCode = item.getString("code");

                                    Logger.debug("packageTripNo : code=" + unitCode);

                                    //Get total of the resource has received on other tasks or others Trips
                                    if (tripTasks != null) {

                                        // Goes through every task of the trip, each of its package
                                        // lines and each detail row of those lines, adding up only
                                        // rows whose unitOfMeasure equals the unit code, ignoring
                                        // case.
                                        for (int j = 0; j < tripTasks.length(); j++) {
                                            SafeJSONObject _task = tripTasks.getJSONObject(j);

                                            if (_task != null) {
                                                //CHECK PACKAGE LINES
                                                SafeJSONArray packageLinesArray = PackageLine.getPackageLines(tripNo, _task.getString("id"));

                                                if (packageLinesArray != null) {

                                                    for (int k = 0; k < packageLinesArray.length(); k++) {
                                                        SafeJSONObject pkg = packageLinesArray.getJSONObject(k);

                                                        if (pkg != null) {

                                                            SafeJSONArray package_linesdetails = PackageLineDetail.getPackageDetail(pkg.getString("entryNo"));

                                                            if (package_linesdetails != null) {

                                                                Logger.debug("packageTripNo : " + "receipt is filled tripNo=" + pkg.getString("tripNo") + " taskId=" + pkg.getString("task_id") + " entryNo=" + _entryNo);

                                                                // find resource ids

                                                                for (int m = 0; m < package_linesdetails.length(); m++) {

                                                                    SafeJSONObject detail = package_linesdetails.getJSONObject(m);

                                                                    if (unitCode.equalsIgnoreCase(detail.getString("unitOfMeasure"))) {

                                                                        Logger.debug("packageTripNo : code=" + unitCode + " -> load " + detail.getInt("receivedQuantity"));
                                                                        Logger.debug("packageTripNo : code=" + unitCode + " -> unload " + detail.getInt("deliveredQuantity"));
                                                                        // A detail adds received minus delivered: rows with
                                                                        // received 5/delivered 0 and received 0/delivered 3
                                                                        // for PAL leave totalLoaded at 2.
                                                                        totalLoaded = totalLoaded + detail.getInt("receivedQuantity") - detail.getInt("deliveredQuantity");

                                                                        Logger.debug("packageTripNo : loaded=" + totalLoaded + " <- code= " + unitCode);

                                                                    }

                                                                }
                                                            }

                                                        }
                                                    }

                                                }
                                            }

                                        }
                                    }

                                    //Include Initial Loading
                                    for (int n = 0; n < _initialArray.length(); n++) {

                                        // Initial loading rows add only their receivedQuantity;
                                        // with 10 PAL loaded initially, the example above gives
                                        // 12.
                                        SafeJSONObject initialObj = _initialArray.getJSONObject(n);

                                        if (unitCode.equalsIgnoreCase(initialObj.getString("unitOfMeasure"))) {
                                            totalLoaded = totalLoaded + initialObj.getInt("receivedQuantity");
                                        }

                                    }

                                    //For Each Resource Calculate Received - Delivered + Pickup - Drop
                                    //Set the Thotal of the resource
                                    if (totalLoaded != 0) {
                                        // "total" is kept as a string and grows across trips: trip
                                        // A giving 12 and trip B giving 4 leave "16". A sum of
                                        // zero leaves "total" untouched, so a unit never used
                                        // keeps no "total" at all.
                                        if (item.has("total") && !item.getObject().isNull("total")) {
                                            item.putString("total", String.valueOf(totalLoaded + item.getInt("total")));
                                        } else {
                                            item.putString("total", String.valueOf(totalLoaded));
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
     * Calculate The Remaining Balance That needs to be loaded/unloaded All TRIPS
     */
    private void calculateTotalRemainingBalance2() {

        if (isCurrentBalance) {
            // Same hyphen precondition and trip grouping as calculateTotalRemainingBalance.
            String packageTripNo = tripNo.substring(0, tripNo.indexOf("-"));

            Logger.debug("packageTripNo : " + packageTripNo);

            List<String> trips = Trip.getTripsNo(packageTripNo);

            if (trips != null) {

                for (int i = 0; i < trips.size(); i++) {
                    String tripNo = trips.get(i);
                    Logger.debug("packageTripNo : tripNo=" + tripNo);

                    //Initial Container
                    SafeJSONArray _loadContainerArray = PackageLine.getInitialPackageLines(tripNo);
                    //Tasks of the trip
                    SafeJSONArray tripTasks = Task.getTasksByTripNo(tripNo, false, null);

                    if (_loadContainerArray != null) {
                        SafeJSONObject _loadContainer = _loadContainerArray.getJSONObject(0);

                        if (_loadContainer != null) {

                            String _entryNo = _loadContainer.getString("entryNo");

                            _initialArray = PackageLineDetail.getInitialPackageDetail(tripNo, _entryNo);

                            SafeJSONArray _totalBalanceArray = new SafeJSONArray();

                            for (int h = 0; h < _totalBalanceArray.length(); h++) {

                                // Here each balance entry is read as holding a packageUnits array,
                                // and the totals are written onto those nested unit objects rather
                                // than onto the entries themselves.
                                SafeJSONArray units = _totalBalanceArray.getJSONObject(h).getJSONArray("packageUnits");

                                for (int m = 0; m < units.length(); m++) {

                                    SafeJSONObject item = units.getJSONObject(m);
                                    int totalLoaded = 0;

                                    String unitCode = item.getString("code");

                                    Logger.debug("packageTripNo : code=" + unitCode);

                                    //Get total of the resource has received on other tasks or others Trips
                                    if (tripTasks != null) {

                                        for (int j = 0; j < tripTasks.length(); j++) {
                                            SafeJSONObject _task = tripTasks.getJSONObject(j);

                                            if (_task != null) {
                                                //CHECK PACKAGE LINES
                                                SafeJSONArray packageLinesArray = PackageLine.getPackageLines(tripNo, _task.getString("id"));

                                                if (packageLinesArray != null) {

                                                    for (int k = 0; k < packageLinesArray.length(); k++) {
                                                        SafeJSONObject pkg = packageLinesArray.getJSONObject(k);

                                                        if (pkg != null) {

                                                            SafeJSONArray package_linesdetails = PackageLineDetail.getPackageDetail(pkg.getString("entryNo"));

                                                            if (package_linesdetails != null) {

                                                                Logger.debug("packageTripNo : " + "receipt is filled tripNo=" + pkg.getString("tripNo") + " taskId=" + pkg.getString("task_id") + " entryNo=" + _entryNo);

                                                                // find resource ids

                                                                for (int n = 0; n < package_linesdetails.length(); n++) {

                                                                    SafeJSONObject detail = package_linesdetails.getJSONObject(n);

                                                                    if (unitCode.equalsIgnoreCase(detail.getString("unitOfMeasure"))) {

                                                                        Logger.debug("packageTripNo : code=" + unitCode + " -> load " + detail.getInt("receivedQuantity"));
                                                                        Logger.debug("packageTripNo : code=" + unitCode + " -> unload " + detail.getInt("deliveredQuantity"));
                                                                        totalLoaded = totalLoaded + detail.getInt("receivedQuantity") - detail.getInt("deliveredQuantity");

                                                                        Logger.debug("packageTripNo : loaded=" + totalLoaded + " <- code= " + unitCode);

                                                                    }

                                                                }
                                                            }

                                                        }
                                                    }

                                                }
                                            }

                                        }
                                    }

                                    //Include Initial Loading
                                    for (int n = 0; n < _initialArray.length(); n++) {

                                        SafeJSONObject initialObj = _initialArray.getJSONObject(n);

                                        if (unitCode.equalsIgnoreCase(initialObj.getString("unitOfMeasure"))) {
                                            totalLoaded = totalLoaded + initialObj.getInt("receivedQuantity");
                                        }

                                    }

                                    //For Each Resource Calculate Received - Delivered + Pickup - Drop
                                    //Set the Thotal of the resource
                                    if (totalLoaded != 0) {
                                        // Same accumulation rule as the first calculation: sums
                                        // add onto an existing "total" string and zero sums change
                                        // nothing.
                                        if (item.has("total") && !item.getObject().isNull("total")) {
                                            item.putString("total", String.valueOf(totalLoaded + item.getInt("total")));
                                        } else {
                                            item.putString("total", String.valueOf(totalLoaded));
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
        // Back and stop clicks are handled by this fragment's onClick.
        imgBack.setOnClickListener(this);
        btnStop.setOnClickListener(this);

        // The freight info section is visible only while the checkbox is checked.
        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {

                if (isChecked) {
                    layoutFreightInfo.setVisibility(View.VISIBLE);
                } else {
                    // The toggle is disabled
                    layoutFreightInfo.setVisibility(View.GONE);

                }
            }
        });

        // setChecked notifies the listener only when the state changes, so if the checkbox is
        // already unchecked the freight layout keeps the visibility given by the layout file.
        checkbox.setChecked(false);

        // Checked shows the typed-address fields and hides the picker row; unchecked does the
        // reverse.
        btnRadioDifferent.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if (isChecked) {

                    layoutSpiner.setVisibility(View.GONE);
                    layoutDiffAddress.setVisibility(View.VISIBLE);

                } else {

                    layoutSpiner.setVisibility(View.VISIBLE);
                    layoutDiffAddress.setVisibility(View.GONE);
                }
            }
        });


        // Every focus change re-enables the address fields, undoing the lock a search hit applied.
        // When focus leaves with a non-empty address number, a new search runs and may lock them
        // again.
        getEditText(R.id.etAddressNo).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                getEditText(R.id.etCompanyName).setEnabled(true);
                getEditText(R.id.etAddress).setEnabled(true);
                getEditText(R.id.etPostalCode).setEnabled(true);
                getEditText(R.id.etCity).setEnabled(true);
                getEditText(R.id.etCountry).setEnabled(true);

                if (!hasFocus) {

                    if (getEditText(R.id.etAddressNo).getText().toString().length() > 0) {
                        getVerification();
                    }

                }

            }
        });

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            // Leaves the screen only if the fragment manager has a back stack entry to pop.
            case R.id.imgBack:

                if (getFragmentManager().getBackStackEntryCount() > 0) {
                    getFragmentManager().popBackStack();
                }
                break;

            case R.id.btnStop:

                // Picker path: the only check is that txtSelect shows a name, which
                // onActivityResult sets together with the task address; if empty the click ends
                // without any message.
                if (btnRadioPreEnteredAddress.isChecked()) {

                    if (getTextView(R.id.txtSelect).getText().toString().length() <= 0) {
                        return;
                    }

                } else {

                    // Typed path: fields are checked in screen order and only the first empty
                    // one's message is shown before returning.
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


                    // A search hit has already stored the address and its balance units, so this
                    // block builds an address from the typed fields only when none is stored. It
                    // uses lat, lon and the timestamps, which are empty unless a search hit set
                    // them.
                    if (task.getJSONObject("address") == null) {
                        SafeJSONObject addressObj = new SafeJSONObject();
                        addressObj.putString("addressCode", getEditText(R.id.etAddressNo).getText().toString());
                        addressObj.putString("name", getEditText(R.id.etCompanyName).getText().toString());
                        addressObj.putString("addressLine", getEditText(R.id.etAddress).getText().toString());
                        addressObj.putString("postCode", getEditText(R.id.etPostalCode).getText().toString());
                        addressObj.putString("city", getEditText(R.id.etCity).getText().toString());
                        addressObj.putString("countryCode", getEditText(R.id.etCountry).getText().toString());
                        addressObj.putString("lat", lat);
                        addressObj.putString("lon", lon);
                        addressObj.putString("created_at", created_at);
                        addressObj.putString("updated_at", updated_at);

                        task.putSafeJSONObject("address", addressObj);

                        // For a typed address the package units come from the trip's defaultWig
                        // JSON string. A trip with no defaultWig leaves the balance array as it
                        // was, which after a search miss is empty.
                        SafeJSONObject tripInfo = Trip.getTripByNo(tripNo);

                        if (tripInfo != null && tripInfo.getString("defaultWig") != null && tripInfo.getString("defaultWig").length() > 0) {
                            SafeJSONArray jsonArray = new SafeJSONArray(tripInfo.getString("defaultWig"));

                            addressObj.putSafeJSONArray("packageUnits", jsonArray.getJSONArrayObject());

                            //RESET TOTAL BALANCE ARRAY
                            _totalBalanceArray = new SafeJSONArray();
                            // Each defaultWig unit starts with received and delivered at "0"
                            // before totals are added, the same as units from the picker or the
                            // search.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                SafeJSONObject item = jsonArray.getJSONObject(i);
                                item.putString("receivedQuantity", "0");
                                item.putString("deliveredQuantity", "0");
                                _totalBalanceArray.addJSONObject(item);
                            }
                            //PUT TOTAL
                            calculateTotalRemainingBalance();
                        }

                    }

                }

                // An empty balance array means no package units came from any address source, so
                // nothing is saved and an OK alert explains it; this also catches a picked address
                // without packageUnits.
                if (_totalBalanceArray == null || _totalBalanceArray.length() == 0) {

                    UIUtils.showAlertWithOkButton(getActivity(), getString(R.string.add_new_stop_current_balance_is_not_available), null, null, true);

                } else {

                    // The progress dialog is neither indeterminate-cancellable nor dismissable by
                    // touch, so the user waits until addStop finishes.
                    pdialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.string_progress_msg), false, false);

                    // addStop writes many local rows, so it runs on a new thread and posts its UI
                    // work back with runOnUiThread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            addStop();

                            // getActivity is null once the fragment is detached; then the dialog
                            // is left alone.
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (pdialog.isShowing())
                                            pdialog.dismiss();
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
     * Writes everything for the new stop in a fixed order: instruction detail, task, trip status
     * and sequences, address, task detail, goods, package line, package details, then the
     * LiveStream entry. Results are logged but only some later steps depend on earlier ones. Runs
     * off the main thread and ends by switching to CreatedStopFragment on the UI thread.
     */
    private void addStop() {

        //RECEIPT

        SafeJSONObject pkgObj = new SafeJSONObject();
        // New package line for this stop, linked to the trip and task; task_id is put twice with
        // the same value.
        pkgObj.put("tripNo", tripNo);
        pkgObj.put("task_id", task.getString("id"));

        // shipmentNo ties instruction detail, task detail, goods and package details together,
        // while entryNo ties the package line to its details.
        String shipmentNo = UIUtils.getRandomString(), entryNo = UIUtils.getRandomString();
        pkgObj.putString("entryNo", entryNo);
        pkgObj.putString("packageLinesId", "");
        pkgObj.putString("receiptNo", "");
        pkgObj.putString("created_at", "");
        pkgObj.putString("updated_at", "");
        pkgObj.putString("task_id", task.getString("id"));
        pkgObj.putString("external", "0");
        pkgObj.putString("comment", txtComments.getText().toString());
        // Reads the addressCode of the address that the picker, the search or the typed fields
        // stored on the task before the save.
        pkgObj.putString("settlementAddress", task.getJSONObject("address").getString("addressCode"));


        SafeJSONArray pkgDetails = new SafeJSONArray();
        SafeJSONObject detailObj = new SafeJSONObject();
        String lineNo = UIUtils.getRandomString();
        String descId = UIUtils.getRandomString();

        // The comment text serves both as the package line comment and as the instruction
        // description.
        detailObj.put("description", txtComments.getText().toString());
        detailObj.put("lineNo", lineNo);
        detailObj.put("created_at", "");
        detailObj.put("updated_at", "");
        detailObj.put("instructionDetailId", descId);

        //Instruction Details
        InstructionsDetail.handleInstructionDetail(tripNo, task.getString("id"), shipmentNo, detailObj);

        //Add the balance of each initially loaded unit as delivered package details
        if (_initialArray != null && _initialArray.length() > 0) {
            // For each initially loaded unit, the first balance unit with the same code becomes a
            // delivered detail, then the inner loop stops. With initial PAL and BOX and a balance
            // holding only PAL with total 12, one detail is added with deliveredQuantity "12" and
            // receivedQuantity "0".
            for (int i = 0; i < _initialArray.length(); i++) {
                SafeJSONObject object = _initialArray.getJSONObject(i);

                for (int k = 0; k < _totalBalanceArray.length(); k++) {
                    SafeJSONObject item = _totalBalanceArray.getJSONObject(k);

                    String unitCode = item.getString("code");

                    if (unitCode.equalsIgnoreCase(object.getString("unitOfMeasure"))) {

                        // The balance unit's total from calculateTotalRemainingBalance becomes the
                        // quantity delivered at this stop.
                        int total = item.getInt("total");

                        item.putString("task_id", task.getString("id"));
                        item.putString("shipmentNo", shipmentNo);
                        item.putString("actualUnitOfMeasure", item.getString("code"));
                        item.putString("unitOfMeasure", item.getString("code"));

                        item.putString("code", item.getString("code"));


                        // quantity and actualQuantity are set only for a non-zero total, while
                        // deliveredQuantity is always written.
                        if (total != 0) {

                            item.putInt("actualQuantity", total);
                            item.putInt("quantity", total);

                        }

                        item.putString("deliveredQuantity", String.valueOf(total));

                        // The detail is linked to this stop's package line through the entryNo
                        // generated above.
                        item.putString("packageLineEntryNo", entryNo);
                        item.putString("receivedQuantity", "0");
                        item.putString("packageDetailsId", "");
                        item.putString("created_at", "");
                        item.putString("updated_at", "");

                        pkgDetails.addJSONObject(item);

                        break;
                    }

                }


            }

        }


        // Task detail links trip, task and shipment, carrying the task's sequence and the same
        // status as the task.
        SafeJSONObject taskDetail = new SafeJSONObject();
        taskDetail.putString("taskDetailsId", "");
        taskDetail.putString("shipmentNo", shipmentNo);
        taskDetail.putString("sequence", task.getString("sequence"));
        taskDetail.putString("status", "22");
        taskDetail.putString("task_id", task.getString("id"));
        taskDetail.putString("tripNo", tripNo);

        Logger.debug("task: " + task);
        // The trip status update, dirty flag and sequence shift run only when the task write
        // reports a positive result.
        long result = Task.addOrUpdate(getActivity(), task);

        if (result > 0) {
            // Update the trip status from its lowest task
            String lowest_status = Task.getLowestTaskOfTrip(tripNo);

            // The trip takes the status returned by Task.getLowestTaskOfTrip, which is read after
            // the new task has been written.
            result = Trip.updateField(tripNo, "status", lowest_status);

            Logger.debug("lowest_status: " +  lowest_status + ", result="+result);

            // Flags the new task with "1" through updateDirtyField, as is done for every row
            // written here.
            Task.updateDirtyField(tripNo, task.getString("id"), "1");

            SafeJSONArray tasksls = Task.getTasksByTripNo(tripNo, true, null);

            if (tasksls != null) {

                // Shift the sequence of every other task by one
                for (int i = 0; i < tasksls.length(); i++) {
                    // Every other task moves one step later: sequences 3, 4, 5 become 4, 5, 6,
                    // while the new task keeps the 3 it copied in setValues.
                    SafeJSONObject ls = tasksls.getJSONObject(i);

                    // The new task is excluded by id so its own sequence is not shifted.
                    if (!ls.getString("id").equalsIgnoreCase(task.getString("id"))) {

                        int _before = ls.getInt("sequence");
                        Logger.debug("sequence Start: before " + _before);
                        _before = _before + 1;
                        Logger.debug("sequence Start: after " + _before);
                        Task.updateField(tripNo, ls.getString("id"), "sequence", String.valueOf(_before));

                    }
                }
            }
        }
        Logger.debug("result: " + result);

        // The address is written whatever the task write returned.
        Address.addOrUpdate(task.getJSONObject("address"));

        result = TaskDetail.addOrUpdate(taskDetail);
        // Goods are written only if both the task detail write and its dirty flag update report
        // positive results.
        if (result > 0) {

            result = TaskDetail.updateDirtyField(tripNo, task.getString("id"), shipmentNo, "1");
            Logger.debug("result: Detail dirty " + result);
            Logger.debug("result: Detail dirty " + taskDetail);

            if (result > 0) {

                //Add Freight Details
                if (_frieghtListArray != null && _frieghtListArray.length() > 0) {

                    // Each freight unit is saved as goods for this task and shipment with the
                    // quantities typed in the recycler, keyed by trip, task, shipment and unit
                    // code.
                    for (int h = 0; h < _frieghtListArray.length(); h++) {
                        SafeJSONObject freightObj = _frieghtListArray.getJSONObject(h);
                        freightObj.putString("tripNo", tripNo);
                        freightObj.putString("task_id", task.getString("id"));
                        freightObj.putString("shipmentNo", shipmentNo);
                        freightObj.putString("unitOfMeasure", freightObj.getString("code"));
                        freightObj.putString("actualUnitOfMeasure", freightObj.getString("code"));

                        result = Goods.addOrUpdate(freightObj);

                        if (result > 0) {
                            //Adding as a DIRTY DATA
                            Goods.updateDirtyData(tripNo, task.getString("id"), shipmentNo, freightObj.getString("unitOfMeasure"), "1");
                        }
                    }

                }

            }
        }

        // The package line is written regardless of the task and goods results.
        result = PackageLine.addOrUpdate(pkgObj);

        Logger.debug("pkgObj: " + result);

        if (result > 0) {
            //Adding as a DIRTY DATA
            PackageLine.updateDirtyField(tripNo, task.getString("id"), entryNo, "1");
        }

        Logger.debug("pkgDetails: " + pkgDetails);

        // Package details exist only for units that were both initially loaded and present in the
        // balance array; otherwise none are written.
        if (pkgDetails.length() > 0) {
            for (int h = 0; h < pkgDetails.length(); h++) {
                SafeJSONObject freightObj = pkgDetails.getJSONObject(h);
                freightObj.putString("tripNo", tripNo);
                freightObj.putString("reasonMandatory", "0");
                String unitOfMeasure = freightObj.getString("unitOfMeasure");

                // Each detail is flagged dirty only when its own write succeeds.
                if ((result = PackageLineDetail.addOrUpdate(freightObj)) > 0) {

                    //Adding as a DIRTY DATA
                    PackageLineDetail.updateDirtyData(tripNo, task.getString("id"), entryNo, unitOfMeasure, "1");

                }
            }
        }


        // The task is read back in its upload form, and its driverId and full object go to
        // LiveStream under the "task_add_manual" type.
        SafeJSONObject taskForUpload = Task.getTaskForUpload(task.getString("id"));

        //Add the task to LiveStream
        result = LiveStream.insert(taskForUpload.getString("driverId"), tripNo, task.getString("id"), task.getString("status"), "task_add_manual", taskForUpload);

        Logger.debug("livestream: add manual task result = " + result);

        // Global flag set on every completed save, whatever the individual write results were.
        Constants.isBackStack = true;

        // The screen may have been left while the stop was saved.
        if (getActivity() == null)
            return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // pdialog may already be dismissed by the click thread, hence the null and
                // isShowing checks.
                if (pdialog != null)
                    if (pdialog.isShowing()) {
                        pdialog.dismiss();
                    }

                // This screen is popped before CreatedStopFragment is shown with type 3, the trip,
                // the driver and the new task id.
                getFragmentManager().popBackStack();

                Bundle data = new Bundle();
                data.putInt("type", 3);
                data.putString("tripNo", tripNo);
                data.putString("driverId", task.getString("driverId"));
                data.putString("task_id", task.getString("id"));

                CreatedStopFragment fragment = new CreatedStopFragment();
                fragment.setArguments(data);
                MainActivity.getMainActivity(getActivity()).changeFragment(fragment, false, true, "createdStop");
            }
        });

    }

    @OnClick(R.id.btnSelect)
    void selectClick() {
        // The picker receives the trip number and answers under SELECT_ADDRESS.
        startActivityForResult(new Intent(getActivity(), SeletAddressActivity.class).putExtra("tripNo", tripNo), SELECT_ADDRESS);
    }

    @OnClick(R.id.btnVerify)
    void verifyClick() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent mIntent) {
        super.onActivityResult(requestCode, resultCode, mIntent);

        // A cancelled picker leaves the address, the balance array and txtSelect as they were.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {

            case SELECT_ADDRESS:

                // The chosen address arrives as a JSON string in the "data" extra; null or empty
                // changes nothing.
                String address = mIntent.getStringExtra("data");

                if (address != null && address.length() > 0) {

                    SafeJSONObject select = new SafeJSONObject(address);
                    Logger.debug("address with plans: " + select);
                    getTextView(R.id.txtSelect).setText(select.getString("name"));

                    // The balance array is replaced by the picked address's units; with no units
                    // it stays empty and the save shows the alert.
                    _totalBalanceArray = new SafeJSONArray();
                    SafeJSONArray addressUnits = select.getJSONArray("packageUnits");

                    if (addressUnits != null && addressUnits.length() > 0) {
                        for (int i = 0; i < addressUnits.length(); i++) {
                            SafeJSONObject item = addressUnits.getJSONObject(i);
                            item.putString("receivedQuantity", "0");
                            item.putString("deliveredQuantity", "0");
                            _totalBalanceArray.addJSONObject(item);
                        }
                    }

                    // Totals are computed before the address is stored; the calculation reads only
                    // the balance array and trip data, not the task.
                    calculateTotalRemainingBalance();

                    // The address is parsed again from the original string, so the task holds a
                    // separate object from select, and its units lack the zero quantities added
                    // above.
                    task.putSafeJSONObject("address", new SafeJSONObject(address));
                }
                break;

        }
    }

    //Show Loading View RecyclerView
    public void setStopAdapter() {

        if (mAdapter == null) {

            // Anonymous subclass that binds each freight unit to a row of item_new_stop_loaded and
            // keeps edits in the freight objects themselves.
            mAdapter = new RecyclerViewAdapter(getActivity(), AddNewStopFragment_Old.this, R.layout.item_new_stop_loaded) {

                @Override
                public void onBindViewHolder(final RecyclerView.ViewHolder IHolder, final int position) {

                    AdapterViewHolder holder = (AdapterViewHolder) IHolder;

                    final SafeJSONObject freight = getItem(position);

                    LinearLayout layoutMain = holder.getLinearLayout(R.id.layoutMain);
                    // Alternate row background
                    if (position % 2 == 0) {
                        // Even positions get a tinted background from a colour resource and odd
                        // positions are white, so rows 0, 2, 4 are tinted and 1, 3, 5 white.
                        layoutMain.setBackgroundColor(AddNewStopFragment_Old.this.getResources().getColor(R.color.CEBEBEB));
                    } else {
                        layoutMain.setBackgroundColor(Color.WHITE);
                    }
                    TextView txtTitle = holder.getTextView(R.id.txtTitle);
                    final TextView txtLoad = holder.getTextView(R.id.txtLoad);
                    ImageView imgEdit = holder.getImageView(R.id.imgEdit);
                    ImageView imgSaveLoad = holder.getImageView(R.id.imgSaveLoad);
                    final EditText etLoad = holder.getEditTextView(R.id.etLoad);
                    etLoad.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    // The watcher of the freight item this view showed before is removed first.
                    etLoad.removeTextChangedListener((TextWatcher) etLoad.getTag());

                    // An empty quantity is stored as "0" so the display and the saved goods never
                    // carry an empty string.
                    if (freight.getString("quantity").length() == 0) {
                        freight.putString("quantity", "0");
                        freight.putString("actualQuantity", "0");
                    }

                    // At most one row is in edit mode after an edit click: its text field and save
                    // icon show, while other rows show the plain quantity and edit icon.
                    if (freight.getBoolean("isSelected")) {

                        imgEdit.setVisibility(View.INVISIBLE);
                        imgSaveLoad.setVisibility(View.VISIBLE);

                        txtLoad.setVisibility(View.INVISIBLE);
                        etLoad.setVisibility(View.VISIBLE);
                        // A quantity of "0" is shown as an empty field so the user types a fresh
                        // number.
                        if (freight.getString("quantity").length() == 0 || freight.getString("quantity").equalsIgnoreCase("0")) {
                            etLoad.setText("");
                        } else {
                            etLoad.setText(freight.getString("quantity"));
                        }
                        etLoad.setSelection(etLoad.getText().toString().length());//Put cursor at the end

                        // Focus and keyboard are requested after 200 ms; a detached fragment has
                        // no activity, so the runnable then returns.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The screen may have been left within the 200 ms.
                                if (AddNewStopFragment_Old.this.getActivity() == null)
                                    return;
                                etLoad.requestFocus();
                                InputMethodManager imm = (InputMethodManager) AddNewStopFragment_Old.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.showSoftInput(etLoad, InputMethodManager.SHOW_IMPLICIT);
                            }
                        }, 200);

                    } else {

                        imgEdit.setVisibility(View.VISIBLE);
                        imgSaveLoad.setVisibility(View.INVISIBLE);
                        etLoad.setVisibility(View.INVISIBLE);
                        txtLoad.setVisibility(View.VISIBLE);
                        txtLoad.setText(freight.getString("quantity"));

                        // The unselected branch posts the same delayed focus and keyboard request.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The screen may have been left within the 200 ms.
                                if (AddNewStopFragment_Old.this.getActivity() == null)
                                    return;
                                etLoad.requestFocus();
                                InputMethodManager imm = (InputMethodManager) AddNewStopFragment_Old.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.showSoftInput(etLoad, InputMethodManager.SHOW_IMPLICIT);
                            }
                        }, 200);
                    }


                    txtTitle.setText(freight.getString("code"));

                    txtLoad.setText(freight.getString("quantity"));

                    // These setText calls run before the new watcher is added, so binding never
                    // writes text back into the freight object.
                    if (freight.getString("quantity").length() == 0 || freight.getString("quantity").equalsIgnoreCase("0")) {
                        etLoad.setText("");
                    } else {
                        etLoad.setText(freight.getString("quantity"));
                    }

                    layoutMain.setOnClickListener(mListener);

                    imgEdit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Marks only the clicked position as selected and clears the flag on
                            // every other unit, then rebinds the whole list. Clicking row 2 leaves
                            // row 2 editable and closes any other.
                            for (int i = 0; i < _frieghtListArray.length(); i++) {
                                SafeJSONObject object = _frieghtListArray.getJSONObject(i);
                                if (i == position) {
                                    object.putBoolean("isSelected", true);
                                } else {
                                    object.putBoolean("isSelected", false);
                                }
                            }

                            mAdapter.setItemsData(_frieghtListArray);

                        }
                    });

                    imgSaveLoad.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // The typed quantity is already in the freight object through the
                            // watcher, so saving only leaves edit mode, hides the keyboard and
                            // rebinds.
                            freight.putBoolean("isSelected", false);

                            imm.hideSoftInputFromWindow(etLoad.getWindowToken(), 0);

                            mAdapter.setItemsData(_frieghtListArray);

                        }
                    });

                    TextWatcher watcher = new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                            // Only the row in edit mode writes back. Text becomes quantity and
                            // actualQuantity as a string, while empty text stores the number 0.
                            if (freight.getBoolean("isSelected")) {
                                String query = s.toString();

                                if (query != null && query.length() > 0) {
                                    freight.put("quantity", query);
                                    freight.put("actualQuantity", query);
                                } else {
                                    freight.put("quantity", 0);
                                    freight.put("actualQuantity", 0);
                                }
                            }

                        }
                    };
                    // Kept in the tag so the next binding of this view can remove it first.
                    etLoad.setTag(watcher);
                    etLoad.addTextChangedListener(watcher);
                }
            };

            // The first call sets the data before attaching the adapter to the list.
            mAdapter.setItemsData(_frieghtListArray);
            recyclerView.setAdapter(mAdapter);

        } else {
            mAdapter.setItemsData(_frieghtListArray);
        }
    }

    /**
     * Coordinates and timestamps of the last search hit, cleared on a miss; they are used only
     * when the save builds an address from the typed fields.
     */
    String lat = "";
    String lon = "";

    String created_at = "";
    String updated_at = "";

    /**
     * Searches the server for the typed address number. A hit fills and locks the fields, stores
     * the address on the task and rebuilds the balance from its units; a miss clears all of these.
     * Both then run the balance calculation.
     */
    private void getVerification() {

        // The base URL comes from shared preferences under "switched_url_key", with URLs.URL_BASE
        // as default, and "address/search" is appended.
        String url = UIUtils.getSharedPreferencesString(getActivity(), "switched_url_key", URLs.URL_BASE);
        Request request = new Request(getActivity(), url + "address/search");
        request.showProgressDialog(false);
        // Sends the typed address number as "search" together with the trip driver's id.
        request.setParams("search", getEditText(R.id.etAddressNo).getText().toString());
        request.setParams("driverId", task.getString("driverId"));
        request.executeString(new AsyncTaskCallBack() {
            @Override
            public void onRequestComplete(String result, Dialog dialog) {
                if (dialog != null)
                    dialog.dismiss();

                // The reply is read as a JSON object whose "data" array holds the matches; only
                // the first is used.
                SafeJSONObject response = new SafeJSONObject(result);

                SafeJSONArray addresses = response.getJSONArray("data");



                if (addresses != null && addresses.length() > 0) {

                    SafeJSONObject addressObj = addresses.getJSONObject(0);
                    Logger.debug("address with plans: " + addressObj);

                    if (addressObj != null) {

                        // Fields are locked so the shown data match the stored address; the next
                        // focus change on the number field unlocks them.
                        getEditText(R.id.etCompanyName).setEnabled(false);
                        getEditText(R.id.etAddress).setEnabled(false);
                        getEditText(R.id.etPostalCode).setEnabled(false);
                        getEditText(R.id.etCity).setEnabled(false);
                        getEditText(R.id.etCountry).setEnabled(false);

                        getEditText(R.id.etCompanyName).setText(addressObj.getString("name"));

                        // The shown address line joins addressLine and addressLine2 with a single
                        // space.
                        getEditText(R.id.etAddress).setText(addressObj.getString("addressLine") + " " + addressObj.getString("addressLine2"));
                        getEditText(R.id.etPostalCode).setText(addressObj.getString("postCode"));
                        getEditText(R.id.etCity).setText(addressObj.getString("city"));
                        getEditText(R.id.etCountry).setText(addressObj.getString("countryCode"));

                        lat = addressObj.getString("lat");
                        lon = addressObj.getString("lon");
                        created_at = addressObj.getString("created_at");
                        updated_at = addressObj.getString("updated_at");


                        //Reset the balance array from the package units of the found address
                        _totalBalanceArray = new SafeJSONArray();
                        // Each found unit starts with received and delivered at "0", as in the
                        // picker flow.
                        SafeJSONArray addressUnits = addressObj.getJSONArray("packageUnits");

                        if (addressUnits != null && addressUnits.length() > 0) {
                            for (int i = 0; i < addressUnits.length(); i++) {
                                SafeJSONObject item = addressUnits.getJSONObject(i);
                                item.putString("receivedQuantity", "0");
                                item.putString("deliveredQuantity", "0");
                                _totalBalanceArray.addJSONObject(item);
                            }
                        }

                        // The task address is taken from a fresh parse of the whole reply, so it
                        // is separate from addressObj and its units lack the zero quantities added
                        // above.
                        task.putSafeJSONObject("address", new SafeJSONObject(new SafeJSONObject(result).getJSONArray("data").getJSONObject(0).getObject()));

                        Logger.debug("_totalBalanceArray: " + _totalBalanceArray.length() + " = " + String.valueOf(_totalBalanceArray));

                    }

                } else {
                    // A miss drops the address and balance of an earlier hit or selection, so the
                    // typed fields are used at save and totals start again from fresh units.
                    task.getObject().remove("address");
                    _totalBalanceArray = new SafeJSONArray();
                    lat = "";
                    lon = "";

                    created_at = "";
                    updated_at = "";

                    // The typed fields are emptied after a miss, so the user must enter the whole
                    // address before saving.
                    getEditText(R.id.etCompanyName).setText("");
                    getEditText(R.id.etAddress).setText("");
                    getEditText(R.id.etPostalCode).setText("");
                    getEditText(R.id.etCity).setText("");
                    getEditText(R.id.etCountry).setText("");
                }

                // This runs for both a hit and a miss; after a miss the balance array is empty.
                calculateTotalRemainingBalance();

            }

            @Override
            public void onRequestError(int statusCode, String result, Dialog dialog) {

                // On error the dialog is closed and the fields, the task address and the balance
                // array stay as they were.
                if (dialog != null)
                    dialog.dismiss();
            }
        });
    }
}
