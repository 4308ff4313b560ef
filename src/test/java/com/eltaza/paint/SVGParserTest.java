/*
 * Checks SVGParser in two ways: the geometry of parsed path data, through bounds and points along
 * the path, and a whole document turned into drawing elements with their fill colours. Path tests
 * cover absolute and relative commands, implicit repeats, compact number syntax, and how smooth
 * curves reflect their control points. Robolectric is needed because Path and PathMeasure are
 * Android graphics classes.
 */
package com.eltaza.paint;

import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SVGParserTest {

    static float[] bounds(String d) {
        RectF rc = new RectF();
        // Exact bounds (the true flag) include control points, not only the curve itself.
        SVGParser.parsePath(d).computeBounds(rc, true);
        return new float[]{rc.left, rc.top, rc.right, rc.bottom};
    }

    /** The point at the given fraction of the path's length. */
    static float[] at(String d, float fraction) {
        PathMeasure pm = new PathMeasure(SVGParser.parsePath(d), false);
        float length = 0;
        // Sums the length of every contour; a new PathMeasure follows, because nextContour has
        // moved this one past the first contour.
        do length += pm.getLength(); while (pm.nextContour());
        pm = new PathMeasure(SVGParser.parsePath(d), false);
        float[] pos = new float[2];
        // getPosTan reads only the first contour, so the fraction maps correctly when a path has
        // one contour, as each path passed in here has.
        pm.getPosTan(length * fraction, pos, null);
        return pos;
    }

    @Test
    public void linesAbsoluteRelativeAndImplicitRepeats() {
        float[] square = {10, 10, 20, 20};
        assertArrayEquals(square, bounds("M10,10 L20,10 L20,20 L10,20 z"), 0.001f);
        assertArrayEquals(square, bounds("m10,10 l10,0 0,10 -10,0 z"), 0.001f);
        // Extra coordinate pairs after M are read as line-tos, so three pairs still trace the
        // square.
        assertArrayEquals(square, bounds("M10 10 20 10 20 20z"), 0.001f);
        assertArrayEquals(square, bounds("M10,10h10v10H10V10z"), 0.001f);
        assertArrayEquals(square, bounds("m10,10h10v10h-10z"), 0.001f);
        // after z the current point is the subpath's start
        assertArrayEquals(new float[]{5, 5, 15, 15}, bounds("M5,5 h10 v10 z l0,10"), 0.001f);
    }

    @Test
    public void compactNumbers() {
        // "1.5.5" splits into 1.5 and .5, "-" starts a new number without a comma, and "2e1" is
        // 20.
        assertArrayEquals(new float[]{-1.159f, 0.5f, 1.5f, 20}, bounds("M1.5.5L-1.159,2e1"), 0.001f);
        // The relative end point (-0.0, -0.438) brings the curve back to (0, 0); the bounds reach
        // x 8.666 from the control points.
        assertArrayEquals(new float[]{0, 0, 8.666f, 0.438f}, bounds("M0,0.438c4.333,0,8.666,0-0.0-0.438"), 0.001f);
    }

    @Test
    public void curvesAndTheirReflections() {
        // At half its length, the symmetric cubic is at x 5 with y 0.75 × 10 = 7.5; the S curve
        // reflects the control to (10, -10), giving the mirrored point (15, -7.5) at three
        // quarters.
        assertArrayEquals(new float[]{5, 7.5f}, at("M0,0 C0,10 10,10 10,0", 0.5f), 0.05f);
        assertArrayEquals(new float[]{15, -7.5f}, at("M0,0 C0,10 10,10 10,0 S20,-10 20,0", 0.75f), 0.05f);
        assertArrayEquals(new float[]{15, -7.5f}, at("m0,0 c0,10 10,10 10,0 s10,-10 10,0", 0.75f), 0.05f);
        // At t 0.5 the quadratic's y is 2 × 0.5 × 0.5 × 10 = 5; T reflects the control to (15,
        // -10), giving (15, -5).
        assertArrayEquals(new float[]{5, 5}, at("M0,0 Q5,10 10,0", 0.5f), 0.05f);
        assertArrayEquals(new float[]{15, -5}, at("M0,0 Q5,10 10,0 T20,0", 0.75f), 0.05f);
        assertArrayEquals(new float[]{15, -5}, at("M0,0 q5,10 10,0 t10,0", 0.75f), 0.05f);
        // a smooth curve with no curve before it takes the current point as its first control
        assertArrayEquals(at("M0,0 C0,0 10,10 20,0", 0.5f), at("M0,0 S10,10 20,0", 0.5f), 0.05f);
    }

    @Test
    public void pathsInDocumentOrderWithTheirFills() throws Exception {
        String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\"><path d=\"M0,0 L10,0 L10,10 z\"/>"
                + "<g><path fill=\"#000000\" d=\"M0,0 L1,1\"/><path fill=\"#FFFFFF\" d=\"M0,0 L2,2\"/></g>"
                + "<path style=\"stroke:#000;fill:#FF0000\" d=\"M0,0 L3,3\"/><path fill=\"none\" d=\"M0,0 L4,4\"/>"
                + "<rect width=\"5\" height=\"5\"/></svg>";
        ArrayList<DrawElement> shape = new ArrayList<>();
        new SVGParser(new ByteArrayInputStream(svg.getBytes("UTF-8")), shape);
        // Only the five paths become elements; the rect adds none.
        assertEquals(5, shape.size());
        // No fill, black and "none" all give colour 0, while white and the red from the style
        // attribute give opaque ARGB values.
        int[] colors = {0, 0, 0xFFFFFFFF, 0xFFFF0000, 0};
        for (int i = 0; i < 5; i++) assertEquals(colors[i], shape.get(i).color);
        // Element 2 comes from "M0,0 L2,2", so its bounds end at x 2.
        assertEquals(2, shape.get(2).rc.right, 0.001f);
    }
}
