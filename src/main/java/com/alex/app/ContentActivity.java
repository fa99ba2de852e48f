/*
 * Shows one content item passed in as a JSON string extra: its title goes into the header, its
 * description is wrapped in a styled HTML page for the WebView, and its optional PDF and video
 * links sit behind a menu button. setViews hides the bottom panel, setValues fills in the content
 * and decides which buttons exist, and setActions sends the clicks to onClick. The flag isBottom
 * is state shared by the menu button and the link buttons. bottomVisible keeps the menu icon, the
 * menu background and the panel visibility in step with that flag.
 */
package com.alex.app;

import com.alex.app.models.URLs;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.alex.app.listners.AsyncTaskCallBack;
import com.alex.app.models.Logger;
import com.alex.app.models.SafeJSONArray;
import com.alex.app.models.SafeJSONObject;
import com.alex.app.utilities.UIUtils;
import com.alex.app.webservices.Request;

/**
 * Used for Contents.......
 */

public class ContentActivity extends ParentActivity {

    @BindView(R.id.imgBack)
    ImageView imgBack;
    @BindView(R.id.btnVideo)
    Button btnVideo;
    @BindView(R.id.btnPdf)
    Button btnPdf;
    @BindView(R.id.txtTitle)
    TextView txtTitle;
    @BindView(R.id.webView)
    WebView webView;

    @BindView(R.id.btnMenu)
    ImageView btnMenu;
    @BindView(R.id.layoutBottom)
    RelativeLayout layoutBottom;
    @BindView(R.id.layoutMenu)
    LinearLayout layoutMenu;

    /**
     * True while the bottom panel is hidden, which matches the INVISIBLE state set in setViews;
     * only bottomVisible flips it.
     */
    boolean isBottom = true;

    /**
     * Both links start empty rather than null, so the length checks in setValues still work when
     * no JSON extra arrives.
     */
    String pdfURL = "";
    String videoURL = "";

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_content_title;
    }

    @Override
    protected void setViews() {
        // Starts in the closed state that isBottom = true describes: panel hidden and menu
        // background transparent.
        layoutBottom.setVisibility(View.INVISIBLE);
        layoutMenu.setBackgroundResource(R.drawable.transperant);
        imgBack.setVisibility(View.VISIBLE);
    }


    @Override
    protected void setValues() {
        txtTitle.setText(getString(R.string.content_title));

        // Everything below depends on the "obj" extra; with none, the title stays the generic
        // string and both URLs stay empty, so the menu button is hidden.
        String dataJson = getIntent().getStringExtra("obj");
        if (dataJson != null && dataJson.length() > 0) {
            SafeJSONObject obj = new SafeJSONObject(dataJson);
            Logger.debug("obj: " + obj);

            Logger.debug("lngCode: " + obj.toString());
            String title = obj.getString("title");
            txtTitle.setText(title);
            // Turns line breaks into HTML breaks so they survive rendering; the alternation tries
            // \r\n first, so "a\r\nb" becomes "a<br />b" with one break, not two.
            String description = obj.getString("description").replaceAll("(\r\n|\n)", "<br />");
            pdfURL = obj.getString("pdf");
            videoURL = obj.getString("video");
            String htmlStart = "<html><head><style>h1,h2,h3 { font-family: 'Times New Roman'; } li,a {font-family:'Times New Roman';}body{font-size:25px; color:#666666}</style></head><body>";
            String htmlEnd = "</body></html>";
            String myHtmlString = htmlStart + description + htmlEnd;
            // Overview mode, a wide viewport and an initial scale of 1 make the page open zoomed
            // out to the screen width, and the built-in zoom controls let the reader enlarge it.
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.setInitialScale(1);
            // Links inside the content open in an external viewer
            webView.setWebViewClient(new WebViewClient() {
                // Handles the string form of the callback; returning true keeps the WebView from
                // loading the link itself.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    view.getContext().startActivity(intent);
                    return true;
                }


                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    // WebResourceRequest.getUrl needs Lollipop, hence the guard; either way true
                    // is returned, so the WebView never follows the link itself.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(request.getUrl().toString()));
                        view.getContext().startActivity(intent);
                    }
                    return true;
                }
            });

            webView.getSettings().setTextSize(WebSettings.TextSize.LARGEST);
            webView.loadDataWithBaseURL("about:blank", myHtmlString, "text/html", "utf-8", null);
        }

        // The menu button appears if either link exists, and each panel button is then hidden on
        // its own; e.g. a video link with an empty pdf shows the menu with only btnVideo.
        if (pdfURL.length() == 0 && videoURL.length() == 0) {
            btnMenu.setVisibility(View.INVISIBLE);
        } else {
            btnMenu.setVisibility(View.VISIBLE);
        }


        if (videoURL == null || videoURL.length() == 0) {
            btnVideo.setVisibility(View.GONE);
        }

        if (pdfURL == null || pdfURL.length() == 0) {
            btnPdf.setVisibility(View.GONE);
        }
    }

    @Override
    protected void setActions() {
        imgBack.setOnClickListener(this);
        btnMenu.setOnClickListener(this);
        btnVideo.setOnClickListener(this);
        btnPdf.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        switch (id) {
            case R.id.imgBack:
                finish();
                break;

            case R.id.btnMenu:
                bottomVisible();
                break;

            case R.id.btnVideo:
                // Toggles the panel before leaving, so if it was open it is closed when the user
                // comes back.
                bottomVisible();
                startActivity(new Intent(this, VideoActivity.class).putExtra("url", videoURL));
                break;

            case R.id.btnPdf:
                bottomVisible();
                // Any failure to start a viewer for the link, such as no app handling the URI, is
                // printed and the screen stays as it is.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(pdfURL));
                    startActivity(intent);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;

        }

    }

    /**
     * Flips between the open state (selected icon, faded background, panel visible) and the closed
     * one, and updates isBottom so the next call does the opposite.
     */
    public void bottomVisible() {
        if (isBottom) {
            btnMenu.setImageResource(R.drawable.menu_selected);
            layoutMenu.setBackgroundResource(R.drawable.faded_background);
            layoutBottom.setVisibility(View.VISIBLE);
            isBottom = false;
        } else {
            btnMenu.setImageResource(R.drawable.menu_bar);
            layoutMenu.setBackgroundResource(R.drawable.transperant);
            layoutBottom.setVisibility(View.INVISIBLE);
            isBottom = true;
        }
    }

    private void getData() {
        String url = UIUtils.getSharedPreferencesString(this, UIUtils.SWITCHED_URL_KEY, URLs.URL_BASE) + URLs.UPLOAD_GENERAL_INFO;
        Request request = new Request(this, url);
        request.executeString(new AsyncTaskCallBack() {
            @Override
            public void onRequestComplete(String response, Dialog dialog) {
                if (dialog != null) {
                    dialog.dismiss();
                }
                SafeJSONArray list = new SafeJSONObject(response).getJSONArray("data");
                if (list != null && list.length() > 0) {
                    list.getJSONObject(0);
                }
            }

            @Override
            public void onRequestError(int errorCode, String responseErrorMessage, Dialog dialog) {
                if (dialog != null) {
                    dialog.dismiss();
                }

            }
        });
    }
}
