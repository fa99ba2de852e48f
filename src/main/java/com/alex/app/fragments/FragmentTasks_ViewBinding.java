/*
 * Fills FragmentTasks' six view fields from their layout ids, and routes taps on btnMenu to
 * menuClick and on btnStopTask to stopTask through DebouncingOnClickListener. unbind undoes all of
 * it: it nulls the fields and detaches both listeners. It must run only once per binding.
 */
package com.alex.app.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alex.app.R;

public class FragmentTasks_ViewBinding implements Unbinder {
  private FragmentTasks target;

  /**
   * Holds the btnMenu view so unbind can remove its click listener.
   */
  private View view2131296325;

  /**
   * Holds the btnStopTask view for the same listener cleanup.
   */
  private View view2131296336;

  @UiThread
  public FragmentTasks_ViewBinding(final FragmentTasks target, View source) {
    this.target = target;

    View view;
    // Each required lookup throws if the id is missing or the view has another type; the quoted
    // text names the field in that error.
    target.viewPager = Utils.findRequiredViewAsType(source, R.id.viewpager, "field 'viewPager'", ViewPager.class);
    target.tabLayout = Utils.findRequiredViewAsType(source, R.id.sliding_tabs, "field 'tabLayout'", TabLayout.class);
    // The lookup is done once and cast afterwards, because the same view serves both the field and
    // the click method.
    view = Utils.findRequiredView(source, R.id.btnMenu, "field 'btnMenu' and method 'menuClick'");
    target.btnMenu = Utils.castView(view, R.id.btnMenu, "field 'btnMenu'", ImageView.class);
    view2131296325 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.menuClick();
      }
    });
    target.layoutBottom = Utils.findRequiredViewAsType(source, R.id.layoutBottom, "field 'layoutBottom'", RelativeLayout.class);
    target.layoutMenu = Utils.findRequiredViewAsType(source, R.id.layoutMenu, "field 'layoutMenu'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.btnStopTask, "field 'btnStopTasks' and method 'stopTask'");
    target.btnStopTasks = Utils.castView(view, R.id.btnStopTask, "field 'btnStopTasks'", Button.class);
    view2131296336 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.stopTask();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    FragmentTasks target = this.target;
    // A second unbind throws because target was cleared on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.viewPager = null;
    target.tabLayout = null;
    target.btnMenu = null;
    target.layoutBottom = null;
    target.layoutMenu = null;
    target.btnStopTasks = null;

    // Removing the listeners stops the views from calling back into a fragment whose fields are
    // now null.
    view2131296325.setOnClickListener(null);
    view2131296325 = null;
    view2131296336.setOnClickListener(null);
    view2131296336 = null;
  }
}
