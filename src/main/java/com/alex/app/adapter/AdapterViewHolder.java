/*
 * Wraps one row view, stores itself as that view's tag, and looks up child views by id with a
 * typed getter for each kind of widget. Each getter calls findViewById on every call instead of
 * caching. It returns null when the id is absent and throws ClassCastException when the view is of
 * another class.
 */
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


    public AdapterViewHolder(View itemView) {
        super(itemView);
        Log.e("itemView", "itemView");
        // The tag lets AdapterJSONDataSet fetch this holder back from a recycled convertView.
        itemView.setTag(this);

    }

    public TextView getTextView(int id) {
        return (TextView) itemView.findViewById(id);
    }

    public EditText getEditText(int id) {
        return (EditText) itemView.findViewById(id);
    }

    public RecyclerView getRecyclerView(int id) {
        return (RecyclerView) itemView.findViewById(id);
    }

    public LinearLayout getLinearLayout(int id) {
        return (LinearLayout) itemView.findViewById(id);
    }

    public RelativeLayout getRelativeLayout(int id) {
        return (RelativeLayout) itemView.findViewById(id);
    }

    /**
     * Same lookup as getTextView; nothing here is specific to emoji.
     */
    public TextView getEmojiTextView(int id) {
        return (TextView) itemView.findViewById(id);
    }

    public Button getButtonView(int id) {
        return (Button) itemView.findViewById(id);
    }

    public FrameLayout getFrameLayout(int id) {
        return (FrameLayout) itemView.findViewById(id);
    }

    public SwipeRevealLayout getSwipeRevealLayout(int id) {
        return (SwipeRevealLayout) itemView.findViewById(id);
    }

    public ImageView getImageView(int id) {
        return (ImageView) itemView.findViewById(id);
    }

    /**
     * Same lookup as getEditText.
     */
    public EditText getEditTextView(int id) {
        return (EditText) itemView.findViewById(id);
    }

}
