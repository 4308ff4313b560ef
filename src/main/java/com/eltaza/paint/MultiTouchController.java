/*
 * Turns two-finger gestures into a new pose for one object, found and moved through the
 * MultiTouchObjectCanvas callbacks. Each event copies at most two finger positions into currPt.
 * The first event with two fingers asks the canvas for the object under them, reads its pose into
 * startPos and records the fingers' midpoint, distance and angle. Each later two-finger event
 * computes the pose afresh from those start values, not from the previous event, and passes it to
 * setPositionAndScale. Lifting any finger, or having fewer than two down, ends the gesture and
 * tells the canvas with selectObject(null).
 */
package com.eltaza.paint;

import android.view.MotionEvent;

/**
 * Follows two fingers and turns their motion into a new centre, scale and angle for the object
 * under them: the centre moves with the fingers' midpoint, the scale follows the ratio of the
 * finger distances and the angle the turn of the line between the fingers.
 */
public class MultiTouchController<T> {

    public interface MultiTouchObjectCanvas<T> {
        T getDraggableObjectAtPoint(PointInfo touchPoint);

        void getPositionAndScale(T obj, PositionAndScale objPosAndScaleOut);

        boolean setPositionAndScale(T obj, PositionAndScale newObjPosAndScale, PointInfo touchPoint);

        void selectObject(T obj, PointInfo touchPoint);

        boolean pointInObjectGrabArea(PointInfo touchPoint, T obj);
    }

    /** The fingers of one touch event. */
    public static class PointInfo {
        int numPoints;
        /**
         * Two slots only; set copies both whatever numPoints says.
         */
        float[] xs = new float[2], ys = new float[2];

        public void set(PointInfo other) {
            numPoints = other.numPoints;
            System.arraycopy(other.xs, 0, xs, 0, 2);
            System.arraycopy(other.ys, 0, ys, 0, 2);
        }

        public boolean isMultiTouch() {
            return numPoints > 1;
        }
    }

    /** An object's centre, scale and angle (radians). */
    public static class PositionAndScale {
        float xOff, yOff, scale, scaleX, scaleY, angle;
        boolean updateScale, updateScaleXY, updateAngle;

        public void set(float xOff, float yOff, boolean updateScale, float scale, boolean updateScaleXY,
                        float scaleX, float scaleY, boolean updateAngle, float angle) {
            this.xOff = xOff;
            this.yOff = yOff;
            this.updateScale = updateScale;
            this.scale = scale;
            this.updateScaleXY = updateScaleXY;
            this.scaleX = scaleX;
            this.scaleY = scaleY;
            this.updateAngle = updateAngle;
            this.angle = angle;
        }
    }

    private final MultiTouchObjectCanvas<T> objectCanvas;
    private final PointInfo currPt = new PointInfo();
    private final PositionAndScale startPos = new PositionAndScale();
    private final PositionAndScale newPos = new PositionAndScale();
    private T selectedObject;
    private float startMidX, startMidY, startDist, startAngle;

    public MultiTouchController(MultiTouchObjectCanvas<T> objectCanvas) {
        this.objectCanvas = objectCanvas;
    }

    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // Fingers beyond the second are ignored.
        currPt.numPoints = Math.min(event.getPointerCount(), 2);
        for (int i = 0; i < currPt.numPoints; i++) {
            currPt.xs[i] = event.getX(i);
            currPt.ys[i] = event.getY(i);
        }
        // Lifting any finger ends the gesture even if two others stay down; the next move with two
        // fingers then starts a fresh gesture from the object's current pose.
        if (currPt.numPoints < 2 || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP
                || action == MotionEvent.ACTION_CANCEL) {
            if (selectedObject != null) {
                selectedObject = null;
                objectCanvas.selectObject(null, currPt);
            }
            // True keeps the events coming while no gesture is running.
            return true;
        }
        float dx = currPt.xs[1] - currPt.xs[0];
        float dy = currPt.ys[1] - currPt.ys[0];
        float midX = (currPt.xs[0] + currPt.xs[1]) / 2;
        float midY = (currPt.ys[0] + currPt.ys[1]) / 2;
        float dist = (float) Math.sqrt(dx * dx + dy * dy);
        float angle = (float) Math.atan2(dy, dx);
        if (selectedObject == null) {
            // the second finger went down: the gesture starts from the object's current place
            selectedObject = objectCanvas.getDraggableObjectAtPoint(currPt);
            // False when nothing is under the fingers; the next two-finger event tries again.
            if (selectedObject == null) return false;
            objectCanvas.getPositionAndScale(selectedObject, startPos);
            startMidX = midX;
            startMidY = midY;
            startDist = dist;
            startAngle = angle;
            objectCanvas.selectObject(selectedObject, currPt);
            return true;
        }
        // Scale factor from the finger spread: fingers 100 px apart at the start and 150 now give
        // 1.5, so a scale of 2 becomes 3; a zero distance gives 1, which avoids dividing by zero.
        float ratio = startDist > 0 && dist > 0 ? dist / startDist : 1;
        // The centre moves by the midpoint's travel: start xOff 200 with the midpoint gone from
        // 300 to 340 gives 240. The angle changes only if the start pose allows it, by the turn of
        // the finger line; going from horizontal to straight down adds π/2.
        newPos.set(startPos.xOff + midX - startMidX, startPos.yOff + midY - startMidY,
                startPos.updateScale, startPos.scale * ratio,
                startPos.updateScaleXY, startPos.scaleX * ratio, startPos.scaleY * ratio,
                startPos.updateAngle, startPos.updateAngle ? startPos.angle + angle - startAngle : startPos.angle);
        return objectCanvas.setPositionAndScale(selectedObject, newPos, currPt);
    }
}
