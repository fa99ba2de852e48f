/*
 * Shows one stop's task as a list of shipments, built from the local database. setValues walks the
 * task's detail records. For each one it copies the task address row and adds the shipment number,
 * its instructions and its goods, then appends the row to mArray. Nonzero goods quantities are
 * added up per unit into txt_cc. setAdapter renders each row with its instructions, goods and an
 * inline balance editor. btnNext packs the rows, the task and the summary into a bundle for
 * LoadingReceiptFragment. The comment dialog writes to the first package line and then redisplays
 * every package line's comment.
 */
package com.alex.app.fragments;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v7.widget.RecyclerView;
import android.text.method.HideReturnsTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import butterknife.OnClick;

import com.alex.app.MainActivity;
import com.alex.app.R;
import com.alex.app.adapter.AdapterViewHolder;
import com.alex.app.adapter.RecyclerViewAdapter;
import com.alex.app.db.structure.Address;
import com.alex.app.db.structure.Goods;
import com.alex.app.db.structure.InstructionsDetail;
import com.alex.app.db.structure.PackageLine;
import com.alex.app.db.structure.TaskDetail;
import com.alex.app.db.structure.Trip;
import com.alex.app.models.Logger;
import com.alex.app.models.SafeJSONArray;
import com.alex.app.models.SafeJSONObject;

import java.util.HashMap;
import java.util.Map;

public class CreatedStopFragment extends StopFragment {

    /**
     * This method is used to init views of the fragment.
     *
     * @param baseView base view.
     */
    @Override
    protected void setViews(View baseView) {
        super.setViews(baseView);
    }

    /**
     * This method is used to set data fields
     *
     * @param baseView base view.
     */
    @Override
    protected void setValues(View baseView) {
        super.setValues(baseView);

        // Nothing is built without fragment arguments and a task. setAdapter still runs below, so
        // the list is bound even when mArray gains no rows here.
        if (getArguments() != null && taskJson != null) {
            SafeJSONArray taskDetails = TaskDetail.getTaskDetails(tripNO, taskID);
            Logger.debug("taskDetails: " + taskDetails);
            if (taskDetails != null) {
                SafeJSONArray instructionData;
                SafeJSONArray goodsData;
                SafeJSONObject shipmentRow;

                // This record is only logged. Each shipment row fetches its own copy of the
                // address inside the loop.
                SafeJSONObject address = Address.getAddress(taskJson.getString("address"));
                Logger.debug("address: " + address);

                // Totals per unit of measure, summed over the goods of all shipments in this task.
                Map<String, Double> unitsMap = new HashMap<>();

                for (int i = 0; i < taskDetails.length(); i++) {
                    SafeJSONObject taskDetail = taskDetails.getJSONObject(i);

                    if (taskDetail != null) {
                        // Each shipment row starts from the task's address record and gains
                        // shipmentNo, instructions and goods. Rows are only added when the address
                        // lookup succeeds.
                        shipmentRow = Address.getAddress(taskJson.getString("address"));
                        instructionData = InstructionsDetail.getInstructionsDetail(tripNO, taskID, taskDetail.getString("shipmentNo"));
                        Logger.debug("shipmentRow: " + shipmentRow);

                        if (shipmentRow != null) {
                            shipmentRow.putString("shipmentNo", taskDetail.getString("shipmentNo"));

                            if (instructionData != null) {
                                shipmentRow.putSafeJSONArray("instructions", instructionData.getJSONArrayObject());
                            }

                            goodsData = Goods.getFreightQuantities(tripNO, taskID, taskDetail.getString("shipmentNo"));
                            Logger.debug("goods: " + goodsData);

                            if (goodsData != null) {
                                shipmentRow.putSafeJSONArray("goods", goodsData.getJSONArrayObject());

                                for (int j = 0; j < goodsData.length(); j++) {
                                    double unitQuantity = goodsData.getJSONObject(j).getDouble("quantity");
                                    // Zero quantities are skipped, so a unit whose goods are all
                                    // zero never reaches the summary.
                                    if (unitQuantity != 0) {
                                        String unit = goodsData.getJSONObject(j).getString("unitOfMeasure");
                                        // Worked example: goods 3 PAL and 2 PAL from two shipments
                                        // plus 0 BOX leave one entry, PAL = 5.0, and no BOX entry.
                                        if (!unitsMap.containsKey(unit)) {
                                            unitsMap.put(unit, unitQuantity);
                                        } else {
                                            unitsMap.put(unit, unitQuantity + unitsMap.get(unit));
                                        }
                                    }
                                }
                            }
                            shipmentRow.putString("shipmentNo", taskDetail.getString("shipmentNo"));
                            mArray.addJSONObject(shipmentRow);
                        }
                    }
                }

                // Joins each total, passed through parseDouble, directly to its unit with no space
                // between them, separated by ", ". HashMap key order is unspecified, so units may
                // appear in any order.
                StringBuilder buffer = new StringBuilder();
                String space = "";
                for (String s : unitsMap.keySet()) {
                    buffer.append(space);
                    space = ", ";
                    buffer.append(parseDouble(unitsMap.get(s)) + s);
                }
                txt_cc.setText(buffer);
            }
        }
        // Runs last so the adapter is handed the mArray filled above.
        setAdapter();
    }

