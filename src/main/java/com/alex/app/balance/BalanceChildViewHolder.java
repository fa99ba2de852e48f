/*
 * Fills one child row of the expandable balance list from a BalanceChild. The constructor looks up
 * the row's views once. bind then compares the child's type string, ignoring case, against three
 * values and writes only the views that branch uses. A recycled holder keeps the old text in any
 * view the current branch does not touch. Both value branches also set the row background from the
 * color code.
 */
package com.alex.app.balance;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alex.app.MainActivity;
import com.alex.app.R;
import com.bignerdranch.expandablerecyclerview.ChildViewHolder;

public class BalanceChildViewHolder extends ChildViewHolder {
    public Context mContext;
    private TextView txtItemTitle;
    /**
     * txtBalance is written only by the headingCode branch, and txtLoadedCodeTitle is found under
     * R.id.txtCodeTitle.
     */
    TextView txtBalance, txtItemBalance, txtLoadedCodeTitle, txtUnLoadedValue,txtLoadedValue;
    int code;
    LinearLayout layoutItem;
    ImageView imageView;
    MainActivity obj;

    public BalanceChildViewHolder(View itemView, Context mContext) {
        super(itemView);
        this.mContext = mContext;
        Log.e("mContext ","BalanceChild mContext = "+this.mContext);
        txtItemTitle = (TextView) itemView.findViewById(R.id.txtItemTitle);
        txtBalance = (TextView) itemView.findViewById(R.id.txtBalance);
        txtItemBalance = (TextView) itemView.findViewById(R.id.txtItemBalance);

        txtLoadedCodeTitle = (TextView) itemView.findViewById(R.id.txtCodeTitle);
        txtUnLoadedValue = (TextView) itemView.findViewById(R.id.txtUnLoadedValue);
        txtLoadedValue = (TextView) itemView.findViewById(R.id.txtLoadedValue);

        layoutItem = (LinearLayout) itemView.findViewById(R.id.layoutItem);

    }

    /**
     * A color code of 0 gives the CEBEBEB color resource and any other value gives white, so
     * callers can alternate rows by passing 0 and 1. getType() is dereferenced, so a child with a
     * null type throws here.
     */
    public void bind(BalanceChild child) {
        code = child.getColorCode();
        if (child.getType().equalsIgnoreCase("childLoaded")) {
            txtLoadedCodeTitle.setText(child.getName());
            txtLoadedValue.setText(child.getLoaded());
            txtUnLoadedValue.setText(child.getUnLoaded());
            if (code == 0) {
                layoutItem.setBackgroundColor(mContext.getResources().getColor(R.color.CEBEBEB));
            } else {
                layoutItem.setBackgroundColor(Color.WHITE);
            }
        }
        // A heading row changes only when its name equals Initial in any case: it then shows the
        // initial_balance string in capitals. Any other heading name leaves txtBalance as it was.
        if (child.getType().equalsIgnoreCase("headingCode")) {
            if (child.getName().equalsIgnoreCase("Initial")) {
                txtBalance.setText(mContext.getString(R.string.initial_balance));
                txtBalance.setAllCaps(true);
            }
        }
        // Single-balance rows use the same background rule as the childLoaded branch.
        if (child.getType().equalsIgnoreCase("childCode")) {

            txtItemTitle.setText(child.getName());
            txtItemBalance.setText(child.getBalances());
            if (code == 0) {
                layoutItem.setBackgroundColor(mContext.getResources().getColor(R.color.CEBEBEB));
            } else {
                layoutItem.setBackgroundColor(Color.WHITE);
            }
        }
    }
}
