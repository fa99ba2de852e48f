/*
 * Shows one unloading receipt (a package line of a task stop) and lets the driver edit its serial
 * number, comment, load reason, signature and per-unit loaded and unloaded quantities. setValues
 * fills the header, images, reason choice and quantity rows from the local tables. It then lays
 * any unsaved draft for the same entry, kept in shared preferences, over those values, and builds
 * the adapter. setActions wires the clicks and, 500 ms later, checks the radio that matches
 * loadReasonPosition. The done button checks the reason and signature, copies the inputs into a
 * freshly read package line, and runs saveReceipt on a worker thread. saveReceipt writes the
 * package line, its detail rows and the goods, marks them dirty, clears the draft, and then opens
 * the next receipt or leaves the screen.
 */
package com.alex.app.fragments;

import com.alex.app.models.URLs;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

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
 * Builds on ReceiptFragment, whose fields it uses directly: tripNo, taskID, entryNo, taskJson,
 * photo, photoName, attachmentPath, signReason, external, pkgItemsArray, packageArray,
 * receiptIndex, goods and recyclerView.
 */
public class UnloadingReceiptFragment extends ReceiptFragment {

    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    @BindView(R.id.txtTitle)
    TextView txtTitle;
    @BindView(R.id.radioGroup)
    RadioGroup radioGroup;
    @BindView(R.id.txtSerialNo)
    TextView txtSerialNo;
    @BindView(R.id.etSerialNo)
    EditText etSerialNo;
    @BindView(R.id.editSerialNo)
    ImageView imgEditSerialNo;
    @BindView(R.id.saveSerialNo)
    ImageView imgSaveSerialNo;
    @BindView(R.id.etUnderAgreement)
    EditText etUnderAgreement;
    @BindView(R.id.btnBalance)
    Button btnBalance;
    @BindView(R.id.imgSign)
    ImageView imgSign;
    @BindView(R.id.txtSign)
    TextView txtSign;
    /**
     * Set to true at the end of setValues and cleared by the adapter once the last row has been
     * bound; while it is true, a read-only receipt hides the per-row edit icons.
     */
    private boolean isFirstTime = false;
    /**
     * Read once from isEditable() in setValues; it decides which controls are shown and whether
     * saveReceipt writes anything to the database.
     */
    private boolean isEditable = true;
    /**
     * Free text that goes with load reason positions 3 to 5, read from "load_reason" or from the
     * restored draft's "reason".
     */
    private String loadReason = "";
    /**
     * Load reason slot from 1 to 5, mapped to rdNA, rdNoCont, rdAgreed, rdNoRoom and rdOther; it
     * defaults to 1, and any value outside 1 to 4 ends up checking rdOther.
     */
    private int loadReasonPosition = 1;
    /**
     * Shared by alertSignature and alertContainer; each one reassigns it, so the dismiss calls in
     * their listeners close whichever dialog was created last.
     */
    AlertDialog alertDialog;
    /**
     * Adapter for the quantity rows; its row listeners call setItemsData on it to rebind after the
     * selection changes.
     */
    RecyclerViewAdapter mAdapter;

    @Override
    protected int getLayoutRes() {
        return R.layout.unloading_receipts;
    }

    @Override
    protected void setViews(View v) {
        // Only delegates; this class binds no views of its own beyond the ButterKnife fields.
        super.setViews(v);
    }

