/*
 * Binds the fragment's view fields to views found by id in the given layout root. It also attaches
 * debounced click listeners that call the fragment's selectClick and verifyClick. Calling unbind
 * clears every bound field and both listeners, and it may run only once per binding.
 */
package com.alex.app.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.alex.app.R;

public class AddNewStopFragment_Old_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind, so a null value means the binding is already cleared.
   */
  private AddNewStopFragment_Old target;

  /**
   * The clickable views are kept so unbind can detach their listeners.
   */
  private View txtSelectView;

  private View btnVerifyView;

  @UiThread
  public AddNewStopFragment_Old_ViewBinding(final AddNewStopFragment_Old target, View source) {
    this.target = target;

    View view;
    // Each lookup throws if the id is absent or the view has another type. The quoted string names
    // the field in that error.
    target.imgBack = Utils.findRequiredViewAsType(source, R.id.imgBack, "field 'imgBack'", ImageView.class);
    target.btnStop = Utils.findRequiredViewAsType(source, R.id.btnStop, "field 'btnStop'", Button.class);
    target.txtTitle = Utils.findRequiredViewAsType(source, R.id.txtTitle, "field 'txtTitle'", TextView.class);
    target.btnRadioPreEnteredAddress = Utils.findRequiredViewAsType(source, R.id.btnRadioPreEnteredAddress, "field 'btnRadioPreEnteredAddress'", RadioButton.class);
    target.btnRadioDifferent = Utils.findRequiredViewAsType(source, R.id.btnRadioDifferent, "field 'btnRadioDifferent'", RadioButton.class);
    target.layoutSpiner = Utils.findRequiredViewAsType(source, R.id.layoutSpiner, "field 'layoutSpiner'", RelativeLayout.class);
    target.layoutFreightInfo = Utils.findRequiredViewAsType(source, R.id.layoutFreightInfo, "field 'layoutFreightInfo'", RelativeLayout.class);
    target.layoutDiffAddress = Utils.findRequiredViewAsType(source, R.id.layoutDiffAddress, "field 'layoutDiffAddress'", RelativeLayout.class);
    target.checkbox = Utils.findRequiredViewAsType(source, R.id.checkbox, "field 'checkbox'", CheckBox.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
    // The field is named txtComments but is bound to the view with id etComments.
    target.txtComments = Utils.findRequiredViewAsType(source, R.id.etComments, "field 'txtComments'", EditText.class);
    view = Utils.findRequiredView(source, R.id.txtSelect, "method 'selectClick'");
    txtSelectView = view;
    // The debouncing listener suppresses rapid repeated clicks before they reach selectClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.selectClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnVerify, "method 'verifyClick'");
    btnVerifyView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.verifyClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    AddNewStopFragment_Old target = this.target;
    // A second call to unbind fails here instead of silently nulling fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imgBack = null;
    target.btnStop = null;
    target.txtTitle = null;
    target.btnRadioPreEnteredAddress = null;
    target.btnRadioDifferent = null;
    target.layoutSpiner = null;
    target.layoutFreightInfo = null;
    target.layoutDiffAddress = null;
    target.checkbox = null;
    target.recyclerView = null;
    target.txtComments = null;

    // Removing the listeners drops the anonymous classes that capture the fragment, so the views
    // no longer reference it.
    txtSelectView.setOnClickListener(null);
    txtSelectView = null;
    btnVerifyView.setOnClickListener(null);
    btnVerifyView = null;
  }
}
