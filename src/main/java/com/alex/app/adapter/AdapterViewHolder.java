package com.alex.app.adapter;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chauthai.swipereveallayout.SwipeRevealLayout;

/**
 * ViewHolder to inflate List Items with more ease
 */
public class AdapterViewHolder extends RecyclerView.ViewHolder {


    /**
     * Tags itemView with this holder, so code that has only the view can get back to the holder.
     */
    public AdapterViewHolder(View itemView) {
        super(itemView);
        Log.e("itemView", "itemView");
        itemView.setTag(this);

    }

    /**
     * Each getter looks the id up under itemView on every call and casts the result. A missing id
     * gives null, and a view of another type throws ClassCastException.
     */
    public TextView getTextView(int listItem) {
        return (TextView) itemView.findViewById(listItem);
    }

    public EditText getEditText(int listItem) {
        return (EditText) itemView.findViewById(listItem);
    }

    public RecyclerView getRecyclerView(int listItem) {
        return (RecyclerView) itemView.findViewById(listItem);
    }

    public LinearLayout getLinearLayout(int listItem) {
        return (LinearLayout) itemView.findViewById(listItem);
    }

    public RelativeLayout getRelativeLayout(int listItem) {
        return (RelativeLayout) itemView.findViewById(listItem);
    }

    /**
     * A plain TextView lookup, identical to getTextView.
     */
    public TextView getEmojiTextView(int listItem) {
        return (TextView) itemView.findViewById(listItem);
    }

    public Button getButtonView(int listItem) {
        return (Button) itemView.findViewById(listItem);
    }

    public FrameLayout getFrameLayout(int listItem) {
        return (FrameLayout) itemView.findViewById(listItem);
    }

    public SwipeRevealLayout getSwipeRevealLayout(int listItem) {
        return (SwipeRevealLayout) itemView.findViewById(listItem);
    }

    public ImageView getImageView(int listItem) {
        return (ImageView) itemView.findViewById(listItem);
    }

    /**
     * Identical to getEditText.
     */
    public EditText getEditTextView(int listItem) {
        return (EditText) itemView.findViewById(listItem);
    }

}