    /**
     * This method set adaptor values in the list.
     */
    @Override
    public void setAdapter() {
        // Each item is a shipment row built in setValues, carrying shipmentNo, instructions and
        // goods.
        mAdapter = new RecyclerViewAdapter(getActivity(), this, R.layout.item_task_stop) {
            // Binds one shipment row. The three click listeners capture this row's data and view
            // holder, so each row acts on its own shipment.
            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
                final AdapterViewHolder viewHolder = (AdapterViewHolder) holder;
                final SafeJSONObject data = getItem(position);
                Logger.debug("data: " + data);
                viewHolder.getEditText(R.id.etBalance).setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                if (data != null) {
                    // The external button is shown only when the row's external value is exactly
                    // 1. Any other value hides it.
                    int external = data.getInt("external");
                    if (external == 1)
                        viewHolder.getButtonView(R.id.btnExternal).setVisibility(View.VISIBLE);
                    else
                        viewHolder.getButtonView(R.id.btnExternal).setVisibility(View.GONE);

                    // The balance edit icon is hidden with INVISIBLE rather than GONE, so the row
                    // keeps its layout when editing is off.
                    if (isEditable())
                        viewHolder.getImageView(R.id.editBalance).setVisibility(View.VISIBLE);
                    else
                        viewHolder.getImageView(R.id.editBalance).setVisibility(View.INVISIBLE);

                    // builderSpace marks whether a separator is due. It is 0 before the first
                    // entry and 1 after, so separators go only between entries.
                    int builderSpace = 0;
                    SafeJSONArray instructionData = data.getJSONArray("instructions");
                    final StringBuilder commentsBuilder = new StringBuilder();
                    // Instruction descriptions are joined one per line. Example: two instructions
                    // "a" and "b" give "a\nb".
                    if (instructionData != null && instructionData.length() > 0) {
                        builderSpace = 0;
                        for (int i = 0; i < instructionData.length(); i++) {
                            commentsBuilder.append(builderSpace == 0 ? "" : "\n");
                            builderSpace = 1;

                            commentsBuilder.append(instructionData.getJSONObject(i).getString("description"));
                        }
                    }

                    Logger.debug("commentsBuilder: " + commentsBuilder);
                    // The detail block is shown only when at least one instruction produced text.
                    // Otherwise it is removed with GONE.
                    if (commentsBuilder.length() > 0) {
                        viewHolder.getRelativeLayout(R.id.layoutDetail).setVisibility(View.VISIBLE);
                        viewHolder.getTextView(R.id.txtReceiverDetail).setText(commentsBuilder);
                    } else
                        viewHolder.getRelativeLayout(R.id.layoutDetail).setVisibility(View.GONE);

                    SafeJSONArray goodsData = data.getJSONArray("goods");

                    // When the row has no goods, txtBalance is emptied.
                    if (goodsData != null && goodsData.length() > 0) {
                        StringBuilder goodsBuilder = new StringBuilder();
                        builderSpace = 0;
                        for (int i = 0; i < goodsData.length(); i++) {
                            SafeJSONObject obj = goodsData.getJSONObject(i);
                            if (obj != null) {
                                double unitQuantity = obj.getDouble("quantity");
                                if (unitQuantity != 0) {
                                    goodsBuilder.append(builderSpace == 0 ? "" : ", ");
                                    builderSpace = 1;
                                    goodsBuilder.append(parseDouble(unitQuantity)).append(" ").append(obj.getString("unitOfMeasure"));
                                }
                            }
                        }
                        viewHolder.getTextView(R.id.txtBalance).setText(goodsBuilder);
                    } else
                        viewHolder.getTextView(R.id.txtBalance).setText("");

                    // imgMore hands addMore the joined instruction text built above for this row.
                    viewHolder.getImageView(R.id.imgMore).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            addMore(commentsBuilder.toString());
                        }
                    });

                    viewHolder.getTextView(R.id.txtBrandNo).setText(data.getString("shipmentNo"));

