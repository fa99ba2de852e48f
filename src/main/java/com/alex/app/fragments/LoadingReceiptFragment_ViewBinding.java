/*
 * Binds the extra views of LoadingReceiptFragment on top of the views bound by
 * ReceiptFragment_ViewBinding. The constructor first lets the parent binding run on the same
 * source view. It then looks up the signature, title and serial-number views, each of which is
 * required. unbind clears these fields before handing over to the parent's unbind.
 */
package com.alex.app.fragments;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.internal.Utils;

import com.alex.app.R;

public class LoadingReceiptFragment_ViewBinding extends ReceiptFragment_ViewBinding {
  private LoadingReceiptFragment target;

  @UiThread
  public LoadingReceiptFragment_ViewBinding(LoadingReceiptFragment target, View source) {
    // The parent's bindings are made first, so this constructor only adds the subclass's own
    // views.
    super(target, source);

    // This subclass keeps its own reference to the target because it uses it for its own
    // unbinding.
    this.target = target;

    target.imgSign = Utils.findRequiredViewAsType(source, R.id.imgSign, "field 'imgSign'", ImageView.class);
    target.txtTitle = Utils.findRequiredViewAsType(source, R.id.txtTitle, "field 'txtTitle'", TextView.class);
    target.etSerialNo = Utils.findRequiredViewAsType(source, R.id.etSerialNo, "field 'etSerialNo'", EditText.class);
    target.txtSign = Utils.findRequiredViewAsType(source, R.id.txtSign, "field 'txtSign'", TextView.class);
    target.txtSerialNo = Utils.findRequiredViewAsType(source, R.id.txtSerialNo, "field 'txtSerialNo'", TextView.class);
    target.imgEditSerialNo = Utils.findRequiredViewAsType(source, R.id.editSerialNo, "field 'imgEditSerialNo'", ImageView.class);
    target.imgSaveSerialNo = Utils.findRequiredViewAsType(source, R.id.saveSerialNo, "field 'imgSaveSerialNo'", ImageView.class);
  }

  @Override
  public void unbind() {
    LoadingReceiptFragment target = this.target;
    // A repeated unbind throws here, before the parent's unbind is reached.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imgSign = null;
    target.txtTitle = null;
    target.etSerialNo = null;
    target.txtSign = null;
    target.txtSerialNo = null;
    target.imgEditSerialNo = null;
    target.imgSaveSerialNo = null;

    // The parent clears its own fields and listeners last, after this subclass has released its
    // views.
    super.unbind();
  }
}
