/*
 * Draws one of a fixed set of outline icons, chosen by a kind string, in a 24-unit design box that
 * onDraw scales to the shorter side and centers. The shared Paint is set to a round-capped stroke
 * in the icon color before the switch, and each case then draws its lines, arcs and paths with it.
 * The single Path field is reset by each case that uses it before that case adds segments.
 */
package com.talbelix.preview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

/** Small stroked vector icons selected by kind name. */
public final class LineIcon extends View {
    /**
     * Matched exactly against the switch cases; any other value draws the document fallback.
     */
    final String kind;
    final int color;
    /**
     * One stroke Paint is reused for every shape; its width is in design units, so the stroke
     * grows with the view.
     */
    final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Kept between draws, so every case that builds a path calls reset first; otherwise segments
     * from the previous frame would be drawn again.
     */
    final Path path = new Path();

    /**
     * Defaults to the home icon in the gold color.
     */
    public LineIcon(Context c) { this(c, "home", 0xFFB88E45); }

    public LineIcon(Context c, String kind, int color) {
        super(c); this.kind = kind; this.color = color;
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    /**
     * Relies on p having been set up as a stroke by onDraw, so it is only meaningful inside the
     * switch.
     */
    void line(Canvas c, float x1, float y1, float x2, float y2) {
        c.drawLine(x1, y1, x2, y2, p);
    }

    @Override protected void onDraw(Canvas c) {
        c.save();
        // For example, a 48x30 view gives s = 1.25, a 30-unit square and a shift of (9, 0).
        float s = Math.min(getWidth(), getHeight()) / 24f;
        c.translate((getWidth() - 24 * s) / 2f, (getHeight() - 24 * s) / 2f);
        c.scale(s, s);
        p.setColor(color); p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(1.65f); p.setStrokeCap(Paint.Cap.ROUND); p.setStrokeJoin(Paint.Join.ROUND);
        switch (kind) {
            case "home":
                path.reset(); path.moveTo(3,11); path.lineTo(12,3); path.lineTo(21,11);
                path.moveTo(6,9); path.lineTo(6,21); path.lineTo(10,21); path.lineTo(10,15); path.lineTo(14,15); path.lineTo(14,21); path.lineTo(18,21); path.lineTo(18,9);
                c.drawPath(path,p); break;
            case "markets":
                line(c,4,20,21,20); line(c,7,17,7,11); line(c,12,17,12,5); line(c,17,17,17,8); break;
            case "trade":
                // Three candles sit at x = 5, 12 and 19. Each step shortens the wick by 2 units at
                // both ends and moves the body down by 1, so i = 1 gives a wick from 5 to 18 and a
                // body from (10,8) to (14,15).
                for (int i=0;i<3;i++) { float x=5+i*7; line(c,x,3+i*2,x,20-i*2); c.drawRoundRect(3+i*7,7+i,7+i*7,14+i,1,1,p); } break;
            case "wallet":
                c.drawRoundRect(3,5,21,20,3,3,p); c.drawRoundRect(14,10,22,15,1,1,p); c.drawCircle(17,12.5f,.5f,p); line(c,5,5,17,2); break;
            case "gift":
                c.drawRoundRect(3,8,21,12,1,1,p); c.drawRect(5,12,19,21,p); line(c,12,8,12,21); c.drawOval(5,2,12,8,p); c.drawOval(12,2,19,8,p); break;
            case "globe":
                c.drawCircle(12,12,9,p); c.drawOval(8,3,16,21,p); line(c,3,12,21,12); line(c,5,7,19,7); line(c,5,17,19,17); break;
            case "transfer":
                line(c,4,7,20,7); line(c,16,3,20,7); line(c,16,11,20,7); line(c,20,17,4,17); line(c,8,13,4,17); line(c,8,21,4,17); break;
            // Both kinds share the speech-bubble drawing.
            case "support-chat": case "chat":
                c.drawRoundRect(3,4,21,18,3,3,p); line(c,7,18,7,22); line(c,7,22,12,18); line(c,7,9,17,9); line(c,7,13,14,13); break;
            case "eye": c.drawOval(2,6,22,18,p); c.drawCircle(12,12,3,p); break;
            case "search": c.drawCircle(10,10,6,p); line(c,14.5f,14.5f,21,21); break;
            case "settings": line(c,4,6,20,6); line(c,4,12,20,12); line(c,4,18,20,18); c.drawCircle(8,6,2,p); c.drawCircle(16,12,2,p); c.drawCircle(10,18,2,p); break;
            // Eight rays are drawn at 45-degree steps from radius 7 to 10; i = 2 gives a = π/2 and
            // the segment (12,19) to (12,22).
            case "sun": c.drawCircle(12,12,4,p); for (int i=0;i<8;i++){ double a=Math.PI*i/4; line(c,12+(float)Math.cos(a)*7,12+(float)Math.sin(a)*7,12+(float)Math.cos(a)*10,12+(float)Math.sin(a)*10);} break;
            case "moon":
                path.reset(); path.moveTo(18,15); path.cubicTo(11,17,6,10,10,3); path.cubicTo(1,6,2,18,10,21); path.cubicTo(16,23,21,18,21,13); path.quadTo(20,15,18,15); c.drawPath(path,p); break;
            // A 180-degree sweep starting at 180 draws the top half of the oval, forming shoulders
            // below the head.
            case "user": c.drawCircle(12,7,4,p); c.drawArc(4,13,20,27,180,180,false,p); break;
            case "users": c.drawCircle(9,7,3,p); c.drawCircle(18,8,2.5f,p); c.drawArc(3,12,15,25,180,180,false,p); c.drawArc(14,13,23,24,180,130,false,p); break;
            case "history": c.drawCircle(12,12,9,p); line(c,12,6,12,12); line(c,12,12,16,15); break;
            case "shield":
                path.reset(); path.moveTo(12,2); path.lineTo(21,6); path.lineTo(20,14); path.quadTo(18,20,12,22); path.quadTo(6,20,4,14); path.lineTo(3,6); path.close(); c.drawPath(path,p);
                line(c,8,12,11,15); line(c,11,15,16,9); break;
            case "check": line(c,4,12,9,17); line(c,9,17,20,6); break;
            case "lock": c.drawRoundRect(5,10,19,21,2,2,p); c.drawArc(8,2,16,15,180,180,false,p); c.drawCircle(12,15,1,p); line(c,12,16,12,18); break;
            case "bell":
                path.reset(); path.moveTo(4,17); path.lineTo(6,14); path.lineTo(6,9); path.cubicTo(6,1,18,1,18,9); path.lineTo(18,14); path.lineTo(20,17); path.close();
                // Sweeping from 0 through 180 draws the lower half of a small circle as the
                // clapper under the bell.
                c.drawPath(path,p); c.drawArc(10,18,14,22,0,180,false,p); break;
            case "book": path.reset(); path.moveTo(12,5); path.quadTo(8,2,3,4); path.lineTo(3,20); path.quadTo(8,18,12,21); path.quadTo(16,18,21,20); path.lineTo(21,4); path.quadTo(16,2,12,5); path.lineTo(12,21); c.drawPath(path,p); break;
            case "menu": line(c,4,6,20,6); line(c,4,12,20,12); line(c,4,18,16,18); break;
            case "close": line(c,6,6,18,18); line(c,6,18,18,6); break;
            case "plus": line(c,12,4,12,20); line(c,4,12,20,12); break;
            case "back": line(c,15,4,7,12); line(c,7,12,15,20); break;
            case "next": line(c,9,4,17,12); line(c,17,12,9,20); break;
            case "in": line(c,12,4,12,19); line(c,6,13,12,19); line(c,18,13,12,19); break;
            case "out": line(c,12,19,12,4); line(c,6,10,12,4); line(c,18,10,12,4); break;
            case "ib":
                c.drawCircle(12,6,3,p); c.drawCircle(5,17,3,p); c.drawCircle(19,17,3,p); line(c,10,9,6,14); line(c,14,9,18,14); break;
            case "support":
                c.drawArc(4,3,20,21,180,180,false,p); c.drawRoundRect(3,10,7,18,2,2,p); c.drawRoundRect(17,10,21,18,2,2,p); line(c,18,19,14,22); break;
            default:
                // Unknown kinds fall back to a document mark.
                c.drawRoundRect(4,3,20,21,3,3,p); line(c,8,8,16,8); line(c,8,12,16,12); line(c,8,16,13,16); break;
        }
        // Undoes the translate and scale so later drawing on this canvas is unaffected.
        c.restore();
    }
}
