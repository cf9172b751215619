/*
 * Draws a labelled closing-price line over faint horizontal grid lines. `update` keeps up to the
 * last 80 candles. It records their finite closes and a low/high range that also covers each
 * candle's low and high, then triggers `onDraw`. When data is missing or the load failed, the
 * chart shows the label with a dash instead of a line. The label also serves as the content
 * description.
 */
package com.talbelix.preview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativePriceChart extends View {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final ArrayList<Double> closes = new ArrayList<>();
    final int color, grid, muted; final String label; double low, high; boolean failed;
    NativePriceChart(Context context, int color, int grid, int muted, String label) {
        super(context); this.color = color; this.grid = grid; this.muted = muted; this.label = label; setContentDescription(label);
    }

    void update(JSONArray candles, boolean failed) {
        // Resets the range to infinities so the first valid candle sets both bounds.
        this.failed = failed; closes.clear(); low = Double.POSITIVE_INFINITY; high = Double.NEGATIVE_INFINITY;
        for (int index = Math.max(0, candles.length() - 80); index < candles.length(); index++) {
            JSONObject candle = candles.optJSONObject(index);
            // A missing or non-numeric close reads as NaN and the candle is skipped. A missing low
            // or high falls back to the close.
            if (candle == null || !Double.isFinite(candle.optDouble("close"))) continue;
            double close = candle.optDouble("close"); closes.add(close);
            low = Math.min(low, Math.min(close, candle.optDouble("low", close)));
            high = Math.max(high, Math.max(close, candle.optDouble("high", close)));
        }
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density, width = getWidth(), height = getHeight();
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(density); paint.setColor(grid); paint.setAlpha(85);
        // Draws three grid lines at one quarter, one half and three quarters of the height, inset
        // by 4dp.
        for (int line = 1; line < 4; line++) canvas.drawLine(4*density, height*line/4f, width-4*density, height*line/4f, paint);
        paint.setAlpha(255);
        // With fewer than two closes, or after a failed load, no line is drawn and the label with
        // a dash is shown instead.
        if (closes.size() < 2 || failed) {
            paint.setStyle(Paint.Style.FILL); paint.setColor(muted); paint.setTextSize(12*density); paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(label + " · —", width/2f, height/2f, paint); return;
        }
        paint.setTextAlign(Paint.Align.LEFT); paint.setStrokeWidth(2*density); paint.setColor(color); Path path = new Path();
        double range = high - low;
        for (int index = 0; index < closes.size(); index++) {
            float x = 4*density + index * (width-8*density) / (closes.size()-1);
            // Maps the range onto the height less 10dp top and bottom margins. Wicks widen the
            // range, so the close line may not reach either edge. A zero range is drawn at
            // mid-height.
            float y = range > 0 ? (float) (height-10*density - ((closes.get(index)-low)/range)*(height-20*density)) : height/2f;
            if (index == 0) path.moveTo(x,y); else path.lineTo(x,y);
        }
        canvas.drawPath(path, paint);
    }
}
