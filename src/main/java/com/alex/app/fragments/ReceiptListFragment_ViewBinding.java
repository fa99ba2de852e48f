/*
 * Links ReceiptListFragment's title, list and back-button fields to views in the inflated layout
 * by id and type, and clears them in unbind. Each lookup fails at once if a view is missing or of
 * another type. The binding can be unbound only once.
 */
package com.alex.app.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alex.app.R;

public class ReceiptListFragment_ViewBinding implements Unbinder {
  private ReceiptListFragment target;

  @UiThread
  public ReceiptListFragment_ViewBinding(ReceiptListFragment target, View source) {
    this.target = target;

    target.txtTitle = Utils.findRequiredViewAsType(source, R.id.txtTitle, "field 'txtTitle'", TextView.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
    target.imgBack = Utils.findRequiredViewAsType(source, R.id.imgBack, "field 'imgBack'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ReceiptListFragment target = this.target;
    // A repeated unbind throws here, because target was set to null on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.txtTitle = null;
    target.recyclerView = null;
    target.imgBack = null;
  }
}
