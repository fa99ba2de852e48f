/*
 * Button that loads the Lato-Regular font from the app's assets folder and applies it when the
 * button is built. A new Typeface is created for every instance.
 */
package com.alex.app.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

public class ButtonRegular extends AppCompatButton {
    public ButtonRegular(Context context) {
        // This code-only constructor loads the font without the isInEditMode check that the two
        // XML constructors make.
        super(context);
        Typeface myFont = Typeface.createFromAsset(context.getAssets(), "fonts/Lato-Regular.ttf");
        setTypeface(myFont);
    }
    public ButtonRegular(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The asset is not loaded in layout editor previews, which show the default typeface.
        if (!isInEditMode()) {
            Typeface myFont = Typeface.createFromAsset(context.getAssets(), "fonts/Lato-Regular.ttf");
            setTypeface(myFont);
        }
    }
    public ButtonRegular(Context context, AttributeSet attrs,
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
