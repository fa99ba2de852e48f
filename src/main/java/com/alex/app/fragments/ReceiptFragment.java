/*
 * Drives one receipt step of a trip task: setValues reads the trip number, task id, entry number,
 * driver id and a receipt index from the fragment arguments, loads the task and its package lines,
 * and picks the Done/Next label and the text of txtC. onClick dispatches taps on the header and
 * bottom-menu controls. These taps can open a balance dialog, recompute unit balances into
 * pkgItemsArray, start a camera capture, or add a receipt on a worker thread and then move to a
 * new stop screen. The popupDialog field is shared by the balance, finish-task and start-task
 * dialogs, and pdialog is the progress dialog shown during worker-thread database work. When the
 * fragment detaches with its receipt still unfilled, onDetach saves the typed inputs to shared
 * preferences and removes any signature image from the media store.
 */
package com.alex.app.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.RequiresApi;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.method.HideReturnsTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.alex.app.MainActivity;
import com.alex.app.R;
import com.alex.app.adapter.AdapterViewHolder;
import com.alex.app.adapter.RecyclerViewAdapter;
import com.alex.app.backgroundservices.mypositions.MyPositionService;
import com.alex.app.db.AddReceiptHandler;
import com.alex.app.db.structure.Address;
import com.alex.app.db.structure.Field;
import com.alex.app.db.structure.Goods;
import com.alex.app.db.structure.LiveStream;
import com.alex.app.db.structure.PackageLine;
import com.alex.app.db.structure.PackageLineDetail;
import com.alex.app.db.structure.Task;
import com.alex.app.db.structure.TaskDetail;
import com.alex.app.db.structure.Trip;
import com.alex.app.models.Constants;
import com.alex.app.models.Logger;
import com.alex.app.models.Permissions;
import com.alex.app.models.SafeJSONArray;
import com.alex.app.models.SafeJSONObject;
import com.alex.app.utilities.BitmapUtils;
import com.alex.app.utilities.MediaManager;
import com.alex.app.utilities.UIUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;

public abstract class ReceiptFragment extends ParentFragment {

    /**
     * Request code passed to startActivityForResult in captureImage; onActivityResult only handles
     * results carrying this code.
     */
    private static final int PICK_FROM_CAMERA = 1;
    /**
     * Path returned by MediaManager.storeImage once a captured photo has loaded, rotated and been
     * stored.
     */
    protected String attachmentPath;
    /**
     * Holds the dialog most recently built by setAlertDialog, stopTaskAlert or
     * alertDialogStartTask, and their button handlers dismiss through it.
     */
    Dialog popupDialog = null;
    InputMethodManager imm;
    int signReason = 1;
    protected SafeJSONObject taskJson;
    protected int external;
    @BindView(R.id.layoutMenu)
    LinearLayout layoutMenu;
    @BindView(R.id.imgBack)
    ImageView imgBack;
    @BindView(R.id.btnMenu)
    ImageView btnMenu;
    @BindView(R.id.recyclerView)
    RecyclerView recyclerView;
    @BindView(R.id.layoutBottom)
    LinearLayout layoutBottom;
    /**
     * Flattened list of every goods object found in the "array" argument, built once in setValues.
     */
    protected SafeJSONArray goods = new SafeJSONArray();
    @BindView(R.id.txtBalance)
    TextView txtBalance;
    @BindView(R.id.btnBalance)
    Button btnBalance;
    /**
     * Package lines of this trip and task. Loaded in setValues and reloaded by
     * isAllReceiptGenerated, and a null value makes isLastReceiptIndex report the last receipt.
     */
    protected SafeJSONArray packageArray;
    /**
     * Package items whose "total" and "deliveredQuantity" are overwritten by the use-balance
     * action. The array is also saved under "details" by onPreserveInputs.
     */
    SafeJSONArray pkgItemsArray = new SafeJSONArray();
    /**
     * Progress dialog shown while worker threads write to the database. The worker dismisses it on
     * the UI thread, and the finish-task path reuses it if it already exists.
     */
    protected ProgressDialog pdialog;
    /**
     * Copied from the fragment arguments in setValues, and used as keys for every database lookup
     * in this class.
     */
    String tripNo, taskID, entryNo, driverID;
    /**
     * True while the bottom menu is hidden; bottomVisible flips it on each call.
     */
    boolean isBottom = true;
    /**
     * One-based position of this receipt among the package lines. For example, with 3 package
     * lines an index of 3 is the last receipt, and task detail 3 - 1 = 2 is read for the freight
     * summary.
     */
    int receiptIndex;
    /**
     * Signature JPG written by addJpgSignatureToGallery; onDetach removes it from the media store
     * if the receipt was never filled.
     */
    File photo;
    /**
     * File name of the last signature image, composed in addJpgSignatureToGallery.
     */
    String photoName;

    /**
     * Shared Universal Image Loader instance, used in onActivityResult to decode the captured
     * photo at a target size.
     */
    private ImageLoader imageLoader;

    @Override
    protected int getLayoutRes() {
        return 0;
    }

