/*
 * Measures an ImageView from its drawable's aspect ratio when the layout gives only one dimension,
 * so the image keeps its proportions at a given width or height.
 */
package com.bramerel.artboard;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ScaleImageView extends ImageView {
    public ScaleImageView(Context context) {
        super(context);
    }

    public ScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScaleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Only the spec sizes are read and their modes are ignored; with no drawable the view measures
     * 0 by 0.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            Drawable drawable = getDrawable();

            if (drawable == null) {
                setMeasuredDimension(0, 0);
            } else {
                int specifiedWidth = MeasureSpec.getSize(widthMeasureSpec);
                int specifiedHeight = MeasureSpec.getSize(heightMeasureSpec);

                if (specifiedHeight == 0 && specifiedWidth == 0) {
                    setMeasuredDimension(specifiedWidth, specifiedHeight);
                } else if (specifiedHeight == 0) {
                    // Height follows width at the drawable's ratio in integer arithmetic: a
                    // 200x100 drawable given width 300 gets height 100*300/200 = 150.
                    setMeasuredDimension(specifiedWidth, drawable.getIntrinsicHeight() * specifiedWidth / drawable.getIntrinsicWidth());
                } else if (specifiedWidth == 0) {
                    setMeasuredDimension(drawable.getIntrinsicWidth() * specifiedHeight / drawable.getIntrinsicHeight(), specifiedHeight);
                } else {
                    setMeasuredDimension(specifiedWidth, specifiedHeight);
                }
            }
        } catch (Exception ex){
            // A zero intrinsic size makes the integer division throw ArithmeticException, which
            // lands here and falls back to standard ImageView measuring.
            super.onMeasure(widthMeasureSpec,heightMeasureSpec);
        }
    }
}
