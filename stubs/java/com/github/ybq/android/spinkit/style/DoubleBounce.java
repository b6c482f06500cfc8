/*
 * Stand-in for com.github.ybq:Android-SpinKit's DoubleBounce, which no package registry serves.
 * Only what DashboardActivity uses: a drawable for a ProgressBar's indeterminate state, two circles
 * that grow and shrink in turn while the bar animates it.
 */
package com.github.ybq.android.spinkit.style;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

public class DoubleBounce extends Drawable implements Animatable {

    private static final long PERIOD_MS = 2000;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private long startedAt;
    private boolean running;

    public DoubleBounce() {
        paint.setColor(0xFFFFFFFF);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        float radius = Math.min(b.width(), b.height()) / 2f;
        float phase = running ? ((SystemClock.uptimeMillis() - startedAt) % PERIOD_MS) / (float) PERIOD_MS : 0f;
        float scale = (float) (1 - Math.cos(2 * Math.PI * phase)) / 2f;
        paint.setAlpha(153);
        canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), radius * scale, paint);
        canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), radius * (1 - scale), paint);
        if (running) {
            invalidateSelf();
        }
    }

    @Override
    public void start() {
        if (!running) {
            running = true;
            startedAt = SystemClock.uptimeMillis();
            invalidateSelf();
        }
    }

    @Override
    public void stop() {
        running = false;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
