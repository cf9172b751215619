/*
 * Draws a square instrument badge by testing the cleaned ticker symbol against ordered prefix
 * patterns. The picture is metal bars for gold or silver, an oil barrel, a gas flame, a crypto
 * coin, two currency coins for a forex pair, a building for listed stocks, or a bar chart for
 * anything else. All shapes are laid out in a 40-unit box that onDraw scales and centers. Every
 * helper draws with one shared Paint, so each one sets its own style and color before drawing.
 */
package com.talbelix.preview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.view.View;

import java.util.Locale;

/** Small drawn instrument marks chosen from the ticker symbol. */
public final class InstrumentIcon extends View {
    private final String symbol;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public InstrumentIcon(Context c, String symbol) {
        super(c);
        // Uppercasing with Locale.ROOT keeps matching independent of the device language, and
        // leading non-alphanumerics are dropped, so "#xauusd" becomes "XAUUSD".
        this.symbol = symbol.toUpperCase(Locale.ROOT).replaceFirst("^[^A-Z0-9]+", "");
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /**
     * Takes x,y pairs, so p needs an even length of at least two; the path is closed and filled as
     * one polygon.
     */
    private void fill(Canvas canvas, int color, float... p) {
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        Path path = new Path();
        path.moveTo(p[0], p[1]);
        for (int i = 2; i < p.length; i += 2) path.lineTo(p[i], p[i + 1]);
        path.close();
        canvas.drawPath(path, paint);
    }

    /**
     * Uses the same pair layout as fill, but the path is left open and stroked with round caps and
     * joins.
     */
    private void line(Canvas canvas, int color, float width, float... p) {
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        Path path = new Path();
        path.moveTo(p[0], p[1]);
        for (int i = 2; i < p.length; i += 2) path.lineTo(p[i], p[i + 1]);
        canvas.drawPath(path, paint);
    }

    /**
     * Draws a radius-10 disc with bold centered text whose baseline sits 5 units below the center
     * so the glyph looks vertically centered; it leaves typeface, size and alignment set on the
     * shared Paint.
     */
    private void coin(Canvas canvas, float x, float y, int color, String text) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawCircle(x, y, 10, paint);
        paint.setColor(0xFF172330);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextSize(14f);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(text, x, y + 5f, paint);
    }

    private String currency(String code) {
        switch (code) {
            case "EUR": return "\u20AC";
            case "GBP": return "\u00A3";
            case "JPY": case "CNY": case "CNH": return "\u00A5";
            case "TRY": return "\u20BA";
            case "CHF": return "Fr";
            case "AUD": case "CAD": case "NZD": case "USD": return "$";
            // Unlisted codes fall back to their first letter; the caller always passes a
            // three-letter substring, so this never sees an empty code.
            default: return code.substring(0, 1);
        }
    }

