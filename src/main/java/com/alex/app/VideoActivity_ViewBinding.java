/*
 * Looks up VideoActivity's views by id, stores them in its package-visible fields, and routes taps
 * on the cancel icon to cancelClick; unbind clears those fields and the listener again.
 */
package com.alex.app;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class VideoActivity_ViewBinding implements Unbinder {
    private VideoActivity target;

    private View imgCancelView;

    @UiThread
    public VideoActivity_ViewBinding(VideoActivity target) {
        // Searches the whole window through its decor view.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public VideoActivity_ViewBinding(final VideoActivity target, View source) {
        this.target = target;

        View view;
        // A missing view, or one of the wrong class, makes this fail at once, with the quoted
        // field name in the error.
        target.imgBack = Utils.findRequiredViewAsType(source, R.id.imgBack, "field 'imgBack'", ImageView.class);
        target.txtTitle = Utils.findRequiredViewAsType(source, R.id.txtTitle, "field 'txtTitle'", TextView.class);
        // Kept as a plain View first so its listener can be set here and removed again in unbind.
        view = Utils.findRequiredView(source, R.id.imgCancel, "field 'imgCancel' and method 'cancelClick'");
        target.imgCancel = Utils.castView(view, R.id.imgCancel, "field 'imgCancel'", ImageView.class);
        imgCancelView = view;
        // The debouncing listener drops repeated taps that come in quick succession.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View clicked) {
                target.cancelClick();
            }
        });
        target.videoView = Utils.findRequiredViewAsType(source, R.id.videoView, "field 'videoView'", VideoView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        VideoActivity target = this.target;
        // A second unbind throws, because target is nulled on the first call.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.imgBack = null;
        target.txtTitle = null;
        target.imgCancel = null;
        target.videoView = null;

        imgCancelView.setOnClickListener(null);
        imgCancelView = null;
    }
}
