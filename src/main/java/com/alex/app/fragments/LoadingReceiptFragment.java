/*
 * Shows one loading receipt for a trip task and saves it: its address, serial number, comment,
 * signature, photo attachment and a list of per-unit loaded and unloaded quantities. setValues
 * fills the screen from the package line and its detail rows, then replaces them with any unsaved
 * driver inputs kept in shared preferences before building the row adapter. The rows and the edit
 * icons share pkgItemsArray, where "isSelected" and "type" mark the one row being edited and text
 * watchers write quantities back into it. Editing, signing and Done only work once the trip is
 * started or finished. Done runs saveReceipt on a worker thread, which writes the database and
 * then opens the next receipt or leaves the receipts.
 */
package com.alex.app.fragments;

import com.alex.app.models.URLs;
import android.os.Environment;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;

import com.alex.app.MainActivity;
import com.alex.app.MyApplication;
import com.alex.app.R;
import com.alex.app.adapter.AdapterViewHolder;
import com.alex.app.adapter.RecyclerViewAdapter;
import com.alex.app.db.structure.Address;
import com.alex.app.db.structure.Goods;
import com.alex.app.db.structure.PackageLine;
import com.alex.app.db.structure.PackageLineDetail;
import com.alex.app.db.structure.Task;
import com.alex.app.db.structure.TaskDetail;
import com.alex.app.db.structure.Trip;
import com.alex.app.db.structure.UploadSign;
import com.alex.app.models.Logger;
import com.alex.app.models.Permissions;
import com.alex.app.models.SafeJSONArray;
import com.alex.app.models.SafeJSONObject;
import com.alex.app.signature.SignaturePad;
import com.alex.app.utilities.UIUtils;
import com.bumptech.glide.Glide;

import java.io.File;

/**
 * Reuses the shared receipt screen of ReceiptFragment, whose fields (tripNo, taskID, entryNo,
 * photo, pkgItemsArray, packageArray and the rest) it reads and writes, and adds loaded and
 * unloaded quantity rows, serial-number editing and the signature dialog.
 */
public class LoadingReceiptFragment extends ReceiptFragment {
    @BindView(R.id.etSerialNo)
    EditText etSerialNo;


    @BindView(R.id.editSerialNo)
    ImageView imgEditSerialNo;
    @BindView(R.id.saveSerialNo)
    ImageView imgSaveSerialNo;

    @BindView(R.id.txtSerialNo)
    TextView txtSerialNo;

    @BindView(R.id.txtSign)
    TextView txtSign;

    @BindView(R.id.imgSign)
    ImageView imgSign;

    @BindView(R.id.txtTitle)
    TextView txtTitle;
    /**
     * Rebuilt by each setReceiptAdapter call, and replaced on each call to setItemsData after a
     * row's selection changes.
     */
    RecyclerViewAdapter mAdapter;
    /**
     * Holds the signature dialog from alertSignature; its Cancel and Done handlers dismiss through
     * this field, so it must be assigned before the dialog is shown.
     */
    AlertDialog alertDialog;
    /**
     * True only during the first bind pass over the rows; setValues sets it, and binding the last
     * position clears it.
     */
    private boolean isFirstTime = false;
    /**
     * Starts true and is overwritten from isEditable() in setValues; when false, saveReceipt skips
     * all database writes but still moves to the next screen.
     */
    private boolean isEditable = true;

    @Override
    protected int getLayoutRes() {
        return R.layout.loading_receipts;
    }

    /**
     * Calls getArguments() without a null check, so this fragment needs an argument bundle with a
     * "type" entry.
     */
    protected void setViews(View view) {
        super.setViews(view);
        // Type 3 hides the balance text; every other type leaves it as the parent set it.
        if (getArguments().getInt("type") == 3) {
            txtBalance.setVisibility(View.GONE);
        }
    }