    /**
     * Runs once the bound views exist. It prepares the header and the receipt list before
     * setValues fills them.
     */
    @Override
    protected void setViews(View view) {

        // Fetched here because onActivityResult relies on it being set before any capture result
        // arrives.
        imageLoader = ImageLoader.getInstance();
        layoutMenu.setBackgroundResource(R.drawable.transperant);
        imgBack.setVisibility(View.VISIBLE);

        imm = (InputMethodManager) getActivity().getSystemService(
                Activity.INPUT_METHOD_SERVICE);

        // The list takes no focus and does not scroll on its own, so any scrolling parent layout
        // handles the scrolling.
        recyclerView.setFocusable(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setNestedScrollingEnabled(false);

    }

    /**
     * Requires fragment arguments; the task, package lines and goods all come from the bundle keys
     * read below.
     */
    @Override
    protected void setValues(View view) {

        // Only triggers the permission check; its result is not used here.
        Permissions.isMediaPermissionGranted(getActivity());

        // HideReturnsTransformationMethod shows the serial number as plain text rather than masked
        // characters.
        getEditText(R.id.etSerialNo).setTransformationMethod(
                HideReturnsTransformationMethod.getInstance());
        // A missing argument bundle would make the first getString call fail, so callers must
        // always set arguments.
        Bundle bundle = getArguments();
        taskID = bundle.getString("task_id");
        tripNo = bundle.getString("tripNo");
        entryNo = bundle.getString("entryNo");
        driverID = bundle.getString("driverId");
        receiptIndex = bundle.getInt("receipt_index");
        taskJson = Task.getTask(tripNo, taskID);

        // Each element of the JSON array may carry a "goods" array, and the elements are appended
        // in order. For example, [{goods:[a,b]},{goods:[c]}] gives goods = [a,b,c], and elements
        // without goods add nothing.
        String arrayJSON = bundle.getString("array");
        if (arrayJSON != null && arrayJSON.length() > 0) {
            SafeJSONArray array = new SafeJSONArray(arrayJSON);
            if (array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    SafeJSONArray goodsArray = array.getJSONObject(i).getJSONArray("goods");
                    if (goodsArray != null && goodsArray.length() > 0) {
                        for (int j = 0; j < goodsArray.length(); j++) {
                            goods.addJSONObject(goodsArray.getJSONObject(j));
                        }
                    }
                }
            }
        }
        // Scans the package lines for an "external" value of 1 and stops at the first match. The
        // result decides below whether txtC shows computed freight or the "cc" argument.
        packageArray = PackageLine.getPackageLines(tripNo, taskID);
        int external = 0;
        if (packageArray != null)
            for (int i = 0; i < packageArray.length(); i++) {
                SafeJSONObject jsonObject = packageArray.getJSONObject(i);
                if (jsonObject.getInt("external") == 1) {
                    external = jsonObject.getInt("external");
                    break;
                }
            }
        // isLastReceiptIndex compares the package-line count with receiptIndex, so the button
        // reads Done on the final receipt and Next on any earlier one.
        if (isLastReceiptIndex()) {
            getButton(R.id.btnDone).setText(getString(R.string.done));
        } else {
            getButton(R.id.btnDone).setText(getString(R.string.next));
        }
        // The freight summary is only built for external package lines on tasks whose action code
        // is UNLOAD DEPOT or LEVERING, compared without case. Every other task shows the "cc"
        // argument unchanged.
        if (external == 1) {

            String taskType = taskJson.getString("actionCode");

            if (taskType.equalsIgnoreCase("UNLOAD DEPOT")
                    || taskType.equalsIgnoreCase("LEVERING")) {

                SafeJSONArray tempTaskDetails = TaskDetail.getTaskDetails(tripNo, taskID);

                if (tempTaskDetails != null && tempTaskDetails.length() > 0) {

                    HashMap<String, Double> calculateAmount = new HashMap<>();
                    // Converts the one-based receiptIndex to the array position of the matching
                    // task detail, whose shipmentNo selects the freight quantities.
                    SafeJSONObject taskDetail = tempTaskDetails.getJSONObject(receiptIndex - 1);

                    if (taskDetail != null) {

                        SafeJSONArray tempGoods = Goods.getFreightQuantities(tripNo, taskID, taskDetail.getString("shipmentNo"));

                        if (tempGoods != null)
                            for (int i = 0; i < tempGoods.length(); i++) {

                                double qty = tempGoods.getJSONObject(i).getDouble("quantity");

                                // Zero quantities are skipped, so a unit whose rows are all zero
                                // does not appear in the summary.
                                if (qty != 0) {

                                    String unit = tempGoods.getJSONObject(i).getString("unitOfMeasure");

                                    // Quantities are summed per unit of measure. For example, rows
                                    // (2, PAL), (3, PAL) and (1, BOX) leave PAL = 5.0 and BOX =
                                    // 1.0.
                                    if (calculateAmount.containsKey(unit)) {
                                        qty += calculateAmount.get(unit);
                                        calculateAmount.put(unit, qty);
                                    } else {
                                        calculateAmount.put(unit, qty);
                                    }

                                }

                            }

                    }

                    // The separator starts empty, so ", " only goes between entries. Each entry is
                    // parseDouble's text of the sum followed directly by the unit code.
                    String separator = "";

                    StringBuilder builder = new StringBuilder();
                    // HashMap iteration order is unspecified, so the units may appear in any order
                    // from one run to the next.
                    for (String key : calculateAmount.keySet()) {
                        builder.append(separator).append(parseDouble(calculateAmount.get(key)) + key);
                        separator = ", ";
                    }

                    // If no non-zero quantities were found, the builder is empty and txtC is
                    // cleared.
                    getTextView(R.id.txtC).setText(builder);

                }

            } else
                getTextView(R.id.txtC).setText(bundle.getString("cc"));

        } else
            getTextView(R.id.txtC).setText(bundle.getString("cc"));

    }

