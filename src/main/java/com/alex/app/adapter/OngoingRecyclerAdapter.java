/*
 * Lists ongoing task items from a SafeJSONArray, picking one of four row layouts from each item's
 * "type" string and leaving the binding of rows to subclasses. getItemViewType maps the string to
 * a public view code, and onCreateViewHolder maps that code to a layout inside an
 * AdapterViewHolder.
 */
package com.alex.app.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alex.app.R;
import com.alex.app.models.SafeJSONArray;
import com.alex.app.models.SafeJSONObject;

public abstract class OngoingRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public Context mContext;
    SafeJSONObject userObj;
    private LayoutInflater mInflater;
    SafeJSONArray jsonArray;
    protected View.OnClickListener mListener;
    /**
     * Public so subclasses and callers can compare a row's view type; VIEW_TYPE_FINISHED is 0 and
     * also serves as the code for every type not recognized.
     */
    public static final int VIEW_TYPE_LOADING = 1;
    public static final int VIEW_TYPE_NEW = 3;
    public static final int VIEW_TYPE_UNLOADING = 2;
    public static final int VIEW_TYPE_FINISHED = 0;

    public OngoingRecyclerAdapter(Context context,
                                  SafeJSONArray jsonArray, View.OnClickListener listener) {
        mInflater = LayoutInflater.from(context);
        this.jsonArray = jsonArray;
        mListener = listener;
        mContext = context;
    }

    /**
     * Replaces the array and refreshes every row, as notifyDataSetChanged(SafeJSONArray) also
     * does.
     */
    public void setItemsData(SafeJSONArray jsonArray) {
        this.jsonArray = jsonArray;
        super.notifyDataSetChanged();
    }

    public void notifyDataSetChanged(SafeJSONArray jsonArray) {
        this.jsonArray = jsonArray;
        super.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // There is no null check here, so jsonArray must be set before RecyclerView asks for the
        // count.
        return jsonArray.length();
    }

    @Override
    public int getItemViewType(int position) {
        // Each string must match whole, ignoring case: "Unloading" gives VIEW_TYPE_UNLOADING, and
        // a value such as "finished" gives VIEW_TYPE_FINISHED.
        if (jsonArray.getJSONObject(position).getString("type").equalsIgnoreCase("newloading"))
            return VIEW_TYPE_NEW;
        else if (jsonArray.getJSONObject(position).getString("type").equalsIgnoreCase("loading"))
            return VIEW_TYPE_LOADING;
        else if (jsonArray.getJSONObject(position).getString("type").equalsIgnoreCase("unloading"))
            return VIEW_TYPE_UNLOADING;
        else
            return VIEW_TYPE_FINISHED;
    }

    public SafeJSONObject getItem(int index) {
        return jsonArray.getJSONObject(index);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {
        // Codes 3, 1 and 2 select the new, loading and unload layouts; anything else, including 0,
        // gets the finish layout.
        if (viewType == VIEW_TYPE_NEW)
            return new AdapterViewHolder(mInflater.inflate(
                    R.layout.item_task_ongoing_new_adapter, parent, false));
        else if (viewType == VIEW_TYPE_LOADING)
            return new AdapterViewHolder(mInflater.inflate(
                    R.layout.item_task_ongoing_adapter, parent, false));
        else if (viewType == VIEW_TYPE_UNLOADING)
            return new AdapterViewHolder(mInflater.inflate(
                    R.layout.item_task_ongoing_unload_adapter, parent, false));
        else
            return new AdapterViewHolder(mInflater.inflate(
                    R.layout.item_task_ongoing_finish_adapter, parent, false));

    }
}