    /**
     * The order matters: database values are loaded first, unsaved inputs from preferences then
     * overwrite them, and only then is the adapter built over the final pkgItemsArray.
     */
    protected void setValues(View view) {
        super.setValues(view);
        if (getArguments() != null) {

            // Read once here and used for the rest of the screen's life, by both the visibility
            // setup and saveReceipt.
            isEditable = isEditable();


            if (taskJson != null) {
                // The task's address code and the shown code plus name form the title, for example
                // code "A12" and name "Depot" give "A12 Depot".
                SafeJSONObject addressJson = Address.getAddress(taskJson.getString("address"));
                if (addressJson != null) {
                    txtTitle.setText(addressJson.getString("addressCode") + " " + addressJson.getString("name"));
                    getTextView(R.id.txtAddress).setText(addressJson.getString("addressLine") + " " + addressJson.getString("addressLine2"));
                }
                // A MANUAL action code (compared without case) shows the plain truck with the
                // arrow hidden; any other code shows the green truck with the arrow.
                if (taskJson.getString("actionCode").equalsIgnoreCase("MANUAL")) {
                    getImageView(R.id.imgCar).setImageResource(R.drawable.truck);
                    getImageView(R.id.imgArrow).setVisibility(View.INVISIBLE);
                } else {
                    getImageView(R.id.imgCar).setImageResource(R.drawable.green_truck);
                    getImageView(R.id.imgArrow).setVisibility(View.VISIBLE);
                }
            }

            // The package line for this trip, task and entry supplies external flag, settlement
            // address, comment, receipt number, signature, attachment and sign reason; if none is
            // found, those views keep their layout defaults.
            SafeJSONObject pkgObjLine = PackageLine.getPackageLines(tripNo, taskID, entryNo);

            if (pkgObjLine != null) {

                // Stored in the inherited field; only the value 1 makes the external button
                // visible, other values leave its visibility as laid out.
                external = pkgObjLine.getInt("external");
                Logger.debug("external: " + external);
                if (external == 1) {
                    getButton(R.id.btnExternal).setVisibility(View.VISIBLE);
                }

                SafeJSONObject address = Address.getAddress(pkgObjLine.getString("settlementAddress"));
                if (address != null) {
                    getTextView(R.id.txtPostingAddress).setText(address.getString("addressCode"));
                }

                getEditText(R.id.etComments).setText(pkgObjLine.getString("comment"));
                getTextView(R.id.txtSerialNo).setText(pkgObjLine.getString("receiptNo"));

                String absolutePath = pkgObjLine.getString("signature");
                String attachmentPath = pkgObjLine.getString("attachments");
                String signReason = pkgObjLine.getString("sign_reason");
                // An empty or missing reason keeps the current signReason; a non-empty value must
                // be an integer string or parseInt throws.
                if (signReason != null && signReason.length() > 0) {
                    this.signReason = Integer.parseInt(signReason);
                }

                // A stored signature hides the "sign" hint and shows the image stretched to the
                // view.
                if (absolutePath != null && absolutePath.length() > 0) {
                    imgSign.setVisibility(View.VISIBLE);
                    imgSign.setScaleType(ImageView.ScaleType.FIT_XY);
                    txtSign.setVisibility(View.INVISIBLE);

                    // The signature column holds only a file name, and the name is resolved
                    // against the SignaturePad folder in Pictures. Attachments, in contrast, hold a full
                    // path.
                    photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/SignaturePad/" + absolutePath);

                    if (photo != null && photo.exists()) {
                        imgSign.setImageURI(Uri.parse(photo.getAbsolutePath()));
                    } else {
                        // Falls back to a server copy: the stored base URL (or URLs.URL_BASE when
                        // none is saved) has "api/mobile/" replaced by "storage/app/package/", so
                        // a base ending in "api/mobile/" becomes one ending in
                        // "storage/app/package/".
                        String url = UIUtils.getSharedPreferencesString(MyApplication.getAppContext(), "switched_url_key",
                                URLs.URL_BASE).replace("api/mobile/", "storage/app/package/");

                        // A stored value that already contains "http" is loaded as is; a bare file
                        // name is appended to the storage base built above.
                        if (absolutePath.contains("http")) {
                            Logger.debug("signature-url: " + absolutePath);
                        } else {
                            absolutePath = url + absolutePath;
                        }
                        Glide.with(getActivity()).load(absolutePath).into(imgSign);
                    }
                }


                // Attachments get the same local-then-remote handling as the signature, but a
                // local file is decoded straight into a bitmap instead of being set by URI.
                if (attachmentPath != null && !attachmentPath.isEmpty()) {
                    File file = new File(attachmentPath);
                    if (file.exists()) {
                        getImageView(R.id.imgCamera).setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
                    } else {
                        String url = UIUtils.getSharedPreferencesString(MyApplication.getAppContext(), "switched_url_key",
                                URLs.URL_BASE).replace("api/mobile/", "storage/app/package/");

                        if (attachmentPath.contains("http")) {
                            Logger.debug("attachments-url: " + attachmentPath);
                        } else {
                            attachmentPath = url + attachmentPath;
                        }
                        Glide.with(getActivity()).load(attachmentPath).into(getImageView(R.id.imgCamera));
                    }
                }

                // The detail rows are keyed by the package line's own entryNo from the database;
                // this local shadows the fragment's entryNo field for the lookup only.
                String entryNo = pkgObjLine.getString("entryNo");
                Logger.debug("entryNo : " + entryNo);
                pkgItemsArray = PackageLineDetail.getPackageDetail(entryNo);
                Logger.debug("pkgItemsArray: " + pkgItemsArray);
            }

            // Editable receipts show camera, use-balance and Done buttons, the serial edit icon,
            // and allow comment changes.
            if (isEditable) {
                getImageView(R.id.btnCamera).setVisibility(View.VISIBLE);
                getButton(R.id.btnUseBalance).setVisibility(View.VISIBLE);
                getButton(R.id.btnDone).setVisibility(View.VISIBLE);

                imgEditSerialNo.setVisibility(View.VISIBLE);
                getEditText(R.id.etComments).setEnabled(true);
            } else {
                getImageView(R.id.btnCamera).setVisibility(View.INVISIBLE);
                getButton(R.id.btnUseBalance).setVisibility(View.GONE);
                imgEditSerialNo.setVisibility(View.INVISIBLE);
                getEditText(R.id.etComments).setEnabled(false);
                // A read-only receipt hides Done only when it is the sole package; with several,
                // Done stays so the driver can step to the next receipt.
                if (packageArray.length()==1){
                    getButton(R.id.btnDone).setVisibility(View.INVISIBLE);
                }
            }

        }

        // Runs even when there are no arguments; the bottom layout is hidden and the first bind
        // pass is flagged before the rows are built.
        layoutBottom.setVisibility(View.INVISIBLE);
        isFirstTime = true;
        // Unsaved inputs are keyed by entryNo, so each receipt keeps its own draft; saveReceipt
        // removes this key after saving.
        String unsavedInputs = UIUtils.getSharedPreferencesString(getActivity(), "unsave_driver_inputs_" + entryNo, null);

        if (unsavedInputs != null) {

            SafeJSONObject jsonObject = new SafeJSONObject(unsavedInputs);
            // A draft replaces the detail rows loaded above with its "details" array, and also its
            // serial number and comment.
            pkgItemsArray = jsonObject.getJSONArray("details");
            txtSerialNo.setText(jsonObject.getString("serial_no"));



            getEditText(R.id.etComments).setText(jsonObject.getString("comment"));
        }

        // Must come after pkgItemsArray is final, since the adapter is given that array directly.
        setReceiptAdapter();

    }

