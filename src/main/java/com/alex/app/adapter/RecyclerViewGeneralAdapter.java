/*
 * Same row-adapter scheme as the JSON-backed adapter, but over a raw java.util.List. setmList or
 * notifyDataSetChanged(List) replace the list and refresh all rows, every row is inflated from one
 * layout into an AdapterViewHolder, and binding is left to subclasses.
 */
package com.alex.app.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public abstract class RecyclerViewGeneralAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected Context ctx;
    protected List mList;
    protected View.OnClickListener mListener;
    private int layoutResource;


    public RecyclerViewGeneralAdapter(Context context, int layoutResource)
    {
        this.ctx = context;
        this.layoutResource = layoutResource;
    }

    public void setOnClickListener(View.OnClickListener listener) {
        this.mListener = listener;
    }

    public void setmList(List items) {
        this.mList = items;
        this.notifyDataSetChanged();
    }

    public void notifyDataSetChanged(List items) {
        this.mList = items;
        this.notifyDataSetChanged();
    }

    public Object getItem(int index) {
        return this.mList.get(index);
    }

    /**
     * Walks up from view to the ancestor with id resId and returns its tag as the holder, or
     * returns null if a RecyclerView is met first.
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

    public List getallItems() {
        return this.mList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(layoutResource, parent, false);
        return new AdapterViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so nothing renders before setmList is called.
        if(this.mList == null)
        {
            return 0;
        }

        return this.mList.size();
    }
}
