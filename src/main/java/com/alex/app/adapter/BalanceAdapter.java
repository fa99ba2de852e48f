/*
 * Shows a list of BalanceParent entries as expandable groups, with every parent in one layout and
 * each child in one of four layouts picked from the child's type string. getChildViewType maps the
 * type to a code and onCreateChildViewHolder maps that code to a layout, so the two must change
 * together; binding is handed to the view holders. The constructor's list is also kept here, and
 * getChildViewType reads it by the parent position the library supplies.
 */
package com.alex.app.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alex.app.R;
import com.alex.app.balance.BalanceChild;
import com.alex.app.balance.BalanceChildViewHolder;
import com.alex.app.balance.BalanceParent;
import com.alex.app.balance.BalanceParentViewHolder;
import com.bignerdranch.expandablerecyclerview.ExpandableRecyclerAdapter;

import java.util.List;

/**
 * Expandable RecyclerView Adapter for balances. Child view types are chosen from the child's type:
 * headings, loaded/unloaded values, or plain balance values.
 */
public class BalanceAdapter extends ExpandableRecyclerAdapter<BalanceParent, BalanceChild, BalanceParentViewHolder, BalanceChildViewHolder> {

    /**
     * Parent codes 0 and 1 must stay apart from the child codes 2 to 5, because isParentViewType
     * tells the two kinds of row apart by the code alone; PARENT_MAIN is accepted there, but
     * getParentViewType never returns it.
     */
    private static final int PARENT_VIEW = 0;
    private static final int PARENT_MAIN = 1;
    private static final int CHILD_HEADING_CODE = 2;
    private static final int CHILD_HEADING_LOADED = 3;
    private static final int CHILD_ITEM_CODE = 4;
    private static final int CHILD_ITEM_LOADED = 5;

    private LayoutInflater mInflater;
    private List<BalanceParent> mBalanceList;
    public Context mContext;

    public BalanceAdapter(Context context, @NonNull List<BalanceParent> balanceList) {
        super(balanceList);
        this.mBalanceList = balanceList;
        mInflater = LayoutInflater.from(context);
        mContext = context;
    }
    /**
     * Treats the first parent as the total and returns null when the list is null or empty.
     */
    public BalanceParent getTotalBalance(){
        if(mBalanceList!=null&&mBalanceList.size()>0)
        return mBalanceList.get(0);
        else
        return null;
    }

    @UiThread
    @NonNull
    @Override
    public BalanceParentViewHolder onCreateParentViewHolder(@NonNull ViewGroup parentViewGroup, int viewType) {
        // viewType is ignored, so every parent uses item_main_balance.
        View view = mInflater.inflate(R.layout.item_main_balance, parentViewGroup, false);
        return new BalanceParentViewHolder(view);
    }

    @Override
    @UiThread
    @NonNull
    public BalanceChildViewHolder onCreateChildViewHolder(@NonNull ViewGroup childViewGroup, int viewType) {
        View view;

        // CHILD_ITEM_CODE has no case of its own and is served by default, as any unknown code
        // would be.
        switch (viewType) {

            case CHILD_HEADING_CODE:

                view = mInflater.inflate(R.layout.item_total_balance_heading, childViewGroup, false);
                break;

            case CHILD_HEADING_LOADED:

                view = mInflater.inflate(R.layout.item_loaded_unloaded_balance, childViewGroup, false);

                break;

            case CHILD_ITEM_LOADED:

                view = mInflater.inflate(R.layout.item_loaded_unloaded_value_balance, childViewGroup, false);

                break;

            default:

                view = mInflater.inflate(R.layout.item_balance_value, childViewGroup, false);

                break;
        }
        Log.e("mContext ", "BalanceParent mContext = " + mContext);

        return new BalanceChildViewHolder(view, mContext);
    }

    @UiThread
    @Override
    public void onBindParentViewHolder(@NonNull BalanceParentViewHolder balanceParentViewHolder, int parentPosition, @NonNull BalanceParent balanceParent) {
        balanceParentViewHolder.bind(balanceParent);
    }

    @Override
    @UiThread
    public void onBindChildViewHolder(@NonNull BalanceChildViewHolder balanceChildViewHolder, int parentPosition, int childPosition, @NonNull BalanceChild balanceChild) {

        balanceChildViewHolder.bind(balanceChild);
    }

    @Override
    public int getChildViewType(int parentPosition, int childPosition) {
        BalanceChild balanceChild = mBalanceList.get(parentPosition).getChild(childPosition);

        // Types are matched ignoring case: for example "HeadingLoaded" gives 3 and
        // item_loaded_unloaded_balance, while any string not listed gives 4 and the plain value
        // layout.
        if (balanceChild.getType().equalsIgnoreCase("headingCode")) {
            return CHILD_HEADING_CODE;
        } else if (balanceChild.getType().equalsIgnoreCase("headingLoaded")) {
            return CHILD_HEADING_LOADED;
        } else if (balanceChild.getType().equalsIgnoreCase("childLoaded")) {
            return CHILD_ITEM_LOADED;
        } else {
            return CHILD_ITEM_CODE;
        }
    }

    @Override
    public int getParentViewType(int parentPosition) {
        return PARENT_VIEW;
    }

    @Override
    public boolean isParentViewType(int viewType) {
        return viewType == PARENT_MAIN || viewType == PARENT_VIEW;
    }
}
