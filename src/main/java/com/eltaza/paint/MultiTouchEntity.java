/*
 * Base for a drawable object that two fingers can move, scale and turn. Subclasses load, unload
 * and draw it. setPos stores its centre, scale and angle and recomputes its box from width, height
 * and scale. The display size is read once from the resources at construction.
 */
package com.eltaza.paint;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.util.DisplayMetrics;

import com.eltaza.paint.MultiTouchController.PositionAndScale;

/**
 * Something drawn on a canvas that two fingers can move, scale and turn: its size, its centre,
 * scale and angle, and the rectangle it is drawn into.
 */
public abstract class MultiTouchEntity {
    int mWidth, mHeight;
    int mDisplayWidth, mDisplayHeight;
    float mCenterX, mCenterY;
    float mScaleX = 1, mScaleY = 1;
    // mAngle in radians, mAngleDegree the same angle in degrees
    float mAngle, mAngleDegree;
    float mMinX, mMaxX, mMinY, mMaxY;

    public MultiTouchEntity(Resources res) {
        getMetrics(res);
    }

    protected void getMetrics(Resources res) {
        DisplayMetrics metrics = res.getDisplayMetrics();
        mDisplayWidth = metrics.widthPixels;
        mDisplayHeight = metrics.heightPixels;
    }

    public abstract void load();

    public abstract void unload();

    public abstract void draw(Canvas canvas);

    public float getCenterX() {
        return mCenterX;
    }

    public float getCenterY() {
        return mCenterY;
    }

    public float getScaleX() {
        return mScaleX;
    }

    public float getScaleY() {
        return mScaleY;
    }

    public float getAngle() {
        return mAngle;
    }

    public boolean setPos(PositionAndScale pos) {
        // Without per-axis scaling, the single scale is used for both axes.
        float scaleX = pos.updateScaleXY ? pos.scaleX : pos.scale;
        float scaleY = pos.updateScaleXY ? pos.scaleY : pos.scale;
        return setPos(pos.xOff, pos.yOff, scaleX, scaleY, pos.angle);
    }

    public boolean setPos(float x, float y, float scaleX, float scaleY, float angle) {
        // mWidth / 2 is integer division done before scaling; width 100, scale 1.5 and centre x
        // 200 give mMinX 125 and mMaxX 275. The angle is not applied to the box.
        float halfW = (mWidth / 2) * scaleX;
        float halfH = (mHeight / 2) * scaleY;
        mCenterX = x;
        mCenterY = y;
        mScaleX = scaleX;
        mScaleY = scaleY;
        mAngle = angle;
        mAngleDegree = (float) Math.toDegrees(angle);
        mMinX = x - halfW;
        mMaxX = x + halfW;
        mMinY = y - halfH;
        mMaxY = y + halfH;
        // Every pose is accepted.
        return true;
    }
}
