/*
 * Tests developer helpers under Robolectric. The first test turns a sample JSON object into a Java
 * table-binding class, writes it to external storage and checks the text. The second covers the
 * cache directory utilities, the third the Lato font widgets, and the fourth that two helper
 * activities are declared and reach RESUMED. The generated class is checked by substring, so its
 * exact tabs, newlines and column order matter.
 */
package com.alex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.arch.lifecycle.Lifecycle;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.Window;
import android.widget.TextView;

import com.alex.app.balance.VerticalLinearRecyclerViewSampleActivity;
import com.alex.app.custom.ButtonLTBold;
import com.alex.app.custom.ButtonRegular;
import com.alex.app.custom.EditTextRegular;
import com.alex.app.custom.TextViewBold;
import com.alex.app.custom.TextViewRegular;
import com.alex.app.db.FileDeclarationWriter;
import com.alex.app.models.ImagePickerActivity;
import com.alex.app.models.SafeJSONObject;
import com.alex.app.utilities.CacheStore;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyTypeface;

/** J18: the developer helpers the code offers. */
public class DeveloperHelpersTest extends AppTest {

    /**
     * Reads a whole file as UTF-8 text, so generated or written output can be compared as a
     * string.
     */
    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void writesTheTableBindingClassOfAnObject() throws Exception {
        // The sample has a string, a number, an array and an object field, so each type mapping is
        // checked. status becomes an INTEGER column, and the array and the object become TEXT
        // columns.
        new FileDeclarationWriter().writeAttributeDeclaration(
                new SafeJSONObject("{\"tripNo\":\"T-1\",\"status\":20,\"tasks\":[],\"address\":{}}"), "trip");
        // The output file takes the upper-cased table name, so "trip" is written as TRIP.java at
        // the root of external storage.
        String java = read(new File(Environment.getExternalStorageDirectory(), "TRIP.java"));
        assertTrue(java.contains("public class TRIP {"));
        assertTrue(java.contains("public static String TABLE_TRIP = \"table_trip\";"));
        assertTrue(java.contains("public static String TRIPNO = \"tripNo\";"));
        // The columns keep the JSON key order. Each is on a tab-indented continuation line with a
        // trailing comma, except the last, which closes the statement.
        assertTrue(java.contains("+ TRIPNO + \" TEXT, \"\n\t\t+ STATUS + \" INTEGER, \"\n\t\t+ TASKS + \" TEXT, \"\n\t\t+ ADDRESS + \" TEXT\"\n\t\t+ \")\";"));
        assertTrue(java.contains("values.put(TRIPNO, json.getString(TRIPNO));"));
        // An array field is read back as a SafeJSONArray, while a nested object is stored through
        // its toString.
        assertTrue(java.contains("SafeJSONArray tasks = json.getJSONArray(TASKS);"));
        assertTrue(java.contains("values.put(ADDRESS, json.getJSONObject(ADDRESS).toString());"));
        // Delete and update are keyed on TRIPNO, passed as a bound selection argument rather than
        // joined into the SQL.
        assertTrue(java.contains("db.delete(TABLE_TRIP, TRIPNO + \" =? \", new String[] {value});"));
        assertTrue(java.contains("updateField(String keyValue, String fieldName, String value)"));
        assertTrue(java.contains("String[] selectionArgs = new String[] {keyValue};"));
    }

    @Test
    public void cacheStoreKeepsWhatItWritesAndEmptiesItsDirectory() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        // Clears the in-memory map and prepares the cache directory with its .nomedia marker,
        // which the later deleteCache check lists.
        CacheStore.cleanCacheStart();
        assertTrue(CacheStore.cacheMap.isEmpty());
        File cache = new File(root, CacheStore.cacheDir);
        assertTrue(new File(cache, ".nomedia").exists());
        // writeToSDFile writes into a download folder under the storage root, not into the cache
        // directory.
        CacheStore.writeToSDFile("trip T-1001-1", "note.txt");
        assertEquals("trip T-1001-1", read(new File(root, "download/note.txt")));
        // deleteCache empties the cache directory but keeps the directory itself, so list() gives
        // an array of length zero rather than null.
        CacheStore.deleteCache();
        assertEquals(0, cache.list().length);
        // deleteRecursive removes the folder itself as well as its contents.
        CacheStore.deleteRecursive(new File(root, "download"));
        assertFalse(new File(root, "download").exists());
    }

    @Test
    public void customTextViewsAndButtonsUseTheirLatoFonts() {
        // An empty attribute set reaches the XML-inflation constructors as well as the
        // context-only ones.
        AttributeSet attrs = Robolectric.buildAttributeSet().build();
        TextView[] views = {new ButtonLTBold(app), new ButtonLTBold(app, attrs), new TextViewBold(app), new TextViewBold(app, attrs),
            new ButtonRegular(app), new ButtonRegular(app, attrs), new TextViewRegular(app, attrs), new EditTextRegular(app, attrs)};
        for (int i = 0; i < views.length; i++) {
            ShadowLegacyTypeface font = Shadow.extract(views[i].getTypeface());
            // The first four views are the bold classes and the other four the regular ones, so
            // the index alone picks the expected font. Reordering the array breaks the check. The
            // simple class name labels a failing assertion.
            assertEquals(views[i].getClass().getSimpleName(), i < 4 ? "fonts/Lato-Bold.ttf" : "fonts/Lato-Regular.ttf",
                    font.getFontDescription().getFamilyName());
        }
    }

    @Test
    public void theDeclaredHelperScreensOpen() {
        // A non-null resolveActivity shows the screen is declared in the manifest. newIntent is
        // resolved so the sample's own intent is the one checked.
        assertNotNull(app.getPackageManager().resolveActivity(new Intent(app, ImagePickerActivity.class), 0));
        assertNotNull(app.getPackageManager().resolveActivity(VerticalLinearRecyclerViewSampleActivity.newIntent(app), 0));
        AppCompatActivity picker = Robolectric.buildActivity(ImagePickerActivity.class).setup().get();
        assertEquals(Lifecycle.State.RESUMED, picker.getLifecycle().getCurrentState());
        // The picker has asked for a window without a title bar.
        assertTrue(picker.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        AppCompatActivity sample = Robolectric.buildActivity(VerticalLinearRecyclerViewSampleActivity.class,
                VerticalLinearRecyclerViewSampleActivity.newIntent(app)).setup().get();
        assertEquals(Lifecycle.State.RESUMED, sample.getLifecycle().getCurrentState());
    }
}