    /**
     * The fragment itself is the click listener for these controls; onClick tells them apart by
     * view id.
     */
    @Override
    protected void setActions(View view) {
        imgBack.setOnClickListener(this);
        btnMenu.setOnClickListener(this);
        txtBalance.setOnClickListener(this);
        btnBalance.setOnClickListener(this);
        view.findViewById(R.id.btnUseBalance).setOnClickListener(this);
        view.findViewById(R.id.btnCamera).setOnClickListener(this);
        view.findViewById(R.id.btnAddReceipt).setOnClickListener(this);
    }

    /**
     * Each case handles one control id, and most bottom-menu actions first call bottomVisible to
     * toggle the menu.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnMenu:
                bottomVisible();
                break;

            case R.id.imgBack:
                // Popping only when the back stack has entries avoids popping when nothing is
                // stacked.
                if (getFragmentManager().getBackStackEntryCount() > 0)
                    getFragmentManager().popBackStack();
                break;

            case R.id.txtBalance:
                calculateTotal(view);
                break;

            // Opens the trip balance screen with an empty task id and this trip number.
            case R.id.btnBalance:
                bottomVisible();
                Bundle bundle = new Bundle();
                bundle.putString("task_id", "");
                bundle.putString("tripNo", tripNo);
                BalanceFragment fragment = new BalanceFragment();
                fragment.setArguments(bundle);
                MainActivity.getMainActivity().changeFragment(fragment, false,
                        true, "balanceFragment");

                break;

            case R.id.btnUseBalance:
                // Previous totals are blanked first because calculateTotalRemainingBalance adds
                // onto any "total" it finds.
                if (pkgItemsArray != null) {
                    clearPreviousTotal();
                    // This reads the shared pkgItemsArray and writes new totals into it, and the
                    // list adapter then redraws from it.
                    calculateTotalRemainingBalance(pkgItemsArray);
                    Logger.debug("pkgItemsArray: " + pkgItemsArray);
                    // Assumes a subclass has already attached an adapter to recyclerView.
                    recyclerView.getAdapter().notifyDataSetChanged();
                }

                bottomVisible();
                break;

            case R.id.btnCamera:
                captureImage();
                break;

            // A receipt can only be added when the task's address has a non-empty "packageUnits"
            // array. Otherwise an alert is shown, and a missing task or address does nothing.
            case R.id.btnAddReceipt:
                bottomVisible();

                SafeJSONObject address = null;

                if (taskJson != null)
                    address = Address.getAddress(taskJson
                            .getString("address"));

                if (address != null) {

                    final SafeJSONArray pkgUnitArray = address
                            .getJSONArray("packageUnits");

                    // The empty-units check runs before any thread starts, so the alert path never
                    // shows the progress dialog.
                    if (pkgUnitArray != null && pkgUnitArray.length() != 0) {
                        // The progress dialog cannot be cancelled, so it stays up until the
                        // UI-thread callback below dismisses it.
                        pdialog = ProgressDialog.show(getActivity(), "",
                                getResources().getString(R.string.string_progress_msg),
                                false, false);
                        final SafeJSONObject finalAddress = address;
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {

                                // The handler runs on the worker thread. addReceipt returns the id
                                // of the new task, which becomes the task_id of the new stop.
                                AddReceiptHandler handler = new AddReceiptHandler(getActivity(), tripNo,
                                        finalAddress);

                                // The UI update below only runs if the fragment still has an
                                // activity when addReceipt returns.
                                final String taskId = handler.addReceipt();

                                if (getActivity() != null) {

                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (pdialog != null && pdialog.isShowing()) {
                                                pdialog.dismiss();
                                            }

                                            // The inclusive pop removes the named entry too. The
                                            // new stop is given type 3, which
                                            // getStopFragmentNameToBack maps to "createdStop", so
                                            // later pops from it return to its own entry.
                                            MainActivity.getMainActivity().getSupportFragmentManager()
                                                    .popBackStackImmediate(getStopFragmentNameToBack(), FragmentManager.POP_BACK_STACK_INCLUSIVE);

                                            // Type 3 marks the new screen as a created stop for
                                            // getStopFragmentNameToBack. The trip number, driver
                                            // id and new task id travel with it.
                                            Bundle args = new Bundle();
                                            args.putInt("type", 3);
                                            args.putString("tripNo", tripNo);
                                            args.putString("driverId", driverID);
                                            args.putString("task_id", taskId);

                                            CreatedStopFragment createdStopFragment = new CreatedStopFragment();
                                            createdStopFragment.setArguments(args);

                                            MainActivity.getMainActivity().changeFragment(
                                                    createdStopFragment, false, true,
                                                    "createdStop");

                                        }
                                    });
                                }
                            }
                        });

                        thread.start();
                    } else {
                        // Tells the driver that the address has no package units, so no receipt is
                        // created.
                        AlertDialog alertDialog = new AlertDialog.Builder(
                                getActivity()).setMessage(
                                getString(R.string.package_units_empty)).setPositiveButton(
                                "OK", null).create();
                        alertDialog.show();
                    }
                }

                break;
        }
    }

    /**
     * A null package list counts as the last receipt. Otherwise the receipt is last only when
     * receiptIndex equals the number of package lines: for example, 3 lines give true for index 3
     * and false for index 2.
     */
    protected boolean isLastReceiptIndex() {
        boolean isReceiptLast = false;
        if (packageArray == null)
            isReceiptLast = true;
        else if (packageArray.length() == receiptIndex)
            isReceiptLast = true;
        return isReceiptLast;
    }

