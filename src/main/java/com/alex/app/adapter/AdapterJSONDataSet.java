/*
 * Serves the objects of a SafeJSONArray to a Spinner or other AdapterView and leaves the filling
 * of each row to subclasses. getView and getDropDownView each inflate a new row or reuse a
 * recycled one, keep an AdapterViewHolder on the row's tag, and pass it with the position to
 * onBindViewHolder. Item ids are read from each object's "id" key.
 */
package com.alex.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.LayoutRes;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.alex.app.models.SafeJSONArray;
import com.alex.app.models.SafeJSONObject;

import java.util.Comparator;

/**
 * Adapter backed by a JSON array, binding its items to Spinners
 */
public abstract class AdapterJSONDataSet extends BaseAdapter implements
        Comparator<SafeJSONObject> {

    public static final String JSON_KEY_ID = "id";
    protected Context ctx;
    protected SafeJSONArray jsonArray;
    /**
     * Both layouts start as the constructor's resource; only the drop-down one can be changed
     * later, through setDropDownViewResource.
     */
    private int mDropDownResource;
    private int layoutRes;

    public AdapterJSONDataSet(Activity ctx, int resource) {
        // Starts with an empty array, so getCount is 0 until jsonArray is replaced.
        this(ctx, resource, new SafeJSONArray());
    }

    public AdapterJSONDataSet(Activity ctx, int resource,
                              SafeJSONArray jsonArray) {
        mDropDownResource = resource;
        layoutRes = resource;
        this.ctx = ctx;
        this.jsonArray = jsonArray;
    }

    public void setDropDownViewResource(@LayoutRes int resource) {
        this.mDropDownResource = resource;
    }

    public Object getItem(int position, String key) {
        return getItem(position).getString(key);
    }

    @Override
    public int getCount() {
        return jsonArray.length();
    }

    @Override
    public SafeJSONObject getItem(int position) {
        return jsonArray.getJSONObject(position);
    }

    @Override
    public long getItemId(int position) {
        return jsonArray.getJSONObject(position).getLong(JSON_KEY_ID);
    }

    /**
     * Returns the first index whose int under key equals matchingValue, and 0 when none does,
     * which looks the same as a match at index 0: with ids 3 and 7, a value of 7 gives 1 and a
     * value of 9 gives 0.
     */
    public int getPosition(int matchingValue, String key) {
        for (int i = 0; i < jsonArray.length(); i++) {
            if (matchingValue == jsonArray.getJSONObject(i).getInt(key))
                return i;
        }
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) parent.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        AdapterViewHolder holder;
        // A new row gets a holder stored as its tag; a recycled row must already carry one,
        // because the tag is cast back without a check.
        if (convertView == null) {
            convertView = inflater.inflate(layoutRes, parent, false);
            holder = new AdapterViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (AdapterViewHolder) convertView.getTag();
        }
        Log.d("onbind", "---getView(" + position + ")");
        onBindViewHolder(holder, position);
        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) parent.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        AdapterViewHolder holder;
        if (convertView == null) {
            // Inflated from mDropDownResource, so a recycled drop-down row keeps the layout it was
            // created with even if the resource is changed later.
            convertView = inflater.inflate(mDropDownResource, parent, false);
            holder = new AdapterViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (AdapterViewHolder) convertView.getTag();
        }
        Log.d("onbind", "---getDropDownView(" + position + ")");
        onBindViewHolder(holder, position);
        return convertView;
    }

    public abstract void onBindViewHolder(AdapterViewHolder holder, int position);

    @Override
    public int compare(SafeJSONObject first, SafeJSONObject second) {
        // Every pair compares equal, so a stable sort with this comparator keeps the current
        // order.
        return 0;
    }
}
