/*
 * Draws a small trend line of numeric samples in a single colour, scaled to fill the view. It is
 * kept out of the accessibility tree. `update` replaces the samples and colour and then requests a
 * redraw.
 */
package com.talbelix.preview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class MarketSparkline extends View {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final ArrayList<Double> samples = new ArrayList<>();
    int color;

    MarketSparkline(Context context, int color) {
        super(context); this.color = color; setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    void update(List<Double> values, int color) {
        samples.clear(); if (values != null) samples.addAll(values); this.color = color; invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float pad = 3 * getResources().getDisplayMetrics().density;
        paint.setColor(color); paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1.6f * getResources().getDisplayMetrics().density); paint.setStrokeCap(Paint.Cap.ROUND);
        // With fewer than two points there is no line to draw, so a faint centre line is drawn
        // instead. Alpha is restored because the paint is reused on the next draw.
        if (samples.size() < 2) {
            paint.setAlpha(70); canvas.drawLine(pad, getHeight()/2f, getWidth()-pad, getHeight()/2f, paint); paint.setAlpha(255); return;
        }
        double low = Collections.min(samples), high = Collections.max(samples);
        Path path = new Path();
        for (int index = 0; index < samples.size(); index++) {
            // Points are spaced evenly inside the padding. At density 1 with a width of 100 and
            // three samples, x is 3, 50 and 97.
            float x = pad + index * (getWidth() - 2 * pad) / (samples.size() - 1);
            // The y axis is inverted so larger values sit higher. A flat series would divide by
            // zero, so it is drawn at mid-height instead.
            float y = high > low ? (float) (getHeight() - pad - ((samples.get(index) - low) / (high - low)) * (getHeight() - 2 * pad)) : getHeight()/2f;
            if (index == 0) path.moveTo(x, y); else path.lineTo(x, y);
        }
        canvas.drawPath(path, paint);
    }
}
