/*
 * Base RecyclerView adapter that holds its rows as a SafeJSONArray, inflates every row from one
 * layout resource into an AdapterViewHolder, and leaves binding to subclasses. setItemsData or
 * notifyDataSetChanged(SafeJSONArray) replace the array and refresh every row, and getItemCount
 * reports 0 until one of them is called. A shared click listener is kept for subclasses, and
 * getViewHolder maps a clicked child view back to its row's holder.
 */
package com.alex.app.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alex.app.models.Logger;
import com.alex.app.models.SafeJSONArray;
import com.alex.app.models.SafeJSONObject;

public abstract class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    protected Context ctx;
    /**
     * Stays null until data is set, so getItem is only valid after that and for an index below
     * getItemCount().
     */
    private SafeJSONArray itemsData;
    protected View.OnClickListener mListener;
    protected int layoutResource;


    public RecyclerViewAdapter(Context context, int layoutResource)
    {
        this.ctx = context;
        this.layoutResource = layoutResource;
    }

    public RecyclerViewAdapter(Context context, View.OnClickListener mListener, int layoutResource)
    {
        this.ctx = context;
        this.layoutResource = layoutResource;
        Logger.debug(" layoutResource = " + layoutResource);
        this.mListener = mListener;
    }

    public void setOnClickListener(View.OnClickListener listener) {
        this.mListener = listener;
    }

    public void setItemsData(SafeJSONArray items) {
        Logger.debug(" itemsData1 = " + items);
        this.itemsData = items;
        this.notifyDataSetChanged();
    }

    public void notifyDataSetChanged(SafeJSONArray items) {
        this.itemsData = items;
        this.notifyDataSetChanged();
    }

    public SafeJSONObject getItem(int index) {
        return this.itemsData.getJSONObject(index);
    }

    public SafeJSONArray getallItems() {
        return this.itemsData;
    }



    /**
     * Climbs from view through its parents to the first one whose id is resId and returns that
     * view's tag, so that view must carry its holder as its tag. It returns null once a
     * RecyclerView is reached without a match; e.g. a button inside a row whose root has id resId
     * climbs to that root.
     */
    public RecyclerView.ViewHolder getViewHolder(View view, int resId) {
        if (view.getId() == resId) {
            return (RecyclerView.ViewHolder) view.getTag();
        }
        View current = ((View) view.getParent());
        int currentId = current.getId();

        while (currentId != resId) {
            if(current instanceof RecyclerView)
            {
                return null;
            }
            current = ((View) current.getParent());
            currentId = current.getId();
        }
        return (RecyclerView.ViewHolder) current.getTag();
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Logger.debug("onCreateViewHolder = " );
        // attachToRoot is false because RecyclerView attaches the row itself, while passing parent
        // still resolves the layout params; viewType is ignored, so every row uses layoutResource.
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutResource, parent, false);
        return new AdapterViewHolder(view);
    }

    @Override
    public int getItemCount() {
        if(this.itemsData == null)
        {
            return 0;
        }

        int len = this.itemsData.length();
        Logger.debug("length: " + len );

        return len;
    }
}