    @Override protected void onDraw(Canvas c) {
        super.onDraw(c);
        c.save();
        // Fits the 40-unit design box into the shorter side: an 80x60 view gives scale 1.5, a
        // 60-unit box and a shift of (10, 0).
        float scale = Math.min(getWidth(), getHeight()) / 40f;
        c.translate((getWidth() - 40 * scale) / 2f, (getHeight() - 40 * scale) / 2f);
        c.scale(scale, scale);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF26333F);
        c.drawRoundRect(0, 0, 40, 40, 11, 11, paint);
        // Tests run in order and most of them only check a prefix, so "GOLDMINER" draws bars and
        // any symbol starting with "OIL" draws the barrel.
        boolean gold = symbol.matches("^(XAU|GOLD).*");
        boolean silver = symbol.matches("^(XAG|SILVER).*");
        if (gold || silver) {
            int body = gold ? 0xFFB88B39 : 0xFF889AAA;
            int light = gold ? 0xFFEFD28D : 0xFFDCE4ED;
            fill(c, body, 6, 25, 9, 17, 21, 17, 24, 25, 20, 30, 9, 30);
            fill(c, light, 9, 17, 21, 17, 18, 25, 6, 25);
            fill(c, body, 19, 23, 22, 14, 32, 14, 35, 23, 31, 28, 22, 28);
            fill(c, light, 22, 14, 32, 14, 29, 23, 19, 23);
            fill(c, body, 14, 14, 16, 8, 25, 8, 27, 14, 24, 18, 16, 18);
            fill(c, gold ? 0xFFFFE7AE : 0xFFF5F8FB, 16, 8, 25, 8, 23, 14, 14, 14);
            line(c, light, 1.4f, 29, 7, 29, 11);
            line(c, light, 1.4f, 27, 9, 31, 9);
        } else if (symbol.matches("^(USOIL|UKOIL|WTI|BRENT|XTI|XBR|CRUDE|OIL).*")) {
            paint.setColor(0xFF465363);
            paint.setStyle(Paint.Style.FILL);
            c.drawRoundRect(11, 8, 29, 33, 5, 4, paint);
            paint.setColor(0xFF697584);
            c.drawOval(11, 7, 29, 14, paint);
            line(c, 0xFFD9B775, 1.5f, 11, 16, 29, 16);
            line(c, 0xFFD9B775, 1.5f, 11, 29, 29, 29);
            fill(c, 0xFFD9B775, 20, 18, 16, 25, 17, 28, 23, 28, 24, 25);
        } else if (symbol.matches("^(NATGAS|NGAS|XNG|NATURALGAS).*")) {
            fill(c, 0xFF9ACBD4, 22, 6, 31, 21, 30, 29, 24, 34, 15, 33, 9, 25, 12, 17, 16, 11, 16, 20, 20, 18);
            fill(c, 0xFFD6F2F1, 20, 20, 25, 28, 23, 33, 17, 32, 16, 28);
        } else if (symbol.matches("^(BTC|ETH|LTC|XRP|BCH|SOL|ADA|DOGE|DOT|BNB|AVAX).*")) {
            coin(c, 20, 20, 0xFFE6BC64, symbol.startsWith("BTC") ? "\u20BF" : symbol.substring(0, 1));
        } else if (symbol.matches("^(USD|EUR|GBP|JPY|CHF|CAD|AUD|NZD|TRY|CNH|CNY|HKD|SGD|SEK|NOK|DKK|ZAR|MXN|PLN|HUF|CZK){2}.*")) {
            coin(c, 15, 17, 0xFFBACBD8, currency(symbol.substring(0, 3)));
            coin(c, 26, 25, 0xFFD1B77E, currency(symbol.substring(3, 6)));
        } else if (symbol.matches("^(AAPL|APPLE|MSFT|MICROSOFT|AMZN|AMAZON|TSLA|TESLA|NVDA|NVIDIA|GOOG|META)([^A-Z].*)?$")) {
            fill(c, 0xFF71879B, 9, 32, 9, 12, 21, 7, 21, 32);
            fill(c, 0xFF93A5B6, 21, 14, 31, 14, 31, 32);
            for (int y = 15; y < 28; y += 5) line(c, 0xFFE2E9F0, 1.3f, 13, y, 17, y);
            line(c, 0xFFE2E9F0, 1.3f, 6, 33, 34, 33);
        } else {
            // The fallback chart is a baseline, three rising bars and a trend line above them.
            line(c, 0xFFD9BC7A, 1.7f, 8, 31, 33, 31);
            line(c, 0xFFD9BC7A, 4, 12, 27, 12, 19);
            line(c, 0xFFD9BC7A, 4, 20, 27, 20, 15);
            line(c, 0xFFD9BC7A, 4, 28, 27, 28, 9);
            line(c, 0xFFE1E9EF, 1.2f, 8, 17, 16, 11, 22, 12, 31, 6);
        }
        c.restore();
    }
}
