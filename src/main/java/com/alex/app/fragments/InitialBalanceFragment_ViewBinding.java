/*
 * Connects InitialBalanceFragment to its inflated layout. The constructor looks up the required
 * back icon, title and list views and assigns them to the fragment's fields. It also routes clicks
 * on the save button to addInitialBalanceClick through a debouncing listener. unbind reverses this
 * and may be called only once.
 */
package com.alex.app.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alex.app.R;

public class InitialBalanceFragment_ViewBinding implements Unbinder {
  private InitialBalanceFragment target;

  /**
   * Kept so that unbind can detach the click listener from the button.
   */
  private View btnInitialBalance;

  @UiThread
  public InitialBalanceFragment_ViewBinding(final InitialBalanceFragment target, View source) {
    this.target = target;

    View view;
    target.imgBack = Utils.findRequiredViewAsType(source, R.id.imgBack, "field 'imgBack'", ImageView.class);
    target.txtTitle = Utils.findRequiredViewAsType(source, R.id.txtTitle, "field 'txtTitle'", TextView.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.btnInitialBalance, "method 'addInitialBalanceClick'");
    btnInitialBalance = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.addInitialBalanceClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    InitialBalanceFragment target = this.target;
    // A second call throws, because the target was already set to null on the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imgBack = null;
    target.txtTitle = null;
    target.recyclerView = null;

    btnInitialBalance.setOnClickListener(null);
    btnInitialBalance = null;
  }
}
