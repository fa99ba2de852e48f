/*
 * Activity that only removes its title bar; the static bitmap and photo path are shared by all
 * instances and outlive any single one.
 */
package com.alex.app.models;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;

public class ImagePickerActivity extends AppCompatActivity {

    public static Bitmap mBitmap;
    public static String photoPath = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before any content view is set, so this stays directly
        // after super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

    }
}