    /**
     * Reloads the package lines, which also replaces the packageArray that isLastReceiptIndex
     * reads afterwards.
     */
    protected boolean isAllReceiptGenerated() {
        boolean isReceiptGenerated = true;
        packageArray = PackageLine.getPackageLines(tripNo, taskID);
        // Stops at the first line whose is_receipt_filled is not 1. An empty list leaves the
        // result true.
        for (int i = 0; i < packageArray.length(); i++) {
            SafeJSONObject jsonObject = packageArray.getJSONObject(i);
            Logger.debug("updateTaskStatus: filling " + jsonObject.getInt("is_receipt_filled"));
            Logger.debug("updateTaskStatus: json " + jsonObject.toString());
            if (jsonObject.getInt("is_receipt_filled") != 1) {
                isReceiptGenerated = false;
                break;
            }
        }
        return isReceiptGenerated;
    }

    /**
     * Returns {@code true} if Signature has to be generated, otherwise {@code false}
     *
     * @return {@code true} if Signature has to be generated, otherwise {@code false}
     */
    protected boolean isEditable() {
        String signature = "";
        boolean isEditable = false;
        Logger.debug("sign: isEdit true" + tripNo + " , " + taskID + " , " + entryNo);
        if (taskJson != null) {
            int status = taskJson.getInt("status");
            Logger.debug("sign: isEdit " + tripNo + " , " + taskID);
            SafeJSONObject jsonObject = PackageLine.getPackageLines(tripNo, taskID, entryNo);
            if (jsonObject != null) {
                signature = jsonObject.getString("signature");
                Logger.debug("sign: isEdit " + signature);
            }

            // Editable means the task status is not 30 and the package line for entryNo holds no
            // signature. A missing package line leaves signature as "", which counts as unsigned,
            // and a missing task is always editable.
            isEditable = status != 30 && (signature == null || signature
                    .length() <= 0);
        } else
            isEditable = true;

        return isEditable;
    }

    protected void calculateTotal(View view) {
        // The view is disabled so repeated taps cannot open a second balance dialog.
        // setAlertDialog re-enables it 500 ms after showing its dialog.
        view.setEnabled(false);

        // The balance rows are the package line details for this receipt's entryNo.
        if (tripNo != null && tripNo.length() > 0) {
            SafeJSONArray pkgLineDetailsArray = PackageLineDetail.getPackageDetail(entryNo);
            setAlertDialog(view, pkgLineDetailsArray);
        }

    }

    /**
     * Builds a read-only balance list in which each row shows a unit of measure and its
     * balanceAfter value. The dialog can only be closed with the cross icon because it ignores
     * back and outside taps.
     */
    private void setAlertDialog(final View view, final SafeJSONArray pkgLineDetailsArray) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getLayoutInflater();

        View convertView = inflater.inflate(R.layout.dailog_popup, null);

        RecyclerView recycler = convertView.findViewById(R.id.recyclerView);
        recycler.setLayoutManager(new LinearLayoutManager(getActivity()));

        TextView txtLoaded = convertView.findViewById(R.id.txtLoaded);

        txtLoaded.setText("BALANCE");