                    viewHolder.getImageView(R.id.editBalance).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Goods can be edited directly once the trip is started or finished.
                            // Otherwise alertDialogStartTask is shown with the same icon and row.
                            if (Trip.getTripByNo(tripNO).getInt("is_started") == 1 || Trip.isTripFinished(tripNO)) {
                                setEditGoodsDialog(viewHolder.getImageView(R.id.editBalance), data);
                            } else
                                alertDialogStartTask(viewHolder.getImageView(R.id.editBalance), data);

                        }
                    });
                    // Saving copies the typed text into txtBalance and swaps the editor back to
                    // display mode. This handler changes only the views, not the stored goods.
                    viewHolder.getImageView(R.id.imgSaveBalance).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            viewHolder.getTextView(R.id.txtBalance).setText(viewHolder.getEditText(R.id.etBalance).getText().toString());
                            viewHolder.getEditText(R.id.etBalance).setVisibility(View.INVISIBLE);
                            viewHolder.getTextView(R.id.txtBalance).setVisibility(View.VISIBLE);
                            viewHolder.getImageView(R.id.imgSaveBalance).setVisibility(View.INVISIBLE);
                            viewHolder.getImageView(R.id.editBalance).setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        };
        // The adapter is attached before its data is set, so it renders mArray as it stands at
        // this call.
        recyclerView.setAdapter(mAdapter);
        mAdapter.setItemsData(mArray);
    }

    /**
     * This method is used to set actions on views of the fragment.
     *
     * @param baseView base view.
     */
    @Override
    protected void setActions(View baseView) {
        super.setActions(baseView);
    }

    /**
     * This method is used to perform click actions on views.
     *
     * @param view view which is clicked.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onClick(View view) {
        // The parent handles the click first. This override then adds the btnNext behaviour.
        super.onClick(view);
        switch (view.getId()) {
            case R.id.btnNext: {
                // Without a task there are no package lines, so there is nothing to open.
                if (taskJson == null) break;
                Bundle mBundle = new Bundle();
                // getArguments() is read without a null check, so this path expects the fragment
                // to have been created with arguments.
                mBundle.putInt("type", getArguments().getInt("type"));
                mBundle.putString("task_id", taskID);
                mBundle.putString("tripNo", tripNO);
                mBundle.putString("driverId", driverID);

                // The shipment rows, the task and the unit summary travel as strings, so the
                // receiving fragment reads them from the bundle instead of the database.
                mBundle.putString("array", mArray.toString());
                mBundle.putString("obj", taskJson.toString());
                mBundle.putString("cc", txt_cc.getText().toString());
                mBundle.putString("name", taskJson.getString("name"));
                mBundle.putInt("receipt_index", 1);
                SafeJSONArray packageLines = PackageLine.getPackageLines(tripNO, taskID);
                // Navigation needs at least one package line. The first line's entryNo is passed
                // on. Without package lines the click does nothing.
                if (packageLines != null && packageLines.length() > 0) {
                    SafeJSONObject obj = packageLines.getJSONObject(0);
                    if (obj != null) {
                        mBundle.putString("entryNo", obj.getString("entryNo"));
                        LoadingReceiptFragment mFragment = new LoadingReceiptFragment();
                        mFragment.setArguments(mBundle);
                        MainActivity.getMainActivity(getActivity()).changeFragment(mFragment, false, true, "loadingReceipt");
                    }
                }
                break;
            }
        }
    }

    @OnClick(R.id.imgEditComments)
    void editCommentClick() {
        // The dialog is pre-filled with the displayed comment. It cannot be cancelled or closed by
        // touching outside, so Done is the only way to close it.
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final View customLayout = getLayoutInflater().inflate(R.layout.dialog_edit_comments, null);
        final EditText txtComment = customLayout.findViewById(R.id.etComments);
        txtComment.setText(getTextView(R.id.txtComment).getText().toString());
        Button btnDone = customLayout.findViewById(R.id.btnDone);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The edited text is written to the first package line only, then getComments
                // redraws the combined text. The dialog closes even when there are no package
                // lines and nothing is saved.
                SafeJSONArray packageLines = PackageLine.getPackageLines(tripNO, taskID);
                if (packageLines != null) {
                    String entryNo = packageLines.getJSONObject(0).getString("entryNo");
                    PackageLine.updateField(tripNO, taskID, entryNo, "comment", txtComment.getText().toString());
                    getComments();
                }
                popupDialog.dismiss();
            }
        });
        builder.setView(customLayout);
        popupDialog = builder.create();
        popupDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupDialog.setCancelable(false);
        popupDialog.setCanceledOnTouchOutside(false);
        popupDialog.show();
    }

    /**
     * Joins the comment of every package line with newlines and shows the comment views only when
     * the result is non-empty. Empty input does not hide them, so earlier text stays. Example: one
     * line with an empty comment gives "", so nothing changes, while two such lines give "\n",
     * which is shown.
     */
    private void getComments() {
        SafeJSONArray packageLines = PackageLine.getPackageLines(tripNO, taskID);
        StringBuilder commentsBuilder = new StringBuilder();
        int builderSpace = 0;
        if (packageLines != null) {
            for (int i = 0; i < packageLines.length(); i++) {
                commentsBuilder.append(builderSpace == 0 ? "" : "\n");
                builderSpace = 1;
                SafeJSONObject obj = packageLines.getJSONObject(i);
                commentsBuilder.append(obj.getString("comment"));
            }
        }
        if (commentsBuilder.length() > 0) {
            getTextView(R.id.txtComments).setVisibility(View.VISIBLE);
            getTextView(R.id.txtComment).setVisibility(View.VISIBLE);
            getTextView(R.id.txtComment).setText(commentsBuilder.toString());
        }
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_created_stop_;
    }
}
