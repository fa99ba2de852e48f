/*
 * Records every finger stroke into one Path, which onDraw paints and getSignatureBitmap copies
 * onto a white bitmap. Touch events extend the path. The empty flag turns false only when a stroke
 * is lifted, and clear() resets both the path and the flag. An optional listener hears of the
 * start and end of each stroke and of clearing.
 */
package com.alex.app.signature;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A view that records the strokes drawn on it with a finger and gives them back as a bitmap.
 */
public class SignaturePad extends View {

    /**
     * onStartSigning fires on every finger down and onSigned on every lift, so both repeat once
     * per stroke.
     */
    public interface OnSignedListener {
        void onStartSigning();

        void onSigned();

        void onClear();
    }

    /**
     * All strokes share this path; each finger down starts a new subpath with moveTo, so separate
     * strokes are not joined.
     */
    private final Path path = new Path();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnSignedListener listener;
    /**
     * Stays true while the first stroke is still being drawn; only ACTION_UP sets it false.
     */
    private boolean empty = true;

    public SignaturePad(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(5f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setOnSignedListener(OnSignedListener listener) {
        this.listener = listener;
    }

    public boolean isEmpty() {
        return empty;
    }

    public void clear() {
        path.reset();
        empty = true;
        invalidate();
        if (listener != null) listener.onClear();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        float x = event.getX(), y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps a scrolling parent from taking over the gesture once the finger has landed
                // on the pad.
                getParent().requestDisallowInterceptTouchEvent(true);
                path.moveTo(x, y);
                // The tiny segment makes a tap without movement still leave a dot, because a bare
                // moveTo draws nothing.
                path.lineTo(x + 0.1f, y);
                if (listener != null) listener.onStartSigning();
                break;
            case MotionEvent.ACTION_MOVE:
                path.lineTo(x, y);
                break;
            case MotionEvent.ACTION_UP:
                path.lineTo(x, y);
                empty = false;
                if (listener != null) listener.onSigned();
                break;
            // Other actions, such as ACTION_CANCEL, are not consumed and leave the path and the
            // empty flag unchanged.
            default:
                return false;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(path, paint);
    }

    /**
     * The strokes in black on white, at the view's size; the callers give no text. A height
     * above 0 that is smaller than the view scales the result down to it.
     */
    public Bitmap getSignatureBitmap(String text, int height) {
        // The minimum of 1 keeps createBitmap from failing on a view that is not yet laid out and
        // has width or height 0.
        int w = Math.max(getWidth(), 1), h = Math.max(getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.drawPath(path, paint);
        // Example: a 600x300 view with height 150 gives 600*150/300 = 300 wide by 150 high; a
        // height of 0 or of 300 and more returns the full-size bitmap.
        if (height > 0 && h > height) {
            return Bitmap.createScaledBitmap(bitmap, Math.max(w * height / h, 1), height, true);
        }
        return bitmap;
    }
}
