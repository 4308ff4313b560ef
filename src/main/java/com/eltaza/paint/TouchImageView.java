/*
 * Image view that routes its touches only to a GestureDetector, so taps reach the listener set
 * through setOnDoubleTapListener.
 */
package com.eltaza.paint;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * ImageView that hands its single and double taps to the listener given to setOnDoubleTapListener.
 */
public class TouchImageView extends ImageView {
    private final GestureDetector gestureDetector;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener());
    }

    public void setOnDoubleTapListener(GestureDetector.OnDoubleTapListener listener) {
        gestureDetector.setOnDoubleTapListener(listener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        // Returning true claims the whole gesture, which the detector needs in order to see the
        // later events of a tap; super is skipped, so touch does not fire click listeners.
        return true;
    }
}
