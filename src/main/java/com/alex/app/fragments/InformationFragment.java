/*
 * Shows a searchable list of general-info items, each with a "title"; tapping one opens
 * ContentActivity with that item's JSON. setValues first fills the list from the cached "info"
 * preference, then requests "general/info". The response replaces both the list and the cache. The
 * progress dialog is shown only when the cache is empty or missing. Typing filters the full list
 * by title without case; an empty query restores the whole list.
 */
package com.alex.app.fragments;

import com.alex.app.models.URLs;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import butterknife.BindView;

import com.alex.app.ContentActivity;
import com.alex.app.R;
import com.alex.app.adapter.AdapterViewHolder;
import com.alex.app.adapter.RecyclerViewAdapter;
import com.alex.app.listners.AsyncTaskCallBack;
import com.alex.app.models.Logger;
import com.alex.app.models.SafeJSONArray;
import com.alex.app.models.SafeJSONObject;
import com.alex.app.utilities.UIUtils;
import com.alex.app.webservices.Request;

import java.util.Locale;

public class InformationFragment extends ParentFragment {


    @BindView(R.id.txtTitle)
    TextView txtTitle;

    @BindView(R.id.imgBack)
    ImageView imgBack;
    @BindView(R.id.searcView)
    SearchView searcView;
    @BindView(R.id.recyclerView)
    RecyclerView recyclerView;

    RecyclerViewAdapter mAdapter;

    /**
     * Holds the full, unfiltered list; search filters it and server responses replace it.
     */
    SafeJSONArray infoArray = new SafeJSONArray();

    /**
     * True only when no cached items exist, so the first load shows a progress dialog and later
     * loads refresh quietly.
     */
    private boolean isShowDialog = false;

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_info;
    }

    @Override
    protected void setViews(View view) {
        recyclerView.setLayoutManager(
                new LinearLayoutManager(getActivity()));
    }

    @Override
    protected void setValues(View view) {
        txtTitle.setText(getResources().getString(R.string.general_info));

        String info = UIUtils.getSharedPreferencesString(getActivity(), "info");
        if (info != null && info.length() > 0) {
            infoArray = new SafeJSONArray(info);

            // A cached but empty array counts as no cache.
            if (infoArray != null && infoArray.length() > 0) {
                isShowDialog = false;
            } else {
                isShowDialog = true;
            }
        } else {
            isShowDialog = true;
        }

        // The adapter is set before the request, so cached items are visible while it runs.
        setInfoAdapter();
        getData();

    }

    @Override
    protected void setActions(View view) {
        searcView.setIconifiedByDefault(false);
        searcView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searcView.setIconified(false);
            }
        });

        searcView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Returning false leaves submit to the SearchView's default handling.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                if (s != null && s.length() > 0) {
                    //Filter
                    if (infoArray != null && infoArray.length() > 0) {
                        SafeJSONArray searchArray = new SafeJSONArray();
                        for (int i = 0; i < infoArray.length(); i++) {
                            SafeJSONObject object = infoArray.getJSONObject(i);
                            // Matching lowercases both sides, e.g. the query "fu" matches the
                            // title "Fuel Card".
                            if (object.getString("title").toLowerCase().contains(s.toLowerCase())) {
                                searchArray.addJSONObject(object);
                            }
                        }

                        // When infoArray is empty, a non-empty query leaves the adapter's data as
                        // it was.
                        mAdapter.setItemsData(searchArray);
                    }
                } else {

                    mAdapter.setItemsData(infoArray);
                }
                return false;
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.layoutMain) {
            RecyclerView.ViewHolder holder = (RecyclerView.ViewHolder) v.getTag();

            // The row's tag is expected to hold its ViewHolder; its adapter position indexes the
            // data currently shown, which may be the filtered list.
            SafeJSONObject object = mAdapter.getItem(holder.getAdapterPosition());

            startActivity(new Intent(getActivity(), ContentActivity.class).putExtra("obj", object.toString()));

        }
    }

    public void setInfoAdapter() {
        // The row layout comes from item_info; each bound row shows its title and hands clicks on
        // layoutMain to mListener. onClick here acts only on that id.
        mAdapter = new RecyclerViewAdapter(getActivity(), this, R.layout.item_info) {
            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                AdapterViewHolder vh = (AdapterViewHolder) holder;

                SafeJSONObject object = getItem(position);
                if (object != null) {
                    RelativeLayout layoutParent = vh.getRelativeLayout(R.id.layoutMain);
                    vh.getTextView(R.id.infoTitle).setText(object.getString("title"));

                    layoutParent.setOnClickListener(mListener);
                }
            }
        };

        recyclerView.setAdapter(mAdapter);
        mAdapter.setItemsData(infoArray);
    }


    private void getData() {
        Logger.debug("isShowDialog: " + isShowDialog);

        String currentLanguage = Locale.getDefault().getLanguage();
        // Language defaults to the device language, and the base URL defaults to URLs.URL_BASE
        // unless "switched_url_key" holds another.
        String language = UIUtils.getSharedPreferencesString(getActivity(), "language", currentLanguage);
        String url = UIUtils.getSharedPreferencesString(getActivity(), "switched_url_key", URLs.URL_BASE);


        Request request = new Request(getActivity(), url + "general/info");
        request.setParams("language", language);
        request.showProgressDialog(isShowDialog);
        request.executeString(new AsyncTaskCallBack() {
            @Override
            public void onRequestComplete(String response, Dialog progressDialog) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // A response that arrives after the fragment has lost its activity is dropped once
                // the dialog is closed.
                if (getActivity() == null) return;
                SafeJSONObject jsonObject = new SafeJSONObject(response);
                // The "data" array replaces the in-memory list and is written back as the cache
                // for the next visit.
                infoArray = jsonObject.getJSONArray("data");

                UIUtils.setSharedPreferencesString(getActivity(), "info", infoArray.toString());
                mAdapter.setItemsData(infoArray);
                // A query still shown is applied again, to the new list.
                String query = searcView.getQuery().toString();
                // The query is cleared first so that setting it again counts as a text change and
                // triggers the filter.
                searcView.setQuery("", false);
                searcView.setQuery(query, false);
            }

            @Override
            public void onRequestError(int statusCode, String response, Dialog progressDialog) {
                // On error only the dialog is closed; the list keeps the cached items.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        });

    }
}
