/*
 * Links StopFragment's view fields to views in its inflated layout and wires the txtWig view's
 * click to the fragment's showWigItems method. The constructor resolves each field by id and type,
 * and each lookup fails if a view is missing or of the wrong type. unbind nulls those fields,
 * removes the click listener, and may be called only once.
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
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alex.app.R;

public class StopFragment_ViewBinding implements Unbinder {
  private StopFragment target;

  /**
   * Kept only so that unbind can detach the click listener. txtWig is not a field on the fragment.
   */
  private View txtWig;

  @UiThread
  public StopFragment_ViewBinding(final StopFragment target, View source) {
    this.target = target;

    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
    // Each chained statement that starts with a semicolon is still a separate assignment, one
    // field per view id.
    target.txt_cc = Utils.findRequiredViewAsType(source, R.id.txt_cc, "field 'txt_cc'", TextView.class)
    ;target.btnMenu = Utils.findRequiredViewAsType(source, R.id.btnMenu, "field 'btnMenu'", ImageView.class)
    ;target.btnGo = Utils.findRequiredViewAsType(source, R.id.btnGo, "field 'btnGo'", ImageView.class)
    ;target.layoutMenu = Utils.findRequiredViewAsType(source, R.id.layoutMenu, "field 'layoutMenu'", LinearLayout.class)
    ;target.layoutBottom = Utils.findRequiredViewAsType(source, R.id.layoutBottom, "field 'layoutBottom'", RelativeLayout.class)
    ;target.imgBack = Utils.findRequiredViewAsType(source, R.id.imgBack, "field 'imgBack'", ImageView.class)
    ;target.btnBalance = Utils.findRequiredViewAsType(source, R.id.btnBalance, "field 'btnBalance'", Button.class)
    ;target.imgAttach = Utils.findRequiredViewAsType(source, R.id.imgAttach, "field 'imgAttach'", ImageView.class)
    ;target.imgMap = Utils.findRequiredViewAsType(source, R.id.imgMap, "field 'imgMap'", ImageView.class)
    ;target.txtTitle = Utils.findRequiredViewAsType(source, R.id.txtTitle, "field 'txtTitle'", TextView.class);
    // This lookup's description names the method being wired, not a field, so a failure message
    // points to showWigItems.
    View view = Utils.findRequiredView(source, R.id.txtWig, "method 'showWigItems'");
    txtWig = view;
    // ButterKnife's debouncing listener drops clicks that arrive in quick succession before
    // calling doClick, so rapid taps do not run showWigItems repeatedly.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showWigItems();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    StopFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes any later unbind fail at the guard above.
    this.target = null;

    target.recyclerView = null;
    target.txt_cc = null;
    target.btnMenu = null;
    target.btnGo = null;
    target.layoutMenu = null;
    target.layoutBottom = null;
    target.imgBack = null;
    target.btnBalance = null;
    target.imgAttach = null;
    target.imgMap = null;
    target.txtTitle = null;

    // Removing the listener drops the view's reference to the fragment once the binding is
    // cleared.
    txtWig.setOnClickListener(null);
    txtWig = null;
  }
}
