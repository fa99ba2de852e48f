/*
 * Tests language selection in LanguageActivity. A radio button stores its code in shared
 * preferences, marks a language as selected and applies the code to the activity's resources.
 * SplashActivity applies the stored code again at a later start, but only when the user is logged
 * in. The static LanguageActivity.isLanguangeChanged flag is shared between tests, so it is reset
 * after each one.
 */
package com.alex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.RadioButton;

import com.alex.app.fragments.SettingFragment;
import com.alex.app.utilities.UIUtils;

import java.time.Duration;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** J14: the language, chosen, stored and applied, and applied again at the next start. */
public class LanguageTest extends AppTest {

    /**
     * The flag is static and outlives the test. Left set, it would carry into the tests that
     * follow.
     */
    @After
    public void forgetTheChange() {
        LanguageActivity.isLanguangeChanged = false;
    }

    /**
     * Reads the language from the context's resource configuration, which is what a choice
     * changes, rather than from the JVM default.
     */
    private static String locale(android.content.Context context) {
        return context.getResources().getConfiguration().locale.getLanguage();
    }

    /** As after a new start of the app: the resources back in English. */
    private void restartInEnglish() {
        // Puts the application's configuration back to English. The splash check then proves the
        // stored code is applied again, not left over from the choice.
        Resources res = app.getResources();
        Configuration conf = res.getConfiguration();
        conf.locale = Locale.ENGLISH;
        res.updateConfiguration(conf, res.getDisplayMetrics());
    }

    @Test
    public void aChosenLanguageIsStoredAppliedAndAppliedAgainAtTheNextStart() {
        // Marks the user as logged in directly, skipping the server log-in.
        UIUtils.setSharedPreferencesBoolean(app, "isLoggedIN", true);
        UIUtils.setSharedPreferencesString(app, "userNo", USER);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        main.findViewById(R.id.btnSettings).performClick();
        idle();
        Fragment settings = main.getSupportFragmentManager().findFragmentById(R.id.container);
        ((RecyclerView) settings.getView().findViewById(R.id.recyclerView_SetOption)).findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        // Robolectric only records the start, so the recorded intent is fed into a real controller
        // to create the activity.
        ActivityController<LanguageActivity> language = Robolectric.buildActivity(LanguageActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        language.get().findViewById(R.id.rdGerman).performClick();
        idle();
        assertEquals("de", UIUtils.getSharedPreferencesString(app, "language"));
        assertTrue(UIUtils.getSharedPreferencesBoolean(app, "isLanguageSelected"));
        assertEquals("de", locale(language.get()));
        assertTrue(((RadioButton) language.get().findViewById(R.id.rdGerman)).isChecked());
        language.get().findViewById(R.id.imgBack).performClick();
        // The back arrow finishes the language screen.
        assertTrue(language.get().isFinishing());
        // Back in the settings, they are built again in the new language.
        controller.pause().resume();
        // Idles 500 ms of virtual time so a delayed rebuild posted on resume has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Fragment rebuilt = main.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(rebuilt instanceof SettingFragment);
        assertNotSame(settings, rebuilt);

        restartInEnglish();
        assertEquals("en", locale(app));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash finds the stored "de" and applies it although the resources are back in
        // English.
        assertEquals("de", locale(splash));
    }

    @Test
    public void eachOfTheNineButtonsStoresItsCodeAndIsCheckedWhenStored() {
        // buttons and codes are parallel arrays, so index i of one pairs with index i of the other
        // and both must change together.
        int[] buttons = {R.id.rdDan, R.id.rdNor, R.id.rdSwed, R.id.rdLith, R.id.rdGerman, R.id.rdDutch, R.id.rdSpanish, R.id.rdRomanian, R.id.rdEng};
        String[] codes = {"da", "nb", "sv", "lt", "de", "nl", "es", "ro", "en"};
        ActivityController<LanguageActivity> language = Robolectric.buildActivity(LanguageActivity.class).setup();
        // With nothing stored, the English button starts checked.
        assertTrue(((RadioButton) language.get().findViewById(R.id.rdEng)).isChecked());
        for (int i = 0; i < codes.length; i++) {
            language.get().findViewById(buttons[i]).performClick();
            idle();
            assertEquals(codes[i], UIUtils.getSharedPreferencesString(app, "language"));
            // A click applies its code at once, so the activity's own locale follows each choice.
            assertEquals(codes[i], locale(language.get()));
            assertTrue(codes[i], ((RadioButton) language.get().findViewById(buttons[i])).isChecked());
        }
    }

    @Test
    public void withNoStoredLanguageTheDevicesLanguageIsChecked() {
        int[] buttons = {R.id.rdSwed, R.id.rdDutch, R.id.rdSpanish};
        String[] codes = {"sv", "nl", "es"};
        // Locale.setDefault is global to the JVM, so the original default is saved and restored in
        // finally to keep it from leaking into other tests.
        Locale device = Locale.getDefault();
        try {
            for (int i = 0; i < codes.length; i++) {
                Locale.setDefault(new Locale(codes[i]));
                // A new activity is built for each default so the preselection is read at
                // creation.
                LanguageActivity language = Robolectric.buildActivity(LanguageActivity.class).setup().get();
                assertTrue(codes[i], ((RadioButton) language.findViewById(buttons[i])).isChecked());
            }
        } finally {
            Locale.setDefault(device);
        }
    }

    @Test
    public void splashAppliesTheStoredLanguageOnlyWhenLoggedIn() {
        UIUtils.setSharedPreferencesBoolean(app, "isLanguageSelected", true);
        UIUtils.setSharedPreferencesString(app, "language", "nl");
        // While logged out, the stored "nl" is ignored and English stays.
        assertEquals("en", locale(Robolectric.buildActivity(SplashActivity.class).setup().get()));
        UIUtils.setSharedPreferencesBoolean(app, "isLoggedIN", true);
        assertEquals("nl", locale(Robolectric.buildActivity(SplashActivity.class).setup().get()));
        // A code it does not know falls back to Romanian.
        UIUtils.setSharedPreferencesString(app, "language", "fr");
        assertEquals("ro", locale(Robolectric.buildActivity(SplashActivity.class).setup().get()));
    }
}
