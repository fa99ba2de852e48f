/*
 * Static helpers that prepare photos for display. One reads the EXIF orientation tag of an image
 * file and turns the bitmap upright. Two others shrink a bitmap so its longer side fits a pixel
 * limit while keeping its shape. The limits are the two constants, used as maximum side lengths in
 * pixels. The methods share no state, so they can be called in any order.
 */
package com.alex.app.utilities;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {
       // Static methods to rotate image if needed and also keep profile aspect ratio

    public static final int PROFILE_ASPECT_RATIO = 200;
    public static final int IDEABOOK_ASPECT_RATIO = 850;

    //Rotates image as required
    public static Bitmap getRotatedBitmap(Bitmap bitmap, String imagePath) {
        // The matrix holds only a rotation. createBitmap with filtering fits the rotated pixels
        // into a new bitmap whose size follows the rotation, so a 90 or 270 degree turn swaps
        // width and height.
        Matrix matrix = new Matrix();
        matrix.postRotate(getImageOrientation(imagePath));
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                bitmap.getHeight(), matrix, true);
    }

    private static int getImageOrientation(String imagePath) {
        // Stays 0 degrees when the file has no orientation tag, when the tag is a mirrored
        // variant, or when reading fails.
        int rotate = 0;
        try {
            File imageFile = new File(imagePath);
            ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            // Only the three pure rotation values map to degrees, e.g. ORIENTATION_ROTATE_90
            // yields 90. Flipped and transposed values match no case and leave 0.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
            }
        } catch (IOException e) {
            // An unreadable file is only logged, so the caller gets an unrotated image rather than
            // an exception.
            e.printStackTrace();
        }

        return rotate;
    }

    /**
     * Same tag-to-degrees mapping as getImageOrientation, but it reads the tags from an already
     * open stream and leaves closing that stream to whoever opened it.
     */
    private static int getImageOrientationNew(InputStream inputStream) {
        int rotate = 0;
        try {
            ExifInterface exif = new ExifInterface(inputStream);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotate = 270;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotate = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotate = 90;
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return rotate;
    }

    //Keeps aspect ratio of Profile Image same
    public static Bitmap keepProfileAspectRatio(Bitmap src) {
        // Returns the very same bitmap object, not a copy, when both sides already fit within 200
        // pixels.
        if (src.getWidth() <= PROFILE_ASPECT_RATIO && src.getHeight() <= PROFILE_ASPECT_RATIO) {
            return src;
        }
        int width = src.getWidth();
        int height = src.getHeight();

        float ratioHeight = (float)height / PROFILE_ASPECT_RATIO;
        float ratioWidth = (float)width / PROFILE_ASPECT_RATIO;

        // Dividing both sides by the larger ratio makes the longer side exactly 200 and the
        // shorter one smaller. For example, 400x300 gives ratios 2.0 and 1.5, so the result is
        // 200x150.
        float ratio = ratioWidth >= ratioHeight ? ratioWidth : ratioHeight;

        // The int casts truncate. For example, 1000x333 gives ratio 5, so the height is 66.6,
        // which becomes 66.
        return Bitmap.createScaledBitmap(src, (int)(width / ratio), (int)(height / ratio), true);
    }



    public static Bitmap keepAspectRatio(Bitmap src, int aspectRatio) {
        Log.e("keepAspectRatio", "width: " + src.getWidth() + ", height: " + src.getHeight());
        // Same steps as keepProfileAspectRatio with the limit passed in. With 850, a 1700x850
        // bitmap becomes 850x425, while 800x600 comes back unchanged.
        if (src.getWidth() <= aspectRatio && src.getHeight() <= aspectRatio) {
            return src;
        }
        int width = src.getWidth();
        int height = src.getHeight();

        float ratioHeight = (float)height / aspectRatio;
        float ratioWidth = (float)width / aspectRatio;

        float ratio = ratioWidth >= ratioHeight ? ratioWidth : ratioHeight;

        return Bitmap.createScaledBitmap(src, (int)(width / ratio), (int)(height / ratio), true);
    }

    public static Bitmap rotate(Bitmap bitmap, float degree) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();

        Matrix mtx = new Matrix();
        // This scales each side by 200 divided by that side, so any input is stretched to a
        // 200x200 square before rotating. For example, 400x100 is scaled by 0.5 horizontally and
        // 2.0 vertically.
        mtx.postScale((float) PROFILE_ASPECT_RATIO/w, (float) PROFILE_ASPECT_RATIO/h);
        // postRotate applies after the scale, so the rotation acts on the already squared image.
        mtx.postRotate(degree);

        return Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true);
    }

    private void rotateBitmap(InputStream entityStream) {
        try {
            ExifInterface ei = new ExifInterface(entityStream);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
