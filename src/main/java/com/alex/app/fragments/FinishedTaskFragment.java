/*
 * Lists trips read from the local database with Trip.getTrips(false). Each row shows the trip
 * number, a date, the vehicle and trailer ids, and the cities of two of the trip's tasks. The
 * start button and all edit and save controls are hidden in every row. onResume rebuilds the
 * adapter and reloads the trips each time the fragment returns. Tapping a row stores its tripNo in
 * shared preferences and opens StopListMainFragment for that trip.
 */
package com.alex.app.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.method.HideReturnsTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.alex.app.MainActivity;
import com.alex.app.R;
import com.alex.app.adapter.AdapterViewHolder;
import com.alex.app.adapter.RecyclerViewAdapter;
import com.alex.app.db.structure.Address;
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

public class FinishedTaskFragment extends ParentFragment {
    @BindView(R.id.recyclerView)
    RecyclerView recyclerView;
    public RecyclerViewAdapter _mAdapter;

    /**
     * Replaced wholesale by getDataFromLocal, so the adapter must be handed the new array each
     * time.
     */
    private SafeJSONArray _mArray = new SafeJSONArray();

    /**
     * This method is used to init views of the fragment.
     *
     * @param baseView base view.
     */
    @Override
    protected void setViews(View baseView) {


    }

    /**
     * This method is used to set data fields
     *
     * @param baseView base view.
     */
    @Override
    protected void setValues(View baseView) {
        RelativeLayout topBar = baseView.findViewById(R.id.topBar);
        topBar.setVisibility(View.GONE);
    }

