/*
 * Shows a loading stop. For each shipment of the trip's task, it takes the receiver address
 * record, attaches the shipment number, instructions, goods, brand and sender name, and appends
 * the record as one row to the inherited mArray before setAdapter runs. Goods quantities are
 * summed per unit of measure into the summary shown in txt_cc. Next passes the task, the rows and
 * that summary to the receipt flow. It opens a receipt list or a single loading receipt, depending
 * on how many package lines the task has.
 */
package com.alex.app.fragments;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.view.View;

import com.alex.app.MainActivity;
import com.alex.app.R;
import com.alex.app.db.structure.Address;
import com.alex.app.db.structure.Goods;
import com.alex.app.db.structure.InstructionsDetail;
import com.alex.app.db.structure.PackageLine;
import com.alex.app.db.structure.TaskDetail;
import com.alex.app.models.Logger;
import com.alex.app.models.SafeJSONArray;
import com.alex.app.models.SafeJSONObject;

import java.util.HashMap;

public class StopLoadFragment extends StopFragment {

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_task_load_;
    }

    @Override
    protected void setViews(View view) {
        super.setViews(view);
    }

    @Override
    protected void setValues(View view) {
        super.setValues(view);

        // taskJson, tripNO, taskID and mArray come from StopFragment; when taskJson is null, no
        // rows are added here, but setAdapter still runs.
        if (taskJson != null) {

            SafeJSONArray taskDetails = TaskDetail.getTaskDetails(tripNO, taskID);

            if (taskDetails!=null && taskDetails.length() > 0) {

            	// Totals per unit of measure across all shipments of the task: goods of 2 and 3 in
            	// "PAL" plus 0 in "KG" give {"PAL"=5.0} and no "KG" entry.
            	HashMap<String, Double> calculateGoods = new HashMap<>();

                for (int i = 0; i < taskDetails.length(); i++) {

                    SafeJSONObject obj_taskDetail = taskDetails.getJSONObject(i);

                    if (obj_taskDetail != null) {
                        // Each row is built on the receiver's address record; if that lookup
                        // returns null, the whole shipment is skipped, including its goods in the
                        // totals.
                        SafeJSONObject receiverObj = Address.getAddress(obj_taskDetail.getString("receiverAddress"));
                        SafeJSONArray instructionsDetailArray = InstructionsDetail.getInstructionsDetail(tripNO, taskID, obj_taskDetail.getString("shipmentNo"));
                        
                        Logger.debug("receiverObj: "+receiverObj);
                        
                        if (receiverObj !=null) {
                            receiverObj.putString("shipmentNo", obj_taskDetail.getString("shipmentNo"));

                            if (instructionsDetailArray != null)
                                receiverObj.putSafeJSONArray("instructions", instructionsDetailArray.getJSONArrayObject());
                            
                            SafeJSONArray goods = Goods.getFreightQuantities(tripNO, taskID, obj_taskDetail.getString("shipmentNo"));
                            Logger.debug("goods: "+goods);
                            if (goods !=null) {

                                receiverObj.putSafeJSONArray("goods", goods.getJSONArrayObject());
                                
                                
                                for (int x=0; x < goods.length(); x++){
                                	double quantity = goods.getJSONObject(x).getDouble("quantity");
                                	// Zero quantities are skipped, so a unit whose quantities are
                                	// all zero never appears in the summary.
                                	if (quantity == 0)
                                		continue;
                                	String unitOfMeasure = goods.getJSONObject(x).getString("unitOfMeasure");
                                	
                                	double sum = 0;
                                	// The first quantity seen for a unit is stored as is; later
                                	// ones are added to the running sum.
                                	if (calculateGoods.containsKey(unitOfMeasure))
                                		sum = calculateGoods.get(unitOfMeasure);
                                	if (sum == 0)
                                		calculateGoods.put(unitOfMeasure, quantity);
                                	else
                                		calculateGoods.put(unitOfMeasure, sum + quantity);

                                }
                                
                            }
                            receiverObj.putString("brand", obj_taskDetail.getString("brand"));

                            SafeJSONObject senderAddress = Address.getAddress(obj_taskDetail.getString("senderAddress"));

                            if (senderAddress!=null)
                                receiverObj.putString("senderAddress", senderAddress.getString("name"));
                            
                            mArray.addJSONObject(receiverObj);
                        }

                    }
                }
                Logger.debug("calculateGoods: "+calculateGoods.keySet().size());
                StringBuilder result = new StringBuilder();
                String delimiter = "";
                // The delimiter is empty before the first unit and ", " afterwards, so the units
                // are separated without a leading comma; HashMap order is unspecified, so the
                // order of units may differ between runs.
                for (String key : calculateGoods.keySet()) {
                    result.append(delimiter);
                    delimiter = ", ";
                    result.append(parseDouble(calculateGoods.get(key)) + key);
                }
                // If there are task details but no counted goods, the summary is set to empty
                // text.
                txt_cc.setText(result);
            }

            
            
        }
        
        Logger.debug("mArray: "+mArray);

        setAdapter();
    }

    @Override
    protected void setActions(View view) {
        super.setActions(view);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onClick(View v) {
        // The parent handles its own clicks first; only btnNext is handled here.
        super.onClick(v);

        switch (v.getId()) {
            case R.id.btnNext:
            	
                Bundle bundle = new Bundle();
                // "type" is copied from this fragment's own arguments and reads as 0 if the key is
                // absent.
                bundle.putInt("type", getArguments().getInt("type"));
                bundle.putString("task_id", taskID);
                bundle.putString("tripNo", tripNO);
                bundle.putString("driverId", driverID);
                // The built rows travel in mArray's string form, and the summary travels as the
                // current txt_cc text, not the map.
                bundle.putString("array", mArray.toString());
                bundle.putString("cc", txt_cc.getText().toString());
                SafeJSONArray packageLines = PackageLine.getPackageLines(tripNO, taskID);

                if (packageLines != null) {
                    // More than one package line opens a list to pick from. Exactly one opens the
                    // loading receipt directly, with index 1 and that line's entryNo. No lines, or
                    // a null result, leaves the screen unchanged.
                    if (packageLines.length() > 1){
                        Fragment fragment = new ReceiptListFragment();
                        fragment.setArguments(bundle);
                        MainActivity.getMainActivity(getActivity()).changeFragment(fragment, false, true, "receiptList");
                    } else {
                        bundle.putInt("receipt_index", 1);
                        if (packageLines.length() > 0) {
                            SafeJSONObject obj = packageLines.getJSONObject(0);
                            if (obj !=null) {
                                bundle.putString("entryNo", obj.getString("entryNo"));
                                
                                Fragment fragment = new LoadingReceiptFragment();
                                fragment.setArguments(bundle);
                                MainActivity.getMainActivity(getActivity()).changeFragment(fragment, false, true, "loadingReceipt");
                            }
                        }
                    }
                }
                break;
        }
    }
}
