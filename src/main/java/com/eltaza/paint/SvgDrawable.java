/*
 * Loads an SVG either from the app's assets or from a file beside a saved preview, parses it into
 * a list of DrawElement paths, and fits it to a target size. Loading happens once, in the
 * constructor: OpenPicture parses, getShapeBounds measures, and SetPicture scales and shifts the
 * paths. SetPicture then merges the elements with color 0 into line_path, the only thing draw
 * paints.
 */
package com.eltaza.paint;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Create drawable from svg file
 */
public class SvgDrawable extends Drawable {
    /**
     * Filled by the SVGParser constructor, which receives this list; it is cleared at the start of
     * each OpenPicture.
     */
    ArrayList<DrawElement> shape = new ArrayList<>();
    Paint paint;
    Context context;
    Path line_path;
    String image_name;
    /**
     * Target size in pixels; the larger side of the shape is scaled to the matching one.
     */
    int mWidth, mHeight;
    /**
     * All paint settings are in place before OpenPicture runs. The file is read and parsed on
     * whichever thread constructs the drawable.
     */
    public SvgDrawable(Context ctx, int w, int h, String fname) {
        super();
        context = ctx;
        image_name = fname;
        mWidth = w;
        mHeight = h;
        paint  = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        OpenPicture();
    }
    public void draw(final Canvas canvas) {
        // nothing to draw if the picture failed to load
        if (line_path != null)
            canvas.drawPath(line_path, paint);
    }
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }
    public void setColorFilter(ColorFilter cf) {
        paint.setColorFilter(cf);
    }
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    } // transparent
    public void OpenPicture() {
        Log.i("SVG DRAWABLE", "NAME:" + image_name);
        shape.clear();
        try {
            InputStream is;
            // A bare name is an asset under shapes/. An absolute path is mapped to the svg beside
            // it, e.g. /x/preview/a.png becomes /x/shapes/a.svg.
            if (!image_name.startsWith("/")) {
                String fname = "shapes/" + image_name + ".svg";
                is = context.getAssets().open(fname);
            } else {
                String fname = image_name.replaceFirst("/preview/", "/shapes/").replaceFirst(".png", ".svg"); // for save svg file
                is = new FileInputStream(fname);
            }
            new SVGParser(is, shape);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        Rect rc = getShapeBounds();
        float svg_width = Math.abs(rc.right - rc.left);
        float svg_height = Math.abs(rc.bottom - rc.top);
        // The larger side decides the scale, and ties use the height. Example: a 200 by 100 shape
        // with mWidth 400 gets scale 2 and becomes 400 by 200.
        if (svg_width > svg_height)
            SetPicture(mWidth / svg_width);
        else
            SetPicture(mHeight / svg_height);
    }
    //------------------------------------------
    public Rect getShapeBounds() {
        RectF rcf = new RectF();
        Rect rc = new Rect(10000, 10000, -10000, -10000);
        for (int i = 0; i < shape.size(); i++) {
            DrawElement el = shape.get(i);
            el.path.computeBounds(rcf, true);
            int s = (int) rcf.left;
            if (s < rc.left)
                rc.left = s;
            if (s > rc.right)
                rc.right = s;
            s = (int) rcf.right;
            if (s < rc.left)
                rc.left = s;
            if (s > rc.right)
                rc.right = s;
            s = (int) rcf.top;
            if (s < rc.top)
                rc.top = s;
            if (s > rc.bottom)
                rc.bottom = s;
            s = (int) rcf.bottom;
            if (s < rc.top)
                rc.top = s;
            if (s > rc.bottom)
                rc.bottom = s;
        }
        return rc;
    }
    /**
     * Both transforms change the element paths in place, so calling this twice without a fresh
     * parse would scale twice. The shift uses the drawable's bounds at the time of the call.
     */
    private void SetPicture(float sc) {
        // set scale
        Matrix mx = new Matrix();
        mx.setScale(sc, sc);
        int i = 0;
        for (i = 0; i < shape.size(); i++) {
            DrawElement el = shape.get(i);
            el.path.transform(mx);
        }
        Rect rc = getBounds();
        // shift by the drawable bounds
        mx.reset();
        mx.setTranslate(-rc.left, -rc.top);
        for (i = 0; i < shape.size(); i++) {
            DrawElement el = shape.get(i);
            el.path.transform(mx); // we only shift pixel we don't scale it
        }
        line_path = new Path();
        addLinesToPath(line_path);
    }
    /**
     * Only elements whose color is 0 are merged into the path; all others are left out of the
     * drawing.
     */
    void addLinesToPath(Path path) {
        for (int i = 0; i < shape.size(); i++) {
            DrawElement el = shape.get(i);
            if (el.color == 0)
                path.addPath(el.path);
        }
    }

}
