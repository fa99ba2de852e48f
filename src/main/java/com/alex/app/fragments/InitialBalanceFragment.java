/*
 * Shows the received quantity for each unit of measure of a trip's initial package line in a list,
 * lets the user edit one row at a time, and writes the rows back to the database. setValues looks
 * up the trip number from the arguments, loads the first initial package line and its detail rows
 * into _initialArray, and then builds the adapter. Each row object carries an isSelected flag that
 * switches it between a read-only view and an inline editor. The edit and save icons and the text
 * watcher all change that shared array. The save button persists every row and closes the screen.
 */
package com.alex.app.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.alex.app.R;
import com.alex.app.adapter.AdapterViewHolder;
import com.alex.app.adapter.RecyclerViewAdapter;
import com.alex.app.db.structure.PackageLine;
import com.alex.app.db.structure.PackageLineDetail;
import com.alex.app.models.Logger;
import com.alex.app.models.SafeJSONArray;
import com.alex.app.models.SafeJSONObject;

public class InitialBalanceFragment extends ParentFragment {

    @BindView(R.id.recyclerView)
    RecyclerView recyclerView;

    @BindView(R.id.imgBack)
    ImageView imgBack;

    @BindView(R.id.txtTitle)
    TextView txtTitle;

    InputMethodManager imm;
    /**
     * Detail rows for the package line, one JSON object per unit of measure. It feeds the adapter,
     * and the edit, save and persist steps all read and change it.
     */
    SafeJSONArray _initialArray = new SafeJSONArray();
    /**
     * Entry number of the first initial package line. It selects which detail rows are loaded, and
     * each row is tagged with it before saving.
     */
    private String entryNo;
    String tripNo;

    RecyclerViewAdapter mAdapter;

    @Override
    protected int getLayoutRes() {
        return R.layout.add_initial_balance;
    }

    @Override
    protected void setViews(View view) {
        // Cached here because the save icon's listener hides the keyboard through this field.
        imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setNestedScrollingEnabled(false);
        // Keeps the list itself from taking focus, so focus can go to a row's editor.
        recyclerView.setFocusable(false);

        imgBack.setVisibility(View.VISIBLE);
    }

    @Override
    protected void setValues(View view) {

        txtTitle.setText(getResources().getString(R.string.add_initial_balance));
        Bundle args = getArguments();

        // With no arguments, the adapter is still built and shows the empty array. Only an empty
        // or missing trip number skips it.
        if (args != null) {
            tripNo = args.getString("tripNo");

            if (tripNo != null && tripNo.length() > 0) {
                SafeJSONArray initialPackageLines = PackageLine.getInitialPackageLines(tripNo);

                if (initialPackageLines != null) {
                    // Only the first initial package line of the trip is used, even if several are
                    // returned.
                    SafeJSONObject packageLineObject = initialPackageLines.getJSONObject(0);

                    if (packageLineObject != null) {
                        entryNo = packageLineObject.getString("entryNo");
                        _initialArray = PackageLineDetail.getPackageDetail(entryNo);
                    }
                }
            } else {
                // No trip given: the adapter is not set up
                return;
            }
        }

        setBalanceAdapter();
    }

