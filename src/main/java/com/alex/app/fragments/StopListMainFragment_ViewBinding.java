/*
 * Connects StopListMainFragment to its inflated layout. The constructor looks up each needed view
 * by id, stores it in the fragment's field, and wires five buttons to the fragment's click methods
 * through debouncing listeners. Each clickable view is also kept here, so unbind can detach its
 * listener and then clear both these references and the fragment's view fields.
 */
package com.alex.app.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alex.app.R;

public class StopListMainFragment_ViewBinding implements Unbinder {
  /**
   * Set in the constructor and cleared by unbind; once it is null, the bindings count as released.
   */
  private StopListMainFragment target;

  private View menuView;

  private View backView;

  private View addStopView;

  private View stopTaskView;

  private View balanceView;

  @UiThread
  public StopListMainFragment_ViewBinding(final StopListMainFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws if the id is missing from the layout or the view has another
    // type, so a layout mismatch fails at bind time instead of later.
    target.viewPager = Utils.findRequiredViewAsType(source, R.id.viewpager, "field 'viewPager'", ViewPager.class);
    target.tabLayout = Utils.findRequiredViewAsType(source, R.id.sliding_tabs, "field 'tabLayout'", TabLayout.class);
    target.layoutBottom = Utils.findRequiredViewAsType(source, R.id.layoutBottom, "field 'layoutBottom'", RelativeLayout.class);
    target.layoutMenu = Utils.findRequiredViewAsType(source, R.id.layoutMenu, "field 'layoutMenu'", LinearLayout.class);
    // btnMenu is both a field and a click target, so the view is found once, cast for the field
    // and then given its listener.
    view = Utils.findRequiredView(source, R.id.btnMenu, "field 'btnMenu' and method 'menuClick'");
    target.btnMenu = Utils.castView(view, R.id.btnMenu, "field 'btnMenu'", ImageView.class);
    menuView = view;
    // DebouncingOnClickListener drops clicks that arrive in quick succession, so a fast double tap
    // does not toggle the menu twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.menuClick();
      }
    });
    // imgBack has no field in the fragment, only a click method, so the view is kept here just so
    // unbind can remove its listener.
    view = Utils.findRequiredView(source, R.id.imgBack, "method 'backClick'");
    backView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.backClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnAddStop, "method 'addStopClick'");
    addStopView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.addStopClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnStopTask, "method 'stopTask'");
    stopTaskView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.stopTask();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnBalance, "method 'balanceClick'");
    balanceView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.balanceClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    StopListMainFragment target = this.target;
    // A second call throws, because the first call already set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.viewPager = null;
    target.tabLayout = null;
    target.layoutBottom = null;
    target.layoutMenu = null;
    target.btnMenu = null;

    // Listeners are removed before the references are dropped, so the views can no longer call
    // into the fragment after unbinding.
    menuView.setOnClickListener(null);
    menuView = null;
    backView.setOnClickListener(null);
    backView = null;
    addStopView.setOnClickListener(null);
    addStopView = null;
    stopTaskView.setOnClickListener(null);
    stopTaskView = null;
    balanceView.setOnClickListener(null);
    balanceView = null;
  }
}
