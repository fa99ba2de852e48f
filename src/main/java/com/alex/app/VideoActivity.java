/*
 * Plays the video whose path or address arrives in the "url" intent extra, showing a progress
 * dialog that closes once the player reports a video size or an error. setValues builds the dialog
 * and starts playback, and the media callbacks dismiss the dialog. The back and cancel icons both
 * close the screen.
 */
package com.alex.app;

import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import butterknife.BindView;
import butterknife.OnClick;

import com.alex.app.models.Logger;

public class VideoActivity extends ParentActivity {
    /**
     * These view fields are assigned by VideoActivity_ViewBinding's constructor and set back to
     * null by its unbind.
     */
    @BindView(R.id.imgBack)
    ImageView imgBack;
    @BindView(R.id.txtTitle)
    TextView txtTitle;
    @BindView(R.id.imgCancel)
    ImageView imgCancel;
    @BindView(R.id.videoView)
    VideoView videoView;
    /**
     * Created only in setValues, yet onDestroy dismisses it without a null check, so setValues
     * must run before the activity can be destroyed.
     */
    private ProgressDialog progressDialog;

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_video;
    }

    @Override
    protected void setViews() {
        imgBack.setVisibility(View.VISIBLE);
    }

    @Override
    protected void setValues() {
        txtTitle.setText(getResources().getString(R.string.content_title));

        // The dialog is dismissed in the size-change callback below, when playback fails, or when
        // the screen is destroyed.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getResources().getString(R.string.string_progress_msg));
        progressDialog.show();
        String url =getIntent().getStringExtra("url");
        Logger.debug("playvideo= "+url);
        Uri parse = Uri.parse(url);
        videoView.setVideoPath(url);
        videoView.start();
        // Playback is started again on prepare, and the dialog waits for the first size report
        // rather than for preparation, so it stays up until the player knows the frame size.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
                mp.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                    @Override
                    public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
                        progressDialog.dismiss();
                        mediaPlayer.start();
                    }
                });

            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                progressDialog.dismiss();
                // Returning false marks the error as not handled, so the platform's default error
                // handling still runs after the dialog closes.
                return false;
            }
        });
    }

    @Override
    protected void setActions() {
        imgBack.setOnClickListener(this);
        imgCancel.setOnClickListener(this);

    }

    /**
     * The binding class and setActions both set a click listener on imgCancel; a view keeps only
     * the last one set, and either path ends in finish().
     */
    @OnClick(R.id.imgCancel)
    void cancelClick() {
        finish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imgBack:
                finish();
                break;
            case R.id.imgCancel:
                finish();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        progressDialog.dismiss();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
