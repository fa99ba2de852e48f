/*
 * Sets MessageFragment's delete-all image, recycler view and title from the fragment's inflated
 * view, and sets all three back to null on unbind. The binding holds the fragment only until that
 * unbind, which can succeed once.
 */
package com.alex.app.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alex.app.R;

/**
 * Binds MessageFragment's views. Each view is required and must have the declared type.
 */
public class MessageFragment_ViewBinding implements Unbinder {
  private MessageFragment target;

  @UiThread
  public MessageFragment_ViewBinding(MessageFragment target, View source) {
    this.target = target;

    // The quoted name goes into the exception message when the view is missing or has another
    // type.
    target.imgDeleteAll = Utils.findRequiredViewAsType(source, R.id.imgDeleteAll, "field 'imgDeleteAll'", ImageView.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
    target.txtTitle = Utils.findRequiredViewAsType(source, R.id.txtTitle, "field 'txtTitle'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MessageFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Dropping the target before the fields is what makes a repeated unbind throw at the check
    // above.
    this.target = null;

    target.imgDeleteAll = null;
    target.recyclerView = null;
    target.txtTitle = null;
  }
}
