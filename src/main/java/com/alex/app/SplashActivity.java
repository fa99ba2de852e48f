/*
 * Shows the splash layout, applies the saved language when the user is both logged in and has
 * chosen a language, and after three seconds replaces itself with the main screen or the login
 * screen. setValues posts the delayed routing step on the shared handler, and onDestroy clears
 * that handler so a destroyed splash never routes.
 */
package com.alex.app;

import android.content.Intent;
import android.os.Handler;
import android.view.View;

import com.alex.app.utilities.UIUtils;

public class SplashActivity extends ParentActivity {

    /**
     * Created when the activity is constructed, so it posts to that thread's looper, and the
     * routing Runnable runs on the same thread as the lifecycle callbacks.
     */
    private final Handler handler = new Handler();

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_splash;
    }

    @Override
    protected void setViews() {

    }

    @Override
    protected void setValues() {
        if (UIUtils.getSharedPreferencesBoolean(this, "isLoggedIN") && UIUtils.getSharedPreferencesBoolean(this, "isLanguageSelected")) {
            // The stored code is read again for every comparison and matched ignoring case, so a
            // saved "EN" selects the "en" locale.
            if(UIUtils.getSharedPreferencesString(SplashActivity.this, "language").equalsIgnoreCase("en")) {
                UIUtils.setLocale(this, "en");
            }else if(UIUtils.getSharedPreferencesString(SplashActivity.this, "language").equalsIgnoreCase("da")) {
                UIUtils.setLocale(this, "da");
            }else if(UIUtils.getSharedPreferencesString(SplashActivity.this, "language").equalsIgnoreCase("nb")) {
                UIUtils.setLocale(this, "nb");
            }else if(UIUtils.getSharedPreferencesString(SplashActivity.this, "language").equalsIgnoreCase("sv")) {
                UIUtils.setLocale(this, "sv");
            }else if(UIUtils.getSharedPreferencesString(SplashActivity.this, "language").equalsIgnoreCase("lt")) {
                UIUtils.setLocale(this, "lt");
            }else if(UIUtils.getSharedPreferencesString(SplashActivity.this, "language").equalsIgnoreCase("de")) {
                UIUtils.setLocale(this, "de");
            }else if(UIUtils.getSharedPreferencesString(SplashActivity.this, "language").equalsIgnoreCase("nl")) {
                UIUtils.setLocale(this, "nl");
            }else if(UIUtils.getSharedPreferencesString(SplashActivity.this, "language").equalsIgnoreCase("es")) {
                UIUtils.setLocale(this, "es");
            }else {

                // Any code outside the eight listed, such as "fr", falls back to "ro".
                UIUtils.setLocale(this, "ro");
            }
        }
        // Routing happens after a fixed 3000 ms delay, unless the screen is destroyed first. The
        // login flag is read again at that moment, not reused from the check above.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {


                // Only the login flag decides the target, so a logged-in user with no language
                // chosen still reaches MainActivity, just without setLocale being called.
                if (UIUtils.getSharedPreferencesBoolean(SplashActivity.this, "isLoggedIN")) {
                    finishAndStartActivity(new Intent(SplashActivity.this, MainActivity.class));

                } else {
                    finishAndStartActivity(new Intent(SplashActivity.this, LoginActivity.class));
                }
            }
        }, 3000);
    }

    @Override
    protected void setActions() {

    }

    @Override
    public void onClick(View view) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A null token removes every callback and message on this handler, which cancels the
        // pending routing step.
        handler.removeCallbacksAndMessages(null);
    }

}
