/*
 * Lists message items from a SafeJSONArray, choosing a row layout for each item from its "type"
 * field and leaving the binding of rows to subclasses. getItemViewType turns the type into one of
 * seven view codes, onCreateViewHolder turns each code into a layout wrapped in an
 * AdapterViewHolder, and the stored click listener is there for subclasses to attach to rows. Both
 * setItemsData and notifyDataSetChanged(SafeJSONArray) swap the array and redraw the whole list.
 */
package com.alex.app.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alex.app.R;
import com.alex.app.models.SafeJSONArray;
import com.alex.app.models.SafeJSONObject;

public abstract class MessageRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    Context mContext;
    SafeJSONObject userObj;
    private LayoutInflater mInflater;
    SafeJSONArray jsonArray;
    /**
     * Kept for subclasses; this class does not attach it to any view.
     */
    protected View.OnClickListener mListener;
    /**
     * These codes equal the numeric "type" values they are matched against; type 8 has no constant
     * of its own and reuses VIEW_TYPE_NEWSTOP.
     */
    private static final int VIEW_TYPE_NEW_TRIP = 1;
    private static final int VIEW_TYPE_NEWSTOP = 2;
    private static final int VIEW_TYPE_UPDATE_STOP = 3;
    private static final int VIEW_TYPE_DELETE_STOP = 4;
    private static final int VIEW_TYPE_DELETE_TRIP = 5;
    private static final int VIEW_TYPE_INITIAL_BALANCE = 6;
    private static final int VIEW_TYPE_NEW_CONTENT =  7;


    public MessageRecyclerAdapter(Context context,
                                  SafeJSONArray jsonArray, View.OnClickListener listener) {
        mInflater = LayoutInflater.from(context);
        this.jsonArray = jsonArray;
        mListener = listener;
        mContext = context;
    }


    /**
     * Replaces the array and refreshes every row; no per-item change is reported, so RecyclerView
     * rebinds all visible rows.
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
        // A null array counts as no items, and RecyclerView asks for view types only at positions
        // below this count, so getItemViewType indexes the array only when it holds items.
        if (jsonArray == null)
            return 0;
        return jsonArray.length();
    }

    @Override
    public int getItemViewType(int position) {
        Log.e("item", "type = " + jsonArray.getJSONObject(position).getString("type"));
        // Types 1 to 5 are compared as ints, and 6 and 7 as strings ignoring case. Type 8 shares
        // the new-stop layout. Any other value yields 0, which gets the new-content layout in
        // onCreateViewHolder with nothing filled in.
        if (jsonArray.getJSONObject(position).getInt("type") == VIEW_TYPE_NEW_TRIP)
            return VIEW_TYPE_NEW_TRIP;
        else if (jsonArray.getJSONObject(position).getInt("type") == VIEW_TYPE_NEWSTOP)
            return VIEW_TYPE_NEWSTOP;
        else if (jsonArray.getJSONObject(position).getInt("type") == VIEW_TYPE_UPDATE_STOP)
            return VIEW_TYPE_UPDATE_STOP;
        else if (jsonArray.getJSONObject(position).getInt("type") == 8)
            return VIEW_TYPE_NEWSTOP;
        else if (jsonArray.getJSONObject(position).getInt("type") == VIEW_TYPE_DELETE_STOP)
            return VIEW_TYPE_DELETE_STOP;
        else if (jsonArray.getJSONObject(position).getInt("type") == VIEW_TYPE_DELETE_TRIP)
            return VIEW_TYPE_DELETE_TRIP;
        else if (jsonArray.getJSONObject(position).getString("type").equalsIgnoreCase("6"))
            return VIEW_TYPE_INITIAL_BALANCE;
        else if (jsonArray.getJSONObject(position).getString("type").equalsIgnoreCase("7"))
            return VIEW_TYPE_NEW_CONTENT;
        else
            return 0;
    }

    public SafeJSONObject getItem(int index) {
        return jsonArray.getJSONObject(index);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {
        // New-trip and delete-trip rows share item_delete_trip, and new-stop and update-stop rows
        // share item_message_adapter; a type 8 item, mapped to VIEW_TYPE_NEWSTOP above, also gets
        // item_message_adapter.
        if (viewType == VIEW_TYPE_NEW_TRIP)
            return new AdapterViewHolder(mInflater.inflate(
                    R.layout.item_delete_trip, parent, false));
        else if (viewType == VIEW_TYPE_NEWSTOP)
            return new AdapterViewHolder(mInflater.inflate(
                    R.layout.item_message_adapter, parent, false));
        else if (viewType == VIEW_TYPE_UPDATE_STOP)
            return new AdapterViewHolder(mInflater.inflate(
                    R.layout.item_message_adapter, parent, false));
        else if (viewType == VIEW_TYPE_DELETE_STOP)
            return new AdapterViewHolder(mInflater.inflate(
                    R.layout.item_message_delete_adapter, parent, false));
        else if (viewType == VIEW_TYPE_NEW_CONTENT)
            return new AdapterViewHolder(mInflater.inflate(
                    R.layout.item_message_new_content_adapter, parent, false));
        else if (viewType == VIEW_TYPE_DELETE_TRIP)
            return new AdapterViewHolder(mInflater.inflate(
                    R.layout.item_delete_trip, parent, false));
        else if (viewType == VIEW_TYPE_INITIAL_BALANCE)
            return new AdapterViewHolder(mInflater.inflate(
                    R.layout.item_message_initial_balance_adapter, parent, false));
        else
            return new AdapterViewHolder(mInflater.inflate(
                    R.layout.item_message_new_content_adapter, parent, false));
    }
}
