package com.alex.app.utilities;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stores photos taken for receipts and removes them again, from disk and from the media store.
 */
public class MediaManager {

    /**
     * Writes the bitmap as a JPEG into the app's pictures folder and returns its path, or "" when
     * it could not be written.
     */
    public static String storeImage(Context context, Bitmap bitmap) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) dir = context.getFilesDir();
        dir.mkdirs();
        File file = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
        return file.getAbsolutePath();
    }

    /**
     * Removes the file, then its media store entry where the app may (a file it did not publish
     * there has none, or one that the store does not let it delete).
     */
    public static void deleteFileFromMediaStore(ContentResolver contentResolver, File file) {
        String path = file.getAbsolutePath();
        if (file.exists()) file.delete();
        try {
            contentResolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.Images.Media.DATA + "=?", new String[]{path});
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }
}
