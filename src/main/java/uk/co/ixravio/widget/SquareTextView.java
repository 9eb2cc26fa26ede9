/*
 * Measures like the app's TextView, then forces the height to equal the measured width.
 */
package uk.co.ixravio.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A TextView as tall as it is wide, for grid tiles.
 */
public class SquareTextView extends TextView {

    public SquareTextView(Context context) {
        super(context);
    }

    public SquareTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // super runs first so the width respects the parent's spec and the content; the height is
        // then replaced, e.g. 120 px wide gives 120 by 120 whatever the text needed.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int size = getMeasuredWidth();
        setMeasuredDimension(size, size);
    }
}
