/*
 * Links ReceiptFragment's annotated view fields to the views in an inflated layout, and clears
 * them on request. The constructor resolves each field by id and expected type through
 * ButterKnife's findRequiredViewAsType, which fails when a view is missing or has a different
 * type. unbind nulls every field, and it can run only once per binding.
 */
package com.alex.app.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alex.app.R;

public class ReceiptFragment_ViewBinding implements Unbinder {
  private ReceiptFragment target;

  @UiThread
  public ReceiptFragment_ViewBinding(ReceiptFragment target, View source) {
    this.target = target;

    // The field names and ids must match those declared in ReceiptFragment and its layout. If any
    // lookup fails, the constructor stops before the remaining fields are set.
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
    target.imgBack = Utils.findRequiredViewAsType(source, R.id.imgBack, "field 'imgBack'", ImageView.class);
    target.btnMenu = Utils.findRequiredViewAsType(source, R.id.btnMenu, "field 'btnMenu'", ImageView.class);
    target.layoutMenu = Utils.findRequiredViewAsType(source, R.id.layoutMenu, "field 'layoutMenu'", LinearLayout.class);
    target.layoutBottom = Utils.findRequiredViewAsType(source, R.id.layoutBottom, "field 'layoutBottom'", LinearLayout.class);
    target.btnBalance = Utils.findRequiredViewAsType(source, R.id.btnBalance, "field 'btnBalance'", Button.class);
    target.txtBalance = Utils.findRequiredViewAsType(source, R.id.txtBalance, "field 'txtBalance'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ReceiptFragment target = this.target;
    // A second unbind finds target already null and throws instead of failing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // target is cleared before the fields, so a later call fails at the guard above.
    this.target = null;

    target.recyclerView = null;
    target.imgBack = null;
    target.btnMenu = null;
    target.layoutMenu = null;
    target.layoutBottom = null;
    target.btnBalance = null;
    target.txtBalance = null;
  }
}