    //code for show data on views
    @Override
    protected void setValues(View v) {
        super.setValues(v);
        // With no arguments, the database fill is skipped and only the draft restore and the
        // adapter setup below run.
        if (getArguments() != null) {
            isEditable = isEditable();
            Logger.debug("isEditable: " + isEditable);
            // Looks up the package line by trip, task and entry number; a null result skips the
            // receipt fields and leaves pkgItemsArray as the base set it.
            SafeJSONObject pkgObj = PackageLine.getPackageLines(tripNo, taskID, entryNo);
            if (taskJson != null) {
                // The header shows the address code and name, and the address field joins both
                // address lines with a space.
                SafeJSONObject address = Address.getAddress(taskJson.getString("address"));
                if (address != null) {
                    txtTitle.setText(address.getString("addressCode") + " " + address.getString("name"));
                    getTextView(R.id.txtAddress).setText(address.getString("addressLine") + " " + address.getString("addressLine2"));
                }
                // An actionCode of MANUAL, in any letter case, shows the plain truck and hides the
                // arrow; every other code shows the red truck and the arrow.
                if (taskJson.getString("actionCode").equalsIgnoreCase("MANUAL")) {
                    getImageView(R.id.imgCar).setImageResource(R.drawable.truck);
                    getImageView(R.id.imgArrow).setVisibility(View.INVISIBLE);
                } else {
                    getImageView(R.id.imgCar).setImageResource(R.drawable.truck_red);
                    getImageView(R.id.imgArrow).setVisibility(View.VISIBLE);
                }
            }
            if (pkgObj != null) {
                Logger.debug("receiptNO: " + pkgObj.getString("receiptNo"));
                Logger.debug("pkgObj: " + pkgObj);

                // The settlement address's code is what appears as the posting address.
                SafeJSONObject address = Address.getAddress(pkgObj.getString("settlementAddress"));
                if (address != null) {
                    getTextView(R.id.txtPostingAddress).setText(address.getString("addressCode"));
                }
                // When external is 1, the external button is shown and the done handler later
                // skips the load reason check.
                external = pkgObj.getInt("external");
                Logger.debug("external: " + external);
                if (external == 1) {
                    getButton(R.id.btnExternal).setVisibility(View.VISIBLE);
                }
                getEditText(R.id.etComments).setText(pkgObj.getString("comment"));
                getTextView(R.id.txtSerialNo).setText(pkgObj.getString("receiptNo"));
                // sign_reason and load_reason_position are stored as strings; an empty or null
                // value keeps the current int, and a non-numeric one makes Integer.parseInt throw
                // NumberFormatException.
                String signReasonValue = pkgObj.getString("sign_reason");

                loadReason = pkgObj.getString("load_reason");
                String loadReasonPositionValue = pkgObj.getString("load_reason_position");
                if (loadReasonPositionValue != null && loadReasonPositionValue.length() > 0) {
                    loadReasonPosition = Integer.parseInt(loadReasonPositionValue);
                }

                if (signReasonValue != null && signReasonValue.length() > 0) {
                    signReason = Integer.parseInt(signReasonValue);
                }

                // A signature is stored as a file name under Pictures/SignaturePad in public
                // storage. The local file is shown if it exists, otherwise the image is loaded
                // from the server.
                String signature = pkgObj.getString("signature");
                String attachments = pkgObj.getString("attachments");
                if (signature != null && signature.length() > 0) {
                    photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/SignaturePad/" + signature);
                    Logger.debug("photoSign: " + photo);
                    Logger.debug("photoSign: " + signature);
                    imgSign.setScaleType(ImageView.ScaleType.FIT_XY);
                    txtSign.setVisibility(View.INVISIBLE);
                    if (photo != null && photo.exists()) {
                        imgSign.setImageURI(Uri.parse(photo.getAbsolutePath()));
                    } else {
                        // The image link comes from the switched base URL with "api/mobile/"
                        // replaced by "storage/app/package/". For example, a base ending in
                        // api/mobile/ plus "x.jpg" gives the same base ending in
                        // storage/app/package/x.jpg.
                        String link = UIUtils.getSharedPreferencesString(MyApplication.getAppContext(), "switched_url_key", URLs.URL_BASE);
                        String replaceLink = link.replace("api/mobile/", "storage/app/package/");
                        // A value that already contains "http" is taken as a full link and loaded
                        // unchanged.
                        if (signature.contains("http")) {
                            Logger.debug("signature-url: " + signature);
                        } else {
                            signature = replaceLink + signature;
                        }
                        Glide.with(getActivity()).load(signature).into(imgSign);
                    }
                }

                // The attachment is treated as a local file path first; if no such file exists, it
                // falls back to the same server link rule used for the signature.
                if (attachments != null && !attachments.isEmpty()) {
                    File file = new File(attachments);
                    if (file.exists()) {
                        getImageView(R.id.imgCamera).setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
                    } else {
                        String link = UIUtils.getSharedPreferencesString(MyApplication.getAppContext(), "switched_url_key", URLs.URL_BASE);
                        String replaceLink = link.replace("api/mobile/", "storage/app/package/");
                        if (attachments.contains("http")) {
                            Logger.debug("attachments-url: " + attachments);
                        } else {
                            attachments = replaceLink + attachments;
                        }
                        Glide.with(getActivity()).load(attachments).into(getImageView(R.id.imgCamera));
                    }
                }
                // Detail rows are fetched by the package line's own entryNo. This array is edited
                // in place by the adapter and the draft restore, and it is what saveReceipt writes
                // back.
                pkgItemsArray = PackageLineDetail.getPackageDetail(pkgObj.getString("entryNo"));
                Logger.debug("newStopArray: " + pkgItemsArray);
            }


            //if receipt is not editable, hide camera, use balance and save button and disable inputs
            if (isEditable) {
                // For an editable receipt, the camera, use-balance and done buttons and the serial
                // edit icon are shown, and the comment field is enabled.
                getImageView(R.id.btnCamera).setVisibility(View.VISIBLE);
                getButton(R.id.btnUseBalance).setVisibility(View.VISIBLE);
                getButton(R.id.btnDone).setVisibility(View.VISIBLE);
                imgEditSerialNo.setVisibility(View.VISIBLE);
                getEditText(R.id.etComments).setEnabled(true);
            } else {
                // For a read-only receipt, these controls are hidden and the comment is disabled.
                getImageView(R.id.btnCamera).setVisibility(View.INVISIBLE);
                getButton(R.id.btnUseBalance).setVisibility(View.GONE);
                imgEditSerialNo.setVisibility(View.INVISIBLE);
                getEditText(R.id.etComments).setEnabled(false);
                // Only on the last receipt is the done button hidden; on earlier ones its
                // visibility is left unchanged, and pressing it moves on without saving because
                // isEditable is false.
                if (isLastReceiptIndex()) {
                    getButton(R.id.btnDone).setVisibility(View.INVISIBLE);
                }
            }

            //enable and disable radiogroup
            for (int i = 0; i < radioGroup.getChildCount(); i++) {
                // Each reason radio button is enabled or disabled to match isEditable.
                radioGroup.getChildAt(i).setEnabled(isEditable);
            }
        }
        // Set before the adapter is built so the first binding pass can hide the edit icons on
        // read-only receipts.
        isFirstTime = true;

        //restore driver inputs that were left without saving
        String inputStr = UIUtils.getSharedPreferencesString(getActivity(), "unsave_driver_inputs_" + entryNo, null);
        // Draft JSON holds details, serial_no, comment, btnID and reason. Each draft detail copies
        // its two quantities into the first item with the same unitOfMeasure, and draft units with
        // no matching item are dropped.
        if (inputStr != null) {
            SafeJSONObject dataObj = new SafeJSONObject(inputStr);
            SafeJSONArray detailsArray = dataObj.getJSONArray("details");
            if (detailsArray != null) {
                for (int i = 0; i < detailsArray.length(); i++) {
                    SafeJSONObject detailObj = detailsArray.getJSONObject(i);
                    String unit = detailObj.getString("unitOfMeasure");
                    for (int j = 0; j < pkgItemsArray.length(); j++) {
                        SafeJSONObject jsonObject = pkgItemsArray.getJSONObject(j);
                        String itemUnit = jsonObject.getString("unitOfMeasure");
                        if (itemUnit.equals(unit)) {
                            jsonObject.putString("receivedQuantity", detailObj.getString("receivedQuantity"));
                            jsonObject.putString("deliveredQuantity", detailObj.getString("deliveredQuantity"));
                            break;
                        }
                    }
                }
            }
            // Draft serial number and comment replace the values just loaded from the package
            // line.
            txtSerialNo.setText(dataObj.getString("serial_no"));
            getEditText(R.id.etComments).setText(dataObj.getString("comment"));
            // btnID is a radio view id saved in the draft. It is turned back into a position, and
            // only positions 3 to 5 also take the draft's reason text; an id matching none of the
            // five leaves the position as loaded.
            int id = dataObj.getInt("btnID");

            if (id == R.id.rdNA) {
                loadReasonPosition = 1;
            } else if (id == R.id.rdNoCont) {
                loadReasonPosition = 2;
            } else if (id == R.id.rdAgreed) {
                loadReason = dataObj.getString("reason");
                loadReasonPosition = 3;
            } else if (id == R.id.rdNoRoom) {
                loadReason = dataObj.getString("reason");
                loadReasonPosition = 4;
            } else if (id == R.id.rdOther) {
                loadReason = dataObj.getString("reason");
                loadReasonPosition = 5;
            }
        }
        // Built last so the adapter receives pkgItemsArray after the draft overlay.
        setReceiptAdapter();
    }

