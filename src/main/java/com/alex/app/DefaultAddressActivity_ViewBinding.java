/*
 * Connects DefaultAddressActivity's list and search fields to their views and sends clicks on the
 * back and select views to backClick and btnSelectAddress. The clicked views are kept so that
 * unbind can remove their listeners as well as null the fields. unbind throws if it is called a
 * second time.
 */
package com.alex.app;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class DefaultAddressActivity_ViewBinding implements Unbinder {
    private DefaultAddressActivity target;

    private View imgBackView;
    private View btnSelectView;

    @UiThread
    public DefaultAddressActivity_ViewBinding(DefaultAddressActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public DefaultAddressActivity_ViewBinding(final DefaultAddressActivity target, View source) {
        this.target = target;

        target.recyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'recyclerView'", RecyclerView.class);
        target.txtSearch = Utils.findRequiredViewAsType(source, R.id.editTextSearch, "field 'txtSearch'", EditText.class);

        View view;
        imgBackView = view = Utils.findRequiredView(source, R.id.imgBack, "method 'backClick'");
        // DebouncingOnClickListener ignores a click that comes right after another, so a quick
        // double tap does not run the handler twice.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.backClick();
            }
        });

        btnSelectView = view = Utils.findRequiredView(source, R.id.btnSelect, "method 'btnSelectAddress'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.btnSelectAddress();
            }
        });
    }

    @CallSuper
    @Override
    public void unbind() {
        DefaultAddressActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.recyclerView = null;
        target.txtSearch = null;

        // Removing the listeners drops their references to the activity, and then the saved views
        // are released too.
        imgBackView.setOnClickListener(null);
        imgBackView = null;
        btnSelectView.setOnClickListener(null);
        btnSelectView = null;
    }
}
