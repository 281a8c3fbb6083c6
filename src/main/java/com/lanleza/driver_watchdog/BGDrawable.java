/*
 * Paints a half-transparent black rounded rectangle over the whole canvas, used as the watchdog
 * overlay's background. Alpha and colour filter requests are ignored, so its look never changes.
 */
package com.lanleza.driver_watchdog;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class BGDrawable extends Drawable {
    private Paint paint;

    BGDrawable() {
        paint = new Paint();
        paint.setAntiAlias(true);
        // Alpha 128 of 255 gives about 50% opacity.
        paint.setColor(Color.argb(128, 0 , 0, 0));
    }

    @Override
    public void draw(Canvas canvas) {
        RectF rectf = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
        canvas.drawRoundRect(rectf, 10, 10, paint);
    }

    @Override
    public void setAlpha(int alpha) {}

    @Override
    public void setColorFilter(ColorFilter colorFilter) {}

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