    @Override
    protected void setActions(View v) {
        // The base actions are wired first, then the receipt-specific clicks, which all go to
        // onClick below.
        super.setActions(v);
        getButton(R.id.btnDone).setOnClickListener(this);
        imgSign.setOnClickListener(this);
        imgSaveSerialNo.setOnClickListener(this);
        imgSaveSerialNo.setOnClickListener(this);
        imgEditSerialNo.setOnClickListener(this);
        // Every change clears the errors on all reason inputs and shows only the text field that
        // belongs to the new choice; rdNA and rdNoCont show none of them.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                getRadioButton(R.id.rdNA).setError(null);
                getRadioButton(R.id.rdNoCont).setError(null);
                getEditText(R.id.etNoRoom).setError(null);
                getEditText(R.id.etUnderAgreement).setError(null);
                getEditText(R.id.etOther).setError(null);
                switch (checkedId) {
                    case R.id.rdAgreed:
                        getEditText(R.id.etUnderAgreement).setVisibility(View.VISIBLE);
                        getEditText(R.id.etNoRoom).setVisibility(View.GONE);
                        getEditText(R.id.etOther).setVisibility(View.GONE);
                        break;
                    case R.id.rdNoRoom:
                        getEditText(R.id.etNoRoom).setVisibility(View.VISIBLE);
                        getEditText(R.id.etUnderAgreement).setVisibility(View.GONE);
                        getEditText(R.id.etOther).setVisibility(View.GONE);
                        break;
                    case R.id.rdOther:
                        getEditText(R.id.etOther).setVisibility(View.VISIBLE);
                        getEditText(R.id.etUnderAgreement).setVisibility(View.GONE);
                        getEditText(R.id.etNoRoom).setVisibility(View.GONE);
                        break;
                    default:
                        getEditText(R.id.etOther).setVisibility(View.GONE);
                        getEditText(R.id.etUnderAgreement).setVisibility(View.GONE);
                        getEditText(R.id.etNoRoom).setVisibility(View.GONE);
                        break;
                }
            }
        });

        // Runs once, 500 ms after setActions, on a Handler bound to the current thread's looper.
        // Checking a radio fires the listener above, so the matching text field is already visible
        // when loadReason is put into it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (loadReasonPosition == 1) {
                    getRadioButton(R.id.rdNA).setChecked(true);
                } else if (loadReasonPosition == 2) {
                    getRadioButton(R.id.rdNoCont).setChecked(true);
                } else if (loadReasonPosition == 3) {
                    getRadioButton(R.id.rdAgreed).setChecked(true);
                    getEditText(R.id.etUnderAgreement).setText(loadReason);
                } else if (loadReasonPosition == 4) {
                    getRadioButton(R.id.rdNoRoom).setChecked(true);
                    getEditText(R.id.etNoRoom).setText(loadReason);
                } else {
                    getRadioButton(R.id.rdOther).setChecked(true);
                    getEditText(R.id.etOther).setText(loadReason);
                }
            }
        }, 500);

    }

    @Override
    public void onClick(View view) {
        // The base click handling runs first for any ids it owns; the switch here handles only the
        // receipt ids.
        super.onClick(view);
        switch (view.getId()) {
            case R.id.imgSign:
                // If the trip is neither started nor finished, the start-task prompt appears
                // instead. Otherwise the signature dialog opens only when the receipt is editable.
                SafeJSONObject tripToSign = Trip.getTripByNo(tripNo);
                if (tripToSign.getInt("is_started") != 1 && !Trip.isTripFinished(tripNo)) {
                    alertDialogStartTask();
                } else if (isEditable) {
                    alertSignature();
                }
                break;

            case R.id.editSerialNo:
                // Editing the serial number also needs a started or finished trip. It swaps the
                // text view for the edit field and asks the keyboard to show for it.
                SafeJSONObject tripJson = Trip.getTripByNo(tripNo);
                if (tripJson.getInt("is_started") != 1 && !Trip.isTripFinished(tripNo)) {
                    alertDialogStartTask();
                } else {
                    imgSaveSerialNo.setVisibility(View.VISIBLE);
                    imgEditSerialNo.setVisibility(View.INVISIBLE);
                    txtSerialNo.setVisibility(View.INVISIBLE);
                    etSerialNo.setVisibility(View.VISIBLE);
                    etSerialNo.requestFocus();
                    ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(etSerialNo, InputMethodManager.SHOW_IMPLICIT);

                }
                break;

            case R.id.saveSerialNo:
                // An empty edit field leaves the shown serial number unchanged. Otherwise the text
                // is copied and the field cleared, which is why the done handler falls back to
                // txtSerialNo.
                if (etSerialNo.getText().length() > 0) {
                    txtSerialNo.setText(etSerialNo.getText());
                    etSerialNo.setText(null);
                }
                imgSaveSerialNo.setVisibility(View.INVISIBLE);
                imgEditSerialNo.setVisibility(View.VISIBLE);
                txtSerialNo.setVisibility(View.VISIBLE);
                etSerialNo.setVisibility(View.GONE);
                // Hides the keyboard that the edit branch opened, using the edit field's window
                // token.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(etSerialNo.getWindowToken(), 0);
                break;


            case R.id.btnDone:
                SafeJSONObject tripObj = Trip.getTripByNo(tripNo);
                // With no trip record, pressing done does nothing at all: no validation, no save,
                // no progress dialog.
                if (tripObj == null) {
                    return;
                } else if (tripObj.getInt("is_started") != 1 && !Trip.isTripFinished(tripNo)) {
                    alertDialogStartTask();
                    return;
                }
                // Reads a fresh copy of the package line, so the values written below go into a
                // new object rather than the one from setValues.
                SafeJSONObject pkgObj = PackageLine.getPackageLines(tripNo, taskID, entryNo);
                if (isEditable) {
                    // External receipts skip the load reason rules completely.
                    if (external != 1) {
                        // Only items with reasonMandatory 1 count. One with exactly one of its
                        // quantities non-zero sets the flag, and one with both non-zero clears it
                        // and stops the scan. For example, A (delivered 5, received 0) then B
                        // (delivered 2, received 3) ends false, and A alone ends true. Items with
                        // both quantities at zero change nothing.
                        boolean isAnyReasonMandatory = false;
                        if (pkgItemsArray != null && pkgItemsArray.length() > 0) {
                            for (int i = 0; i < pkgItemsArray.length(); i++) {
                                SafeJSONObject jsonObject = pkgItemsArray.getJSONObject(i);
                                if (jsonObject.getInt("reasonMandatory") == 1) {
                                    int deliveredQty = jsonObject.getInt("deliveredQuantity");
                                    int receivedQty = jsonObject.getInt("receivedQuantity");
                                    if (deliveredQty != 0 && receivedQty != 0) {
                                        isAnyReasonMandatory = false;
                                        break;
                                    }
                                    if ((deliveredQty != 0 && receivedQty == 0) || (deliveredQty == 0 && receivedQty != 0)) {
                                        isAnyReasonMandatory = true;
                                    }
                                }
                            }
                        }
                        // A reason is required. The scroll is posted so it runs after the current
                        // layout and moves the view to the bottom of the item list. Each
                        // text-backed reason must not be empty, rdNoCont passes as it is, and rdNA
                        // or no choice opens the container dialog and stops.
                        if (isAnyReasonMandatory) {
                            final NestedScrollView nestedScrollView = this.view.findViewById(R.id.scrollView);
                            nestedScrollView.post(new Runnable() {
                                public void run() {
                                    Logger.debug("bottom: " + recyclerView.getBottom());
                                    nestedScrollView.scrollTo(0, recyclerView.getBottom());
                                }
                            });

                            if (getRadioButton(R.id.rdAgreed).isChecked()) {
                                if (getEditText(R.id.etUnderAgreement).getText().toString().length() <= 0) {
                                    getEditText(R.id.etUnderAgreement).setError(getString(R.string.under_the_agreement_empty));
                                    return;
                                }
                            } else if (getRadioButton(R.id.rdNoRoom).isChecked()) {
                                if (getEditText(R.id.etNoRoom).getText().toString().length() <= 0) {
                                    getEditText(R.id.etNoRoom).setError(getString(R.string.no_room_due_empty));
                                    return;
                                }
                            } else if (getRadioButton(R.id.rdOther).isChecked()) {
                                if (getEditText(R.id.etOther).getText().toString().length() <= 0) {
                                    getEditText(R.id.etOther).setError(getString(R.string.other_empty));
                                    return;
                                }
                            } else if (!getRadioButton(R.id.rdNoCont).isChecked()) {
                                alertContainer();
                                return;
                            }
                        }
                    }
                    // A signature is demanded only when signReason is 1 and there is no signature
                    // file with content. File.length() is 0 both for an empty file and for one
                    // that does not exist.
                    if (photo == null || photo.length() <= 0) {
                        if (signReason == 1) {
                            UIUtils.showErrorMessage(getActivity(), getString(R.string.sign_alert));
                            alertSignature();
                            return;
                        }
                    }

                    // the saved serial number is moved from the edit field to the text view
                    String serialNo = etSerialNo.getText().length() > 0 ? etSerialNo.getText().toString() : txtSerialNo.getText().toString();
                    // getCheckedRadioButtonId returns -1 when nothing is checked, which falls to
                    // the final branch: position "5" with the etOther text.
                    String reasonPosition;
                    String reason = "";
                    if (pkgObj != null) {
                        // One serial value is written under both serial_no and receiptNo.
                        pkgObj.putString("serial_no", serialNo);
                        pkgObj.putString("receiptNo", serialNo);
                        pkgObj.putString("sign_reason", String.valueOf(signReason));
                        if (radioGroup.getCheckedRadioButtonId() == R.id.rdNA) {
                            reasonPosition = "1";
                        } else if (radioGroup.getCheckedRadioButtonId() == R.id.rdNoCont) {
                            reasonPosition = "2";
                        } else if (radioGroup.getCheckedRadioButtonId() == R.id.rdAgreed) {
                            reasonPosition = "3";
                            reason = getEditText(R.id.etUnderAgreement).getText().toString();
                        } else if (radioGroup.getCheckedRadioButtonId() == R.id.rdNoRoom) {
                            reasonPosition = "4";
                            reason = getEditText(R.id.etNoRoom).getText().toString();
                        } else {
                            reasonPosition = "5";
                            reason = getEditText(R.id.etOther).getText().toString();
                        }
                        pkgObj.putString("load_reason_position", reasonPosition);
                        pkgObj.putString("load_reason", reason);
                        pkgObj.putString("comment", getEditText(R.id.etComments).getText().toString());

                        // The signature name is recorded only when the signature file has bytes;
                        // otherwise the stored name from the database stays.
                        if (photo != null && photo.length() > 0) {
                            pkgObj.putString("signature", photoName);
                            Logger.debug("absolutePath: " + photoName);
                            Logger.debug("absolutePath: " + photo.getAbsolutePath());
                        }

                        // An empty or null attachmentPath keeps the stored attachment.
                        if (attachmentPath != null && !attachmentPath.isEmpty()) {
                            pkgObj.putString("attachments", attachmentPath);
                        }

                    }
                }
                // Non-cancelable progress dialog shown on the UI thread; it is dismissed by
                // whichever runnable posted from the worker finishes the flow.
                pdialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.string_progress_msg), false, false);

                // Copied into a final local so the anonymous Runnable can capture it; on a
                // read-only receipt it is the unmodified database copy.
                final SafeJSONObject finalPkgObj = pkgObj;
                // Database writes run on a plain thread so the UI thread stays free; saveReceipt
                // posts every view change back with runOnUiThread.
                new Thread(new Runnable() {
                    public void run() {

                        saveReceipt(finalPkgObj);

                        // getActivity() can be null once the fragment has been detached while the
                        // worker ran, so the dismissal is skipped then.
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
                break;
        }
    }


    /**
     * Called on the worker thread started by the done button. Writes happen only when isEditable
     * is true, but clearing the draft, updating the task status and navigating always run.
     */
    private void saveReceipt(SafeJSONObject pkgObj) {
        if (isEditable) {
            if (pkgObj != null) {
                // This local entryNo lives only inside the if block. The draft key removed further
                // down uses the fragment's entryNo field.
                String entryNo = pkgObj.getString("entryNo");
                long result = PackageLine.updatePackageLines(pkgObj);
                Logger.debug("packageLine update: " + result);
                // A result above 0 means the package line row was updated. Only then is the
                // signature queued for upload (and only if the file has bytes), and the line
                // marked receipt-filled and dirty.
                if (result > 0) {
                    if (photo != null && photo.length() > 0) {
                        UploadSign.addOrUpdate(tripNo, taskID, entryNo, photoName, attachmentPath);
                    }
                    long filledResult = PackageLine.updateField(tripNo, taskID, entryNo, "is_receipt_filled", "1");
                    Logger.debug("packageLine field update: " + filledResult);
                    PackageLine.updateDirtyField(tripNo, taskID, entryNo, "1");
                }


                // Each detail row is stamped with its package line's entryNo and updated. Its
                // dirty flag is set per unit only when the update returns a positive row id,
                // whatever happened to the package line update above.
                if (pkgItemsArray != null && pkgItemsArray.length() > 0) {
                    for (int i = 0; i < pkgItemsArray.length(); i++) {
                        SafeJSONObject jsonObject = pkgItemsArray.getJSONObject(i);
                        jsonObject.putString("packageLineEntryNo", entryNo);
                        long rowId = PackageLineDetail.updatePackageDetail(jsonObject);
                        Logger.debug("packageDetail update: " + rowId);
                        if (rowId > 0) {
                            PackageLineDetail.updateDirtyData(tripNo, taskID, entryNo, jsonObject.getString("unitOfMeasure"), "1");
                        }
                    }
                }
            }
            // Each goods entry whose unit already appears in the task's freight quantities gets
            // its quantity updated; any other entry is added or updated as a new row. Either way
            // the entry is marked dirty only on a positive result.
            if (goods != null && goods.length() > 0) {
                for (int i = 0; i < goods.length(); i++) {
                    SafeJSONObject jsonObject = goods.getJSONObject(i);
                    Logger.debug("result good: " + jsonObject);
                    if (isGoodContain(jsonObject.getString("unitOfMeasure"))) {
                        long result = Goods.updateFreightQuantities(tripNo, taskID, jsonObject.getString("shipmentNo"), jsonObject.getString("unitOfMeasure"), jsonObject.getString("quantity"));
                        Logger.debug("initial unit = result " + result);
                        if (result > 0) {
                            Goods.updateDirtyData(tripNo, taskID, jsonObject.getString("shipmentNo"), jsonObject.getString("unitOfMeasure"), "1");
                        }
                    } else {
                        long result = Goods.addOrUpdate(jsonObject);
                        Logger.debug("Add unit = result " + result);
                        if (result > 0) {
                            Goods.updateDirtyData(tripNo, taskID, jsonObject.getString("shipmentNo"), jsonObject.getString("unitOfMeasure"), "1");
                        }
                    }
                }
            }

        }

        // The draft for this entry is removed with commit(), which writes synchronously; that is
        // acceptable here because this runs off the UI thread.
        MyApplication.getAppContext().getSharedPreferences(UIUtils.PREFS_NAME, 0).edit().remove("unsave_driver_inputs_" + entryNo).commit();
        // When every receipt of the task is generated, the task status is set to "25" for this
        // driver, trip and task.
        if (isAllReceiptGenerated()) {
            Logger.debug("updateTaskStatus: " + Task.updateTaskStatus(driverID, tripNo, taskID, "25"));
        }

        Logger.debug("next: " + receiptIndex);
        // After the last receipt, a lowest trip task status of "25" or "30" shows the stop-task
        // alert. Any other status pops back to the stop screen. The inclusive
        // pop removes the named entry as well.
        if (isLastReceiptIndex()) {
            String status = Task.getLowestTaskOfTrip(tripNo);
            if (status != null && (status.equals("25") || status.equals("30"))) {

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
                            // Pops back to the entry named by getStopFragmentNameToBack, removing
                            // that entry too; any fragments above it are removed as well.
                            getFragmentManager().popBackStackImmediate(getStopFragmentNameToBack(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        }
                    });
                }
            }
        } else {
            // Not the last receipt. The fragment's own arguments Bundle is changed and handed to a
            // new instance, so trip and task values carry over. With receiptIndex 1, the next
            // fragment gets receipt_index 2 and the entryNo at packageArray position 1.
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (pdialog != null && pdialog.isShowing()) {
                            pdialog.dismiss();
                        }
                        Bundle bundle = getArguments();
                        bundle.putInt("receipt_index", receiptIndex + 1);
                        bundle.putString("entryNo", packageArray.getJSONObject(receiptIndex).getString("entryNo"));

                        UnloadingReceiptFragment fragment = new UnloadingReceiptFragment();
                        fragment.setArguments(bundle);
                        MainActivity.getMainActivity(getActivity()).changeFragment(fragment, false, true, "unLoadingReceipt");
                    }
                });
            }

        }
    }


    /**
     * Only the first task detail's shipmentNo is used. Returns true when any freight quantity of
     * that shipment has the same unit, ignoring letter case, and false when there are no details,
     * no freight rows or no match.
     */
    private boolean isGoodContain(String unit) {

        SafeJSONArray taskDetailArray = TaskDetail.getTaskDetails(tripNo, taskID);
        if (taskDetailArray != null && taskDetailArray.length() > 0) {
            SafeJSONObject taskDetailObj = taskDetailArray.getJSONObject(0);
            if (taskDetailObj != null) {
                SafeJSONArray freightArray = Goods.getFreightQuantities(tripNo, taskID, taskDetailObj.getString("shipmentNo"));
                if (freightArray != null) {
                    for (int j = 0; j < freightArray.length(); j++) {
                        SafeJSONObject freightObj = freightArray.getJSONObject(j);
                        if (freightObj.getString("unitOfMeasure").equalsIgnoreCase(unit)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    //code for load items data in recycler view
    public void setReceiptAdapter() {

        // Anonymous adapter that binds one package detail per row and keeps the row's edit state
        // in the item JSON itself.
        mAdapter = new RecyclerViewAdapter(getActivity(), this, R.layout.item_loaded_unlaoded_adapter) {
            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
                AdapterViewHolder viewHolder = (AdapterViewHolder) holder;
                final SafeJSONObject pkgItem = getItem(position);

                final LinearLayout layoutMain = viewHolder.getLinearLayout(R.id.layoutMain);
                // Rows alternate colours: even positions are light grey, odd positions white.
                if (position % 2 == 0) {
                    layoutMain.setBackgroundColor(UnloadingReceiptFragment.this.getResources().getColor(R.color.CEBEBEB));
                } else {
                    layoutMain.setBackgroundColor(Color.WHITE);
                }

                final TextView txtTitle = viewHolder.getTextView(R.id.txtTitle);

                final TextView txtUnLoaded = viewHolder.getTextView(R.id.txtUnLoaded);
                final TextView txtLoaded = viewHolder.getTextView(R.id.txtLoaded);
                final ImageView imgUnloadEdit = viewHolder.getImageView(R.id.imgUnloadEdit);
                final ImageView imgUnloadSave = viewHolder.getImageView(R.id.imgSaveUnload);
                final ImageView imgLoadEdit = viewHolder.getImageView(R.id.imgLoadEdit);
                final ImageView imgLoadSave = viewHolder.getImageView(R.id.imgSaveLoad);
                final EditText etUnload = viewHolder.getEditTextView(R.id.etUnload);
                final EditText etLoad = viewHolder.getEditTextView(R.id.etLoad);
                // Removes any password-style masking from the quantity fields, so the digits show
                // as typed.
                etLoad.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                etUnload.setTransformationMethod(HideReturnsTransformationMethod.getInstance());

                layoutMain.setOnClickListener(mListener);
                // isSelected and type record which field of the row is being edited. Type 1 edits
                // the unloaded (delivered) quantity and type 2 the loaded (received) one. Only one
                // row is selected at a time, because each edit click deselects all the others.
                if (pkgItem.getBoolean("isSelected")) {
                    int type = pkgItem.getInt("type");
                    if (type == 1) {
                        imgUnloadEdit.setVisibility(View.INVISIBLE);
                        etUnload.setVisibility(View.VISIBLE);
                        imgUnloadSave.setVisibility(View.VISIBLE);
                        txtUnLoaded.setVisibility(View.INVISIBLE);

                        imgLoadEdit.setVisibility(View.VISIBLE);
                        etLoad.setVisibility(View.INVISIBLE);
                        imgLoadSave.setVisibility(View.INVISIBLE);
                        txtLoaded.setVisibility(View.VISIBLE);

                        // Focus and the keyboard are requested 200 ms after binding, on a Handler
                        // bound to the binding thread's looper.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                etUnload.requestFocus();
                                ((InputMethodManager) UnloadingReceiptFragment.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(etUnload, InputMethodManager.SHOW_IMPLICIT);
                            }
                        }, 200);

                    } else if (type == 2) {
                        imgLoadEdit.setVisibility(View.INVISIBLE);
                        etLoad.setVisibility(View.VISIBLE);
                        imgLoadSave.setVisibility(View.VISIBLE);
                        txtLoaded.setVisibility(View.INVISIBLE);

                        imgUnloadEdit.setVisibility(View.VISIBLE);
                        etUnload.setVisibility(View.INVISIBLE);
                        imgUnloadSave.setVisibility(View.INVISIBLE);
                        txtUnLoaded.setVisibility(View.VISIBLE);

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                etLoad.requestFocus();
                                ((InputMethodManager) UnloadingReceiptFragment.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(etLoad, InputMethodManager.SHOW_IMPLICIT);
                            }
                        }, 200);
                    }
                } else {
                    // An unselected row shows both quantities as text with their edit icons, and
                    // hides the edit fields and save icons.
                    txtLoaded.setVisibility(View.VISIBLE);
                    imgLoadSave.setVisibility(View.INVISIBLE);
                    imgLoadEdit.setVisibility(View.VISIBLE);
                    etLoad.setVisibility(View.INVISIBLE);

                    txtUnLoaded.setVisibility(View.VISIBLE);
                    imgUnloadEdit.setVisibility(View.VISIBLE);
                    etUnload.setVisibility(View.INVISIBLE);
                    imgUnloadSave.setVisibility(View.INVISIBLE);

                }

                // translatedCode is shown when it is not empty, otherwise the raw unit of measure.
                if (pkgItem.getString("translatedCode").length() > 0) {
                    txtTitle.setText(pkgItem.getString("translatedCode"));
                } else {
                    txtTitle.setText(pkgItem.getString("unitOfMeasure"));
                }
                // A zero quantity shows "0" in the text but leaves the edit field empty, so typing
                // starts blank; other values go through the base parseDouble for display.
                double receivedQty = pkgItem.getDouble("receivedQuantity");
                if (receivedQty == 0) {
                    etLoad.setText("");
                    txtLoaded.setText("0");
                } else {
                    etLoad.setText(parseDouble(receivedQty));
                    txtLoaded.setText(parseDouble(receivedQty));
                }
                // Puts the cursor at the end of the text that was set.
                etLoad.setSelection(etLoad.getText().toString().length());

                double deliveredQty = pkgItem.getDouble("deliveredQuantity");
                if (deliveredQty == 0) {
                    etUnload.setText("");
                    txtUnLoaded.setText("0");
                } else {
                    etUnload.setText(parseDouble(deliveredQty));
                    txtUnLoaded.setText(parseDouble(deliveredQty));
                }
                etUnload.setSelection(etUnload.getText().toString().length());


                // Runs only during the first binding pass. Reaching the last position ends that
                // pass, and on a read-only receipt the edit icons of the rows bound in it are
                // hidden.
                if (isFirstTime) {
                    if (position == pkgItemsArray.length() - 1) {
                        isFirstTime = false;
                    }
                    if (!isEditable) {
                        imgLoadEdit.setVisibility(View.INVISIBLE);
                        imgUnloadEdit.setVisibility(View.INVISIBLE);
                    }
                }


                // Needs a started or finished trip. Marks this row as editing its loaded quantity
                // (type 2), resets every other row to type 0, then rebinds the whole list.
                imgLoadEdit.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        SafeJSONObject tripObj = Trip.getTripByNo(tripNo);
                        if (tripObj.getInt("is_started") == 1 || Trip.isTripFinished(tripNo)) {
                            if (pkgItemsArray != null && pkgItemsArray.length() > 0) {
                                for (int i = 0; i < pkgItemsArray.length(); i++) {
                                    SafeJSONObject jsonObject = pkgItemsArray.getJSONObject(i);
                                    if (i == position) {
                                        jsonObject.putBoolean("isSelected", true);
                                        jsonObject.putInt("type", 2);
                                    } else {
                                        jsonObject.putBoolean("isSelected", false);
                                        jsonObject.putInt("type", 0);
                                    }
                                }
                                mAdapter.setItemsData(pkgItemsArray);
                            }
                        } else {
                            alertDialogStartTask();
                        }
                    }
                });

                // Same as the loaded-edit click, but selects this row for its unloaded quantity
                // (type 1).
                imgUnloadEdit.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {

                        SafeJSONObject tripObj = Trip.getTripByNo(tripNo);
                        if (tripObj.getInt("is_started") == 1 || Trip.isTripFinished(tripNo)) {
                            if (pkgItemsArray != null && pkgItemsArray.length() > 0) {
                                for (int i = 0; i < pkgItemsArray.length(); i++) {
                                    SafeJSONObject jsonObject = pkgItemsArray.getJSONObject(i);
                                    if (i == position) {
                                        jsonObject.putBoolean("isSelected", true);
                                        jsonObject.putInt("type", 1);
                                    } else {
                                        jsonObject.putBoolean("isSelected", false);
                                        jsonObject.putInt("type", 0);
                                    }
                                }
                                mAdapter.setItemsData(pkgItemsArray);
                            }
                        } else {
                            alertDialogStartTask();
                        }
                    }
                });

                // Ends editing of this row by clearing its selection, hides the keyboard with the
                // fragment's imm, and rebinds; the typed value is already in the item through the
                // watcher.
                imgLoadSave.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        pkgItem.putInt("type", 0);
                        pkgItem.putBoolean("isSelected", false);
                        imm.hideSoftInputFromWindow(etLoad.getWindowToken(), 0);
                        mAdapter.setItemsData(pkgItemsArray);
                    }
                });
                imgUnloadSave.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        imm.hideSoftInputFromWindow(etUnload.getWindowToken(), 0);
                        pkgItem.putInt("type", 0);
                        pkgItem.putBoolean("isSelected", false);
                        mAdapter.setItemsData(pkgItemsArray);
                    }
                });

                // Stores the unloaded text as deliveredQuantity only while the row is selected, so
                // text set during a normal bind is not written back. An empty field is stored as
                // "0".
                etUnload.addTextChangedListener(new TextWatcher() {

                    public void afterTextChanged(Editable s) {
                        SafeJSONObject jsonObject = getItem(position);
                        if (jsonObject.getBoolean("isSelected")) {
                            String quantity = s.toString();
                            if (quantity != null && quantity.length() > 0) {
                                jsonObject.putString("deliveredQuantity", quantity);
                            } else {
                                jsonObject.putString("deliveredQuantity", "0");
                            }

                        }
                    }

                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }
                });

                // Same as the unloaded watcher, but for receivedQuantity from the loaded field.
                etLoad.addTextChangedListener(new TextWatcher() {
                    public void afterTextChanged(Editable s) {
                        SafeJSONObject jsonObject = getItem(position);
                        if (jsonObject.getBoolean("isSelected")) {
                            String quantity = s.toString();

                            if (quantity != null && quantity.length() > 0) {
                                jsonObject.putString("receivedQuantity", quantity);
                            } else {
                                jsonObject.putString("receivedQuantity", "0");
                            }


                        }
                    }

                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }
                });


            }

            // Every position is its own view type, so a view holder is reused only for the same
            // position and its listeners always match that item.
            @Override
            public int getItemViewType(int position) {
                return position;
            }

        };
        // The adapter is attached before its data is set; setItemsData is the same call the row
        // listeners use to rebind.
        recyclerView.setAdapter(mAdapter);
        mAdapter.setItemsData(pkgItemsArray);
    }

    // code for alert dialog to take signature
    public void alertSignature() {
        Permissions.isMediaPermissionGranted(getActivity());
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.layout_signature_pop_up, null);
        alertDialogBuilder.setView(view);
        final ImageView cancelImg = view.findViewById(R.id.imgCancel);
        final TextView txtSignatureHint = view.findViewById(R.id.txtSignatureHint);
        RelativeLayout doneLayout = view.findViewById(R.id.layoutDone);
        final RadioGroup radioGroup = view.findViewById(R.id.radioGroup);
        final RadioButton rdNa = view.findViewById(R.id.rdNa);
        final RadioButton rdNotPresent = view.findViewById(R.id.rdNotPresent);
        final RadioButton rdDelivered = view.findViewById(R.id.rdDelivered);
        SwitchCompat fullScreenSwitch = view.findViewById(R.id.sw_full_screen);
        final SignaturePad mSignaturePad = view.findViewById(R.id.signature_pad);

        // When on, the pad takes 75% of the screen height: 1920 px gives 1440. When off, it is 200
        // dp: at density 2.0 that is 400 px.
        fullScreenSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mSignaturePad.getLayoutParams();
                    params.height = (int) (displayMetrics.heightPixels - ((displayMetrics.heightPixels) * 0.25f));
                    mSignaturePad.setLayoutParams(params);
                    mSignaturePad.requestLayout();
                } else {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mSignaturePad.getLayoutParams();
                    params.height = (int) (200.0f * density);
                    mSignaturePad.setLayoutParams(params);
                    mSignaturePad.requestLayout();
                }
            }
        });

        // Preselects the radio for the current signReason: 1 is rdNa, 2 is rdNotPresent, and any
        // other value is rdDelivered.
        if (signReason == 1) {
            rdNa.setChecked(true);
        } else if (signReason == 2) {
            rdNotPresent.setChecked(true);
        } else {
            rdDelivered.setChecked(true);
        }

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The listener is attached 500 ms after the dialog is built, so a radio change
                // before then does not update signReason.
                radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // signReason is 1 for rdNa, 2 for rdNotPresent, and 3 for any other
                        // choice; value 1 is the one that makes the done button demand a
                        // signature.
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

        cancelImg.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });
        // An empty pad changes nothing. A drawn one is turned into a bitmap using the display
        // height and saved. The preview is updated only when saving succeeds and photo then has
        // content. The dialog closes in every case.
        doneLayout.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                mSignaturePad.setEnabled(true);
                if (!mSignaturePad.isEmpty()) {
                    Display display = getActivity().getWindowManager().getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);
                    int height = size.y;
                    // Save the image to the media store
                    Bitmap signatureBitmap = mSignaturePad.getSignatureBitmap("", height);
                    Logger.debug("signatureBitmap: " + signatureBitmap);
                    if (addJpgSignatureToGallery(signatureBitmap)) {
                        if (photo != null && photo.length() > 0) {
                            imgSign.setImageURI(Uri.parse(photo.toString()));
                            imgSign.setScaleType(ImageView.ScaleType.FIT_XY);
                            txtSign.setVisibility(View.INVISIBLE);
                        }
                    }
                }
                alertDialog.dismiss();
            }
        });

        // Only the start of signing matters here: it hides the hint text; finishing or clearing
        // does nothing.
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

        // create alert dialog
        alertDialog = alertDialogBuilder.create();
        // No title bar, and a fully transparent window background.
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // With no title bar and a transparent window background, only the inflated popup layout is
        // visible.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // show it
        alertDialog.show();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_EXTERNAL_STORAGE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                }
                break;
        }
    }

    /**
     * File.mkdirs() also returns false when the directory already exists, so the error log can
     * appear even though the returned directory is usable.
     */
    @Override
    public File getAlbumStorageDir(String albumName) {
        // Get the directory for the user's public pictures directory.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), albumName);
        if (!file.mkdirs()) {
            Log.e("SignaturePad", "Directory not created");
        }
        return file;
    }


    /**
     * Shown by the done button when a reason is required but neither rdNoCont nor a text-backed
     * reason is checked.
     */
    public void alertContainer() {
        Permissions.isMediaPermissionGranted(getActivity());
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.container_pop_up, null);
        alertDialogBuilder.setView(view);
        final Button okBtn = view.findViewById(R.id.btnOk);


        okBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // The error set on rdNoCont stays until the next reason radio change clears it.
                getRadioButton(R.id.rdNoCont).setError(getString(R.string.reason_must_be_selected));
                alertDialog.dismiss();
            }
        });
        // create alert dialog
        alertDialog = alertDialogBuilder.create();
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // show it
        alertDialog.show();
    }
}
