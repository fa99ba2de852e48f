/*
 * Binds StopListFragment to its layout with ButterKnife. The constructor puts the required
 * recycler view into the fragment's field and gives the back icon a debouncing listener that calls
 * backClick. unbind clears both, and calling it a second time throws IllegalStateException.
 */
package com.alex.app.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alex.app.R;

public class StopListFragment_ViewBinding implements Unbinder {
  private StopListFragment target;

  /**
   * Kept so unbind can remove the back icon's listener.
   */
  private View view2131296481;

  @UiThread
  public StopListFragment_ViewBinding(final StopListFragment target, View source) {
    this.target = target;

    View view;
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.imgBack, "method 'backClick'");
    view2131296481 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.backClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    StopListFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.recyclerView = null;

    view2131296481.setOnClickListener(null);
    view2131296481 = null;
  }
}
