/*
 * Lists the package lines of one task, read from the database, and opens a receipt screen for the
 * row that is tapped. setValues reads the trip and task ids from the arguments and builds the
 * title from the task's address. It then enriches each package line with the task's actionCode,
 * its detail lines, its resolved settlement address, and a goods list matched by position from the
 * "array" argument. The adapter draws each row's fill status, action colours, external flag and
 * goods summary. onResume pops the back stack once whenever a shared static flag has been set.
 */
package com.alex.app.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.alex.app.MainActivity;
import com.alex.app.R;
import com.alex.app.adapter.AdapterViewHolder;
import com.alex.app.adapter.RecyclerViewAdapter;
import com.alex.app.db.structure.Address;
import com.alex.app.db.structure.PackageLine;
import com.alex.app.db.structure.PackageLineDetail;
import com.alex.app.db.structure.Task;
import com.alex.app.models.Constants;
import com.alex.app.models.Logger;
import com.alex.app.models.SafeJSONArray;
import com.alex.app.models.SafeJSONObject;

public class ReceiptListFragment extends ParentFragment {

    @BindView(R.id.recyclerView)
    RecyclerView recyclerView;
    @BindView(R.id.txtTitle)
    TextView txtTitle;
    @BindView(R.id.imgBack)
    ImageView imgBack;

    // Local Variables
    String tripNo;
    String taskID;
    /**
     * Argument key for the tapped row's position, stored 1-based.
     */
    public static final String RECEIPT_INDEX = "receipt_index";

    /**
     * Filled only in setValues. The base class calls setValues once per instance, so entries are
     * not added twice.
     */
    SafeJSONArray receiptListArray = new SafeJSONArray();
    RecyclerViewAdapter mAdapter;

    @Override
    protected void setViews(View view) {
        imgBack.setVisibility(View.VISIBLE);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
    }

    @Override
    protected void setValues(View view) {
        Bundle bundle = getArguments();
        // Without arguments, the list stays empty and the title is left unset, but the adapter is
        // still attached below.
        if (bundle != null) {
            tripNo = bundle.getString("tripNo");
            taskID = bundle.getString("task_id");

            // Stays empty when either the task or its address is not found.
            String title = "";

            SafeJSONObject task = Task.getTask(tripNo, taskID);
            if (task != null) {
                SafeJSONObject dbAddress = Address.getAddress(task.getString("address"));
                if (dbAddress != null) {
                    title = dbAddress.getString("addressCode") + " " + dbAddress.getString("name");
                }
            }

            txtTitle.setText(title);

            SafeJSONArray dbPackageLines = PackageLine.getPackageLines(tripNo, taskID);
            SafeJSONArray goodPackages = new SafeJSONArray();
            // An optional JSON array in which entry i supplies the "goods" for package line i.
            String arrayStr = bundle.getString("array");
            if (arrayStr != null && arrayStr.length() > 0) {
                goodPackages = new SafeJSONArray(arrayStr);
            }

            if (dbPackageLines != null) {
                for (int i = 0; i < dbPackageLines.length(); i++) {
                    SafeJSONObject packageObj = dbPackageLines.getJSONObject(i);
                    // Package lines have no actionCode of their own: the row takes its task's.
                    if (task != null) packageObj.putString("actionCode", task.getString("actionCode"));
                    // Details are looked up by entryNo. A null value marks a line with no details,
                    // and tapping such a row does nothing.
                    SafeJSONArray packageDetail = PackageLineDetail.getPackageDetail(packageObj.getString("entryNo"));
                    if (packageDetail != null) {
                        packageObj.putSafeJSONArray("details", packageDetail.getJSONArrayObject());
                    } else
                        packageObj.putSafeJSONArray("details", null);

                    // When the address is found, the stored settlement code is replaced by the
                    // full address object, which is what the row binding reads.
                    SafeJSONObject dbAddress = Address.getAddress(packageObj.getString("settlementAddress"));
                    Logger.debug("address: " + dbAddress);
                    if (dbAddress != null) {
                        packageObj.putSafeJSONObject("settlementAddress", dbAddress);
                    }

                    // Goods are paired by index only. With 3 package lines and 2 goods entries,
                    // the line at index 2 gets no "goods", and any extra goods entries are
                    // ignored.
                    if (goodPackages.length() > i){
                        packageObj.putSafeJSONArray("goods", goodPackages.getJSONObject(i).getJSONArray("goods").getJSONArrayObject());
                    }

                    receiptListArray.addJSONObject(packageObj);
                }
            }
        }
        setAdapter();
    }

    @Override
    protected void setActions(View view) {
        imgBack.setOnClickListener(this);
    }

