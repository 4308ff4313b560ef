/*
 * Holds one stroke's path, paint and brush settings and draws it in steps. drawBrush picks a style
 * by brush_type: stamping bmp along the path, plain or rotated, stamping rectangles or circles,
 * drawing the whole path, or filling clip_path with the gradient grad. For the stamping styles,
 * path_pos records how far along the path has already been drawn, so repeated calls as the path
 * grows draw only the new part.
 */
package com.eltaza.paint;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;

import java.io.Serializable;

public class DrawElement implements Serializable {

    Path    path;
    Paint   paint;

    Path clip_path;

    RectF   rc;
    int     delta;
    int     sha;



    int color;
    int stroke_color;
    int brush_type;
    int stroke_width;

    int pW, pH;
    int clip_path_ind;

    /**
     * Buffers reused by every getPosTan call; only pos is read.
     */
    float[] pos;
    float[] tan;

    double ang;



    /**
     * Distance in pixels along path already stamped, starting at 0 for a new element.
     */
    int path_pos;

    Bitmap  bmp;
    Paint   paint2;

    Path    path_rect;
    Path    pattern;
    float   angDegree;
    Shader  grad;

    ImageEntity img;

    PointF pt1;
    PointF pt2;


    public DrawElement(Path in_path) {

        this.color = 0;
        this.stroke_color = 0;
        this.brush_type = 0;
        this.pos = new float[2];
        this.tan = new float[2];
        this.pt1 = new PointF();
        this.pt2 = new PointF();

        this.path = in_path;

        this.paint = new Paint();
        this.paint.setStrokeCap(Paint.Cap.SQUARE);
        this.paint.setStrokeJoin(Paint.Join.ROUND);

        this.clip_path = null;

        this.rc = new RectF();
        // rc comes from in_path at construction and is not updated if the path later changes.
        this.path.computeBounds(this.rc, true);

        this.delta = 128;
        this.sha = 0;
    }



    void drawBrush(Canvas canvas) {
        canvas.save();

        if (this.brush_type == 4 || this.brush_type == 5) {
            PathMeasure pm = new PathMeasure(this.path, false);

            // Stamps every 2 pixels from path_pos, then sets path_pos to the cut length. Example:
            // from 0 with length 9.7, stamps fall at 0, 2, 4, 6 and 8, and path_pos becomes 9.
            int fSegmentLen = (int)pm.getLength();	// 線の長さを取得

            // stroke_width/2 is integer division, so a width of 7 gives 3; this offset centers the
            // bitmap on the point.
            float sz = this.stroke_width/2;
            for (int p=this.path_pos; p<fSegmentLen; p+=2) {
                pm.getPosTan(p, this.pos, this.tan);
                canvas.drawBitmap(this.bmp, this.pos[0]-sz, this.pos[1]-sz, this.paint);
            }

            this.path_pos = fSegmentLen;
        } else  if (this.brush_type == 2 || this.brush_type == 3) {
            PathMeasure pm = new PathMeasure(this.path, false);

            int fSegmentLen = (int)pm.getLength();	// 線の長さを取得

            // Steps by half of pW, at least one pixel.
            float sz = Math.max(1, this.pW/2);
            // p is an int, so p += sz truncates; with pW 5, sz is 2 and stamps fall at 0, 2, 4 and
            // so on. Each rectangle spans 2*pW by 2*pH around the point, and path_pos moves with
            // each stamp.
            for (int p=this.path_pos; p<fSegmentLen; p+= sz) {
                pm.getPosTan(p, this.pos, this.tan);

                canvas.drawRect(this.pos[0]-this.pW, this.pos[1]-this.pH, this.pos[0]+this.pW, this.pos[1]+this.pH, this.paint);

                this.path_pos += sz;
            }
        } else if (this.brush_type == 8) {
            canvas.drawPath(this.path, this.paint);
        } else if (this.brush_type == 1 || this.brush_type == 6 || this.brush_type == 7) {
            // The shader stays set on paint after this call.
            this.paint.setShader(this.grad);
            canvas.drawPath(this.clip_path, this.paint);
        } else if (this.brush_type == 0) {
            PathMeasure pm = new PathMeasure(this.path, false);

            int fSegmentLen = (int)pm.getLength();	// 線の長さを取得

            for (int p=this.path_pos; p<fSegmentLen; p+=2) {
                pm.getPosTan(p, this.pos, this.tan);
                // The radius is pW itself, so each circle is 2*pW wide.
                canvas.drawCircle(this.pos[0], this.pos[1], this.pW, this.paint);
            }

            this.path_pos = fSegmentLen;
        } else if (this.brush_type == 9 || this.brush_type == 10) {
            PathMeasure pm = new PathMeasure(this.path, false);

            int fSegmentLen = (int)pm.getLength();	// 線の長さを取得

            float sz = this.stroke_width/2;

            // Steps a quarter of the stroke width, at least one pixel; each stamp gets a random
            // rotation about its center.
            for (int p=this.path_pos; p<fSegmentLen; p+=Math.max(1, sz/2)) {
                pm.getPosTan(p, this.pos, this.tan);

                canvas.save();
                canvas.translate(this.pos[0], this.pos[1]);
                // Translating first makes the rotation turn the stamp about its own center, not
                // the canvas origin.
                canvas.rotate(util.rnd(360));
                canvas.drawBitmap(this.bmp, -sz, -sz, this.paint);
                canvas.restore();

                this.path_pos += Math.max(1, sz/2);
            }
        }

        canvas.restore();
    }



    /**
     * Only bmp is recycled; a brush that stamps bmp must not be drawn after this.
     */
    void release() {
        if (this.bmp != null)
            this.bmp.recycle();
    }
}
