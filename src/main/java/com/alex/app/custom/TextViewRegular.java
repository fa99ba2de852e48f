/*
 * Text view that applies the Lato-Regular font from the app's assets folder in all three
 * constructors. Each constructor skips the font in layout editor previews, where isInEditMode is
 * true. A new Typeface is created for every instance.
 */
package com.alex.app.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class TextViewRegular extends AppCompatTextView {
    public TextViewRegular(Context context) {
        super(context);
        if (!isInEditMode()) {
            // The path is relative to the assets folder; a missing file makes createFromAsset
            // throw when the view is built.
            Typeface myFont = Typeface.createFromAsset(context.getAssets(), "fonts/Lato-Regular.ttf");
            setTypeface(myFont);
        }
    }
    public TextViewRegular(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            Typeface myFont = Typeface.createFromAsset(context.getAssets(), "fonts/Lato-Regular.ttf");
            setTypeface(myFont);
        }
    }
    public TextViewRegular(Context context, AttributeSet attrs,
                           int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            Typeface myFont = Typeface.createFromAsset(context.getAssets(), "fonts/Lato-Regular.ttf");
            setTypeface(myFont);
        }
    }
    /**
     * Only delegates; drawing is unchanged.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
}
