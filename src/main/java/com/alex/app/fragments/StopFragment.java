/*
 * Shows one stop (task) of a trip and lets the driver view and edit its goods quantities.
 * setValues reads task_id, tripNo and driverId from the arguments, loads the task, its address and
 * its instructions from the local store, and fills the header; the click handlers and dialogs read
 * taskJson, so they depend on that step having run. Subclasses fill mArray and call setAdapter.
 * Editing a row opens a balance dialog whose text watcher writes into the shared goods array, the
 * row's data and the Goods store, then refreshes the list and the txt_cc totals. Other paths open
 * map intents, add a receipt on a background thread, show balance-after sums from package line
 * details, and open or download the task's PDF.
 */
package com.alex.app.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.alex.app.MainActivity;
import com.alex.app.R;
import com.alex.app.adapter.AdapterViewHolder;
import com.alex.app.adapter.RecyclerViewAdapter;
import com.alex.app.backgroundservices.mypositions.MyPositionService;
import com.alex.app.db.AddReceiptHandler;
import com.alex.app.db.structure.Address;
import com.alex.app.db.structure.Freight;
import com.alex.app.db.structure.Goods;
import com.alex.app.db.structure.Instructions;
import com.alex.app.db.structure.PackageLine;
import com.alex.app.db.structure.PackageLineDetail;
import com.alex.app.db.structure.Task;
import com.alex.app.db.structure.TaskDetail;
import com.alex.app.db.structure.Trip;
import com.alex.app.models.Constants;
import com.alex.app.models.Logger;
import com.alex.app.models.SafeJSONArray;
import com.alex.app.models.SafeJSONObject;
import com.alex.app.models.URLs;
import com.alex.app.utilities.UIUtils;
import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

public abstract class StopFragment extends ParentFragment {

	@BindView(R.id.recyclerView) protected
	RecyclerView recyclerView;
	@BindView(R.id.imgBack) protected
	ImageView imgBack;
	@BindView(R.id.btnMenu) protected
	ImageView btnMenu;
	@BindView(R.id.btnBalance) protected Button btnBalance;
	@BindView(R.id.txt_cc) protected TextView txt_cc;
	@BindView(R.id.btnGo) protected ImageView btnGo;
	@BindView(R.id.layoutMenu) protected LinearLayout layoutMenu;
	@BindView(R.id.layoutBottom) protected RelativeLayout layoutBottom;
	@BindView(R.id.imgAttach) protected ImageView imgAttach;
	@BindView(R.id.imgMap) protected ImageView imgMap;

	@BindView(R.id.txtTitle)
	TextView txtTitle;
	/**
	 * Adapter of the main stop list, built in setAdapter; the balance dialog's text watcher
	 * refreshes it after each quantity change.
	 */
	protected RecyclerViewAdapter mAdapter;
	/**
	 * Set from the fragment arguments in setValues; they key every lookup in Task, Instructions,
	 * PackageLine, Goods and Trip.
	 */
	protected	String tripNO, taskID, driverID;
	/**
	 * Progress dialog shown only while a receipt is added on the background thread.
	 */
	private ProgressDialog pdialog;
	/**
	 * One field shared by every popup this class opens; each new popup replaces it, and the close,
	 * focus and keyboard handlers act on whichever popup it holds at that moment.
	 */
	protected Dialog popupDialog = null;
	/**
	 * Rows of the main list, one JSON object per shipment line, each with its own goods array;
	 * calculateTotalCC sums over all of them.
	 */
	protected SafeJSONArray mArray = new SafeJSONArray();
	/**
	 * Shared by the maps disclaimer, the empty package units warning and the start-trip question;
	 * its Yes and No handlers dismiss whatever dialog it holds when they run.
	 */
	protected AlertDialog alertDialog;
	protected SafeJSONObject taskJson;
	/**
	 * Goods lines of the row whose balance dialog is open; setEditGoodsDialog and the Add more
	 * button rebind it to that row's goods array, and the text watcher edits it in place.
	 */
	protected SafeJSONArray goods = new SafeJSONArray();
	/**
	 * True while the bottom menu is hidden; bottomVisible flips it with each call.
	 */
	protected boolean isBottom = true;
	protected InputMethodManager imm;


	@Override
	protected void setViews(View rootView) {
		imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
		// Starts the bottom menu hidden and transparent, matching isBottom's initial true.
		layoutBottom.setVisibility(View.INVISIBLE);
		layoutMenu.setBackgroundResource(R.drawable.transperant);
		recyclerView.setNestedScrollingEnabled(false);
		imgBack.setVisibility(View.VISIBLE);

		// The wig list button is shown only in debug builds of the URLs settings.
		if(URLs.isDebugON()){
			rootView.findViewById(R.id.txtWig).setVisibility(View.VISIBLE);
		}

	}

	@Override
	protected void setValues(View rootView) {
		Bundle bundle = getArguments();
		if (bundle != null) {
			taskID = bundle.getString("task_id");
			tripNO = bundle.getString("tripNo");
			driverID = bundle.getString("driverId");
			taskJson = Task.getTask(tripNO, taskID);
			Logger.debug("taskJson: " + taskJson);
			if (taskJson != null) {
				SafeJSONObject jAddress = Address.getAddress(taskJson.getString("address"));
				if (jAddress != null) {
					getTextView(R.id.stopName).setText(
							jAddress.getString("addressCode") + " " + jAddress.getString("name"));

					getTextView(R.id.stopAddress).setText(
							jAddress.getString("addressLine") + " " + jAddress.getString("addressLine2"));

					txtTitle.setText(jAddress.getString("addressCode")+ " "+jAddress.getString("name"));
				}
			}

			// Instructions are joined with a newline placed only between entries: the separator
			// starts empty and becomes "\n" after the first one, so A, B and C give "A\nB\nC" with
			// no leading or trailing break.
			SafeJSONArray instructions = Instructions.getInstructions(tripNO, taskID);
			StringBuilder commentSB = new StringBuilder();
			String empty = "";
			if (instructions != null) {
				for (int i = 0; i < instructions.length(); i++) {
					commentSB.append(empty);
					empty = "\n";
					SafeJSONObject jInstruction = instructions.getJSONObject(i);
					commentSB.append(jInstruction.getString("description"));
				}
			}
			// With no instruction text, both the label and the text view are hidden rather than
			// left blank.
			if (commentSB.length() > 0) {
				getTextView(R.id.txtComment).setText(commentSB.toString());
			} else {
				getTextView(R.id.txtComments).setVisibility(View.GONE);
				getTextView(R.id.txtComment).setVisibility(View.GONE);
			}
			// The attachment icon appears only when the task has a non-empty task_file to open or
			// download.
			String filePath = taskJson != null ? taskJson.getString("task_file") : null;

			if(filePath!=null && !filePath.isEmpty()){
				getImageView(R.id.imgAttach).setVisibility(View.VISIBLE);
			}else{
				getImageView(R.id.imgAttach).setVisibility(View.GONE);
			}
		}

	}