        // The anonymous adapter overrides only binding and keeps the row layout passed to the base
        // adapter.
        RecyclerViewAdapter adapter = new RecyclerViewAdapter(
                getActivity(), this, R.layout.item_new_stop_loaded) {

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder viewholder,
                                         final int position) {
                AdapterViewHolder holder = (AdapterViewHolder) viewholder;
                SafeJSONObject jsonObject = getItem(position);

                Logger.debug("jSon: " + jsonObject);

                LinearLayout parent = holder.getLinearLayout(R.id.layoutMain);

                // Even positions get the grey colour and odd positions white, which gives the rows
                // alternating stripes.
                if (position % 2 == 0) {
                    parent.setBackgroundColor(getResources().getColor(R.color.CEBEBEB));
                } else {
                    parent.setBackgroundColor(Color.WHITE);
                }

                TextView txtTitle = holder.getTextView(R.id.txtTitle);
                TextView txtLoad = holder.getTextView(R.id.txtLoad);

                ImageView imgEdit = holder.getImageView(R.id.imgEdit);
                ImageView imgSaveLoad = holder.getImageView(R.id.imgSaveLoad);
                EditText etLoad = holder.getEditTextView(R.id.etLoad);

                txtTitle.setText(jsonObject.getString("unitOfMeasure"));
                txtLoad.setText(parseDouble(jsonObject
                        .getDouble("balanceAfter")));

                parent.setOnClickListener(mListener);
                // INVISIBLE keeps the space of the edit controls in the row layout while hiding
                // them, which GONE would not do.
                etLoad.setVisibility(View.INVISIBLE);
                imgSaveLoad.setVisibility(View.INVISIBLE);
                imgEdit.setVisibility(View.INVISIBLE);

                etLoad.setTransformationMethod(HideReturnsTransformationMethod
                        .getInstance());

            }

        };

        recycler.setAdapter(adapter);

        // Items are set after the adapter is attached, so the list fills as soon as the dialog is
        // shown.
        adapter.setItemsData(pkgLineDetailsArray);

        ImageView imgCross = convertView.findViewById(R.id.imgCross);

        imgCross.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                popupDialog.dismiss();
            }
        });

        alertDialog.setView(convertView);

        // popupDialog is shared by every dialog of this class, and each button dismisses whatever
        // it points to at that moment. Only one such dialog should be open at a time.
        popupDialog = alertDialog.create();
        // A transparent window background lets the inflated layout's own background form the
        // visible dialog.
        popupDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupDialog.setCancelable(false);
        popupDialog.setCanceledOnTouchOutside(false);
        popupDialog.show();

        // Re-enables the tapped balance view half a second after the dialog opens, so it can be
        // used again once the dialog is closed.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                view.setEnabled(true);
            }
        }, 500);
    }

    /**
     * Redraws the bitmap onto an opaque white ARGB_8888 canvas before compressing, because JPEG
     * has no alpha channel and transparent areas must become white. It writes JPEG at quality 80,
     * and failures surface as IOException to the caller.
     */
    public void saveBitmapToJPG(Bitmap bitmap, File photo) throws IOException {
        Bitmap newBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap);
        // The white fill must come before drawBitmap, so the source is composited over it.
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bitmap, 0, 0, null);
        OutputStream stream = new FileOutputStream(photo);
        newBitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
        stream.close();
    }

    /**
     * Returns the named folder under the shared Pictures directory whether or not it could be
     * created.
     */
    public File getAlbumStorageDir(String albumName) {
        // Get the directory for the user's public pictures directory.
        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), albumName);
        // mkdirs also returns false when the folder already exists, so this log appears on every
        // call after the first.
        if (!file.mkdirs()) {
            Log.e("SignaturePad", "Directory not created");
        }
        return file;
    }

    /**
     * Returns true only if the JPG was written and its scan requested; an IOException is printed
     * and false is returned.
     */
    public boolean addJpgSignatureToGallery(Bitmap signature) {
        boolean result = false;
        try {
            // The name is built as "Sig_" + taskID + "_" + entryNo + "_" + a random number + "_" +
            // the current milliseconds + ".jpg". The random part and the timestamp keep repeated
            // signatures for the same entry from colliding.
            photoName = String.format(
                    "Sig_" + taskID + "_" + entryNo + "_" + UIUtils.getRandomNumbers() + "_%d.jpg", System.currentTimeMillis());

            Logger.debug("photoAbsolutePath: " + photoName);

            // Stores the file in the photo field so onDetach can delete it later if the receipt is
            // abandoned.
            photo = new File(getAlbumStorageDir("SignaturePad"), photoName);
            saveBitmapToJPG(signature, photo);
            scanMediaFile(photo);
            result = true;
        } catch (IOException e) {
            e.printStackTrace();
            return result;
        }
        Log.e("result", "result = " + result);

        return result;
    }

    /**
     * Both the broadcast and MediaScannerConnection.scanFile ask the media scanner to index the
     * file, so it appears in gallery apps. This needs an attached activity.
     */
    private void scanMediaFile(File photo) {

        Intent mediaScanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
        Uri contentUri = Uri.fromFile(photo);
        mediaScanIntent.setData(contentUri);
        getActivity().sendBroadcast(mediaScanIntent);

        // The completion callback only logs the path and the media URI that the scanner assigned.
        MediaScannerConnection.scanFile(getActivity().getApplicationContext(), new String[]{photo.getAbsolutePath()},
                null,
                new MediaScannerConnection.OnScanCompletedListener() {

                    public void onScanCompleted(String path, Uri uri) {
                        Log.v("grokkingandroid",
                                "file " + path + " was scanned seccessfully: " + uri);

                    }
                });
    }

    /**
     * Shows the end-of-task choices: add a stop with or without balance, finish the trip, or
     * cancel. Nothing is shown if the fragment has no activity, and the dialog ignores back and
     * outside taps.
     */
    protected void stopTaskAlert() {

        if (getActivity() != null) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
            View convertView = getLayoutInflater().inflate(R.layout.dialog_finish_task, null);

            Button btnAddStop = convertView.findViewById(R.id.btnAddStop);
            // Add-stop pops back to the screen chosen by getStopFragmentNameToBack, including that
            // entry, then pushes AddNewStopFragment with the balance flag false.
            btnAddStop.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    popupDialog.dismiss();
                    AddNewStopFragment addNewStopFragment = new AddNewStopFragment();
                    Bundle args = new Bundle();
                    args.putBoolean(Constants.balance, false);
                    args.putString("tripNo", tripNo);
                    addNewStopFragment.setArguments(args);
                    MainActivity.getMainActivity().getSupportFragmentManager().popBackStackImmediate(getStopFragmentNameToBack(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    MainActivity.getMainActivity().changeFragment(
                            addNewStopFragment, false, true, "addNewStop");

                }
            });

            Button btnStopBalance = convertView.findViewById(R.id.btnStopBalance);
            // Same navigation as add-stop, except that the balance flag is true.
            btnStopBalance.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    popupDialog.dismiss();
                    AddNewStopFragment addNewStopFragment = new AddNewStopFragment();
                    Bundle args = new Bundle();
                    // Constants.balance is the argument key that AddNewStopFragment receives. Only
                    // its true or false value differs between the two add-stop buttons.
                    args.putBoolean(Constants.balance, true);
                    args.putString("tripNo", tripNo);
                    addNewStopFragment.setArguments(args);
                    MainActivity.getMainActivity().getSupportFragmentManager().popBackStackImmediate(getStopFragmentNameToBack(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    MainActivity.getMainActivity().changeFragment(
                            addNewStopFragment, false, true, "addNewStop");
                }
            });

            Button btnFinishTask = convertView.findViewById(R.id.btnFinishTask);
            btnFinishTask.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {

                    // The choice dialog is dismissed before the progress dialog appears.
                    popupDialog.dismiss();
                    // An existing progress dialog is shown again instead of creating a new one.
                    if (pdialog == null) {

                        pdialog = ProgressDialog
                                .show(getActivity(), "",
                                        getResources().getString(R.string.string_progress_msg), false,
                                        false);
                    } else
                        pdialog.show();

                    Thread thread = new Thread(new Runnable() {

                        @Override
                        public void run() {
                            Logger.debug("trip-status-update 25 hardcode ");
                            // The worker thread writes the trip status "25", then the
                            // end_trip_time and the dirty flag, before it reads the task for the
                            // live-stream event.
                            Trip.updateTripStatus(tripNo, "25");
                            Trip.updateField(tripNo, "end_trip_time",
                                    Field.getDateTime());
                            Trip.updateDirtyField(tripNo, "1");

                            // The task snapshot is read after the trip updates, so the stream
                            // record sees the finished state.
                            SafeJSONObject taskObject = Task.getTaskForStream(tripNo, taskID);

                            // Records the status change as a "trip_status_update" live-stream
                            // event for this driver, trip and task.
                            LiveStream.insert(driverID, tripNo, taskID, "25",
                                    "trip_status_update", taskObject);
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        if (pdialog != null && pdialog.isShowing()) {
                                            pdialog.dismiss();
                                        }

                                        // Pops everything back to the on-going main screen,
                                        // including that entry, once the database work is done.
                                        MainActivity.getMainActivity().getSupportFragmentManager()
                                                .popBackStackImmediate("onGoingMainFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                    }
                                });
                            }
                        }
                    });

                    thread.start();
                }
            });

            // Cancel stores "2" in is_started for this trip and then returns to the on-going main
            // screen without touching the trip status.
            Button btnCancel = convertView.findViewById(R.id.btnCancel);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupDialog.dismiss();
                    Trip.updateField(tripNo, "is_started", "2");
                    MainActivity.getMainActivity().getSupportFragmentManager()
                            .popBackStackImmediate("onGoingMainFragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
            });

            alertDialog.setView(convertView);

            popupDialog = alertDialog.create();
            popupDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            popupDialog.setCancelable(false);
            popupDialog.setCanceledOnTouchOutside(false);
            popupDialog.show();
        }
    }

    /**
     * Maps the "type" argument to a back-stack name: 2 gives "taskLoadSender", 3 gives
     * "createdStop", and 0, 1, a missing value or any other number gives "taskLoad".
     */
    protected String getStopFragmentNameToBack() {
        int type = getArguments().getInt("type", 0);
        String fragmentName = "taskLoad";

        if (type == 0) {
            fragmentName = "taskLoad";
        } else if (type == 1) {
            fragmentName = "taskLoad";
        } else if (type == 2) {
            fragmentName = "taskLoadSender";
        } else if (type == 3) {
            fragmentName = "createdStop";
        }

        return fragmentName;
    }

    /**
     * Each call flips the bottom menu. The first call shows it with the selected icon and faded
     * header, and the next call hides it again.
     */
    public void bottomVisible() {

        if (isBottom) {
            btnMenu.setImageResource(R.drawable.menu_selected);
            layoutMenu.setBackgroundResource(R.drawable.faded_background);
            layoutBottom.setVisibility(View.VISIBLE);
            isBottom = false;
        } else {
            btnMenu.setImageResource(R.drawable.menu_bar);
            layoutMenu.setBackgroundResource(R.drawable.transperant);
            layoutBottom.setVisibility(View.INVISIBLE);
            isBottom = true;
        }
    }

    /**
     * For each unit in pkgItemsArray, sums the initial load plus received minus delivered across
     * every trip sharing this trip's prefix. Non-zero sums are stored as strings in both "total"
     * and "deliveredQuantity". The running value per unit is reset for each trip, and each trip's
     * non-zero sum is added onto the stored total, so results accumulate across the trips.
     */
    private void calculateTotalRemainingBalance(SafeJSONArray pkgItemsArray) {

        // tripNo must contain "-", because indexOf returning -1 would make substring throw. For
        // example, "T100-2" gives the prefix "T100".
        String packageTripNo = tripNo.substring(0, tripNo.indexOf("-"));

        Logger.debug("packageTripNo : " + packageTripNo);

        // The trips returned for the prefix are walked one by one, each with its own initial load
        // and tasks.
        List<String> tripNoArray = Trip.getTripsNo(packageTripNo);

        if (tripNoArray != null) {
            SafeJSONArray tempLoaded, tempTasks;
            for (int i = 0; i < tripNoArray.size(); i++) {

                String tempTripNo = tripNoArray.get(i);

                Logger.debug("packageTripNo : tripNo=" + tempTripNo);

                // The first initial package line supplies the entry whose details form the
                // starting load of that trip.
                tempLoaded = PackageLine.getInitialPackageLines(tempTripNo);

                tempTasks = Task.getTasksByTripNo(tempTripNo, false, null);

                if (tempLoaded != null) {

                    // This entryNo belongs to the trip's initial line and shadows the field of the
                    // same name inside this block.
                    SafeJSONObject jsonObject = tempLoaded.getJSONObject(0);

                    if (jsonObject != null) {

                        String entryNo = jsonObject.getString("entryNo");

                        // tempLoaded now holds the initial details instead of the lines; the loop
                        // further below reads receivedQuantity from it.
                        tempLoaded = PackageLineDetail.getInitialPackageDetail(
                                tempTripNo, entryNo);

                        // The running total starts at zero for each unit and each trip.
                        for (int j = 0; j < pkgItemsArray.length(); j++) {

                            int total = 0;

                            SafeJSONObject pkgItem = pkgItemsArray
                                    .getJSONObject(j);

                            String code = pkgItem.getString("unitOfMeasure");

                            Logger.debug("packageTripNo : code=" + code);

                            // Units are matched without case, so "pal" and "PAL" add to the same
                            // total.
                            if (tempTasks != null)
                                for (int a = 0; a < tempTasks.length(); a++) {

                                    SafeJSONObject taskObject = tempTasks.getJSONObject(a);

                                    if (taskObject != null) {

                                        String taskId = taskObject.getString("id");

                                        SafeJSONArray tempPackageArray = PackageLine
                                                .getPackageLines(tempTripNo, taskId);

                                        if (tempPackageArray != null) {

                                            for (int k = 0; k < tempPackageArray.length(); k++) {

                                                SafeJSONObject entryObj = tempPackageArray
                                                        .getJSONObject(k);

                                                if (entryObj != null) {

                                                    SafeJSONArray tempPackageDetails = PackageLineDetail
                                                            .getPackageDetail(entryObj.getString("entryNo"));

                                                    if (tempPackageDetails != null) {

                                                        Logger.debug("packageTripNo : receipt is filled tripNo="
                                                                + entryObj.getString("tripNo")
                                                                + " taskId="
                                                                + entryObj.getString("task_id")
                                                                + " entryNo=" + entryNo);
                                                        for (int l = 0; l < tempPackageDetails.length(); l++) {
                                                            SafeJSONObject detail = tempPackageDetails
                                                                    .getJSONObject(l);
                                                            if (code.equalsIgnoreCase(detail.getString("unitOfMeasure"))) {

                                                                Logger.debug("packageTripNo : code=" + code + " -> load " +
                                                                        detail.getInt("receivedQuantity"));

                                                                Logger.debug("packageTripNo : code=" + code + " -> unload " +
                                                                        detail.getInt("deliveredQuantity"));

                                                                // Each matching detail adds its net movement. For
                                                                // example, 8 received and 3 delivered adds 5.
                                                                total += detail.getInt("receivedQuantity") - detail.getInt("deliveredQuantity");

                                                                Logger.debug("packageTripNo : loaded=" + total + " <- code= " + code);
                                                            }
                                                        }
                                                    }

                                                }

                                            }
                                        }

                                    }

                                }

                            // Adds the starting load of the trip. For example, 10 PAL loaded
                            // initially plus a net -4 from tasks gives 6.
                            for (int a = 0; a < tempLoaded.length(); a++) {
                                SafeJSONObject loadedObject = tempLoaded.getJSONObject(a);
                                if (code.equalsIgnoreCase(loadedObject.getString("unitOfMeasure"))) {
                                    total += loadedObject.getInt("receivedQuantity");
                                }
                            }

                            // A zero result leaves the item untouched, so units that net to zero
                            // keep any earlier values.
                            if (total != 0) {
                                // An existing non-null total is added in, which carries the sums
                                // of earlier trips forward. For example, 6 from trip A plus 3 from
                                // trip B stores "9".
                                if (pkgItem.has("total")
                                        && !pkgItem.getObject().isNull("total")) {

                                    total += pkgItem.getInt("total");
                                    pkgItem.putString("total", String.valueOf(total));

                                    pkgItem.putString("deliveredQuantity", String.valueOf(total));

                                } else {
                                    pkgItem.putString("total", String.valueOf(total));

                                    pkgItem.putString("deliveredQuantity", String.valueOf(total));
                                }
                            }

                        }

                    }

                }

            }

        }

    }

    /**
     * Blanks "total" on items that have the key and leaves other items as they are.
     */
    private void clearPreviousTotal() {

        for (int i = 0; i < pkgItemsArray.length(); i++) {
            if (pkgItemsArray.getJSONObject(i).has("total")) {
                pkgItemsArray.getJSONObject(i).putString("total", "");
            }
        }
    }

    /**
     * Set by captureImage and read when the camera result arrives, so both must run in the same
     * fragment instance.
     */
    private Uri mImageCaptureUri;

    /**
     * Asks a camera app to write a full-size photo to a new file in the external storage root. If
     * no camera app exists, the exception is printed and nothing else happens.
     */
    private void captureImage() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        String mCurrentPhotoPath = String.format(
                "Attachment_" + taskID + "_" + entryNo + "_" + UIUtils.getRandomNumbers() + "_%d.jpg", System.currentTimeMillis());

        // The name follows the same pattern as the signature files, with an "Attachment_" prefix.
        File f = new File(
                Environment.getExternalStorageDirectory(), mCurrentPhotoPath);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mImageCaptureUri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider", f);
        } else {
            mImageCaptureUri = Uri.fromFile(f);
        }

        Log.v("capture", "Captured image uri is " + mImageCaptureUri);

        intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);

        try {
            // The EXTRA_OUTPUT URI above tells the camera where to write the photo.
            intent.putExtra("return-data", true);

            // Started from the fragment, so the result comes back to this fragment's
            // onActivityResult.
            startActivityForResult(intent, PICK_FROM_CAMERA);
        } catch (ActivityNotFoundException e) {

            e.printStackTrace();
        }
    }

    /**
     * Loads the captured photo at the size of imgCamera, rotates it, stores a copy, and shows it
     * in imgCamera.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == PICK_FROM_CAMERA) {
            // The square target uses the current width of imgCamera for both sides, so the decoded
            // image is scaled close to that size.
            View v = view.findViewById(R.id.imgCamera);
            int length = v.getWidth();
            ImageSize targetSize = new ImageSize(length, length);

            // Without the capture URI there is no file to load, so the result is dropped.
            if (mImageCaptureUri == null) {

                Log.v("image", "Capture image is nulll");
                return;

            }

            // Loading runs asynchronously, and only the completion callback acts.
            imageLoader.loadImage(mImageCaptureUri.toString(), targetSize, new ImageLoadingListener() {
                Dialog dialog = null;
                String inspectionTimeIndex = "1";

                @Override
                public void onLoadingStarted(String imageUri, View view) {
                }

                @Override
                public void onLoadingFailed(String imageUri, View view,
                                            FailReason failReason) {
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // The rotation helper is given the path of the capture URI.
                    Bitmap bmp = BitmapUtils.getRotatedBitmap(loadedImage,
                            mImageCaptureUri.getPath());

                    // attachmentPath is replaced with the stored copy's path on each successful
                    // load.
                    attachmentPath = MediaManager.storeImage(getActivity(), bmp);

                    File f = new File(attachmentPath);

                    if (f.exists()) {
                        Logger.debug("attachmentPath: " + attachmentPath);
                        // ReceiptFragment.this.view is needed because the callback's view
                        // parameter hides the fragment's view field.
                        ImageView imageView = ReceiptFragment.this.view.findViewById(R.id.imgCamera);
                        imageView.setImageBitmap(bmp);
                    }

                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });
        }
    }

    /**
     * This and the following lifecycle overrides only log, except onDetach.
     */
    @Override
    public void onResume() {
        super.onResume();
        Logger.debug("onResume: ReceiptFragment");
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.debug("onPause: ReceiptFragment");
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.debug("onStop: ReceiptFragment");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Logger.debug("onDestroyView: ReceiptFragment");
    }

    /**
     * Inputs are preserved only when this receipt's package line exists and is_receipt_filled is
     * not 1.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        Logger.debug("onDetach: ReceiptFragment");
        SafeJSONObject jsonObject = PackageLine.getPackageLines(tripNo, taskID, entryNo);
        if (jsonObject != null && jsonObject.getInt("is_receipt_filled") != 1) {
            onPreserveInputs();

            // The unfinished signature image is removed from the media store so it does not remain
            // in the gallery.
            if (photo != null && photo.exists()) {
                MediaManager.deleteFileFromMediaStore(getActivity().getContentResolver(), photo);
            }

        }
    }

    /**
     * Saves the current form as JSON under "unsave_driver_inputs_" plus entryNo. The key is
     * deleted first, then the whole object is rewritten.
     */
    protected void onPreserveInputs() {
        // commit writes the removal synchronously before the new value is stored under the same
        // key.
        String savedData = UIUtils.getSharedPreferencesString(getActivity(), "unsave_driver_inputs_" + entryNo, null);
        if (savedData != null)
            getActivity().getSharedPreferences(UIUtils.PREFS_NAME, Context.MODE_PRIVATE).edit().remove("unsave_driver_inputs_" + entryNo).commit();
        SafeJSONObject jsonObject = new SafeJSONObject();
        jsonObject.putString("comment", String.valueOf(getEditText(R.id.etComments).getText()));

        // A non-empty etSerialNo overwrites the serial number taken from txtSerialNo.
        if (getTextView(R.id.txtSerialNo).getText().length() != 0) {
            jsonObject.putString("serial_no", String.valueOf(getTextView(R.id.txtSerialNo).getText()));
        }
        if (getEditText(R.id.etSerialNo).getText().length() != 0) {
            jsonObject.putString("serial_no", String.valueOf(getEditText(R.id.etSerialNo).getText()));
        }

        int btnID;
        if (getRadioGroup(R.id.radioGroup) != null) {
            // With no radio button checked the id is -1, so btnID is -1 and no reason is stored.
            btnID = getRadioGroup(R.id.radioGroup).getCheckedRadioButtonId();

            jsonObject.putInt("btnID", btnID);
            if (btnID == R.id.rdAgreed) {
                jsonObject.putString("reason", String.valueOf(getEditText(R.id.etUnderAgreement).getText()));
            } else if (btnID == R.id.rdNoRoom) {
                jsonObject.putString("reason", String.valueOf(getEditText(R.id.etNoRoom).getText()));
            } else if (btnID == R.id.rdOther) {
                jsonObject.putString("reason", String.valueOf(getEditText(R.id.etOther).getText()));
            }
        }

        // Stores the package items, including any totals from the use-balance action, as
        // "details".
        if (pkgItemsArray != null) {
            jsonObject.putSafeJSONArray("details", pkgItemsArray.getJSONArrayObject());
        }

        // Keyed by entryNo, so each receipt keeps its own saved inputs.
        UIUtils.setSharedPreferencesString(getActivity(), "unsave_driver_inputs_" + entryNo, jsonObject.toString());
    }

    /**
     * Asks whether to start the trip. The dialog ignores back and outside taps, so the driver must
     * press Yes or No.
     */
    protected void alertDialogStartTask() {

        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View convertView = inflater.inflate(R.layout.layout_start_task_pop_up, null);
        alertDialog.setView(convertView);

        Button btnYes = convertView.findViewById(R.id.btnYes);

        Button btnNo = convertView.findViewById(R.id.btnNo);

        btnNo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                popupDialog.dismiss();
            }
        });

        // RequiresApi only informs lint and adds no runtime version check.
        btnYes.setOnClickListener(new View.OnClickListener() {

            @Override
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            public void onClick(View v) {
                popupDialog.dismiss();
                // The position service's gps object is resumed only if it exists, then the trip is
                // marked started for this driver.
                if (MyPositionService.gps != null)
                    MyPositionService.gps.resume();
                Trip.startTrip(driverID, tripNo);

            }
        });

        // Stored in popupDialog so both buttons can dismiss it.
        popupDialog = alertDialog.create();
        popupDialog.setCancelable(false);
        popupDialog.setCanceledOnTouchOutside(false);
        popupDialog.show();
    }
}
