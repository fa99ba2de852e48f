/*
 * Connects the imgEditComments view to CreatedStopFragment.editCommentClick through a debouncing
 * click listener, on top of the bindings set up by StopFragment_ViewBinding.
 */
package com.alex.app.fragments;

import android.support.annotation.UiThread;
import android.view.View;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alex.app.R;

public class CreatedStopFragment_ViewBinding extends StopFragment_ViewBinding {
    private CreatedStopFragment target;

    private View imgEditComments;

    @UiThread
    public CreatedStopFragment_ViewBinding(final CreatedStopFragment target, View source) {
        super(target, source);

        this.target = target;

        View view;
        view = Utils.findRequiredView(source, R.id.imgEditComments, "method 'editCommentClick'");
        imgEditComments = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.editCommentClick();
            }
        });
    }

    @Override
    public void unbind() {
        // A second unbind throws, because target has already been set to null. The listener is
        // removed before the parent unbinds.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        target = null;

        imgEditComments.setOnClickListener(null);
        imgEditComments = null;

        super.unbind();
    }
}
