/*
 * Binds the views that UnloadingReceiptFragment adds on top of ReceiptFragment. The constructor
 * lets the parent binding fill the shared fields, then looks up each extra view by id and stores
 * it in the fragment. unbind clears these extra fields before handing over to the parent, which
 * releases the rest.
 */
package com.alex.app.fragments;

import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.internal.Utils;

import com.alex.app.R;

public class UnloadingReceiptFragment_ViewBinding extends ReceiptFragment_ViewBinding {
  private UnloadingReceiptFragment target;

  @UiThread
  public UnloadingReceiptFragment_ViewBinding(UnloadingReceiptFragment target, View source) {
    // The parent binds the views shared with ReceiptFragment first; only the fields specific to
    // this class are looked up below.
    super(target, source);

    this.target = target;

    // Each lookup throws if the id is missing from the layout or the view has a different type.
    target.imgSign = Utils.findRequiredViewAsType(source, R.id.imgSign, "field 'imgSign'", ImageView.class);
    target.txtTitle = Utils.findRequiredViewAsType(source, R.id.txtTitle, "field 'txtTitle'", TextView.class);
    target.txtSign = Utils.findRequiredViewAsType(source, R.id.txtSign, "field 'txtSign'", TextView.class);
    target.etUnderAgreement = Utils.findRequiredViewAsType(source, R.id.etUnderAgreement, "field 'etUnderAgreement'", EditText.class);
    target.btnBalance = Utils.findRequiredViewAsType(source, R.id.btnBalance, "field 'btnBalance'", Button.class);
    target.etSerialNo = Utils.findRequiredViewAsType(source, R.id.etSerialNo, "field 'etSerialNo'", EditText.class);
    target.imgEditSerialNo = Utils.findRequiredViewAsType(source, R.id.editSerialNo, "field 'imgEditSerialNo'", ImageView.class);
    target.txtSerialNo = Utils.findRequiredViewAsType(source, R.id.txtSerialNo, "field 'txtSerialNo'", TextView.class);
    target.radioGroup = Utils.findRequiredViewAsType(source, R.id.radioGroup, "field 'radioGroup'", RadioGroup.class);
    target.imgSaveSerialNo = Utils.findRequiredViewAsType(source, R.id.saveSerialNo, "field 'imgSaveSerialNo'", ImageView.class);
  }

  @Override
  public void unbind() {
    UnloadingReceiptFragment target = this.target;
    // A second call throws here, before super.unbind is reached.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imgSign = null;
    target.txtTitle = null;
    target.txtSign = null;
    target.etUnderAgreement = null;
    target.btnBalance = null;
    target.etSerialNo = null;
    target.imgEditSerialNo = null;
    target.txtSerialNo = null;
    target.radioGroup = null;
    target.imgSaveSerialNo = null;

    // Called last, so the parent's fields are also released after this class's own fields are
    // cleared.
    super.unbind();
  }
}