    /**
     * The fragment itself is the click listener for sign, edit serial, save serial and Done, all
     * routed to onClick below.
     */
    protected void setActions(final View view) {
        super.setActions(view);
        imgSign.setOnClickListener(this);
        imgEditSerialNo.setOnClickListener(this);
        imgSaveSerialNo.setOnClickListener(this);
        getButton(R.id.btnDone).setOnClickListener(this);
    }


    /**
     * Every case except saveSerialNo first checks that the trip is started (is_started equal to 1)
     * or finished, and otherwise shows the start-task alert.
     */
    @Override
    public void onClick(View view) {
        // The parent handles its own view ids first; the switch below only reacts to this screen's
        // ids.
        super.onClick(view);
        switch (view.getId()) {
            // Swaps the serial text for its edit field and opens the keyboard on it, only when the
            // receipt is editable.
            case R.id.editSerialNo:

                SafeJSONObject tripObj = Trip.getTripByNo(tripNo);
                if (tripObj.getInt("is_started") == 1 || Trip.isTripFinished(tripNo)){
                    if (isEditable) {
                        imgSaveSerialNo.setVisibility(View.VISIBLE);
                        imgEditSerialNo.setVisibility(View.INVISIBLE);

                        txtSerialNo.setVisibility(View.INVISIBLE);
                        etSerialNo.setVisibility(View.VISIBLE);
                        etSerialNo.requestFocus();
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(etSerialNo, InputMethodManager.SHOW_IMPLICIT);
                    }
                }else {
                    alertDialogStartTask();
                }
                break;

            // Copies the typed serial into txtSerialNo only if something was typed, then clears
            // the field; an empty field keeps the previous serial. The icons and views always swap
            // back.
            case R.id.saveSerialNo:

                if (etSerialNo.getText().length() > 0) {
                    txtSerialNo.setText(etSerialNo.getText());
                    etSerialNo.setText(null);
                }
                imgSaveSerialNo.setVisibility(View.INVISIBLE);
                imgEditSerialNo.setVisibility(View.VISIBLE);
                txtSerialNo.setVisibility(View.VISIBLE);
                etSerialNo.setVisibility(View.GONE);

                UIUtils.hideKeyboardInView(getActivity(), this.view);
                break;

            // Opens the signature dialog only for editable receipts on a started or finished trip.
            case R.id.imgSign:
                SafeJSONObject tripToSign = Trip.getTripByNo(tripNo);
                if (tripToSign.getInt("is_started") == 1 || Trip.isTripFinished(tripNo)){
                    if (isEditable) {
                        alertSignature();
                    }
                }else {
                    alertDialogStartTask();
                }
                break;
            // Unlike the other cases, a missing trip returns quietly instead of showing an alert.
            case R.id.btnDone:
                final SafeJSONObject tripObject = Trip.getTripByNo(tripNo);
                if (tripObject == null)
                    return;
                if (tripObject.getInt("is_started") == 1 || Trip.isTripFinished(tripNo)){
                    // Both texts are read here on the UI thread, before the worker thread starts,
                    // because views must not be touched from the worker. A saved serial number has
                    // moved from the edit field to txtSerialNo.
                    final String serialNo = etSerialNo.getText().length() > 0 ? etSerialNo.getText().toString() : txtSerialNo.getText().toString();
                    final String comments = getEditText(R.id.etComments).getText().toString();
                    // The progress dialog is shown before the thread starts and is dismissed by
                    // whichever UI runnable runs first; each dismissal checks isShowing.
                    pdialog = ProgressDialog.show(getActivity(), "", getResources()
                            .getString(R.string.string_progress_msg), false,
                            false);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            saveReceipt(serialNo, comments);

                            // getActivity() is checked because the fragment may have been detached
                            // while the save ran.
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (pdialog != null && pdialog.isShowing()) {
                                            pdialog.dismiss();
                                        }
                                    }
                                });
                            }
                        }
                    }).start();
                }else{
                    alertDialogStartTask();
                }

                break;
        }
    }


    /**
     * Builds an adapter whose bind step lays out each quantity row from its JSON object and wires
     * the row's edit, save and text listeners.
     */
    public void setReceiptAdapter() {
        mAdapter = new RecyclerViewAdapter(getActivity(), this, R.layout.item_loaded_unlaoded_adapter) {
            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, final int pos) {

                AdapterViewHolder viewHolder = (AdapterViewHolder) holder;
                final SafeJSONObject pkgItem = getItem(pos);
                LinearLayout linearLayout = viewHolder.getLinearLayout(R.id.layoutMain);
                // Even positions get the light grey background and odd ones white, giving
                // alternating rows.
                if (pos % 2 == 0) {
                    linearLayout.setBackgroundColor(getResources().getColor(R.color.CEBEBEB));
                } else {
                    linearLayout.setBackgroundColor(Color.WHITE);
                }

                final TextView txtItemTitle = viewHolder.getTextView(R.id.txtTitle);


                TextView txtUnLoaded = viewHolder.getTextView(R.id.txtUnLoaded);
                TextView txtLoaded = viewHolder.getTextView(R.id.txtLoaded);
                final ImageView imgUnloadEdit = viewHolder.getImageView(R.id.imgUnloadEdit);
                final ImageView imgSaveUnload = viewHolder.getImageView(R.id.imgSaveUnload);
                final ImageView imgLoadEdit = viewHolder.getImageView(R.id.imgLoadEdit);
                final ImageView imgSaveLoad = viewHolder.getImageView(R.id.imgSaveLoad);


                final EditText etUnload = viewHolder.getEditTextView(R.id.etUnload);
                final EditText etLoad = viewHolder.getEditTextView(R.id.etLoad);


                // Shows typed characters as they are instead of masking them.
                etLoad.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                etUnload.setTransformationMethod(HideReturnsTransformationMethod.getInstance());


                linearLayout.setOnClickListener(mListener);

                // A selected row shows an edit field for one quantity: type 1 edits the unloaded
                // (delivered) quantity and type 2 the loaded (received) one; the other column
                // stays as text.
                if (pkgItem.getBoolean("isSelected")) {
                    int type = pkgItem.getInt("type");
                    if (type == 1) {
                        imgUnloadEdit.setVisibility(View.INVISIBLE);
                        etUnload.setVisibility(View.VISIBLE);
                        imgSaveUnload.setVisibility(View.VISIBLE);
                        txtUnLoaded.setVisibility(View.INVISIBLE);

                        imgLoadEdit.setVisibility(View.VISIBLE);
                        etLoad.setVisibility(View.INVISIBLE);
                        imgSaveLoad.setVisibility(View.INVISIBLE);
                        txtLoaded.setVisibility(View.VISIBLE);
                        // Focus and the soft keyboard are requested 200 ms later, after this bind
                        // has made the field visible.
                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                etUnload.requestFocus();
                                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.showSoftInput(etUnload, InputMethodManager.SHOW_IMPLICIT);
                            }
                        }, 200);
                    } else if (type == 2) {
                        imgLoadEdit.setVisibility(View.INVISIBLE);
                        etLoad.setVisibility(View.VISIBLE);
                        imgSaveLoad.setVisibility(View.VISIBLE);
                        txtLoaded.setVisibility(View.INVISIBLE);

                        imgUnloadEdit.setVisibility(View.VISIBLE);
                        etUnload.setVisibility(View.INVISIBLE);
                        imgSaveUnload.setVisibility(View.INVISIBLE);
                        txtUnLoaded.setVisibility(View.VISIBLE);
                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                etLoad.requestFocus();
                                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.showSoftInput(etLoad, InputMethodManager.SHOW_IMPLICIT);
                            }
                        }, 200);
                    }
                } else {
                    txtLoaded.setVisibility(View.VISIBLE);
                    imgSaveLoad.setVisibility(View.INVISIBLE);
                    imgLoadEdit.setVisibility(View.VISIBLE);
                    etLoad.setVisibility(View.INVISIBLE);

                    txtUnLoaded.setVisibility(View.VISIBLE);
                    imgUnloadEdit.setVisibility(View.VISIBLE);
                    etUnload.setVisibility(View.INVISIBLE);
                    imgSaveUnload.setVisibility(View.INVISIBLE);
                }

                // The translated code is shown when non-empty, otherwise the unit of measure.
                if (pkgItem.getString("translatedCode").length() > 0) {
                    txtItemTitle.setText(pkgItem.getString("translatedCode"));
                } else {
                    txtItemTitle.setText(pkgItem.getString("unitOfMeasure"));
                }

                // A quantity of 0 leaves the edit field blank but shows "0" as text; any other
                // value is formatted by parseDouble into both views.
                double receivedQuantity = pkgItem.getDouble("receivedQuantity");
                if (receivedQuantity == 0) {
                    etLoad.setText("");
                    txtLoaded.setText("0");
                } else {
                    etLoad.setText(parseDouble(receivedQuantity));
                    txtLoaded.setText(parseDouble(receivedQuantity));
                }

                // Puts the cursor at the end of the text, so typing appends to the current value.
                etLoad.setSelection(etLoad.getText().toString().length());

                double deliveredQuantity = pkgItem.getDouble("deliveredQuantity");
                if (deliveredQuantity == 0) {
                    etUnload.setText("");
                    txtUnLoaded.setText("0");
                } else {
                    etUnload.setText(parseDouble(deliveredQuantity));
                    txtUnLoaded.setText(parseDouble(deliveredQuantity));
                }

                etUnload.setSelection(etUnload.getText().toString().length());

                // Read-only receipts hide both edit icons during the first bind pass; the flag
                // clears when the position equal to the array's last index is bound.
                if (isFirstTime) {
                    if (pos == pkgItemsArray.length() - 1) {
                        isFirstTime = false;
                    }
                    if (!isEditable) {
                        imgLoadEdit.setVisibility(View.INVISIBLE);
                        imgUnloadEdit.setVisibility(View.INVISIBLE);

                    }
                }

                // Selects this row for loaded-quantity editing (type 2) and clears selection and
                // type on every other row, so at most one row is edited at a time.
                imgLoadEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SafeJSONObject tripObj = Trip.getTripByNo(tripNo);

                        if (tripObj.getInt("is_started") == 1 || Trip.isTripFinished(tripNo)){
                        if (pkgItemsArray != null && pkgItemsArray.length() > 0) {
                            for (int i = 0; i < pkgItemsArray.length(); i++) {
                                SafeJSONObject jObj = pkgItemsArray.getJSONObject(i);
                                if (i == pos) {
                                    jObj.putBoolean("isSelected", true);
                                    jObj.putInt("type", 2);
                                } else {
                                    jObj.putBoolean("isSelected", false);
                                    jObj.putInt("type", 0);
                                }
                            }
                            // Rebinding the whole array makes the selected row show its edit field
                            // and the others revert to text.
                            mAdapter.setItemsData(pkgItemsArray);
                        }
                        }else{
                            alertDialogStartTask();
                        }

                    }
                });

                // Same as the load edit, but with type 1 for the unloaded quantity; this too needs
                // a started or finished trip.
                imgUnloadEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        SafeJSONObject tripObj = Trip.getTripByNo(tripNo);
                        if (tripObj.getInt("is_started") == 1 || Trip.isTripFinished(tripNo)){

                        Logger.debug("loadEdit: Recieved");
                        if (pkgItemsArray != null && pkgItemsArray.length() > 0) {
                            for (int i = 0; i < pkgItemsArray.length(); i++) {
                                SafeJSONObject jObj = pkgItemsArray.getJSONObject(i);
                                if (i == pos) {
                                    jObj.putBoolean("isSelected", true);
                                    jObj.putInt("type", 1);
                                } else {
                                    jObj.putBoolean("isSelected", false);
                                    jObj.putInt("type", 0);
                                }
                            }
                            mAdapter.setItemsData(pkgItemsArray);
                        }
                        }else{
                            alertDialogStartTask();
                        }
                    }
                });

                // Ends editing of this row; the typed value has already been written by the text
                // watcher, so only selection, keyboard and rebind remain.
                imgSaveLoad.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        pkgItem.putInt("type", 0);
                        pkgItem.putBoolean("isSelected", false);
                        UIUtils.hideKeyboardInView(getActivity(), etLoad);
                        mAdapter.setItemsData(pkgItemsArray);
                    }
                });

                imgSaveUnload.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        UIUtils.hideKeyboardInView(getActivity(), etUnload);
                        pkgItem.putInt("type", 0);
                        pkgItem.putBoolean("isSelected", false);
                        mAdapter.setItemsData(pkgItemsArray);
                    }
                });

                // Adds a watcher on each bind.
                etUnload.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // The row is looked up again by position rather than through the bound
                        // pkgItem. Writes happen only while the row is selected, so the setText
                        // calls made during binding of unselected rows change nothing. Cleared
                        // text is stored as "0".
                        SafeJSONObject jObj = getItem(pos);
                        if (jObj.getBoolean("isSelected")) {
                            String value = s.toString();
                            if (value != null && value.length() > 0) {
                                jObj.putString("deliveredQuantity", value);
                            } else {
                                jObj.putString("deliveredQuantity", "0");
                            }
                        }
                    }
                });

                etLoad.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Writes into receivedQuantity as a string, for example typing "12.5"
                        // stores "12.5" and clearing the field stores "0".
                        SafeJSONObject jObj = getItem(pos);
                        if (jObj.getBoolean("isSelected")) {
                            String value = s.toString();
                            if (value != null && value.length() > 0) {
                                jObj.putString("receivedQuantity", value);
                            } else {
                                jObj.putString("receivedQuantity", "0");
                            }
                        }
                    }
                });


            }

            // Giving each position its own view type means a holder is only rebound to the same
            // position, so the listeners and pos captured during binding stay tied to that row.
            @Override
            public int getItemViewType(int position) {
                return position;
            }
        };

        // The adapter is attached before its data is set; setItemsData then supplies
        // pkgItemsArray, which may be null if no package line was found.
        recyclerView.setAdapter(mAdapter);
        mAdapter.setItemsData(pkgItemsArray);
    }


    /**
     * Checks whether the given unit of measure already has a freight quantity for this task,
     * comparing case-insensitively.
     */
    private boolean isGoodContain(String uom) {
        SafeJSONArray taskDetailArray = TaskDetail.getTaskDetails(tripNo, taskID);

        if (taskDetailArray != null && taskDetailArray.length() > 0) {
            // Only the first task detail's shipment number is used for the lookup; a null or empty
            // detail list returns false.
            SafeJSONObject taskdetailObj = taskDetailArray.getJSONObject(0);
            if (taskdetailObj != null) {
                SafeJSONArray goodsArray = Goods.getFreightQuantities(tripNo, taskID, taskdetailObj.getString("shipmentNo"));
                if (goodsArray != null) {
                    for (int i = 0; i < goodsArray.length(); i++) {
                        SafeJSONObject obj = goodsArray.getJSONObject(i);
                        if (obj.getString("unitOfMeasure").equalsIgnoreCase(uom)) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Runs on the worker thread started by Done, so database writes happen off the UI thread and
     * every UI change is posted back with runOnUiThread.
     */
    private void saveReceipt(String recSerialNo, String comments) {

        // Read-only receipts skip straight to clearing the draft and choosing the next screen.
        if (isEditable) {
            SafeJSONObject pkgObjLine = PackageLine.getPackageLines(tripNo, taskID, entryNo);
            if (pkgObjLine != null) {
                String packageLineEntryNo = pkgObjLine.getString("entryNo");


                // The same serial number goes to both serial_no and receiptNo; the sign reason is
                // stored as its decimal string, for example 2 becomes "2".
                pkgObjLine.putString("serial_no", recSerialNo);
                pkgObjLine.putString("receiptNo", recSerialNo);
                pkgObjLine.putString("sign_reason", String.valueOf(signReason));
                pkgObjLine.putString("comment", comments);

                // File.length() is the file size in bytes and is 0 for a missing file, so the
                // signature name is written only when a non-empty image exists.
                if (photo != null && photo.length() > 0) {
                    pkgObjLine.putString("signature", photoName);
                    Logger.debug("absolutePath: " + photoName);
                    Logger.debug("absolutePath: " + photo.getAbsolutePath());
                }

                // A non-empty attachment path overwrites the stored one; otherwise the previous
                // attachment is kept.
                if (attachmentPath != null && !attachmentPath.isEmpty()) {
                    pkgObjLine.putString("attachments", attachmentPath);
                }

                long pkgObjLineResult = PackageLine.updatePackageLines(pkgObjLine);
                // Follow-up writes run only when the line update reports a positive result:
                // queueing the signature upload, setting is_receipt_filled to "1" and marking the
                // line dirty.
                if (pkgObjLineResult > 0) {

                    if (photo != null && photo.length() > 0) {
                        UploadSign.addOrUpdate(tripNo, taskID, packageLineEntryNo, photoName, attachmentPath);
                    }
                    pkgObjLineResult = PackageLine.updateField(tripNo, taskID, packageLineEntryNo, "is_receipt_filled", "1");

                    Logger.debug("packageLine field update: filling " + pkgObjLineResult);

                    PackageLine.updateDirtyField(tripNo, taskID, packageLineEntryNo, "1");
                }
                Logger.debug("packageLine update: " + pkgObjLineResult);
                Logger.debug("packageLine photo: " + photo);
                Logger.debug("packageLine pkgObj: " + pkgObjLine);
                // Each detail row is linked to the package line's entryNo before being written,
                // and a positive row result marks that unit's detail dirty.
                if (pkgItemsArray != null && pkgItemsArray.length() > 0) {
                    for (int i = 0; i < pkgItemsArray.length(); i++) {
                        SafeJSONObject pkgItem = pkgItemsArray.getJSONObject(i);
                        pkgItem.putString("packageLineEntryNo", packageLineEntryNo);
                        long rowId = PackageLineDetail.updatePackageDetail(pkgItem);

                        Logger.debug("packageDetail update: " + rowId + ", balance=" + pkgItem.toString());

                        if (rowId > 0) {
                            PackageLineDetail.updateDirtyData(tripNo, taskID, packageLineEntryNo, pkgItem.getString("unitOfMeasure"), "1");
                        }
                    }
                }
            }
            // Each goods entry either updates the quantity of an existing freight unit or is
            // added, and a positive result marks it dirty.
            if (goods != null && goods.length() > 0) {
                for (int i = 0; i < goods.length(); i++) {
                    SafeJSONObject goodsObj = goods.getJSONObject(i);
                    if (isGoodContain(goodsObj.getString("unitOfMeasure"))) {
                        long result = Goods.updateFreightQuantities(tripNo, taskID, goodsObj.getString("shipmentNo"), goodsObj.getString("unitOfMeasure"), goodsObj.getString("quantity"));
                        Logger.debug("initial unit = result " + result);
                        if (result > 0) {
                            Goods.updateDirtyData(tripNo, taskID, goodsObj.getString("shipmentNo"), goodsObj.getString("unitOfMeasure"), "1");
                        }

                    } else {
                        long result = Goods.addOrUpdate(goodsObj);
                        Logger.debug("Add unit = result " + result);
                        if (result > 0) {
                            Goods.updateDirtyData(tripNo, taskID, goodsObj.getString("shipmentNo"), goodsObj.getString("unitOfMeasure"), "1");
                        }
                    }


                }
            }

        }

        // Clears this receipt's draft; commit() writes synchronously, which is acceptable here on
        // the worker thread.
        SharedPreferences settings = MyApplication.getAppContext().getSharedPreferences(UIUtils.PREFS_NAME, 0);
        settings.edit().remove("unsave_driver_inputs_" + entryNo).commit();
        // When every receipt is generated the task status is set to "25"; otherwise only a debug
        // line is logged.
        if (isAllReceiptGenerated()) {
            Logger.debug("updateTaskStatus: 25 " + Task.updateTaskStatus(driverID, tripNo, taskID, "25"));

        } else {

            Logger.debug("updateTaskStatus: else");
        }

        // On the last receipt, a lowest task status of "25" or "30" in the trip shows the
        // stop-task alert; any other status, including null, pops back to the stop fragment.
        if (isLastReceiptIndex()) {
            String lowestTask = Task.getLowestTaskOfTrip(tripNo);
            if (lowestTask != null && (lowestTask.equals("25") || lowestTask.equals("30"))) {

                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (pdialog != null && pdialog.isShowing()) {
                                pdialog.dismiss();
                            }
                            stopTaskAlert();
                        }
                    });
                }

            } else {

                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (pdialog != null && pdialog.isShowing()) {
                                pdialog.dismiss();
                            }
                            String fName = getStopFragmentNameToBack();
                            // POP_BACK_STACK_INCLUSIVE removes the named entry too, along with
                            // everything above it.
                            getFragmentManager().popBackStackImmediate(fName, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        }
                    });
                }
            }

        } else {
            // Not the last receipt: a new instance of this fragment is opened for the next package
            // line.
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (pdialog != null && pdialog.isShowing()) {
                            pdialog.dismiss();
                        }
                        // The same argument bundle is passed on, with receipt_index raised by one
                        // and entryNo taken from packageArray at the current receiptIndex.
                        Bundle bundle = LoadingReceiptFragment.this.getArguments();
                        bundle.putInt("receipt_index", receiptIndex + 1);
                        SafeJSONObject pkgObjLine = packageArray.getJSONObject(receiptIndex);

                        bundle.putString("entryNo", pkgObjLine.getString("entryNo"));
                        LoadingReceiptFragment innerFragment = new LoadingReceiptFragment();
                        innerFragment.setArguments(bundle);
                        MainActivity.getMainActivity(getActivity()).changeFragment(innerFragment, false, true, "loadingReceipt");
                    }
                });
            }

        }
    }


    /**
     * Builds and shows the signature dialog: a pad, a full-screen switch, reason radio buttons,
     * Cancel and Done.
     */
    public void alertSignature() {
        Permissions.isMediaPermissionGranted(getActivity());
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        LayoutInflater layoutInflater = getActivity().getLayoutInflater();
        View alertDialogAndroidView = layoutInflater.inflate(R.layout.layout_signature_pop_up, null);
        alertDialogBuilder.setView(alertDialogAndroidView);

        ImageView imgCancel = alertDialogAndroidView.findViewById(R.id.imgCancel);

        final TextView txtSignatureHint = alertDialogAndroidView.findViewById(R.id.txtSignatureHint);

        RelativeLayout layoutDone = alertDialogAndroidView.findViewById(R.id.layoutDone);
        final RadioButton rdNa = alertDialogAndroidView.findViewById(R.id.rdNa);
        final RadioButton rdNotPresent = alertDialogAndroidView.findViewById(R.id.rdNotPresent);
        final RadioGroup radioGroup = alertDialogAndroidView.findViewById(R.id.radioGroup);
        final RadioButton rdDelivered = alertDialogAndroidView.findViewById(R.id.rdDelivered);
        final SwitchCompat turnFullScreen = alertDialogAndroidView.findViewById(R.id.sw_full_screen);
        final SignaturePad mSignaturePad = alertDialogAndroidView.findViewById(R.id.signature_pad);


        // The switch toggles the pad height between 75% of the screen height (1920 px gives 1440
        // px) and 200 dp converted with the screen density (density 2.0 gives 400 px).
        turnFullScreen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) mSignaturePad.getLayoutParams();
                    //changing width and height
                    param.height = (int) (displayMetrics.heightPixels - displayMetrics.heightPixels * 0.25f);
                    mSignaturePad.setLayoutParams(param);
                    mSignaturePad.requestLayout();
                } else {
                    //changing width and height
                    RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) mSignaturePad.getLayoutParams();
                    param.height = (int) (200 * density);
                    mSignaturePad.setLayoutParams(param);
                    mSignaturePad.requestLayout();

                }
            }
        });

        // The stored reason preselects a radio button: 1 is not applicable, 2 is not present, and
        // any other value, including 0 and 3, is delivered.
        if (signReason == 1) {
            rdNa.setChecked(true);
        } else if (signReason == 2) {
            rdNotPresent.setChecked(true);
        } else {
            rdDelivered.setChecked(true);
        }


        // The change listener is attached 500 ms after the dialog is built, so only selections
        // made after that update signReason.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // Picking delivered sets 3, so a reason of 0 changes only when the driver
                        // touches the radio group.
                        if (checkedId == rdNa.getId()) {
                            signReason = 1;
                        } else if (checkedId == rdNotPresent.getId()) {
                            signReason = 2;
                        } else {
                            signReason = 3;
                        }
                    }
                });
            }
        }, 500);

        imgCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        // An empty pad closes the dialog without changing the signature; otherwise the bitmap is
        // saved and shown if the saved file is non-empty.
        layoutDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mSignaturePad.setEnabled(true);
                if (!mSignaturePad.isEmpty()) {
                    Display display = getActivity().getWindowManager().getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);
                    int height = size.y;
                    // The bitmap is requested at the display's full height in pixels, taken from
                    // getSize.
                    Bitmap signatureBitmap = mSignaturePad.getSignatureBitmap("", height);

                    // A failed save shows a short toast and leaves the previous signature on
                    // screen.
                    if (addJpgSignatureToGallery(signatureBitmap)) {
                        if (photo != null && photo.length() > 0) {
                            imgSign.setImageURI(Uri.parse(photo.toString()));
                            imgSign.setScaleType(ImageView.ScaleType.FIT_XY);
                            txtSign.setVisibility(View.INVISIBLE);

                        }
                    } else {
                        Toast.makeText(getActivity(), "Unable to store the signature", Toast.LENGTH_SHORT).show();
                    }

                }
                alertDialog.dismiss();
            }
        });

        // Only the start of a stroke is handled, by hiding the hint; the signed and clear
        // callbacks do nothing.
        mSignaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {
            @Override
            public void onStartSigning() {
                txtSignatureHint.setVisibility(View.INVISIBLE);

            }

            @Override
            public void onSigned() {

            }

            @Override
            public void onClear() {

            }
        });


        // The dialog is created and stored before show(), so the Cancel and Done handlers find it
        // in the field; a transparent window background lets the custom layout's own shape show.
        alertDialog = alertDialogBuilder.create();
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.show();
    }



}
