/*
 * Fills InformationFragment's four view fields from their layout ids when bound. unbind clears the
 * target first, then nulls each field. A second unbind call throws an IllegalStateException.
 */
package com.alex.app.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.alex.app.R;

public class InformationFragment_ViewBinding implements Unbinder {
  private InformationFragment target;

  @UiThread
  public InformationFragment_ViewBinding(InformationFragment target, View source) {
    this.target = target;

    // A missing id or a view of the wrong type throws, with the quoted field name in the message.
    target.txtTitle = Utils.findRequiredViewAsType(source, R.id.txtTitle, "field 'txtTitle'", TextView.class);
    target.imgBack = Utils.findRequiredViewAsType(source, R.id.imgBack, "field 'imgBack'", ImageView.class);
    target.searcView = Utils.findRequiredViewAsType(source, R.id.searcView, "field 'searcView'", SearchView.class);
    target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    InformationFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // target is cleared before the fields, so the null check above rejects any later unbind call.
    this.target = null;

    target.txtTitle = null;
    target.imgBack = null;
    target.searcView = null;
    target.recyclerView = null;
  }
}
