/*
 * An image view that measures its width as usual, then replaces its height with one derived from
 * that width once both ratio parts are positive. Until then, or when either part is zero or
 * negative, it measures as a plain image view.
 */
package com.velrotor.reader.base.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view whose height follows its width in the ratio set by setAspectRatio.
 */
public class AspectImageView extends AppCompatImageView {

    private int aspectWidth;
    private int aspectHeight;

    public AspectImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAspectRatio(int width, int height) {
        aspectWidth = width;
        aspectHeight = height;
        // A new ratio only takes effect at the next measure pass, which this requests.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (aspectWidth > 0 && aspectHeight > 0) {
            int width = getMeasuredWidth();
            // Integer math rounds down: a width of 300 at ratio 4:3 gives 300 * 3 / 4 = 225.
            setMeasuredDimension(width, width * aspectHeight / aspectWidth);
        }
    }
}
