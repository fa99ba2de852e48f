package com.alex.app.utilities;

import android.content.Context;
import android.support.v4.content.ContextCompat;

/**
 * Resource lookups that work on every API level.
 */
public class CompatUtils {

    public static int getCompatColor(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }
}
