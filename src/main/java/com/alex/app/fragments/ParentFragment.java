/*
 * Builds a fragment's content view once and keeps it, so later calls to onCreateView return the
 * same view. On that first build it records screen size in dp and device details into protected
 * fields, binds ButterKnife fields, resets the MyPositionService counter, and then calls the
 * subclass hooks setViews, setValues and setActions in that order. Subclasses supply the layout
 * through getLayoutRes. Shared helpers format numbers with one decimal place, look up typed views
 * inside the kept view, and send a logout request.
 */
package com.alex.app.fragments;

import com.alex.app.models.URLs;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.alex.app.backgroundservices.mypositions.MyPositionService;
import com.alex.app.listners.AsyncTaskCallBack;
import com.alex.app.models.Logger;
import com.alex.app.utilities.UIUtils;
import com.alex.app.webservices.Request;

public abstract class ParentFragment extends Fragment implements View.OnClickListener {

    private FragmentManager fm;
    protected int APILevel;
    protected String OSVersion;
    protected String model;
    protected String manufacturer;
    protected String msg;
    protected DisplayMetrics displayMetrics;
    protected float density;
    protected int heightDP;
    protected int widthDP;

    /**
     * Kept across onCreateView calls; once set, the layout is never inflated again and the three
     * setup hooks do not run again for this fragment instance.
     */
    View view;

    @Nullable
    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Only the first call inflates and sets up. Later calls, such as when the fragment returns
        // from the back stack, hand back the existing view with its state intact.
        if (view == null) {
            view = inflater.inflate(getLayoutRes(), container, false);

            displayMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            density = displayMetrics.density;
            // Pixels are divided by density to get dp, and the result is truncated. For example,
            // 1920 px at density 3.0 gives 640.
            heightDP = (int) (displayMetrics.heightPixels / density);
            widthDP = (int) (displayMetrics.widthPixels / density);

            APILevel = android.os.Build.VERSION.SDK_INT;
            OSVersion = android.os.Build.VERSION.RELEASE;
            model = Build.MODEL;
            // Despite its name, this field holds the manufacturer followed by a space and the
            // model.
            manufacturer = Build.MANUFACTURER + " " + model;


            // for butter knife
            ButterKnife.bind(this, view);

            // Resets a static counter shared with MyPositionService each time a new view is built
            // here.
            MyPositionService.counterForAppActivity = 0;

            // The hooks run after ButterKnife.bind, so subclasses can use their bound fields.
            // setValues runs before setActions, so data is in place before listeners are attached.
            setViews(view);
            setValues(view);
            setActions(view);
        }
        return view;
    }

    /**
     * set up the views
     */
    protected abstract void setViews(View view);

    /**
     * initialize class data to view
     */
    protected abstract void setValues(View view);

    /**
     * set actions to view
     */
    protected abstract void setActions(View view);


    protected abstract int getLayoutRes();

    /**
     * Input that cannot be parsed is logged and formatted as 0. A trailing ".0" (or ",0" in
     * locales with a decimal comma) is removed, so "12.04" becomes "12" and "12.46" becomes
     * "12.5".
     */
    protected String parseDouble(String val) {
        double num = 0.0;
        try {
            num = Double.parseDouble(val);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return String.format("%.1f", num).replace(".0", "").replace(",0", "");
    }

    /**
     * Uses the same rounding as the String overload. For example, 3.0 becomes "3" and 2.55 becomes
     * "2.5" or "2.6", depending on how it rounds.
     */
    protected String parseDouble(double val) {
        return String.format("%.1f", val).replace(".0", "").replace(",0", "");
    }

    /**
     * This lookup and the ones below search the kept view. They only work after onCreateView has
     * run, and they return null when the id is not in the layout.
     */
    public TextView getTextView(int id) {
        return view.findViewById(id);
    }

    public EditText getEditText(int id) {
        return view.findViewById(id);
    }

    public RadioButton getRadioButton(int id) {
        return view.findViewById(id);
    }

    public RadioGroup getRadioGroup(int id) {
        return view.findViewById(id);
    }

    public Button getButton(int id) {
        return view.findViewById(id);
    }

    public ImageView getImageView(int id) {
        return view.findViewById(id);
    }

    public RecyclerView getRecyclerView(int id) {
        return view.findViewById(id);
    }

    /**
     * Webservice Requests
     */
    protected void requestLogout(final Context mContext) {
        // The base address comes from shared preferences and falls back to URLs.URL_BASE. Because
        // "logout" is appended directly, the stored value must end with a path separator.
        String ipAddress = UIUtils.getSharedPreferencesString(mContext, "switched_url_key",
                URLs.URL_BASE);
        Request request = new Request(mContext, ipAddress + "logout");
        request.setTag("logout");
        request.showProgressDialog(false);
        request.setParams("user", UIUtils.getSharedPreferencesString(mContext, "userNo"));
        request.setParams("code", UIUtils.getSharedPreferencesString(mContext, "code"));
        // Both callbacks only dismiss the dialog when one is passed in. The response body and any
        // error are otherwise ignored.
        request.executeString(new AsyncTaskCallBack() {

            @Override
            public void onRequestComplete(String result, Dialog dialog) {
                if (dialog != null)
                    dialog.dismiss();

                Logger.debug("logout success");

            }

            @Override
            public void onRequestError(int statusCode, String message, Dialog dialog) {
                if (dialog != null)
                    dialog.dismiss();
            }
        });
    }


}
