/*
 * Draws decorative, accessibility-hidden art for one accent colour. The art is a faint grid, then
 * a line through the fixed POINTS, and then the area under that line filled with a vertical
 * gradient. In chart mode each point also gets a vertical mark. The gradient is built in
 * onSizeChanged and reused by every onDraw.
 */
package com.talbelix.preview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.view.View;

public final class BrandArt extends View {
  /**
   * Each value is a y position as a fraction of height, and the 15 values are spread evenly across
   * the width. Smaller values sit higher, because y grows downward.
   */
  static final float[] POINTS = {.76f, .7f, .78f, .55f, .63f, .42f, .51f, .46f, .27f, .35f, .2f, .29f, .16f, .21f, .12f};
  final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  final Path path = new Path();
  final boolean chart;
  final int color;
  LinearGradient fill;

  public BrandArt(Context context) {
    this(context, false, 0xFF92BBD4);
  }

  public BrandArt(Context context, boolean reports, int accent) {
    super(context);
    chart = reports;
    color = accent;
    setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
  }

  @Override
  protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
    super.onSizeChanged(width, height, oldWidth, oldHeight);
    // Math.max keeps the gradient non-degenerate at height 0. The fill fades from the accent's RGB
    // at alpha 0x40 at the top to alpha 0 at the bottom.
    fill = new LinearGradient(0, 0, 0, Math.max(1, height), new int[] {(color & 0xFFFFFF) | 0x40000000, color & 0xFFFFFF}, null, Shader.TileMode.CLAMP);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    float width = getWidth();
    float height = getHeight();
    paint.setColor(color);
    paint.setStrokeWidth(1.3f * getResources().getDisplayMetrics().density);
    paint.setStyle(Paint.Style.STROKE);
    paint.setAlpha(35);
    for (int index = 1; index < 5; index += 1) {
      float y = height * index / 5f;
      canvas.drawLine(0, y, width, y, paint);
    }
    for (int index = 1; index < 7; index += 1) {
      float x = width * index / 7f;
      canvas.drawLine(x, 0, x, height, paint);
    }
    paint.setAlpha(230);
    path.reset();
    for (int index = 0; index < POINTS.length; index += 1) {
      // The divisor is 14, so a view 700 wide puts index 7 at x = 350.
      float x = width * index / (POINTS.length - 1);
      float y = height * POINTS[index];
      if (index == 0) path.moveTo(x, y);
      else path.lineTo(x, y);
      if (chart) {
        // Each mark is a thin line from 0.1 of height above the point to 0.13 below, plus a thick
        // body of width/40. Stroke width and alpha are restored afterwards, so the path keeps the
        // thin stroke.
        paint.setAlpha(100);
        canvas.drawLine(x, y - 0.1f * height, x, y + 0.13f * height, paint);
        paint.setStrokeWidth(width / 40f);
        canvas.drawLine(x, y, x, y + 0.06f * height, paint);
        paint.setStrokeWidth(1.3f * getResources().getDisplayMetrics().density);
        paint.setAlpha(230);
      }
    }
    canvas.drawPath(path, paint);
    path.lineTo(width, height);
    path.lineTo(0, height);
    path.close();
    paint.setStyle(Paint.Style.FILL);
    paint.setShader(fill);
    canvas.drawPath(path, paint);
    // The shader is cleared so the next onDraw's grid lines are not painted with the gradient.
    paint.setShader(null);
  }
}
