/*
 * Text view whose constructors call the superclass and then run empty isInEditMode blocks. It sets
 * no typeface of its own, so it shows whatever font the layout attributes or the theme give it.
 */
package com.alex.app.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class TextViewLT extends AppCompatTextView {
    public TextViewLT(Context context) {
        super(context);
        if (!isInEditMode()) {
        }
    }
    public TextViewLT(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
        }
    }
    public TextViewLT(Context context, AttributeSet attrs,
                      int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
        }
    }
    /**
     * Only delegates to the superclass.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
}