	@Override
	protected void setActions(View rootView) {
		imgBack.setOnClickListener(this);
		btnBalance.setOnClickListener(this);
		btnMenu.setOnClickListener(this);
		btnGo.setOnClickListener(this);
		imgAttach.setOnClickListener(this);

		txt_cc.setOnClickListener(this);
		imgMap.setOnClickListener(this);
		getButton(R.id.btnAddReceipt).setOnClickListener(this);
		getButton(R.id.btnNext).setOnClickListener(this);

	}

	@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.imgBack:
				// Pops only when there is an entry to pop, so tapping back on the first screen
				// does nothing.
				if (getFragmentManager().getBackStackEntryCount() > 0) {
					getFragmentManager().popBackStack();
				}
				break;
			case R.id.btnMenu:
				bottomVisible();
				break;
			case R.id.btnBalance:
				// Without a loaded task, the balance screen receives empty task_id and shipmentNo
				// strings.
				String task_id = "", shipmentNO = "";
				if (taskJson != null) {
					task_id = taskJson.getString("task_id");
					shipmentNO = taskJson.getString("shipmentNo");
				}
				Bundle bundle = new Bundle();
				bundle.putString("task_id", task_id);
				bundle.putString("tripNo", tripNO);
				bundle.putString("shipmentNo", shipmentNO);
				BalanceFragment fragment = new BalanceFragment();
				fragment.setArguments(bundle);
				// Toggles the bottom menu before the balance screen replaces this one.
				bottomVisible();
				MainActivity.getMainActivity(getActivity()).changeFragment(fragment, true, true, "balanceFragment");
				break;
			case R.id.imgMap:
				// The maps disclaimer flag is stored as soon as the dialog is built, so the
				// disclaimer is shown only on the first map tap, whether or not the user presses
				// OK.
				boolean disclaimer = UIUtils.getSharedPreferencesBoolean(getActivity(), "google_maps_disclaimer");
				if (disclaimer) {
					googleMap();
				} else {
					UIUtils.setSharedPreferencesBoolean(getActivity(), "google_maps_disclaimer", true);
					alertDialog = new AlertDialog.Builder(getActivity()).create();
					alertDialog.setMessage(getString(R.string.google_maps_disclaimer));
					alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							googleMap();
						}
					});
					alertDialog.show();
				}
				break;
			case R.id.btnGo:
				// Without a task there is no destination.
				if (taskJson == null) break;
				// With no location fix from MyPositionService, the route starts at 0,0.
				double currentLat = 0.0, currentLon = 0.0;
				if (MyPositionService.accurateLocation != null) {
					currentLat = MyPositionService.accurateLocation.getLatitude();
					currentLon = MyPositionService.accurateLocation.getLongitude();
				}
				double lat = taskJson.getDouble("lat");
				double lon = taskJson.getDouble("lon");
				// Locale.ENGLISH keeps a dot as the decimal separator, so a latitude of 52.5 is
				// written as 52.500000 and not 52,500000, which would break the query.
				String url = String.format(Locale.ENGLISH, "http://maps.google.com/maps?saddr=%f,%f&daddr=%f,%f", currentLat,
						currentLon, lat, lon);

				Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
				break;
			case R.id.imgAttach:
				openPDF();
				break;

			case R.id.btnAddReceipt:
				bottomVisible();
				// Adding a receipt needs the stop's address and at least one package unit on it;
				// otherwise a warning is shown and nothing is created.
				if (taskJson != null) {
					final SafeJSONObject address = Address.getAddress(taskJson.getString("address"));
					if (address != null) {
						SafeJSONArray packageUnits = address.getJSONArray("packageUnits");
						if (packageUnits == null || packageUnits.length() == 0) {
							alertDialog = new AlertDialog.Builder(getActivity()).setMessage(getString(R.string.package_units_empty))
								.setPositiveButton("OK", null)
								.create();
							alertDialog.show();
							return;
						}
						// The progress dialog cannot be cancelled, so the user waits until
						// addReceipt finishes on the worker thread.
						pdialog = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.string_progress_msg), false, false);
						new Thread(new Runnable() {
							@Override
							public void run() {
								final String new_task_id = new AddReceiptHandler(getActivity(), tripNO, address).addReceipt();

								// The fragment may have been detached while the receipt was added;
								// then there is no activity to post the result to.
								if (getActivity() == null) return;

								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (pdialog != null && pdialog.isShowing()) {
											pdialog.dismiss();
										}
										// This stop is popped first, then CreatedStopFragment
										// (type 3) is opened for the new task ID returned by
										// addReceipt.
										getFragmentManager().popBackStack();
										Bundle bundle = new Bundle();
										bundle.putInt("type", 3);
										bundle.putString("tripNo", tripNO);
										bundle.putString("driverId", driverID);
										bundle.putString("task_id", new_task_id);
										CreatedStopFragment stopFragment = new CreatedStopFragment();
										stopFragment.setArguments(bundle);
										MainActivity.getMainActivity(getActivity()).changeFragment(stopFragment, false, true, "createdStop");
									}
								});
							}
						}).start();
					}
				}
				break;

			case R.id.txt_cc:
				// Type 3 stops do not open the balance-after box; other types do.
				int taskType = getArguments().getInt("type");
				if (taskType == 3) return;
				openBalanceAfterBox(view);
				break;
		}
	}

	/**
	 * Opens the Google Maps app on a pin at the task's lat and lon, labelled with name, post code
	 * and city; if that app is not installed the ActivityNotFoundException is caught and nothing
	 * opens.
	 */
	private void googleMap() {
		if (taskJson != null) {
			try {
				SafeJSONObject jAddress = Address.getAddress(taskJson.getString("address"));
				String address = jAddress.getString("name") + " " + jAddress.getString("postCode") + " " + jAddress.getString("city");
				String uri = "http://maps.google.com/maps?q=loc:" + taskJson.getString("lat") + "," + taskJson.getString("lon") + " (" +
					address
					+ ")";
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
				intent.setPackage("com.google.android.apps.maps");
				startActivity(intent);
			} catch (ActivityNotFoundException e) {

			}
		}
	}

	/**
	 * Builds the main list adapter over mArray; each row shows one shipment line with its
	 * instructions, addresses, brand and the non-zero goods quantities.
	 */
	protected void setAdapter() {

		mAdapter = new RecyclerViewAdapter(getActivity(), this, R.layout.item_task_unload) {
			@Override
			public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
				final AdapterViewHolder mHolder = (AdapterViewHolder) holder;
				final SafeJSONObject data = getItem(position);

				Logger.debug("data: " + data);
				mHolder.getEditText(R.id.etBalance).setTransformationMethod(HideReturnsTransformationMethod.getInstance());

				if (data != null) {

					// The external button is shown only when the row's external flag is exactly 1.
					int external = data.getInt("external");
					if (external == 1) {
						mHolder.getButtonView(R.id.btnExternal).setVisibility(View.VISIBLE);
					} else {
						mHolder.getButtonView(R.id.btnExternal).setVisibility(View.GONE);
					}

					// INVISIBLE instead of GONE keeps the edit icon's space, so rows line up
					// whether or not editing is allowed.
					if (isEditable()) {
						mHolder.getImageView(R.id.editBalance).setVisibility(View.VISIBLE);
					} else {
						mHolder.getImageView(R.id.editBalance).setVisibility(View.INVISIBLE);
					}
					SafeJSONArray jInstructionsArray = data.getJSONArray("instructions");
					final StringBuilder commentSB = new StringBuilder();
					String empty = "";
					if (jInstructionsArray != null && jInstructionsArray.length() > 0) {
						for (int i = 0; i < jInstructionsArray.length(); i++) {
							commentSB.append(empty);
							empty = "\n";
							SafeJSONObject jInstruction = jInstructionsArray.getJSONObject(i);
							commentSB.append(jInstruction.getString("description"));
						}
					}
					Logger.debug("commentsBuilder: " + commentSB);
					if (commentSB.length() > 0) {
						mHolder.getRelativeLayout(R.id.layoutDetail).setVisibility(View.VISIBLE);
						mHolder.getTextView(R.id.txtReceiverDetail).setText(commentSB);
					} else {
						mHolder.getRelativeLayout(R.id.layoutDetail).setVisibility(View.GONE);
					}

					// Zero quantities are left out of the row text; goods of 2 PAL, 0 BOX and 1
					// CLL show as parseDouble(2) + " PAL, " + parseDouble(1) + " CLL", and an
					// empty or missing array shows nothing.
					SafeJSONArray jGoodsArray = data.getJSONArray("goods");

					if (jGoodsArray != null && jGoodsArray.length() > 0) {
						StringBuilder goodsSB = new StringBuilder();
						String empty1 = "";
						for (int i = 0; i < jGoodsArray.length(); i++) {
							SafeJSONObject jGood = jGoodsArray.getJSONObject(i);
							if (jGood == null) continue;
							Double quantity = jGood.getDouble("quantity");
							if (quantity == 0.0) continue;
							goodsSB.append(empty1);
							empty1 = ", ";
							goodsSB.append(parseDouble(quantity) + " " + jGood.getString("unitOfMeasure"));
						}

						mHolder.getTextView(R.id.txtBalance).setText(goodsSB);

					} else {
						mHolder.getTextView(R.id.txtBalance).setText("");
					}
					// The more icon opens the joined instructions of this row in a popup.
					mHolder.getImageView(R.id.imgMore).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							addMore(commentSB.toString());
						}
					});
					mHolder.getTextView(R.id.txtReceiverAddress).setText(
						data.getString("addressCode") + " " + data.getString("name") + " \n" + data.getString("postCode") + " " + data.getString("city"));
					mHolder.getTextView(R.id.txtBrandNo).setText(data.getString("brand"));

					// Type 2 stops show the receiver's address in the name field; every other type
					// shows the sender's.
					int taskType = getArguments().getInt("type");
					if (taskType == 2) {
						mHolder.getTextView(R.id.txtSenderReceiverName).setText(data.getString("receiverAddress"));
					} else {
						mHolder.getTextView(R.id.txtSenderReceiverName).setText(data.getString("senderAddress"));
					}
					mHolder.getImageView(R.id.editBalance).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Editing the balance before the trip has started asks to start it
							// first; a started or finished trip goes straight to the edit dialog.
							if (Trip.getTripByNo(tripNO).getInt("is_started") != 1 && !Trip.isTripFinished(tripNO)) {
								alertDialogStartTask(mHolder.getImageView(R.id.editBalance), data);
							} else {
								setEditGoodsDialog(mHolder.getImageView(R.id.editBalance), data);
							}
						}
					});

					// Saving here only copies the typed text into the row's label and swaps the
					// views back; nothing is written to mArray or the store.
					mHolder.getImageView(R.id.imgSaveBalance).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mHolder.getTextView(R.id.txtBalance).setText(mHolder.getEditText(R.id.etBalance).getText().toString());
							mHolder.getEditText(R.id.etBalance).setVisibility(View.INVISIBLE);
							mHolder.getTextView(R.id.txtBalance).setVisibility(View.VISIBLE);
							mHolder.getImageView(R.id.imgSaveBalance).setVisibility(View.INVISIBLE);
							mHolder.getImageView(R.id.editBalance).setVisibility(View.VISIBLE);
						}
					});
				}
			}
		};
		recyclerView.setAdapter(mAdapter);
		mAdapter.setItemsData(mArray);

	}

	/**
	 * Editing is allowed while the task status is not 30 and the first package line has no
	 * signature; with no task loaded it returns true, and with no package lines only the status
	 * decides.
	 */
	protected boolean isEditable() {
		if (taskJson != null) {
			int status = taskJson.getInt("status");
			SafeJSONArray drsLines = PackageLine.getPackageLines(tripNO, taskJson.getString("id"));
			String signature = "";
			if (drsLines != null) {
				signature = drsLines.getJSONObject(0).getString("signature");
			}
			if (status != 30 && signature.length() <= 0) return true;
			return false;
		}

		return true;
	}

	/**
	 * Shows the given text in a popup that cannot be cancelled by back or outside taps, so only
	 * the cross closes it.
	 */
	protected void addMore(String code) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getLayoutInflater();
		View viewroot = inflater.inflate(R.layout.dailog_more_text, null);
		TextView txtCode = viewroot.findViewById(R.id.txtCode);
		ImageView imgCross = viewroot.findViewById(R.id.imgCross);
		txtCode.setText(code);
		imgCross.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				popupDialog.dismiss();
			}
		});
		builder.setView(viewroot);
		popupDialog = builder.create();
		popupDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		popupDialog.setCancelable(false);
		popupDialog.setCanceledOnTouchOutside(false);
		popupDialog.show();
	}

	/**
	 * Opens the balance dialog for one row; the edit button is disabled at once and re-enabled
	 * after 500 ms so a double tap cannot open two dialogs.
	 */
	protected void setEditGoodsDialog(final View btnEditView, final SafeJSONObject data) {
		btnEditView.setEnabled(false);
		final SafeJSONArray goodsUnits = new SafeJSONArray();
		goods = data.getJSONArray("goods");

		if (goods == null) goods = new SafeJSONArray();
		// The dialog list starts with the row's goods in their own order: each goods line takes
		// the first freight unit whose code matches case-insensitively and copies its quantity
		// into it. With freight units PAL and BOX and goods PAL=2 and XYZ=1, the list becomes
		// PAL(2) and then XYZ(1).
		SafeJSONArray freightUnits = Freight.getFreightUnitOfMeasures();
		if (freightUnits != null) {
			for (int i = 0; i < goods.length(); i++) {
				SafeJSONObject jsonObject = goods.getJSONObject(i);

				for (int j = 0; j < freightUnits.length(); j++) {
					SafeJSONObject freightUnit = freightUnits.getJSONObject(j);
					if (freightUnit.getString("code").equalsIgnoreCase(jsonObject.getString("unitOfMeasure"))) {
						freightUnit.putString("quantity", jsonObject.getString("quantity"));
						goodsUnits.addJSONObject(freightUnit);
						break;
					}
				}
			}
		}
		// Goods whose unit matches no freight unit are added as plain code and quantity entries,
		// so they can still be edited; with no freight units at all the list stays empty.
		if (freightUnits != null) {
			for (int i = 0; i < goods.length(); i++) {
				SafeJSONObject jsonObject = goods.getJSONObject(i);
				if (!isItemExist(freightUnits, jsonObject)) {
					SafeJSONObject jItem = new SafeJSONObject();
					jItem.putString("code", jsonObject.getString("unitOfMeasure"));
					jItem.putString("quantity", jsonObject.getString("quantity"));
					goodsUnits.addJSONObject(jItem);

				}
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getLayoutInflater();
		final View viewroot = inflater.inflate(R.layout.dailog_popup, null);
		final Button btn_add_more = viewroot.findViewById(R.id.btnAddMore);
		btn_add_more.setVisibility(View.VISIBLE);
		RecyclerView recyclerView = viewroot.findViewById(R.id.recyclerView);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		TextView txtLoaded = viewroot.findViewById(R.id.txtLoaded);
		txtLoaded.setText("BALANCE");

		// Rows of the balance dialog; at most one row is selected at a time and shows an edit
		// field in place of its quantity.
		final RecyclerViewAdapter adapter = new RecyclerViewAdapter(getActivity(), this, R.layout.item_new_stop_loaded) {
			@Override
			public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
				final AdapterViewHolder mHolder = (AdapterViewHolder) holder;
				final SafeJSONObject jSon = getItem(position);
				Logger.debug("jSon: " + jSon);

				TextView txtTitle = mHolder.getTextView(R.id.txtTitle);
				final TextView txtLoad = mHolder.getTextView(R.id.txtLoad);
				final ImageView imgEdit = mHolder.getImageView(R.id.imgEdit);
				final ImageView imgSaveLoad = mHolder.getImageView(R.id.imgSaveLoad);
				final EditText etLoad = mHolder.getEditTextView(R.id.etLoad);
				// The watcher of the unit this view showed before is removed first.
				etLoad.removeTextChangedListener((TextWatcher) etLoad.getTag());

				etLoad.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				LinearLayout layoutMain = mHolder.getLinearLayout(R.id.layoutMain);

				// Even positions get the grey background and odd ones white, giving striped rows.
				if (position % 2 == 0) {
					layoutMain.setBackgroundColor(getResources().getColor(R.color.CEBEBEB));
				} else {
					layoutMain.setBackgroundColor(Color.WHITE);
				}

				if (jSon.getBoolean("isSelected")) {
					imgEdit.setVisibility(View.INVISIBLE);
					imgSaveLoad.setVisibility(View.VISIBLE);
					txtLoad.setVisibility(View.INVISIBLE);
					etLoad.setVisibility(View.VISIBLE);
					Logger.debug("update: quantity: " + jSon.getString("quantity"));
					// An empty or "0" quantity leaves the field blank, so the user types a fresh
					// value; the cursor is then put at the end.
					if (!(jSon.getString("quantity").length() > 0) || jSon.getString("quantity").equalsIgnoreCase("0")) {
						etLoad.setText("");
					} else {
						etLoad.setText(jSon.getString("quantity"));
					}
					etLoad.setSelection(etLoad.getText().toString().length());
					Handler handler = new Handler();
					// Focus and the keyboard are requested 200 ms later, after the rebind settles;
					// the dialog window's not-focusable flags are cleared so it can take keyboard
					// input.
					handler.postDelayed(new Runnable() {
						public void run() {
							etLoad.requestFocus();
							final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
								Activity.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(etLoad.getWindowToken(), 0);
							new Handler().post(new Runnable() {
								public void run() {
									imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
								}
							});
							popupDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
							popupDialog.getWindow().setSoftInputMode(
								WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
						}
					}, 200);

				} else {
					txtLoad.setVisibility(View.VISIBLE);

					// A row that is not being edited shows "0" for an empty quantity.
					if (!(jSon.getString("quantity").length() > 0) || jSon.getString("quantity").equalsIgnoreCase("0")) {
						txtLoad.setText("0");
					} else {
						txtLoad.setText(jSon.getString("quantity"));
					}
					imgEdit.setVisibility(View.VISIBLE);
					imgSaveLoad.setVisibility(View.INVISIBLE);
					etLoad.setVisibility(View.INVISIBLE);
				}

				txtTitle.setText(jSon.getString("code"));
				layoutMain.setOnClickListener(mListener);

				// Clearing the field happens while this row is not yet selected, so its watcher
				// ignores the change; the row is then made the only selected one and the list is
				// rebound.
				imgEdit.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Clears the field of the row that was tapped, before it is selected, so
						// its watcher stores nothing.
						etLoad.setText("");
						for (int i = 0; i < getallItems().length(); i++) {
							SafeJSONObject jSon = getallItems().getJSONObject(i);
							if (i == position) {
								jSon.putBoolean("isSelected", true);
							} else {
								jSon.putBoolean("isSelected", false);
							}

						}
						SafeJSONArray array = getallItems();

						notifyDataSetChanged(array);
					}
				});
				// Ends editing of this row and hides the keyboard; the quantity was already stored
				// by the watcher while typing.
				imgSaveLoad.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						jSon.putBoolean("isSelected", false);
						imm.hideSoftInputFromWindow(etLoad.getWindowToken(), 0);
						SafeJSONArray array = getallItems();

						notifyDataSetChanged(array);

					}
				});
				TextWatcher watcher = new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {

					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {

					}

					// Runs on every keystroke, so typing 12 stores 1 and then 12; only the
					// selected row's watcher writes anything.
					@Override
					public void afterTextChanged(Editable s) {
						Logger.debug("onTextChange: jSon: " + jSon);
						if (jSon.getBoolean("isSelected")) {
							String quantity = s.toString();
							// An emptied field stores a quantity of 0.
							if (quantity.length() > 0) {
								jSon.put("quantity", quantity);
							} else {
								jSon.put("quantity", 0);
							}
							String unitOfM = jSon.getString("code");
							// When the row's goods already hold this unit, that line's quantity is
							// updated; type 1 copies the line to every task shipment of the same
							// shipmentNo, other types update the freight quantity of the line's
							// own task and shipment.
							if (isGoodContain(unitOfM)) {
								Logger.debug("initial unit = " + jSon.getString("unitOfMeasure"));
								for (int i = 0; i < goods.length(); i++) {
									SafeJSONObject jsonObject = goods.getJSONObject(i);

									if (jsonObject.getString("unitOfMeasure").equalsIgnoreCase(jSon.getString("code"))) {
										jsonObject.putString("quantity", jSon.getString("quantity"));
										int taskType = getArguments().getInt("type");
										if (taskType == 1) {
											SafeJSONArray jShipments = TaskDetail.getTaskShipments(tripNO, data.getString("shipmentNo"));
											for (int j = 0; j < jShipments.length(); j++) {
												SafeJSONObject jShipment = jShipments.getJSONObject(j);
												SafeJSONObject goodsItem = new SafeJSONObject(jsonObject.toString());
												goodsItem.putString("task_id", jShipment.getString("task_id"));
												goodsItem.putString("shipmentNo", jShipment.getString("shipmentNo"));
												Goods.addOrUpdate(goodsItem);
											}
										} else {
											Goods.updateFreightQuantities(tripNO, jsonObject.getString("task_id"), jsonObject.getString("shipmentNo"),
												jsonObject.getString("unitOfMeasure"), jsonObject.getString("quantity"));
										}
										break;
									}
								}
							} else {
								// When the unit is new to this row, a goods line with an empty
								// lineNo and this stop's task ID is appended to goods; type 1
								// stores a copy per task shipment of the shipment, other types
								// store it once.
								SafeJSONObject goodsItem = new SafeJSONObject();
								goodsItem.putString("shipmentNo", data.getString("shipmentNo"));
								goodsItem.putString("lineNo", "");
								goodsItem.putString("tripNo", tripNO);
								goodsItem.putString("task_id", taskID);
								goodsItem.putString("unitOfMeasure", jSon.getString("code"));
								goodsItem.putString("quantity", jSon.getString("quantity"));
								goodsItem.putString("actualUnitOfMeasure", jSon.getString("code"));
								goodsItem.putString("actualQuantity", jSon.getString("quantity"));
								goods.addJSONObject(goodsItem);

								int taskType = getArguments().getInt("type");
								if (taskType == 1) {
									SafeJSONArray jShipments = TaskDetail.getTaskShipments(tripNO, data.getString("shipmentNo"));
									for (int j = 0; j < jShipments.length(); j++) {
										SafeJSONObject jShipment = jShipments.getJSONObject(j);
										SafeJSONObject newFreightQuantity = new SafeJSONObject();
										newFreightQuantity.putString("shipmentNo", jShipment.getString("shipmentNo"));
										newFreightQuantity.putString("lineNo", "");
										newFreightQuantity.putString("tripNo", tripNO);
										newFreightQuantity.putString("task_id", jShipment.getString("task_id"));
										newFreightQuantity.putString("unitOfMeasure", jSon.getString("code"));
										newFreightQuantity.putString("quantity", jSon.getString("quantity"));
										newFreightQuantity.putString("actualUnitOfMeasure", jSon.getString("code"));
										newFreightQuantity.putString("actualQuantity", jSon.getString("quantity"));

										Goods.addOrUpdate(newFreightQuantity);
									}
								} else {
									Goods.addOrUpdate(goodsItem);
								}
							}
							Logger.debug("array: After " + getallItems());
							// The edited goods go back into the row's data so the main list and
							// calculateTotalCC see the new quantities.
							data.putSafeJSONArray("goods", goods.getJSONArrayObject());
							mAdapter.notifyDataSetChanged();
							calculateTotalCC();
						}
					}
				};
				etLoad.setTag(watcher);
				etLoad.addTextChangedListener(watcher);
			}

			// Case-insensitive check whether the row's goods already hold a line of this unit.
			private boolean isGoodContain(String unitOfM) {
				for (int i = 0; i < goods.length(); i++) {
					SafeJSONObject jsonObject = goods.getJSONObject(i);
					if (jsonObject.getString("unitOfMeasure").equalsIgnoreCase(unitOfM)) {
						return true;
					}
				}
				return false;
			}
		};

		adapter.setItemsData(goodsUnits);

		recyclerView.setAdapter(adapter);
		ImageView imageView = viewroot.findViewById(R.id.imgCross);
		// Add more replaces the list with every freight unit, each with the quantity of a matching
		// goods line if there is one, then appends goods units missing from the freight units.
		// With freight units PAL and BOX and goods PAL=2 and XYZ=1, it shows PAL(2), BOX and
		// XYZ(1).
		btn_add_more.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				btn_add_more.setVisibility(View.INVISIBLE);
				SafeJSONArray jGoodsArray = data.getJSONArray("goods");
				goods = jGoodsArray;
				if (goods == null) goods = new SafeJSONArray();
				SafeJSONArray freightUnits = Freight.getFreightUnitOfMeasures();
				if (freightUnits != null) {
					for (int i = 0; i < freightUnits.length(); i++) {
						SafeJSONObject jItem = freightUnits.getJSONObject(i);
						for (int j = 0; j < goods.length(); j++) {
							SafeJSONObject jItemTmp = goods.getJSONObject(j);
							if (jItem.getString("code").equalsIgnoreCase(jItemTmp.getString("unitOfMeasure"))) {
								jItem.putString("quantity", jItemTmp.getString("quantity"));
								break;
							}
						}
					}
				}
				if (freightUnits != null) {
					for (int i = 0; i < goods.length(); i++) {
						SafeJSONObject good = goods.getJSONObject(i);
						if (!isItemExist(freightUnits, good)) {
							SafeJSONObject jItem = new SafeJSONObject();
							jItem.putString("code", good.getString("unitOfMeasure"));
							jItem.putString("quantity", good.getString("quantity"));
							freightUnits.addJSONObject(jItem);

						}
					}
				}

				adapter.setItemsData(freightUnits);

			}
		});
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The keyboard is hidden before the popup closes, so it does not stay open over
				// the stop screen.
				UIUtils.hideKeyboardInActivity(getActivity(), (ViewGroup) viewroot);
				popupDialog.dismiss();
			}
		});
		builder.setView(viewroot);
		popupDialog = builder.create();
		// ADJUST_RESIZE shrinks the dialog when the keyboard opens, so the edit field stays in
		// view.
		popupDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		popupDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		popupDialog.setCancelable(false);
		popupDialog.setCanceledOnTouchOutside(false);
		popupDialog.show();
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				btnEditView.setEnabled(true);
			}
		}, 500);
	}

	/**
	 * True when any freight unit's code equals the goods line's unitOfMeasure, ignoring case.
	 */
	private boolean isItemExist(SafeJSONArray freightUnits, SafeJSONObject jsonObject) {

		for (int i = 0; i < freightUnits.length(); i++) {
			SafeJSONObject jItem = freightUnits.getJSONObject(i);
			if (jItem.getString("code").equalsIgnoreCase(jsonObject.getString("unitOfMeasure"))) {
				return true;
			}

		}
		return false;
	}

	/**
	 * Asks whether to start the trip; Yes resumes position tracking if MyPositionService has a
	 * gps, starts the trip for this driver, then opens the balance dialog for the row, while No
	 * only closes the question.
	 */
	protected void alertDialogStartTask(final View view, final SafeJSONObject data) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View dialogView = inflater.inflate(R.layout.layout_start_task_pop_up, null);
		dialog.setView(dialogView);
		Button btnYes = dialogView.findViewById(R.id.btnYes);
		Button btnNo = dialogView.findViewById(R.id.btnNo);
		btnNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
			}
		});
		btnYes.setOnClickListener(new View.OnClickListener() {
			@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
				if (MyPositionService.gps!=null){
					MyPositionService.gps.resume();
				}
				Trip.startTrip(driverID, tripNO);
				setEditGoodsDialog(view, data);
			}
		});

		alertDialog = dialog.create();
		alertDialog.setCancelable(false);
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.show();
	}

	/**
	 * Sums the non-zero quantities per unit over the goods of all rows in mArray and writes them
	 * to txt_cc with no space before the unit. Rows holding PAL 2 and BOX 1, and PAL 3, give
	 * parseDouble(5) + "PAL" and parseDouble(1) + "BOX", in HashMap order, which is not fixed.
	 */
	protected void calculateTotalCC() {

		HashMap<String, Double> qtyMap = new HashMap<>();
		if (mArray != null && mArray.length() > 0) {
			for (int k = 0; k < mArray.length(); k++) {
				SafeJSONArray jsonArray = mArray.getJSONObject(k).getJSONArray("goods");

				if (jsonArray != null && jsonArray.length() > 0) {
					for (int i = 0; i < jsonArray.length(); i++) {
						Double qty = jsonArray.getJSONObject(i).getDouble("quantity");
						if (qty == 0) continue;
						String UoM = jsonArray.getJSONObject(i).getString("unitOfMeasure");
						double qtyForUoM = 0.0;
						if (qtyMap.containsKey(UoM)) {
							qtyForUoM = qtyMap.get(UoM);
						}
						if (qtyForUoM == 0) {
							qtyMap.put(UoM, qty);
						} else {
							qtyMap.put(UoM, qty + qtyForUoM);
						}


					}
				}
			}
		}
		String value = "";
		StringBuilder sb = new StringBuilder();
		for (String key : qtyMap.keySet()) {
			Logger.debug("calculate: " + qtyMap.get(key));
			Logger.debug("calculate: for " + parseDouble(qtyMap.get(key)));


			sb.append(value);
			value = ", ";
			sb.append(parseDouble(qtyMap.get(key)) + key);
		}

		txt_cc.setText(sb);
	}

	/**
	 * Sums balanceAfter per unit over the details of every package line of this task and lists the
	 * sums read-only. The LinkedHashMap keeps first-seen order: details PAL 4, then PAL 1 and BOX
	 * 2, give rows PAL 5 and BOX 2. Zero values are skipped.
	 */
	protected void openBalanceAfterBox(final View btnBalance) {
		btnBalance.setEnabled(false);
		SafeJSONArray drsLines = PackageLine.getPackageLines(tripNO, taskID);
		SafeJSONArray balanceArray = new SafeJSONArray();
		LinkedHashMap<String, Double> qtyMap = new LinkedHashMap<>();
		// The dialog opens only when the task has package lines; the button is re-enabled after
		// 500 ms either way.
		if (drsLines != null) {
			for (int i = 0; i < drsLines.length(); i++) {
				SafeJSONObject jsonObject = drsLines.getJSONObject(i);
				if (jsonObject == null) continue;
				SafeJSONArray drsDetails = PackageLineDetail.getPackageDetail(jsonObject.getString("entryNo"));
				if (drsDetails != null) {
					for (int j = 0; j < drsDetails.length(); j++) {
						SafeJSONObject jItem = drsDetails.getJSONObject(j);
						Double balanceAfter = jItem.getDouble("balanceAfter");
						if (balanceAfter == 0.0) continue;

						String UoM = jItem.getString("unitOfMeasure");
						if (qtyMap.containsKey(UoM)) {
							qtyMap.put(UoM, balanceAfter + qtyMap.get(UoM));
						} else {
							qtyMap.put(UoM, balanceAfter);
						}
					}
				}
			}

			for (String key : qtyMap.keySet()) {
				SafeJSONObject jQtyItem = new SafeJSONObject();
				jQtyItem.putString("unitOfMeasure", key);
				jQtyItem.putString("balanceAfter", parseDouble(qtyMap.get(key)));
				balanceArray.addJSONObject(jQtyItem);
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			LayoutInflater inflater = getLayoutInflater();
			final View viewroot = inflater.inflate(R.layout.dailog_popup, null);
			RecyclerView recyclerView = viewroot.findViewById(R.id.recyclerView);
			recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
			final TextView txtLoaded = viewroot.findViewById(R.id.txtLoaded);

			final RecyclerViewAdapter adapter = new RecyclerViewAdapter(getActivity(), this, R.layout.item_new_stop_loaded) {
				@Override
				public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
					AdapterViewHolder mHolder = (AdapterViewHolder) holder;
					SafeJSONObject jSon = getItem(position);
					LinearLayout layoutMain = mHolder.getLinearLayout(R.id.layoutMain);
					if (position % 2 == 0) {
						layoutMain.setBackgroundColor(getResources().getColor(R.color.CEBEBEB));
					} else {
						layoutMain.setBackgroundColor(Color.WHITE);
					}
					final TextView txtTitle = mHolder.getTextView(R.id.txtTitle);
					final TextView txtLoad = mHolder.getTextView(R.id.txtLoad);
					final ImageView imgEdit = mHolder.getImageView(R.id.imgEdit);
					final ImageView imgSaveLoad = mHolder.getImageView(R.id.imgSaveLoad);
					final EditText etLoad = mHolder.getEditTextView(R.id.etLoad);
					etLoad.setTransformationMethod(HideReturnsTransformationMethod.getInstance());

					txtTitle.setText(jSon.getString("unitOfMeasure"));
					txtLoad.setText(jSon.getString("balanceAfter"));
					layoutMain.setOnClickListener(mListener);

					// Edit and save icons start hidden, so each row only shows its unit and summed
					// balance; a save only changes the shown text, never the stored balance.
					etLoad.setVisibility(View.INVISIBLE);
					imgSaveLoad.setVisibility(View.INVISIBLE);
					imgEdit.setVisibility(View.INVISIBLE);
					txtLoaded.setText("BALANCE");
					imgEdit.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							imgEdit.setVisibility(View.INVISIBLE);
							etLoad.setVisibility(View.VISIBLE);
							imgSaveLoad.setVisibility(View.VISIBLE);
							txtLoad.setVisibility(View.INVISIBLE);
							popupDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
							popupDialog.getWindow().setSoftInputMode(
								WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
							imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
						}
					});
					imgSaveLoad.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							txtLoad.setVisibility(View.VISIBLE);
							if (etLoad.getText().length() > 0) {
								txtLoad.setText(etLoad.getText().toString());
							}
							imgSaveLoad.setVisibility(View.INVISIBLE);
							imgEdit.setVisibility(View.VISIBLE);
							etLoad.setVisibility(View.INVISIBLE);
							imm.hideSoftInputFromWindow(etLoad.getWindowToken(), 0);
						}
					});
				}
			};

			recyclerView.setAdapter(adapter);
			adapter.setItemsData(balanceArray);

			ImageView imageView = viewroot.findViewById(R.id.imgCross);
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					popupDialog.dismiss();
				}
			});
			builder.setView(viewroot);

			popupDialog = builder.create();
			popupDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			popupDialog.setCancelable(false);
			popupDialog.setCanceledOnTouchOutside(false);
			popupDialog.show();
		}
		Logger.debug("balanceArraybalanceArray: " + balanceArray.length());
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				btnBalance.setEnabled(true);
			}
		}, 500);
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.debug("onResume: StopFragment");
		// Consumes the back-stack flag in Constants so it is set only until the next resume.
		if (Constants.isBackStack) {
			Constants.isBackStack = false;
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
				}
			}, 200);
		}
	}

	/**
	 * Lists the codes of the package units stored on the stop's address, from the debug-only wig
	 * button.
	 */
	@OnClick(R.id.txtWig)
	void showWigItems() {
		SafeJSONObject jAddress = Address.getAddress(taskJson.getString("address"));
		SafeJSONArray packageUnits = jAddress.getJSONArray("packageUnits");
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getLayoutInflater();
		final View viewroot = inflater.inflate(R.layout.dailog_popup, null);
		RecyclerView recyclerView = viewroot.findViewById(R.id.recyclerView);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		final RecyclerViewAdapter adapter = new RecyclerViewAdapter(getActivity(), this, R.layout.item_new_stop_loaded) {
			@Override
			public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
				AdapterViewHolder mHolder = (AdapterViewHolder) holder;
				SafeJSONObject jSon = getItem(position);
				Logger.debug("jSon: " + jSon);
				TextView txtTitle = mHolder.getTextView(R.id.txtTitle);
				LinearLayout layoutMain = mHolder.getLinearLayout(R.id.layoutMain);
				if (position % 2 == 0) {
					layoutMain.setBackgroundColor(getResources().getColor(R.color.CEBEBEB));
				} else {
					layoutMain.setBackgroundColor(Color.WHITE);
				}

				txtTitle.setText(jSon.getString("code"));
			}
		};
		recyclerView.setAdapter(adapter);
		adapter.setItemsData(packageUnits);

		ImageView imageView = viewroot.findViewById(R.id.imgCross);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				UIUtils.hideKeyboardInActivity(getActivity(), (ViewGroup) viewroot);
				popupDialog.dismiss();
			}
		});
		builder.setView(viewroot);

		popupDialog = builder.create();
		popupDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		popupDialog.setCancelable(false);
		popupDialog.setCanceledOnTouchOutside(false);
		popupDialog.show();
	}

	/**
	 * Each call flips the bottom menu between open, with the selected icon and faded background,
	 * and hidden, with the plain icon and transparent background.
	 */
	protected void bottomVisible() {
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

	private void openPDF() {
		// The name is "PDF_" + taskID + "_.pdf", e.g. task 17 gives PDF_17_.pdf, the same name
		// downloadPDF saves under.
		String imageFileName = "PDF_" + taskID + "_" + ".pdf";
		Logger.debug("imageFileName: " + imageFileName);

		// Looked up in Task.storeFile(), the directory downloadPDF saves into.
		File mediaStorageDir = new File(Task.storeFile(getActivity()), imageFileName);
		Logger.debug("imageFileName: mediaStorageDir: " + mediaStorageDir.exists());

		if (mediaStorageDir.exists()) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			Uri uri = null;
			// From Android O on, the file is shared through the FileProvider at the package name
			// plus ".provider"; older versions pass a plain file URI.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
				uri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".provider",
																				 mediaStorageDir);

			} else {
				uri = Uri.fromFile(mediaStorageDir);
			}

			intent.setDataAndType(uri, "application/pdf");
			// NO_HISTORY keeps the viewer off the back stack once the user leaves it; the viewer
			// is allowed to read the file through the provider's URI.
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity(Intent.createChooser(intent, "Open File"));
		} else {
			// A file not yet on the device is downloaded from task_file, and openPDF runs again
			// once the download completes.
			downloadPDF(taskJson.getString("task_file"), taskID);


		}

	}

	/**
	 * Downloads the PDF into Task.storeFile under the name openPDF looks for, showing a progress
	 * dialog; completion reopens it, and failure shows the error code and detail.
	 */
	private void downloadPDF(String fileURL, final String id) {
		final ProgressDialog pdialog = new ProgressDialog(getActivity());
		pdialog.setMessage(getResources().getString(R.string.string_progress_msg));
		pdialog.show();
		String downloadPDFFilePath = Task.storeFile(getActivity());
		Logger.debug("directoryPath: " + downloadPDFFilePath);

		AndroidNetworking.download(fileURL, downloadPDFFilePath, "PDF_" + id + "_" + ".pdf")
				.setTag("download")
				.setPriority(Priority.MEDIUM)
				.build()
				.setDownloadProgressListener(new DownloadProgressListener() {
					@Override
					public void onProgress(long bytesDownloaded, long totalBytes) {
						Logger.debug("downloading: " + id);
					}
				})
				.startDownload(new DownloadListener() {
					@Override
					public void onDownloadComplete() {
						pdialog.dismiss();
						Logger.debug("downloading: Complete" + id);
						openPDF();
					}

					@Override
					public void onError(ANError anError) {
						Logger.debug("downloading: Error" + id);
						pdialog.dismiss();
						String errorMsg = anError.getErrorCode() + ": " + anError.getErrorDetail();
						UIUtils.showErrorMessage(getActivity(), errorMsg);
					}
				});
	}
}
