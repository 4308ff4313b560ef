/*
 * A Path that also carries its SVG path text and a fill state.
 */
package com.eltaza.paint;

import android.graphics.Path;

public class CustomPath extends Path {
    String content;
    int state;

    public CustomPath() {
        state = 0;
    }
}