    @Override
    protected void setActions(View view) {
        imgBack.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.imgBack) {
            // The back stack is only popped when it has an entry, so the icon does nothing on the
            // root screen.
            if (getFragmentManager().getBackStackEntryCount() > 0) {
                getFragmentManager().popBackStack();
            }
        }
    }

    public void setBalanceAdapter() {

        // The anonymous adapter binds every row from _initialArray and hooks the row's icons and
        // editor back to that array.
        mAdapter = new RecyclerViewAdapter(getActivity(), this, R.layout.item_new_stop_loaded) {

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
                AdapterViewHolder vHolder = (AdapterViewHolder) holder;

                LinearLayout linearLayout = vHolder.getLinearLayout(R.id.layoutMain);
                TextView txtLoad = vHolder.getTextView(R.id.txtLoad);
                ImageView imgEdit = vHolder.getImageView(R.id.imgEdit);
                ImageView imgSaveLoad = vHolder.getImageView(R.id.imgSaveLoad);
                final EditText etLoad = vHolder.getEditTextView(R.id.etLoad);
                etLoad.setTransformationMethod(HideReturnsTransformationMethod.getInstance());

                // Rows alternate backgrounds: positions 0, 2, 4 get the grey colour and 1, 3, 5
                // get white.
                if (position % 2 == 0) {
                    linearLayout.setBackgroundColor(getResources().getColor(R.color.CEBEBEB));
                } else {
                    Log.e("position%2 ", "position%2 = 1");
                    linearLayout.setBackgroundColor(Color.WHITE);
                }

                final SafeJSONObject jSon = getItem(position);

                // A selected row shows the editor and the save icon. Any other row shows the text
                // and the edit icon.
                if (jSon.getBoolean("isSelected") == true) {
                    imgSaveLoad.setVisibility(View.VISIBLE);
                    etLoad.setVisibility(View.VISIBLE);
                    imgEdit.setVisibility(View.INVISIBLE);
                    txtLoad.setVisibility(View.INVISIBLE);

                    // An empty quantity or "0" leaves the editor blank, so the user types over
                    // nothing. For example, "5" is shown as "5" but "0" is shown as "".
                    if((jSon.getString("receivedQuantity").length()>0)&&
                            (!jSon.getString("receivedQuantity").equalsIgnoreCase("0")))
                        etLoad.setText(jSon.getString("receivedQuantity"));
                    else
                        etLoad.setText("");

                    // Puts the cursor after any existing text so that typing appends.
                    etLoad.setSelection(etLoad.getText().toString().length());

                    // After 200 ms the row is bound and visible, so the editor takes focus. The
                    // keyboard is hidden and then force-shown in a later message so it opens for
                    // this editor.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            etLoad.requestFocus();

                            final InputMethodManager input = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            input.hideSoftInputFromWindow(etLoad.getWindowToken(), 0);

                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    input.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                                }
                            });
                        }
                    }, 200);

                } else {
                    // In read-only mode an empty or "0" quantity is shown as "0".
                    if((jSon.getString("receivedQuantity").length()>0)&&
                            (!jSon.getString("receivedQuantity").equalsIgnoreCase("0")))
                        txtLoad.setText(jSon.getString("receivedQuantity"));
                    else
                        txtLoad.setText("0");

                    imgSaveLoad.setVisibility(View.INVISIBLE);
                    etLoad.setVisibility(View.INVISIBLE);
                    imgEdit.setVisibility(View.VISIBLE);
                    txtLoad.setVisibility(View.VISIBLE);

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            etLoad.requestFocus();

                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(etLoad, InputMethodManager.SHOW_IMPLICIT);
                        }
                    }, 200);
                }

                TextView txtTitle = vHolder.getTextView(R.id.txtTitle);
                txtTitle.setText(jSon.getString("unitOfMeasure"));

                linearLayout.setOnClickListener(mListener);

                // Only one row is selectable at a time. The clicked position is flagged and every
                // other row is cleared, then the list is reloaded so each row rebinds in its new
                // mode.
                imgEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        for(int i = 0; i < _initialArray.length(); i++) {
                            SafeJSONObject jsonObject = _initialArray.getJSONObject(i);

                            if (i == position){
                                jsonObject.putBoolean("isSelected", true);
                            }
                            else{
                                jsonObject.putBoolean("isSelected", false);
                            }
                        }

                        mAdapter.setItemsData(_initialArray);
                    }
                });

                imgSaveLoad.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Clears the flag on this row's object, closes the keyboard and reloads
                        // the list so the row returns to read-only mode. The typed value has
                        // already been stored by the watcher.
                        jSon.putBoolean("isSelected",false);
                        imm.hideSoftInputFromWindow(etLoad.getWindowToken(), 0);
                        mAdapter.setItemsData(_initialArray);
                    }
                });

                etLoad.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {

                        // Edits are only written while the row is in edit mode, so text set during
                        // binding of a non-selected row is ignored.
                        if (jSon.getBoolean("isSelected") == true) {

                            String text = editable.toString();

                            // A cleared editor stores the number 0 instead of an empty string.
                            if(text != null && text.length()>0){
                                jSon.put("receivedQuantity",text);
                            } else {
                                jSon.put("receivedQuantity",0);
                            }
                        }
                    }
                });

            }
        };

        // The adapter is attached first and then filled with the array loaded in setValues.
        recyclerView.setAdapter(mAdapter);
        mAdapter.setItemsData(_initialArray);
    }

    @OnClick(R.id.btnInitialBalance)
    void addInitialBalanceClick() {
        // Each row is tagged with entryNo and updated in the database. The dirty-data record for
        // its unit of measure is written only when the update changed at least one row.
        for(int i = 0; i < _initialArray.length(); i++) {
            SafeJSONObject jsonObject = _initialArray.getJSONObject(i);
            jsonObject.putString("packageLineEntryNo",entryNo);
            int updatedRows = PackageLineDetail.updatePackageDetail(jsonObject);
            Logger.debug("packageDetail update: "+updatedRows);

            if(updatedRows > 0) {
                PackageLineDetail.updateDirtyData(tripNo,"0",entryNo,jsonObject.getString("unitOfMeasure"),"1");
            }
        }

        Logger.debug("_initialArray: "+_initialArray);

        // The screen always closes after the loop, whether or not any update succeeded.
        getFragmentManager().popBackStack();
    }
}