    /**
     * This method is used to set actions on views of the fragment.
     *
     * @param baseView base view.
     */
    @Override
    protected void setActions(View baseView) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter is rebuilt first so that getDataFromLocal finds it non-null and pushes the
        // fresh trips into it.
        setAdapter();
        getDataFromLocal();
    }

    /**
     * This method is used to perform click actions on views.
     *
     * @param view view which is clicked.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.layoutMain: {
                // The view holder comes from the view's tag. The row's position then selects the
                // trip from the adapter.
                AdapterViewHolder viewHolder = (AdapterViewHolder) view.getTag();
                SafeJSONObject data = _mAdapter.getItem(viewHolder.getAdapterPosition());

                if (data != null) {
                    Bundle mBundle = new Bundle();
                    // The selected trip number is saved in shared preferences, and also passed in
                    // the bundle, before navigating.
                    UIUtils.setSharedPreferencesString(getActivity(), "tripNo", data.getString("tripNo"));
                    mBundle.putString("tripNo", data.getString("tripNo"));
                    mBundle.putString("driverId", data.getString("driverId"));
                    mBundle.putInt("tab_position", 1);
                    StopListMainFragment mFragment = new StopListMainFragment();
                    mFragment.setArguments(mBundle);
                    MainActivity.getMainActivity(getActivity()).changeFragment(mFragment, true, true, "onGoingMainFragment");
                }
                break;
            }
        }
    }

    /**
     * This method set adaptor values in the list.
     */
    public void setAdapter() {
        _mAdapter = new RecyclerViewAdapter(getActivity(), this, R.layout.item_tasks) {
            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                final AdapterViewHolder viewHolder = (AdapterViewHolder) holder;

                RelativeLayout layoutMain = viewHolder.getRelativeLayout(R.id.layoutMain);
                EditText etFlowerNumber = viewHolder.getEditTextView(R.id.etFlowerNumber);
                EditText etTrailer = viewHolder.getEditTextView(R.id.etTrailer);
                TextView txtFlowerNumber = viewHolder.getTextView(R.id.txtFlowerNumber);
                TextView txtTrailerNo = viewHolder.getTextView(R.id.txtTrailerNo);
                TextView txtTitle = viewHolder.getTextView(R.id.txtTitle);
                TextView txtTitle_Two = viewHolder.getTextView(R.id.txtTitle_Two);
                ImageView icon_editTrailer = viewHolder.getImageView(R.id.icon_editTrailer);
                ImageView icon_editFlower = viewHolder.getImageView(R.id.icon_editFlower);
                ImageView iconSaveFlower = viewHolder.getImageView(R.id.iconSaveFlower);
                ImageView iconSaveTrailer = viewHolder.getImageView(R.id.iconSaveTrailer);
                Button btnStart = viewHolder.getButtonView(R.id.btnStart);

                etTrailer.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                etFlowerNumber.setTransformationMethod(HideReturnsTransformationMethod.getInstance());

                final SafeJSONObject data = getItem(position);
                Logger.debug("data: " + data);

                if (data != null) {
                    if (URLs.isDebugON())
                        viewHolder.getTextView(R.id.taskID).setText(data.getString("tripNo") + " (" + data.getString("driverId") + ")");
                    else
                        viewHolder.getTextView(R.id.taskID).setText(data.getString("tripNo"));

                    // The row shows the start time when there is one and falls back to updated_at
                    // when start is empty.
                    if (data.getString("start").length() > 0)
                        viewHolder.getTextView(R.id.txtDate).setText(getDateString(data.getString("start")));
                    else
                        viewHolder.getTextView(R.id.txtDate).setText(getDateString(data.getString("updated_at")));

                    txtFlowerNumber.setText(data.getString("vehicleId"));
                    txtTrailerNo.setText(data.getString("trailerId"));

                    // txtTitle_Two shows the city of the last task returned by Task.getTasks with
                    // false. It is left blank when there are no tasks or no address is found.
                    SafeJSONArray mArray = Task.getTasks(data.getString("tripNo"), false);
                    if (mArray != null) {
                        SafeJSONObject obj = mArray.getJSONObject(mArray.length() - 1);
                        obj = Address.getAddress(obj.getString("address"));
                        if (obj != null)
                            txtTitle_Two.setText(obj.getString("city"));
                        else
                            txtTitle_Two.setText("");
                    } else
                        txtTitle_Two.setText("");

                    // txtTitle shows the city of the first task returned by Task.getTasks with
                    // true, with the same blank fallbacks.
                    mArray = Task.getTasks(data.getString("tripNo"), true);
                    if (mArray != null) {
                        SafeJSONObject obj = mArray.getJSONObject(0);
                        obj = Address.getAddress(obj.getString("address"));
                        if (obj != null) {
                            txtTitle.setText(obj.getString("city"));
                        } else
                            txtTitle.setText("");
                    } else
                        txtTitle.setText("");

                    // Only the string "1", compared ignoring case, styles the start button as
                    // started. The button is hidden below either way.
                    if (data.getString("is_started").equalsIgnoreCase("1")) {
                        btnStart.setTextColor(Color.WHITE);
                        btnStart.setBackgroundResource(R.drawable.start_icon);
                    } else {
                        btnStart.setTextColor(ContextCompat.getColor(FinishedTaskFragment.this.getActivity(), R.color.gray_btn_bg_color));
                        btnStart.setBackgroundResource(R.drawable.start_button);
                    }
                }

                // These run for every row, even when data is null, so the start, edit and save
                // controls never show here.
                btnStart.setVisibility(View.INVISIBLE);
                icon_editFlower.setVisibility(View.INVISIBLE);
                icon_editTrailer.setVisibility(View.INVISIBLE);
                iconSaveFlower.setVisibility(View.INVISIBLE);
                iconSaveTrailer.setVisibility(View.INVISIBLE);
                etFlowerNumber.setVisibility(View.INVISIBLE);
                etTrailer.setVisibility(View.INVISIBLE);
                // Every row shares the fragment as its click listener. onClick tells rows apart
                // through the view holder in the view's tag.
                layoutMain.setOnClickListener(mListener);
            }
        };
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The data is set before the adapter is attached to the RecyclerView.
        _mAdapter.setItemsData(_mArray);
        recyclerView.setAdapter(_mAdapter);
    }

    /**
     * This mehtod is to get data from local database.
     */
    void getDataFromLocal() {
        // The list is replaced rather than updated in place. The new list reaches the screen only
        // if the adapter already exists.
        _mArray = Trip.getTrips(false);
        if (_mAdapter != null)
            _mAdapter.setItemsData(_mArray);
    }

    /**
     * Rewrites yyyy-MM-dd HH:mm:ss as dd-MM-yyyy HH:mm:ss. Both formats use the default time zone,
     * so the time itself is not shifted. Input in any other form is returned as it is.
     */
    private String getDateString(final String sysDate) {

        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat outputFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

        // The parse failure is only printed. A null date makes the method return the input text
        // unchanged.
        Date date = null;
        try {
            date = inputFormat.parse(sysDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (date == null)
            return sysDate;
        String outputDateStr = outputFormat.format(date);

        Logger.debug("date: formatted " + outputDateStr);

        return outputDateStr;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.general_recycler_view;
    }
}
