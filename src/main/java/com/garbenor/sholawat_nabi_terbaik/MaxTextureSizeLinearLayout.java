/*
 * A LinearLayout that draws once to read the hardware canvas's maximum bitmap width and height
 * into TextureLimits, then turns its own drawing back off.
 */
package com.garbenor.sholawat_nabi_terbaik;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Layouts skip onDraw by default; enabling drawing makes onDraw run so the limits can be
        // read.
        setWillNotDraw(false);
    }

    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Get the texture limits (requires HW acceleration)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Values are recorded only on API 14 or later with a hardware-accelerated canvas; if
            // the first draw is not accelerated, nothing is recorded and, since drawing is turned
            // off below, no later draw tries again.
            if (canvas.isHardwareAccelerated()) {
                TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
                TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
            }
        }

        // Only try to get texture values once
        setWillNotDraw(true);
    }
}
