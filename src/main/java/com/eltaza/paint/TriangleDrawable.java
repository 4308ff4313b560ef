/*
 * Draws a thick white horizontal bar with a light gray triangle and circle over it, sized from the
 * canvas. Both paths are built inside draw and kept until the canvas width changes. A single Paint
 * is reused, so draw sets its color and stroke width before each path.
 */
package com.eltaza.paint;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * Triangle shape drawn over a background line
 */
public class TriangleDrawable extends Drawable {
    Context context;
    private final Paint paint;
    Path path;
    Path path_bg;
    /**
     * A width of 0 means no paths exist yet, so the first draw always builds them.
     */
    int width;
    {
        path = null;
        path_bg = null;
        width = 0;
    }

    public TriangleDrawable(Context ctx) {
        super();
        context = ctx;
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // This stroke width is replaced in draw before anything is painted.
        paint.setStrokeWidth(util.convertDpToPixel(ctx, 5));
    }

    @Override
    public void draw(final Canvas canvas) {
        // Only the width is compared, so a height change alone keeps the old paths. Example at 3
        // px per dp on a 600 by 120 canvas: px is 48, py 24, dx 390 and dy 72. That gives a
        // triangle from (48,60) to (438,96) and (438,24), and a circle of radius 36 at (438,60)
        // spanning its right edge.
        if (width != canvas.getWidth()) { // create triangle and line only when the width changes
            width = canvas.getWidth();
            float px = util.convertDpToPixel(context, 16);
            float py = util.convertDpToPixel(context, 8);
            float dx = canvas.getWidth() - util.convertDpToPixel(context, 70);
            float dy = canvas.getHeight() - util.convertDpToPixel(context, 16);
            path = new Path();
            path.moveTo(px, dy / 2 + py);
            path.lineTo(px + dx, dy + py);
            path.lineTo(px + dx, 0 + py);
            path.close();
            // add circle point
            path.addCircle(px + dx, dy / 2 + py, dy / 2, Path.Direction.CCW);
            // prepare line
            float o = util.convertDpToPixel(context, 20);
            // The bar runs along the vertical middle from o to the width minus 2o minus 12dp. In
            // the example o is 60, so it goes from (60,60) to (444,60).
            path_bg = new Path();
            path_bg.moveTo(o, canvas.getHeight() / 2);
            path_bg.lineTo(canvas.getWidth() - 2 * o - util.convertDpToPixel(context, 12), canvas.getHeight() / 2);
        }
        paint.setColor(Color.WHITE);
        // White is drawn first so the gray triangle lands on top of the bar.
        paint.setStrokeWidth(util.convertDpToPixel(context, 40));
        canvas.drawPath(path_bg, paint);
        paint.setColor(Color.LTGRAY);
        paint.setStrokeWidth(util.convertDpToPixel(context, 5));
        canvas.drawPath(path, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    } // transparent
}
