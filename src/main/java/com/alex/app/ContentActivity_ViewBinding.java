/*
 * Connects ContentActivity's annotated fields to the views with matching ids and later detaches
 * them. The constructor looks up each view under a root view and fails if an id is missing or the
 * view has another type. unbind sets every field back to null.
 */
package com.alex.app;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class ContentActivity_ViewBinding implements Unbinder {

    private ContentActivity target;

    @UiThread
    public ContentActivity_ViewBinding(ContentActivity target) {
        // With no root given, the activity window's decor view is searched, so setContentView must
        // already have run.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public ContentActivity_ViewBinding(ContentActivity target, View source) {
        this.target = target;

        target.imgBack = Utils.findRequiredViewAsType(source, R.id.imgBack, "field 'imgBack'", ImageView.class);
        target.btnVideo = Utils.findRequiredViewAsType(source, R.id.btnVideo, "field 'btnVideo'", Button.class);
        target.btnPdf = Utils.findRequiredViewAsType(source, R.id.btnPdf, "field 'btnPdf'", Button.class);
        target.txtTitle = Utils.findRequiredViewAsType(source, R.id.txtTitle, "field 'txtTitle'", TextView.class);
        target.webView = Utils.findRequiredViewAsType(source, R.id.webView, "field 'webView'", WebView.class);
        target.btnMenu = Utils.findRequiredViewAsType(source, R.id.btnMenu, "field 'btnMenu'", ImageView.class);
        target.layoutMenu = Utils.findRequiredViewAsType(source, R.id.layoutMenu, "field 'layoutMenu'", LinearLayout.class);
        target.layoutBottom = Utils.findRequiredViewAsType(source, R.id.layoutBottom, "field 'layoutBottom'", RelativeLayout.class);
    }

    @CallSuper
    @Override
    public void unbind() {
        ContentActivity target = this.target;
        // Clearing target first makes a second unbind throw instead of nulling the fields again
        // without notice.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // After this the activity's view fields are null, so no code that touches them may run
        // after unbinding.
        target.imgBack = null;
        target.btnVideo = null;
        target.btnPdf = null;
        target.txtTitle = null;
        target.webView = null;
        target.btnMenu = null;
        target.layoutMenu = null;
        target.layoutBottom = null;
    }
}
