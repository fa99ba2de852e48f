/*
 * Lets the user pick addresses from a server list. The search text is sent with the user number,
 * the returned "data" array fills a RecyclerView, taps toggle a "marked" flag on each row's JSON
 * object, and the select button returns the marked objects to the caller. _mArray holds the latest
 * list, and setAdapter creates _mAdapter only once. The response handler updates the adapter only
 * if it already exists, and setAdapter always pushes _mArray, so a list that arrives before or
 * after the adapter is built ends up shown.
 */
package com.alex.app;

import com.alex.app.models.URLs;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import butterknife.BindView;
import butterknife.OnClick;

import com.alex.app.adapter.AdapterViewHolder;
import com.alex.app.adapter.RecyclerViewAdapter;
import com.alex.app.listners.AsyncTaskCallBack;
import com.alex.app.models.Logger;
import com.alex.app.models.SafeJSONArray;
import com.alex.app.models.SafeJSONObject;
import com.alex.app.utilities.UIUtils;
import com.alex.app.webservices.Request;

public abstract class DefaultAddressActivity extends ParentActivity {
    @BindView(R.id.recyclerView)
     RecyclerView recyclerView;
    @BindView(R.id.editTextSearch)
     EditText txtSearch;
    /**
     * Starts as an empty array so setAdapter has data before the first response; each response
     * replaces it outright.
     */
    protected SafeJSONArray _mArray = new SafeJSONArray();
    protected RecyclerViewAdapter _mAdapter;



    @Override
    protected int getLayoutRes() {
        return 0;
    }

    @Override
    protected void setViews() {
    }

    @Override
    protected void setValues() {
        getTextView(R.id.txtTitle).setText(getString(R.string.select));
        getImageView(R.id.imgBack).setVisibility(View.VISIBLE);
        setAdapter();
    }

    @Override
    protected void setActions() {
        // Lists every address first, then each change of the search text asks again.
        getData("");
        txtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit, including deleting back to empty, sends a new request with the full
                // current text.
                getData(s.toString());
            }
        });
    }

    @OnClick(R.id.imgBack)
    void backClick() {
        finish();
    }

    @Override
    public void onClick(View view) {

    }


    @OnClick(R.id.btnSelect)
    void btnSelectAddress() {
        // If the adapter holds no list, the activity finishes without setResult and the caller
        // gets RESULT_CANCELED; with a list but nothing marked, RESULT_OK comes back with an empty
        // JSON array.
        if (_mAdapter.getallItems() != null) {
            Intent intent = new Intent();
            SafeJSONArray array = getSelectedAddresses();
            intent.putExtra("data", array.toString());
            setResult(Activity.RESULT_OK, intent);
        }
        finish();
    }

    private SafeJSONArray getSelectedAddresses() {
        SafeJSONArray array = new SafeJSONArray();
        // Keeps the objects whose marked flag is true, in list order; e.g. flags true, false, true
        // give the first and third objects.
        for (int i = 0; i < _mAdapter.getallItems().length(); i++) {
            SafeJSONObject obj = _mAdapter.getallItems().getJSONObject(i);
            if (obj.getBoolean("marked")) {
                array.addJSONObject(obj);
            }
        }
        return array;
    }


    private void getData(String strSearch) {
        String url = UIUtils.getSharedPreferencesString(this, UIUtils.SWITCHED_URL_KEY, URLs.URL_BASE) + URLs.URL_ADDRESS;
        Request request = new Request(this, url);
        request.showProgressDialog(false);
        // The search text and the stored "userNo" are sent as parameters on every call.
        request.setParams("search", strSearch);
        request.setParams("driverId", UIUtils.getSharedPreferencesString(MyApplication.getAppContext(), "userNo"));
        request.executeString(new AsyncTaskCallBack() {
            @Override
            public void onRequestComplete(String response, Dialog dialog) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                SafeJSONObject obj = new SafeJSONObject(response);
                // Replaces the whole list; marks live on the old item objects, so toggles made
                // before a new search are not carried over.
                _mArray = obj.getJSONArray("data");
                if (_mAdapter != null)
                    _mAdapter.setItemsData(_mArray);
            }

            @Override
            public void onRequestError(int errorCode, String responseErrorMessage, Dialog dialog) {
                if (dialog != null) {
                    dialog.dismiss();
                }

            }
        });
    }

    public void setAdapter() {
        // Builds the adapter and its click handling only once; later calls just push the current
        // _mArray.
        if (_mAdapter == null) {
            _mAdapter = new RecyclerViewAdapter(this, R.layout.item_select_address) {

                @Override
                public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
                    final AdapterViewHolder myViewHolder = ((AdapterViewHolder) holder);
                    SafeJSONObject data = getItem(position);
                    Logger.debug("filterArray data: " + data);
                    if (data != null) {
                        myViewHolder.getTextView(R.id.txtCode).setText(data.getString("addressCode"));
                        myViewHolder.getTextView(R.id.txtName).setText(data.getString("name"));
                        myViewHolder.getTextView(R.id.txtCity).setText(data.getString("city") + " " + data.getString("countryCode"));

                        // Every row gets the same mListener, so the click handler has to work out
                        // its row from the view it receives.
                        myViewHolder.itemView.setOnClickListener(mListener);
                        // The tick image follows the stored marked flag on every bind, so a
                        // rebound row shows its current state.
                        if (data.getBoolean("marked")) {
                            myViewHolder.getImageView(R.id.imgMark).setVisibility(View.VISIBLE);
                        } else {
                            myViewHolder.getImageView(R.id.imgMark).setVisibility(View.GONE);
                        }
                    }
                }

                @Override
                public int getItemViewType(int position) {
                    // Returning the position makes each row its own view type, so RecyclerView
                    // reuses a holder only for the same position.
                    return position;
                }
            };

            _mAdapter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Relies on the row view's tag being its AdapterViewHolder; the cast fails
                    // otherwise.
                    final AdapterViewHolder holder = (AdapterViewHolder) view.getTag();
                    SafeJSONObject address = _mAdapter.getItem(holder.getAdapterPosition());
                    if (address != null) {
                        // Flips marked on the item's JSON object and updates the tick directly
                        // rather than rebinding the row, so getSelectedAddresses sees the change.
                        address.putBoolean("marked", !address.getBoolean("marked"));
                        if (address.getBoolean("marked")) {
                            holder.getImageView(R.id.imgMark).setVisibility(View.VISIBLE);
                        } else {
                            holder.getImageView(R.id.imgMark).setVisibility(View.GONE);
                        }
                    }
                }
            });

            // Turned off so the list does not take part in nested scrolling when it sits inside
            // another scrolling parent.
            recyclerView.setNestedScrollingEnabled(false);
            recyclerView.setAdapter(_mAdapter);
        }
        _mAdapter.setItemsData(_mArray);

    }


}
