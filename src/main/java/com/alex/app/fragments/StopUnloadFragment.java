/*
 * Shows an unloading stop. For each shipment of the trip's task, it takes the sender address
 * record, attaches the shipment number, instructions, goods, brand and receiver name, and appends
 * the record as one row to the inherited mArray before setAdapter runs. Goods quantities are
 * summed per unit of measure into txt_cc. Next forwards the task JSON, the rows and the summary to
 * the receipt flow. It picks a receipt list or a single unloading receipt by the number of package
 * lines.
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
import com.alex.app.models.SafeJSONArray;
import com.alex.app.models.SafeJSONObject;

import java.util.HashMap;

public class StopUnloadFragment extends StopFragment {

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_task_load_senders;
    }

    @Override
    protected void setViews(View view) {
        super.setViews(view);
    }

    @Override
    protected void setValues(View view) {
        super.setValues(view);

        if (taskJson != null) {
            
            SafeJSONArray taskDetails = TaskDetail.getTaskDetails(tripNO, taskID);

            // Only a null result is excluded; an empty array runs no loop iterations and sets the
            // summary to empty text.
            if (taskDetails!=null) {
            	
            	HashMap<String, Double> calculateGoods = new HashMap<>();

                for (int i = 0; i < taskDetails.length(); i++) {

                    SafeJSONObject obj_taskDetail = taskDetails.getJSONObject(i);

                    if (obj_taskDetail != null) {
                        // Each row is built on the sender's address record; a null lookup drops
                        // the shipment together with its goods from the totals.
                        SafeJSONObject senderObj = Address.getAddress(obj_taskDetail.getString("senderAddress"));
                        SafeJSONArray instructionsDetailArray = InstructionsDetail.getInstructionsDetail(tripNO, taskID, obj_taskDetail.getString("shipmentNo"));

                        if (senderObj !=null) {
                            senderObj.putString("shipmentNo", obj_taskDetail.getString("shipmentNo"));

                            // Instructions and goods are attached as arrays on the row only when
                            // their lookups return something.
                            if (instructionsDetailArray != null)
                                senderObj.putSafeJSONArray("instructions", instructionsDetailArray.getJSONArrayObject());

                            SafeJSONArray goods = Goods.getFreightQuantities(tripNO, taskID, obj_taskDetail.getString("shipmentNo"));

                            if (goods !=null) {

                                senderObj.putSafeJSONArray("goods", goods.getJSONArrayObject());
                                
                                
                                for (int x=0; x < goods.length(); x++){
                                	double quantity = goods.getJSONObject(x).getDouble("quantity");
                                	// Zero quantities are skipped, so units that only ever have
                                	// zero never reach the summary.
                                	if (quantity == 0)
                                		continue;
                                	String unitOfMeasure = goods.getJSONObject(x).getString("unitOfMeasure");
                                	
                                	// The first quantity for a unit is stored directly, and later
                                	// ones are added: 1.5 and then 2 in "KG" leave {"KG"=3.5}.
                                	if (!calculateGoods.containsKey(unitOfMeasure))
                                		calculateGoods.put(unitOfMeasure, quantity);
                                	else{
                                		double sum = calculateGoods.get(unitOfMeasure);
                                		calculateGoods.put(unitOfMeasure, sum + quantity);
                                	}
                                	
                                }
                            }
                            senderObj.putString("brand", obj_taskDetail.getString("brand"));

                            SafeJSONObject receiverAddress = Address.getAddress(obj_taskDetail.getString("receiverAddress"));

                            if (receiverAddress != null)
                                senderObj.putString("receiverAddress", receiverAddress.getString("name"));

                            mArray.addJSONObject(senderObj);
                        }

                    }
                }
                
                StringBuilder result = new StringBuilder();
                String delimiter = "";
                // Units are joined with ", " and no leading separator; the order follows HashMap
                // iteration, which is unspecified.
                for (String key : calculateGoods.keySet()) {
                    result.append(delimiter);
                    delimiter = ", ";
                    result.append(parseDouble(calculateGoods.get(key)) + key);
                }
                txt_cc.setText(result);

            }
        }

        // Runs even when taskJson is null and no rows were added.
        setAdapter();
    }

    @Override
    protected void setActions(View view) {
        super.setActions(view);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onClick(View v) {
        super.onClick(v);

        switch (v.getId()) {
            case R.id.btnNext:
            	
                Bundle bundle = new Bundle();
                // "type" comes from this fragment's arguments and reads as 0 if absent.
                bundle.putInt("type", getArguments().getInt("type"));
                bundle.putString("task_id", taskID);
                bundle.putString("tripNo", tripNO);
                bundle.putString("driverId", driverID);
                bundle.putString("array", mArray.toString());
                // Unlike the loading flow, the whole task JSON is also forwarded as a string under
                // "obj".
                bundle.putString("obj", taskJson.toString());
                bundle.putString("cc", txt_cc.getText().toString());
                SafeJSONArray packageLines = PackageLine.getPackageLines(tripNO, taskID);

                if (packageLines != null) {

                    // With more than one package line the receipt list opens. With exactly one,
                    // the unloading receipt opens directly with index 1, that line's entryNo and
                    // the task's "name". With none, or a null result, nothing happens.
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
                                bundle.putString("name", taskJson.getString("name"));

                                Fragment fragment = new UnloadingReceiptFragment();
                                fragment.setArguments(bundle);
                                MainActivity.getMainActivity(getActivity()).changeFragment(fragment, false, true, "unLoadingReceipt");
                            }
                        }
                    }
                }
                break;
        }
    }
}
