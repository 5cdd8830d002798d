/*
 * A LinearLayout that clips its own drawing to a rounded rectangle covering the canvas clip
 * bounds. The corner radius is 10 dp, converted to pixels for the screen density.
 */
package com.bravedex.prosaver;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;

public class CustomVidContainer extends LinearLayout {
    public CustomVidContainer(Context context) {
        super(context);
    }

    public CustomVidContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomVidContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        Path clipPath = new Path();
        // Example: at density 2.0, 10 dp gives a 20 px corner radius.
        float rad = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                10.0f,
                getResources().getDisplayMetrics());
        clipPath.addRoundRect(new RectF(canvas.getClipBounds()), rad, rad, Path.Direction.CW);

        // The clip is set before super.onDraw so that the drawing which follows stays inside the
        // rounded path. The path is rebuilt on every call from the current clip bounds.
        canvas.clipPath(clipPath);

        super.onDraw(canvas);
    }
}
