/*
 * Connects BalanceFragment's annotated fields to views in an inflated layout. The constructor
 * looks up each view by id in source, checks its type and assigns it to the fragment. unbind()
 * then nulls the same fields and drops the fragment reference, and it may run only once per
 * binding.
 */
package com.alex.app.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alex.app.R;

public class BalanceFragment_ViewBinding implements Unbinder {
  private BalanceFragment target;

  @UiThread
  public BalanceFragment_ViewBinding(BalanceFragment target, View source) {
    this.target = target;

    // A required lookup fails when the id is absent from source or the view has a different type,
    // and the quoted field text names the field in that error.
    target.imgBack = Utils.findRequiredViewAsType(source, R.id.imgBack, "field 'imgBack'", ImageView.class);
    target.txtTitle = Utils.findRequiredViewAsType(source, R.id.txtTitle, "field 'txtTitle'", TextView.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
    target.btnMenu = Utils.findRequiredViewAsType(source, R.id.btnMenu, "field 'btnMenu'", ImageView.class);
    target.layoutMenu = Utils.findRequiredViewAsType(source, R.id.layoutMenu, "field 'layoutMenu'", LinearLayout.class);
    target.layoutBottom = Utils.findRequiredViewAsType(source, R.id.layoutBottom, "field 'layoutBottom'", RelativeLayout.class);
    target.btnLeaveBalance = Utils.findRequiredViewAsType(source, R.id.btnLeaveBalance, "field 'btnLeaveBalance'", Button.class);
    target.btnInitialBalance = Utils.findRequiredViewAsType(source, R.id.btnInitialBalance, "field 'btnInitialBalance'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    BalanceFragment target = this.target;
    // A second unbind() throws, because target was already cleared by the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The reference is cleared before the fields, so any later unbind() fails fast.
    this.target = null;

    target.imgBack = null;
    target.txtTitle = null;
    target.recyclerView = null;
    target.btnMenu = null;
    target.layoutMenu = null;
    target.layoutBottom = null;
    target.btnLeaveBalance = null;
    target.btnInitialBalance = null;
  }
}