    private void setAdapter() {

        // The anonymous adapter binds each row from receiptListArray using item_receipt_list.
        // Views are recycled, so every branch below sets every view it touches.
        mAdapter = new RecyclerViewAdapter(getActivity(), this, R.layout.item_receipt_list) {
            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                AdapterViewHolder viewHolder = (AdapterViewHolder) holder;
                Button btnExternal = viewHolder.getButtonView(R.id.btnExternal);
                RelativeLayout layoutMain = viewHolder.getRelativeLayout(R.id.layoutMain);
                ImageView imgCross = viewHolder.getImageView(R.id.imgCross);
                TextView txtCC = viewHolder.getTextView(R.id.txtCC);

                SafeJSONObject item = getItem(position);

                // A value of 1 shows the check icon; any other value, including a missing one,
                // shows the cross.
                int isReceiptFilled = item.getInt("is_receipt_filled");
                if (isReceiptFilled == 1) {
                    imgCross.setImageResource(R.drawable.check_icon);
                } else
                    imgCross.setImageResource(R.drawable.crros_icon);

                String actionCode = item.getString("actionCode");
                // The same actionCode values choose the target screen in the click handler below,
                // so the two lists must change together. UNLOAD DEPOT and LEVERING (unloading) show
                // red, MANUAL shows a plain truck with no arrow, and anything else shows green.
                if (actionCode.equalsIgnoreCase("UNLOAD DEPOT") || actionCode.equalsIgnoreCase("LEVERING")) {
                    viewHolder.getImageView(R.id.imgTruck).setImageResource(R.drawable.truck_red);
                    viewHolder.getImageView(R.id.imgArrow).setVisibility(View.VISIBLE);
                    viewHolder.getImageView(R.id.imgArrow).setImageResource(R.drawable.red_arrow);
                } else if (actionCode.equalsIgnoreCase("MANUAL")) {
                    viewHolder.getImageView(R.id.imgTruck).setImageResource(R.drawable.truck);
                    viewHolder.getImageView(R.id.imgArrow).setVisibility(View.INVISIBLE);
                } else {
                    viewHolder.getImageView(R.id.imgTruck).setImageResource(R.drawable.green_truck);
                    viewHolder.getImageView(R.id.imgArrow).setVisibility(View.VISIBLE);
                    viewHolder.getImageView(R.id.imgArrow).setImageResource(R.drawable.green_arrow);
                }

                // INVISIBLE rather than GONE keeps the button's space, so rows line up whether or
                // not they are external.
                int external = item.getInt("external");
                Logger.debug("external: " + external);
                if (external == 1)
                    btnExternal.setVisibility(View.VISIBLE);
                else
                    btnExternal.setVisibility(View.INVISIBLE);

                // Zero quantities are skipped, and the separator is added only before the second
                // and later entries. For example, goods of 2.0 pcs, 0 box and 1.5 kg give "2 pcs,
                // 1.5 kg".
                SafeJSONArray goodsArray = item.getJSONArray("goods");
                if (goodsArray != null && goodsArray.length() > 0) {
                    StringBuilder goodStr = new StringBuilder();
                    String separator = "";
                    for (int i = 0; i < goodsArray.length(); i++) {
                        SafeJSONObject goodObj = goodsArray.getJSONObject(i);
                        if (goodObj != null) {
                            double quantity = goodObj.getDouble("quantity");
                            if (quantity != 0) {
                                goodStr.append(separator);
                                separator = ", ";
                                goodStr.append(ReceiptListFragment.this.parseDouble(quantity) + " " + goodObj.getString("unitOfMeasure"));
                            }
                        }
                    }
                    txtCC.setText(goodStr);
                } else
                    txtCC.setText("");

                // Both fields are cleared when there is no address object, so a recycled row never
                // shows the address from an earlier item.
                SafeJSONObject dbAddress = item.getJSONObject("settlementAddress");
                if (dbAddress != null) {
                    viewHolder.getTextView(R.id.txtReceiptTitle).setText(dbAddress.getString("name"));
                    viewHolder.getTextView(R.id.txtNumber).setText(dbAddress.getString("addressCode"));
                } else {
                    viewHolder.getTextView(R.id.txtReceiptTitle).setText("");
                    viewHolder.getTextView(R.id.txtNumber).setText("");
                }

                // A new listener is set on every bind, capturing the position at that moment. The
                // item is read again when the click happens.
                layoutMain.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SafeJSONObject item = getItem(position);

                        // This is the fragment's own arguments Bundle, so the index and entryNo
                        // written here also stay in this fragment's arguments, and the next screen
                        // receives tripNo, task_id and "array" unchanged.
                        Bundle bundle = getArguments();
                        bundle.putInt("type", getArguments().getInt("type"));
                        bundle.putInt(RECEIPT_INDEX, position + 1);
                        bundle.putString("entryNo", item.getString("entryNo"));
                        Fragment fragment;
                        // Rows with null details are not clickable in effect: the tap opens
                        // nothing.
                        if (item.getJSONArray("details") != null) {
                            String actionCode = item.getString("actionCode");
                            // Uses the same actionCode test as the truck icon, so red rows open
                            // the unloading receipt and all others open the loading receipt.
                            if (actionCode.equalsIgnoreCase("UNLOAD DEPOT") || actionCode.equalsIgnoreCase("LEVERING")) {
                                fragment = new UnloadingReceiptFragment();
                                fragment.setArguments(bundle);
                                MainActivity.getMainActivity(getActivity()).changeFragment(fragment, false, true, "unLoadingReceipt");
                            } else {
                                fragment = new LoadingReceiptFragment();
                                fragment.setArguments(bundle);
                                MainActivity.getMainActivity(getActivity()).changeFragment(fragment, false, true, "loadingReceipt");
                            }
                        }
                    }
                });
            }
        };
        recyclerView.setAdapter(mAdapter);
        mAdapter.setItemsData(receiptListArray);
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgBack:
                // Back pops only when an entry exists, so on the root screen the tap does nothing.
                if (getFragmentManager().getBackStackEntryCount() > 0) {
                    getFragmentManager().popBackStack();
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared before the delayed pop, so one setting causes exactly one pop, 200
        // ms after this fragment resumes.
        if (Constants.isBackStack) {
            Constants.isBackStack = false;
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    getFragmentManager().popBackStack();
                }
            }, 200);
        }
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.receipt_list_fragment;
    }
}
