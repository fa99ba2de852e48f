/*
 * Shows the locally stored trips as a RecyclerView list, one row per trip with its number, date,
 * first and last stop city, vehicle and trailer numbers and a start or finish button. onResume
 * builds the adapter and getDataFromLocal reloads the trips into mArray; the adapter, the edit and
 * save icons and the text watchers all read and change those same row objects. Start asks for
 * confirmation (unless is_started is "1"), records the start and opens StopListMainFragment;
 * finish updates the trip, queues a LiveStream entry and refreshes this list and the
 * finished-trips page. Vehicle and trailer edits are written through Trip.updateField on every
 * keystroke. When the list comes back empty and the parent fragment asks for it, a dialog offers
 * logout, which stops position tracking, clears local data and returns to LoginActivity.
 */
package com.alex.app.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.alex.app.LoginActivity;
import com.alex.app.MainActivity;
import com.alex.app.R;
import com.alex.app.adapter.AdapterViewHolder;
import com.alex.app.adapter.RecyclerViewAdapter;
import com.alex.app.backgroundservices.mypositions.MyPosition;
import com.alex.app.backgroundservices.mypositions.MyPositionService;
import com.alex.app.db.structure.Address;
import com.alex.app.db.structure.Field;
import com.alex.app.db.structure.LiveStream;
import com.alex.app.db.structure.Task;
import com.alex.app.db.structure.Trip;
import com.alex.app.models.Logger;
import com.alex.app.models.SafeJSONArray;
import com.alex.app.models.SafeJSONObject;
import com.alex.app.models.URLs;
import com.alex.app.utilities.UIUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class NewTaskFragment extends ParentFragment {

    /**
     * Looked up again from getParentFragment each time it is needed; the cast requires the parent
     * to be a FragmentTasks.
     */
    FragmentTasks parentFrag;
    /**
     * Holds the start-trip confirmation dialog so its Yes and No listeners can dismiss it; each
     * call to alertDialogStartTask replaces it.
     */
    AlertDialog alertDialog;
    /**
     * Holds the logout dialog built by stopTaskAlert so both of its buttons can dismiss it.
     */
    Dialog stopTaskDialog;
    @BindView(R.id.recyclerView)
    RecyclerView recyclerView;
    /**
     * Rebuilt on every onResume by setNewTaskAdapter; getDataFromLocal only pushes data when it is
     * not null.
     */
    public RecyclerViewAdapter mAdapter;
    /**
     * Row objects shown by the adapter; the edit icons flip isSelected and type on these same
     * objects, so rows are redrawn from this array rather than reloaded.
     */
    SafeJSONArray mArray = new SafeJSONArray();

    @Override
    protected void setViews(View view) {
        recyclerView.setFocusable(false);
        // Kept for the save icons, which use it to hide the soft keyboard after an inline edit.
        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    }

    /**
     * opens StopListMainFragment if it finds trip number in intent {@link MainActivity#getIntent()}
     */
    @Override
    protected void setValues(View view) {
        final MainActivity activity = MainActivity.getMainActivity();
        final String tripNo = activity.getIntent().getStringExtra("tripNo");
        if (tripNo != null && tripNo.length() > 0) {    // clear the extra so the trip is opened only once
            activity.getIntent().putExtra("tripNo", "");
            Bundle bundle = new Bundle();
            bundle.putString("tripNo", tripNo);
            // The driver id comes from the stored "userNo" preference here, whereas rows opened
            // from the list pass the trip's own driverId.
            bundle.putString("driverId", UIUtils.getSharedPreferencesString(getActivity(), "userNo"));
            StopListMainFragment stopListMainFragment = new StopListMainFragment();
            stopListMainFragment.setArguments(bundle);
            MainActivity.getMainActivity().changeFragment(stopListMainFragment, false, true, "onGoingMainFragment");
        }
    }

    /**
     * Builds the non-cancelable dialog shown once the trip list is empty; only its two buttons can
     * close it.
     */
    private void stopTaskAlert() {

        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_finish_trip, null);

        Button logout = dialogView.findViewById(R.id.btnLogout);
        logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The dialog is dismissed and requestLogout called on the main thread before the
                // background thread starts.
                stopTaskDialog.dismiss();
                requestLogout(MainActivity.getMainActivity());

                new Thread(new Runnable() {
                    public void run() {

                        // Position tracking is stopped first, before preferences and trip data are
                        // wiped.
                        new MyPosition(MainActivity.getMainActivity()).stopService();

                        // The token is read before the clear so it can be written back; every
                        // other stored preference is removed.
                        String token = UIUtils.getSharedPreferencesString(MainActivity.getMainActivity(), "token");
                        MainActivity.getMainActivity().getSharedPreferences(UIUtils.PREFS_NAME, Context.MODE_PRIVATE).edit().clear().putString("token", token).apply();
                        // All local trip data is deleted before LoginActivity starts.
                        Trip.deleteEntireData();

                        MainActivity.getMainActivity().startActivity(new Intent(getActivity(), LoginActivity.class));
                        // finishAffinity closes the activities of this task, so back from the
                        // login screen does not return here.
                        MainActivity.getMainActivity().finishAffinity();
                    }
                }).start();
            }
        });

        // Dismisses the dialog and leaves the empty list on screen.
        final Button btnOkay = dialogView.findViewById(R.id.btnUsingApp);

        btnOkay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                stopTaskDialog.dismiss();
            }
        });


        alertDialogBuilder.setView(dialogView);


        stopTaskDialog = alertDialogBuilder.create();
        // A transparent window background lets the inflated layout supply the dialog's visible
        // shape.
        stopTaskDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Without cancel on back or outside touch, the user must choose logout or keep using the
        // app.
        stopTaskDialog.setCancelable(false);
        stopTaskDialog.setCanceledOnTouchOutside(false);
        stopTaskDialog.show();
    }

    @Override
    protected void setActions(final View view) {
    }

    InputMethodManager imm;

    /**
     * handles click events for the view inflated from the layout {@link NewTaskFragment#getLayoutRes()}
     * <p>
     * also opens StopListMainFragment by clicking on item in the RecyclerView {@link com.alex.app.adapter.RecyclerViewAdapter}
     *
     * @param v is the view on which the user has clicked
     */

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.btnStart:
                // The button's grandparent view is expected to carry the row's AdapterViewHolder
                // as its tag; its adapter position then selects the row object.
                final AdapterViewHolder viewHolder = (AdapterViewHolder) ((View) v.getParent().getParent()).getTag();
                final SafeJSONObject trip = mAdapter.getItem(viewHolder.getAdapterPosition());
                if (trip != null) {
                    // Any is_started value other than "1" goes through the confirmation dialog,
                    // which records the start time; "1" opens the stop list directly.
                    if (!trip.getString("is_started").equalsIgnoreCase("1")) {
                        alertDialogStartTask(trip, viewHolder);
                    } else { // without alert
                        showStopListFragment(trip);
                    }
                }
                break;
            case R.id.layoutMain:
                // The row layout itself carries the holder as its tag, unlike the buttons, whose
                // holder sits two parents up.
                final AdapterViewHolder rowHolder = (AdapterViewHolder) v.getTag();
                showStopListFragment(mAdapter.getItem(rowHolder.getAdapterPosition()));
                break;
            case R.id.btnFinish:
                // btnFinish stays disabled for 2.5 seconds
                v.setEnabled(false);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        v.setEnabled(true);
                    }
                }, 1000 + 1500);
                final AdapterViewHolder viewHolderFinish = (AdapterViewHolder) ((View) v.getParent().getParent()).getTag();
                final SafeJSONObject finishedTrip = mAdapter.getItem(viewHolderFinish.getAdapterPosition());
                // A row no longer in the adapter yields null and nothing is written.
                if (finishedTrip != null) {
                    final String tripNo = finishedTrip.getString("tripNo");
                    // The same status string is written to the trip and sent in the stream entry.
                    final String status = "25";
                    Trip.updateTripStatus(tripNo, status);
                    Trip.updateField(tripNo, "end_trip_time", Field.getDateTime());
                    // Marks the trip as changed locally after its status and end time are set.
                    Trip.updateDirtyField(tripNo, "1");
                    final String driverId = finishedTrip.getString("driverId");
                    // When Task.getTaskForStream finds no task, the stream entry is sent with an
                    // empty task id and an empty object instead.
                    final SafeJSONObject taskObj = Task.getTaskForStream(tripNo);
                    String taskId = null;
                    final long streamResult;
                    if (taskObj != null) {
                        taskId = taskObj.getString("id");
                        streamResult = LiveStream.insert(driverId, tripNo, taskId, status, "trip_status_update", taskObj);
                    } else {
                        streamResult = LiveStream.insert(driverId, tripNo, "" /*taskId*/, status, "trip_status_update", new SafeJSONObject());
                    }
                    // taskId stays null in this log line when no task was found.
                    Logger.debug("livestream: result=" + streamResult + ", type=" + "trip_status_update" + ", tripNo=" + tripNo + ", taskId=" + taskId + ", status=" + status);

                    // Assumes the parent is FragmentTasks hosting the pager whose page 1 is
                    // FinishedTaskFragment.
                    parentFrag = (FragmentTasks) getParentFragment();
                    // FragmentPagerAdapter tags its pages as "android:switcher:<pager view
                    // id>:<position>".
                    FinishedTaskFragment finished = (FinishedTaskFragment) parentFrag.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":1");
                    // The finished page may not exist yet; then only this list is reloaded.
                    if (finished != null)
                        finished.getDataFromLocal();
                    // Reloading afterwards drops the finished trip if Trip.getTrips(true) no
                    // longer returns it, and may trigger the empty-list dialog.
                    getDataFromLocal();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Creates the list adapter with a bind that wires each row to its object in mArray; call
     * before getDataFromLocal so reloaded data reaches the new adapter.
     */
    public void setNewTaskAdapter() {
        // This fragment is passed as the click listener, so start, finish and row taps come back
        // to onClick as mListener.
        mAdapter = new RecyclerViewAdapter(getActivity(), this, R.layout.item_tasks) {
            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
                final AdapterViewHolder viewHolder = (AdapterViewHolder) holder;
                final RelativeLayout layoutMain = viewHolder.getRelativeLayout(R.id.layoutMain);

                final EditText etFlowerNumber = viewHolder.getEditTextView(R.id.etFlowerNumber);
                final EditText etTrailerNo = viewHolder.getEditTextView(R.id.etTrailer);
                // The watchers of the last bind, kept on each field, go before its text is set, so
                // they write no other trip's record.
                etFlowerNumber.removeTextChangedListener((TextWatcher) etFlowerNumber.getTag(R.id.etFlowerNumber));
                etTrailerNo.removeTextChangedListener((TextWatcher) etTrailerNo.getTag(R.id.etTrailer));

                final TextView flowerNo = viewHolder.getTextView(R.id.txtFlowerNumber);
                final TextView trailerNo = viewHolder.getTextView(R.id.txtTrailerNo);
                TextView tvCustomer = viewHolder.getTextView(R.id.txtTitle);
                TextView txtLastLocation = viewHolder.getTextView(R.id.txtTitle_Two);

                final ImageView editIconTrailer = viewHolder.getImageView(R.id.icon_editTrailer);
                final ImageView editIconFlower = viewHolder.getImageView(R.id.icon_editFlower);
                final ImageView saveICONFlower = viewHolder.getImageView(R.id.iconSaveFlower);
                final ImageView saveICONTrailer = viewHolder.getImageView(R.id.iconSaveTrailer);

                Button start = viewHolder.getButtonView(R.id.btnStart);
                Button finish = viewHolder.getButtonView(R.id.btnFinish);

                // HideReturnsTransformationMethod shows the typed characters as they are.
                etTrailerNo.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                etFlowerNumber.setTransformationMethod(HideReturnsTransformationMethod.getInstance());

                // data is the row object itself, captured by the listeners below, so their writes
                // change mArray in place.
                final SafeJSONObject data = this.getItem(position);
                Logger.debug("data: " + data);
                if (data != null) {

                    // At most one row is selected at a time, because the edit icons clear
                    // isSelected on every other row.
                    if (data.getBoolean("isSelected")) {
                        int type = data.getInt("type");

                        // Type 1 opens the vehicle field for editing and shows the trailer as
                        // plain text; type 2 does the reverse.
                        if (type == 1) {

                            saveICONFlower.setVisibility(View.VISIBLE);
                            editIconFlower.setVisibility(View.INVISIBLE);
                            editIconTrailer.setVisibility(View.VISIBLE);
                            saveICONTrailer.setVisibility(View.INVISIBLE);

                            flowerNo.setVisibility(View.INVISIBLE);
                            trailerNo.setVisibility(View.VISIBLE);

                            etFlowerNumber.setVisibility(View.VISIBLE);
                            etTrailerNo.setVisibility(View.INVISIBLE);


                            // The cursor is placed at the end of the text before the field gets
                            // focus.
                            etFlowerNumber.setSelection(etFlowerNumber.getText().toString().length());

                            // Focus and keyboard are requested 200 ms later, after this bind has
                            // returned.
                            new Handler().postDelayed(new Runnable() {
                                public void run() {

                                    etFlowerNumber.requestFocus();

                                    InputMethodManager inputMethodManager = (InputMethodManager)
                                            getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    inputMethodManager.showSoftInput(etFlowerNumber, InputMethodManager.SHOW_IMPLICIT);
                                }
                            }, 200);
                        } else if (type == 2) {

                            editIconTrailer.setVisibility(View.INVISIBLE);
                            editIconFlower.setVisibility(View.VISIBLE);
                            saveICONFlower.setVisibility(View.INVISIBLE);
                            saveICONTrailer.setVisibility(View.VISIBLE);

                            flowerNo.setVisibility(View.VISIBLE);
                            trailerNo.setVisibility(View.INVISIBLE);

                            etFlowerNumber.setVisibility(View.INVISIBLE);
                            etTrailerNo.setVisibility(View.VISIBLE);

                            etTrailerNo.setSelection(etTrailerNo.getText().toString().length());

                            new Handler().postDelayed(new Runnable() {
                                public void run() {

                                    etTrailerNo.requestFocus();

                                    InputMethodManager inputMethodManager = (InputMethodManager)
                                            getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    inputMethodManager.showSoftInput(etTrailerNo, InputMethodManager.SHOW_IMPLICIT);
                                }
                            }, 200);
                        }

                    } else {

                        saveICONFlower.setVisibility(View.INVISIBLE);
                        saveICONTrailer.setVisibility(View.INVISIBLE);

                        editIconTrailer.setVisibility(View.VISIBLE);
                        editIconFlower.setVisibility(View.VISIBLE);

                        etFlowerNumber.setVisibility(View.INVISIBLE);
                        etTrailerNo.setVisibility(View.INVISIBLE);

                        flowerNo.setVisibility(View.VISIBLE);
                        trailerNo.setVisibility(View.VISIBLE);

                    }

                    // In debug mode the driver id follows the trip number, as "T1 (7)" for trip T1
                    // and driver 7.
                    if (URLs.isDebugON()) {
                        viewHolder.getTextView(R.id.taskID).setText(data.getString("tripNo") + " (" + data.getString("driverId") + ")");
                    } else {
                        viewHolder.getTextView(R.id.taskID).setText(data.getString("tripNo"));
                    }
                    flowerNo.setText(data.getString("vehicleId"));
                    Logger.debug("date: " + data.getString("created_at"));
                    // The start time is preferred and created_at is the fallback. getDateString
                    // reformats either from yyyy-MM-dd HH:mm:ss form.
                    if (data.getString("start").length() > 0) {
                        viewHolder.getTextView(R.id.txtDate)
                                .setText(getDateString(data.getString("start")));
                    } else {
                        viewHolder.getTextView(R.id.txtDate).setText(getDateString(data.getString("created_at")));
                    }
                    trailerNo.setText(data.getString("trailerId"));

                    // An empty vehicleId or "0" puts "0" into the edit field.
                    if (data.getString("vehicleId").length() > 0 && !data.getString("vehicleId").equalsIgnoreCase("0")) {
                        // Text set here does not reach the database, since the old watchers are
                        // removed above and the new ones are added only after this.
                        etFlowerNumber.setText(data.getString("vehicleId"));
                    } else {
                        etFlowerNumber.setText("0");
                    }

                    if (data.getString("trailerId").length() > 0 && !data.getString("trailerId").equalsIgnoreCase("0")) {
                        etTrailerNo.setText(data.getString("trailerId"));
                    } else {
                        etTrailerNo.setText(data.getString("trailerId"));
                    }

                    etTrailerNo.setSelection(etTrailerNo.getText().toString().length());
                    etFlowerNumber.setSelection(etFlowerNumber.getText().toString().length());

                    // The city of the last entry returned by Task.getTasks(tripNo, false) fills
                    // the second title line.
                    SafeJSONArray locations = Task.getTasks(data.getString("tripNo"), false);
                    if (locations != null) {
                        SafeJSONObject addressObject = Address.getAddress(locations.getJSONObject(locations.length() - 1).getString("address"));
                        if (addressObject != null) {
                            txtLastLocation.setText(addressObject.getString("city"));
                        } else
                            txtLastLocation.setText("");
                    } else
                        txtLastLocation.setText("");

                    // The city of the first entry returned by Task.getTasks(tripNo, true) fills
                    // the main title line.
                    locations = Task.getTasks(data.getString("tripNo"), true);
                    if (locations != null) {
                        SafeJSONObject addressObject = Address.getAddress(locations.getJSONObject(0).getString("address"));
                        if (addressObject != null) {
                            tvCustomer.setText(addressObject.getString("city"));
                        } else
                            tvCustomer.setText("");
                    } else
                        tvCustomer.setText("");

                    String isStarted = data.getString("is_started");
                    // "1" shows a white start button on start_icon, "2" shows only finish, and any
                    // other value shows a gray start button on start_button.
                    if (isStarted.equalsIgnoreCase("1")) {
                        finish.setVisibility(View.GONE);
                        start.setVisibility(View.VISIBLE);
                        start.setTextColor(Color.WHITE);
                        start.setBackgroundResource(R.drawable.start_icon);
                        start.setText(getResources().getString(R.string.start));
                    } else if (isStarted.equalsIgnoreCase("2")) {
                        start.setVisibility(View.GONE);
                        finish.setVisibility(View.VISIBLE);
                        // Only rows with is_started "2" get the finish listener.
                        finish.setOnClickListener(mListener);
                    } else {
                        finish.setVisibility(View.GONE);
                        start.setVisibility(View.VISIBLE);
                        start.setTextColor(ContextCompat.getColor(getActivity(), R.color.gray_btn_bg_color));
                        start.setBackgroundResource(R.drawable.start_button);
                        start.setText(getResources().getString(R.string.start));
                    }
                }

                // The start button always gets the listener, even when it is hidden.
                start.setOnClickListener(mListener);
                // Marks only the tapped row as selected with type 1 and clears every other row,
                // then rebinds all rows from mArray to show the vehicle field.
                editIconFlower.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        for (int i = 0; i < mArray.length(); i++) {
                            SafeJSONObject jsonObject = mArray.getJSONObject(i);
                            // position is the one captured at this bind; with one view type per
                            // position it still matches this row.
                            if (i == position) {
                                jsonObject.putBoolean("isSelected", true);
                                jsonObject.putInt("type", 1);
                            } else {
                                jsonObject.putBoolean("isSelected", false);
                                jsonObject.putInt("type", 0);
                            }
                        }
                        mAdapter.setItemsData(mArray);
                    }
                });

                // Same as the vehicle edit icon, but with type 2 to open the trailer field.
                editIconTrailer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        for (int i = 0; i < mArray.length(); i++) {
                            SafeJSONObject jsonObject = mArray.getJSONObject(i);
                            if (i == position) {
                                jsonObject.putBoolean("isSelected", true);
                                jsonObject.putInt("type", 2);
                            } else {
                                jsonObject.putBoolean("isSelected", false);
                                jsonObject.putInt("type", 0);
                            }
                        }
                        mAdapter.setItemsData(mArray);
                    }
                });

                // The typed value is already saved by the watcher; this only ends editing for this
                // row, hides the keyboard and redraws the list.
                saveICONFlower.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        data.putInt("type", 0);
                        data.putBoolean("isSelected", false);
                        imm.hideSoftInputFromWindow(etFlowerNumber.getWindowToken(), 0);
                        mAdapter.setItemsData(mArray);
                    }
                });
                saveICONTrailer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        data.putInt("type", 0);
                        data.putBoolean("isSelected", false);
                        imm.hideSoftInputFromWindow(etFlowerNumber.getWindowToken(), 0);
                        mAdapter.setItemsData(mArray);

                    }
                });

                // The watcher is stored as a view tag so the next bind of this field can find and
                // remove it.
                etFlowerNumber.setTag(R.id.etFlowerNumber, new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        // Only a selected row writes; empty text is stored as "0", and the dirty
                        // flag is set only when Trip.updateField reports at least one changed row.
                        if (data.getBoolean("isSelected")) {
                            String s = editable.toString();
                            if (s != null && s.length() > 0) {
                                data.putString("vehicleId", s);
                            } else {
                                data.putString("vehicleId", "0");
                            }
                            if (Trip.updateField(data.getString("tripNo"), "vehicleId", data.getString("vehicleId")) > 0)
                                Trip.updateDirtyField(data.getString("tripNo"), "1");
                        }
                    }
                });
                etFlowerNumber.addTextChangedListener((TextWatcher) etFlowerNumber.getTag(R.id.etFlowerNumber));

                // Stored as a tag like the vehicle watcher, so the next bind can remove it.
                etTrailerNo.setTag(R.id.etTrailer, new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {

                        // Mirrors the vehicle watcher: while the row is selected, empty text
                        // becomes "0", and the dirty flag is set only when the trailer update
                        // reports a changed row.
                        if (data.getBoolean("isSelected")) {
                            String s = editable.toString();
                            if (s != null && s.length() > 0) {
                                data.putString("trailerId", s);
                            } else {
                                data.putString("trailerId", "0");
                            }
                            if (Trip.updateField(data.getString("tripNo"), "trailerId", data.getString("trailerId")) > 0)
                                Trip.updateDirtyField(data.getString("tripNo"), "1");
                        }
                    }
                });
                etTrailerNo.addTextChangedListener((TextWatcher) etTrailerNo.getTag(R.id.etTrailer));

                // A row tap reaches onClick's layoutMain case, which opens the stop list for this
                // row.
                layoutMain.setOnClickListener(mListener);

            }

            @Override
            public int getItemViewType(int position) {
                // One view type per position, so a holder, and the text watchers of its last bind,
                // stay with the same row.
                return position;
            }
        };

        // Attaching then filling with the current mArray redraws any rows already loaded; onResume
        // reloads them right after.
        recyclerView.setAdapter(mAdapter);
        mAdapter.setItemsData(mArray);
    }

    /**
     * A null row does nothing; otherwise the trip number is saved to preferences and passed with
     * the driver id to StopListMainFragment.
     */
    private void showStopListFragment(SafeJSONObject trip) {
        if (trip != null) {
            Bundle bundle = new Bundle();
            UIUtils.setSharedPreferencesString(getActivity(), "tripNo", trip.getString("tripNo"));
            bundle.putString("tripNo", trip.getString("tripNo"));
            bundle.putString("driverId", trip.getString("driverId"));
            StopListMainFragment stopListMainFragment = new StopListMainFragment();
            stopListMainFragment.setArguments(bundle);
            MainActivity.getMainActivity().changeFragment(stopListMainFragment, true, true, "onGoingMainFragment");
        }
    }

    /**
     * Shows a non-cancelable Yes/No dialog for starting the given trip.
     */
    public void alertDialogStartTask(final SafeJSONObject data, final AdapterViewHolder viewHolder) {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.layout_start_task_pop_up, null);
        alertDialogBuilder.setView(dialogView);

        final Button btnYes = dialogView.findViewById(R.id.btnYes);
        dialogView.findViewById(R.id.btnNo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        btnYes.setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onClick(View view) {

                // When the position service has a gps object, Yes resumes it before the trip is
                // updated.
                alertDialog.dismiss();
                if (MyPositionService.gps != null)
                    MyPositionService.gps.resume();

                final String driverId = data.getString("driverId");
                final String tripNo = data.getString("tripNo");

                // The start time is written before Trip.startTrip, and the row date then shows it
                // in place of created_at.
                Trip.updateField(tripNo, "start",Field.getDateTime());
                Trip.startTrip(driverId, tripNo);

                // Rebinds from the current mArray without reloading it from Trip.
                if (mAdapter != null)
                    mAdapter.setItemsData(mArray);

                Bundle bundle = new Bundle();
                bundle.putString("tripNo", tripNo);
                bundle.putString("driverId", driverId);
                StopListMainFragment stopListMainFragment = new StopListMainFragment();
                stopListMainFragment.setArguments(bundle);
                // Opens the stop list with the same tripNo and driverId that were just started.
                MainActivity.getMainActivity(getActivity()).changeFragment(stopListMainFragment, true, true, "onGoingMainFragment");
            }
        });

        alertDialog = alertDialogBuilder.create();
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.debug("state: onDestroy");
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.debug("state: onResume");
        // The adapter is rebuilt before getDataFromLocal so the reload reaches it.
        this.setNewTaskAdapter();
        getDataFromLocal();
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.task_of_day_layout;
    }

    /**
     * Replaces mArray with Trip.getTrips(true) and shows it in the adapter.
     */
    public void getDataFromLocal() {
        mArray = Trip.getTrips(true);
        Logger.debug("mArray:" + mArray);
        if (mAdapter != null) {
            mAdapter.setItemsData(mArray);
        }
        // An empty or null result shows the logout dialog, only when the parent's isShowDialog
        // flag is set.
        if (mArray == null || mArray.length() == 0) {
            Logger.debug("isShowDialog: else true");
            parentFrag = (FragmentTasks) getParentFragment();
            if (parentFrag != null) {
                Logger.debug("isShowDialog: " + parentFrag.isShowDialog);
                if (parentFrag.isShowDialog) {
                    // The flag is cleared before the dialog is shown, so later reloads of an empty
                    // list do not show it again.
                    parentFrag.isShowDialog = false;
                    stopTaskAlert();
                }
            }
        }
    }

    /**
     * Turns yyyy-MM-dd HH:mm:ss into dd-MM-yyyy HH:mm:ss, for example 13:05:09 on the same day
     * keeps its time and only the date part is reordered. Input in any other form is returned as it is.
     */
    private String getDateString(final String stringDate) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat dateFormatNeeded = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        Date date = null;
        try {
            // A string not in yyyy-MM-dd HH:mm:ss form throws ParseException; the trace is printed
            // and date stays null.
            date = dateFormat.parse(stringDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (date == null)
            return stringDate;

        String formattedDate = dateFormatNeeded.format(date);
        Logger.debug("date: formatted " + formattedDate);
        return formattedDate;
    }
}
