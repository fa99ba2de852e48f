/*
 * Binds the views of LanguageActivity's layout to its fields. A constructor looks up each required
 * view by id in either the window's decor view or a given root. It casts each view to the field's
 * widget type and assigns it. unbind clears those fields again. Binding needs the layout to be in
 * place first, and unbind works once per binding.
 */
package com.alex.app;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class LanguageActivity_ViewBinding implements Unbinder {
  private LanguageActivity target;

  @UiThread
  public LanguageActivity_ViewBinding(LanguageActivity target) {
    // Uses the window's decor view as the search root, so the activity's content view must already
    // be set or the required lookups below fail.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public LanguageActivity_ViewBinding(LanguageActivity target, View source) {
    this.target = target;

    // Each lookup is required: ButterKnife's Utils throws if the id is absent from the source tree
    // or the view is not of the given class, and the quoted string names the field in that error.
    target.imgBack = Utils.findRequiredViewAsType(source, R.id.imgBack, "field 'imgBack'", ImageView.class);
    target.txtTitle = Utils.findRequiredViewAsType(source, R.id.txtTitle, "field 'txtTitle'", TextView.class);
    target.rdEng = Utils.findRequiredViewAsType(source, R.id.rdEng, "field 'rdEng'", RadioButton.class);
    target.rdDan = Utils.findRequiredViewAsType(source, R.id.rdDan, "field 'rdDan'", RadioButton.class);
    target.rdNor = Utils.findRequiredViewAsType(source, R.id.rdNor, "field 'rdNor'", RadioButton.class);
    target.rdSwed = Utils.findRequiredViewAsType(source, R.id.rdSwed, "field 'rdSwed'", RadioButton.class);
    target.rdLith = Utils.findRequiredViewAsType(source, R.id.rdLith, "field 'rdLith'", RadioButton.class);
    target.rdGerman = Utils.findRequiredViewAsType(source, R.id.rdGerman, "field 'rdGerman'", RadioButton.class);
    target.rdDutch = Utils.findRequiredViewAsType(source, R.id.rdDutch, "field 'rdDutch'", RadioButton.class);
    target.rdSpanish = Utils.findRequiredViewAsType(source, R.id.rdSpanish, "field 'rdSpanish'", RadioButton.class);
    target.rdRomanian = Utils.findRequiredViewAsType(source, R.id.rdRomanian, "field 'rdRomanian'", RadioButton.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    LanguageActivity target = this.target;
    // Clearing target before the fields makes a second unbind fail with this exception rather than
    // quietly nulling the fields again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.imgBack = null;
    target.txtTitle = null;
    target.rdEng = null;
    target.rdDan = null;
    target.rdNor = null;
    target.rdSwed = null;
    target.rdLith = null;
    target.rdGerman = null;
    target.rdDutch = null;
    target.rdSpanish = null;
    target.rdRomanian = null;
  }
}
