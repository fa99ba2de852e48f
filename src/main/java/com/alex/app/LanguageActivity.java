/*
 * Lets the user choose the app's language from nine radio buttons. setValues checks the button for
 * the saved language code, or for the device language if no choice has been saved. setActions
 * gives each button a listener that, once the button is checked, passes its code to
 * changeLanguage, which applies it through UIUtils and recreates the activity. Any code or device
 * language that matches nothing falls to the Romanian button.
 */
package com.alex.app;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import butterknife.BindView;

import com.alex.app.models.Logger;
import com.alex.app.utilities.UIUtils;

import java.util.Locale;

/**
 * Used for Select Language....
 */

public class LanguageActivity extends ParentActivity {
    /**
     * One button per code: en, da, nb, sv, lt, de, nl, es and ro, in the order the listeners in
     * setActions assign them.
     */
    @BindView(R.id.rdEng)
    RadioButton rdEng;
    @BindView(R.id.rdDan)
    RadioButton rdDan;
    @BindView(R.id.rdNor)
    RadioButton rdNor;
    @BindView(R.id.rdSwed)
    RadioButton rdSwed;
    @BindView(R.id.rdLith)
    RadioButton rdLith;
    @BindView(R.id.rdGerman)
    RadioButton rdGerman;
    @BindView(R.id.rdDutch)
    RadioButton rdDutch;
    @BindView(R.id.rdSpanish)
    RadioButton rdSpanish;
    @BindView(R.id.rdRomanian)
    RadioButton rdRomanian;
    @BindView(R.id.txtTitle)
    TextView txtTitle;
    @BindView(R.id.imgBack)
    ImageView imgBack;


    /**
     * Static, so it outlives the recreated activity; changeLanguage sets it to true and nothing in
     * this class resets it.
     */
    public static boolean isLanguangeChanged;

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_language;
    }

    @Override
    protected void setViews() {
        // The back arrow is shown here, and setActions sends its clicks to onClick.
        imgBack.setVisibility(View.VISIBLE);

    }

    @Override
    protected void setValues() {
        // This has to run before setActions attaches the listeners, since with a listener in place
        // each setChecked here would call changeLanguage and recreate the activity again.
        if ((UIUtils.getSharedPreferencesBoolean(this, "isLanguageSelected"))) {
            // Saved codes are compared ignoring case, so "NB" still checks Norwegian; any other
            // value, including "ro" itself, reaches the final else.
            if ((UIUtils.getSharedPreferencesString(this, "language")).equalsIgnoreCase("en")) {
                rdEng.setChecked(true);
            } else if ((UIUtils.getSharedPreferencesString(this, "language")).equalsIgnoreCase("da")) {
                rdDan.setChecked(true);
            } else if ((UIUtils.getSharedPreferencesString(this, "language")).equalsIgnoreCase("nb")) {
                rdNor.setChecked(true);
            } else if ((UIUtils.getSharedPreferencesString(this, "language")).equalsIgnoreCase("sv")) {
                rdSwed.setChecked(true);
            } else if ((UIUtils.getSharedPreferencesString(this, "language")).equalsIgnoreCase("lt")) {
                rdLith.setChecked(true);
            } else if ((UIUtils.getSharedPreferencesString(this, "language")).equalsIgnoreCase("de")) {
                rdGerman.setChecked(true);
            } else if ((UIUtils.getSharedPreferencesString(this, "language")).equalsIgnoreCase("nl")) {
                rdDutch.setChecked(true);
            } else if ((UIUtils.getSharedPreferencesString(this, "language")).equalsIgnoreCase("es")) {
                rdSpanish.setChecked(true);
            } else {
                rdRomanian.setChecked(true);
            }
        } else {
            // This matches the display name of the language, not its code, and the name is given
            // in the device's own language. For example, English gives "english", which matches
            // "en", and Swedish gives "svenska", which matches "sv". Any name with no matching
            // prefix falls through to Romanian.
            String selectedLang = Locale.getDefault().getDisplayLanguage().toLowerCase();
            Logger.debug("selected_lang: " + selectedLang);

            if (selectedLang.startsWith("en")) {
                rdEng.setChecked(true);
            } else if (selectedLang.startsWith("da")) {
                rdDan.setChecked(true);
            } else if (selectedLang.startsWith("no")) {
                rdNor.setChecked(true);
            } else if (selectedLang.startsWith("sv")) {
                rdSwed.setChecked(true);
            } else if (selectedLang.startsWith("li")) {
                rdLith.setChecked(true);
            } else if (selectedLang.startsWith("de")) {
                rdGerman.setChecked(true);
            } else if (selectedLang.startsWith("ne")) {
                rdDutch.setChecked(true);
            } else if (selectedLang.startsWith("es")) {
                rdSpanish.setChecked(true);
            } else {
                rdRomanian.setChecked(true);
            }
        }
        // Read from resources, so it follows the locale the activity was created with.
        txtTitle.setText(getResources().getString(R.string.language));
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            // Only the back arrow is handled here; the radio buttons use their own listeners.
            case R.id.imgBack:
                finish();
                break;
        }

    }

    @Override
    protected void setActions() {
        imgBack.setOnClickListener(this);
        rdEng.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only the checked state acts; a button being unchecked leaves the language alone.
                if (isChecked) {
                    changeLanguage("en");
                }
            }
        });

        rdDan.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    changeLanguage("da");
                }
            }
        });

        rdNor.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    changeLanguage("nb");
                }
            }
        });

        rdSwed.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    changeLanguage("sv");
                }
            }
        });

        rdLith.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    changeLanguage("lt");
                }
            }
        });

        rdGerman.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    changeLanguage("de");
                }
            }
        });

        rdDutch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    changeLanguage("nl");
                }
            }
        });

        rdSpanish.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    changeLanguage("es");
                }
            }
        });

        rdRomanian.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Romanian is also the fallback in both branches of setValues, so a first
                    // visit with an unmatched device language shows it checked.
                    changeLanguage("ro");
                }
            }
        });
    }

    /**
     * Sets the flag first, applies the code through UIUtils.setLocale, then recreate rebuilds the
     * activity so its views and strings load again under the new locale.
     */
    private void changeLanguage(String languageCode) {
        isLanguangeChanged = true;
        UIUtils.setLocale(this, languageCode);
        recreate();
    }
}
