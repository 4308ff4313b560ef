/*
 * Checks painting on the "nested" test picture, which has an outer region and an inner region, by
 * comparing bitmap pixels before and after simulated strokes. Region bounds are read once in open,
 * and every brush, the fill, the eraser and the colour controls are checked against those bounds.
 * Undo is driven by the cancel menu item and is limited by the undo buffer. Two-finger gestures
 * move, scale and turn the picture, and saving and sharing are checked for whether the turn is
 * kept. Saved files are reopened through the saved-pictures grid and compared by pixel.
 */
package com.eltaza.paint;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class PaintTest extends AppTestBase {
    /**
     * Bounds of shapes 0 and 1 of the nested picture, filled by open before any stroke uses them.
     */
    RectF outer, inner;

    void open() throws Exception {
        openTestPicture("nested");
        outer = bounds(0);
        inner = bounds(1);
    }

    /**
     * Picks the fill brush and makes a short stroke 5 to 15 px inside the region's top-left
     * corner, so the touch starts inside that region.
     */
    void fill(RectF region) throws Exception {
        click(R.id.btn_brush_fill);
        stroke(region.left + 5, region.top + 5, region.left + 15, region.top + 15);
    }

    /** The bounds of the pixels that differ between the two bitmaps. */
    static Rect changed(Bitmap before, Bitmap after) {
        // Starts as an empty box, with left and top at MAX_VALUE and right and bottom at -1; if no
        // pixel differs, right stays -1, which callers test for "nothing changed".
        Rect rc = new Rect(Integer.MAX_VALUE, Integer.MAX_VALUE, -1, -1);
        for (int y = 0; y < after.getHeight(); y++)
            for (int x = 0; x < after.getWidth(); x++)
                if (before.getPixel(x, y) != after.getPixel(x, y)) rc.set(Math.min(rc.left, x), Math.min(rc.top, y),
                        Math.max(rc.right, x), Math.max(rc.bottom, y));
        return rc;
    }

    void assertInside(Rect rc, RectF region) {
        // rc.right >= 0 first requires that some pixel changed; the bounds check then allows 1 px
        // of slack on each side for anti-aliasing at the region edge.
        assertTrue(rc.right >= 0);
        assertTrue(rc + " in " + region, rc.left >= region.left - 1 && rc.right <= region.right + 1
                && rc.top >= region.top - 1 && rc.bottom <= region.bottom + 1);
    }

    @Test
    public void fillPaintsOnlyTheTouchedInnerRegion() throws Exception {
        open();
        fill(inner);
        int color = view().mPaintColor;
        assertEquals(color, pixel(inner.centerX(), inner.centerY()));
        assertEquals(color, pixel(inner.right - 2, inner.bottom - 2));
        // The fill must stop at the inner region's edge: a point 3 px left of inner and a point
        // near outer's corner stay white.
        assertEquals(Color.WHITE, pixel(outer.left + 5, outer.top + 5));
        assertEquals(Color.WHITE, pixel(inner.left - 3, inner.centerY()));
    }

    @Test
    public void strokeStartingOutsideEveryRegionDrawsNothing() throws Exception {
        open();
        Bitmap before = image().mPaintBmp.copy(Bitmap.Config.ARGB_8888, false);
        // The stroke starts at (-30, -30), outside every region, and then crosses inner; no pixel
        // changes and no undo buffer is added.
        stroke(-30, -30, 40, 40, inner.centerX(), inner.centerY());
        assertEquals(-1, changed(before, image().mPaintBmp).right);
        assertEquals(0, image().buffers.size());
    }

    @Test
    public void everyBrushAndTheEraserMarkOnlyInsideTheRegion() throws Exception {
        open();
        int[] brushes = {R.id.btn_brush_pencil, R.id.btn_brush_marker, R.id.btn_brush_paint, R.id.btn_brush_oil,
                R.id.btn_brush_bloom, R.id.btn_brush_fade, R.id.btn_brush_water, R.id.btn_brush_airbrush, 0};
        for (int id : brushes) {
            // Entry 0 in the array stands for the pattern brush: choosing pattern 3 and then
            // pattern 0 must leave brush_type 8 with currentPattern 0.
            if (id == 0) {
                LinearLayout patterns = (LinearLayout) act.findViewById(R.id.llPatterns);
                patterns.getChildAt(3).performClick();
                patterns.getChildAt(0).performClick();
                assertEquals(8, view().brush_type);
                assertEquals(0, view().currentPattern);
            } else click(id);
            Bitmap before = image().mPaintBmp.copy(Bitmap.Config.ARGB_8888, false);
            // Each stroke starts inside inner and ends 40 px past its right edge, so any mark
            // outside inner would show in the changed box; the cancel after it undoes the stroke,
            // so brushes don't stack.
            stroke(inner.left + 30, inner.centerY(), inner.centerX(), inner.centerY() + 10, inner.right + 40, inner.centerY());
            assertInside(changed(before, image().mPaintBmp), inner);
            menu(R.id.mn_cancel);
        }
        fill(inner);
        click(R.id.btnEraser);
        // The eraser sets brush_type 0; erasing across the filled inner region brings its pixels
        // back to white without touching anything outside it.
        assertEquals(0, view().brush_type);
        Bitmap before = image().mPaintBmp.copy(Bitmap.Config.ARGB_8888, false);
        stroke(inner.centerX(), inner.centerY(), inner.right + 40, inner.centerY());
        assertInside(changed(before, image().mPaintBmp), inner);
        assertEquals(Color.WHITE, pixel(inner.centerX() + 5, inner.centerY()));
    }

    @Test
    public void colourSetSwatchBarsAndPickGiveTheNextStrokesColour() throws Exception {
        open();
        ListView sets = (ListView) act.findViewById(R.id.colorSetList);
        // Clicking colour set 5 records the ad time in preferences, and swatch color_id3 then
        // paints getColorSet(5)[2].
        sets.performItemClick(sets.getAdapter().getView(5, null, sets), 5, 5);
        assertTrue(act.mPreferences.getLong(util.KEY_AD_TIME, 0) > 0);
        click(R.id.color_id3);
        fill(inner);
        assertEquals(util.getColorSet(5)[2], pixel(inner.centerX(), inner.centerY()));

        ((SeekBar) act.findViewById(R.id.sbColor)).setProgress(100);
        fill(outer);
        int dark = pixel(outer.left + 5, outer.top + 5);
        float[] swatch = new float[3], painted = new float[3];
        Color.colorToHSV(util.getColorSet(5)[2], swatch);
        Color.colorToHSV(dark, painted);
        // Colour bar progress 100 darkens the swatch; its HSV value must fall more than 0.3 below
        // the swatch's value.
        assertTrue(painted[2] < swatch[2] - 0.3f);
        ((SeekBar) act.findViewById(R.id.sbOpacity)).setProgress(0);
        fill(inner);
        int p = pixel(inner.centerX(), inner.centerY());
        assertNotEquals(dark, p);
        assertNotEquals(util.getColorSet(5)[2], p);

        click(R.id.btnColorPick);
        // The colour picker takes the colour under the touch, here the dark fill in outer, as the
        // paint colour.
        stroke(outer.left + 5, outer.top + 5);
        assertEquals(dark, view().mPaintColor);
    }

    @Test
    public void undoGoesBackOneStrokeUpToTheBufferLimit() throws Exception {
        open();
        fill(inner);
        int first = pixel(inner.centerX(), inner.centerY());
        int[] swatches = {R.id.color_id1, R.id.color_id2};
        // One inner fill and then MAX_BUFFERS outer fills make MAX_BUFFERS + 1 strokes, so the
        // inner fill falls out of the buffer.
        for (int i = 0; i < util.MAX_BUFFERS; i++) {
            click(swatches[i % 2]);
            fill(outer);
        }
        menu(R.id.mn_cancel);
        // One cancel brings back the outer fill before the last one, which the test expects to be
        // swatch 0 of colour set 8.
        assertEquals(util.getColorSet(8)[0], pixel(outer.left + 5, outer.top + 5));
        // The remaining MAX_BUFFERS cancels clear every buffered outer fill back to white, while
        // the inner fill stays because it is no longer buffered.
        for (int i = 0; i < util.MAX_BUFFERS; i++) menu(R.id.mn_cancel);
        assertEquals(Color.WHITE, pixel(outer.left + 5, outer.top + 5));
        assertEquals(first, pixel(inner.centerX(), inner.centerY()));
    }

    @Test
    public void twoFingersMoveScaleAndTurnThePicture() throws Exception {
        open();
        ImageEntity img = image();
        float cx = img.mCenterX, cy = img.mCenterY, scale = img.mScaleX;
        long t = SystemClock.uptimeMillis();
        fingers(t, MotionEvent.ACTION_DOWN, cx - 50, cy);
        fingers(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 50, cy, cx + 50, cy);
        fingers(t, MotionEvent.ACTION_MOVE, cx - 80, cy + 30, cx + 120, cy + 30);
        // The fingers go from 100 px apart to 200 px apart, so the scale doubles; their midpoint
        // moves from (cx, cy) to (cx+20, cy+30), and the centre follows it.
        assertEquals(scale * 2, img.mScaleX, 0.01);
        assertEquals(cx + 20, img.mCenterX, 0.01);
        assertEquals(cy + 30, img.mCenterY, 0.01);
        fingers(t, MotionEvent.ACTION_MOVE, cx + 20, cy - 70, cx + 20, cy + 130);
        // Placing the same midpoint with the fingers vertical instead of horizontal turns the
        // picture by 90 degrees.
        assertEquals(90, img.mAngleDegree, 0.01);
        fingers(t, MotionEvent.ACTION_MOVE, cx + 30, cy - 70, cx + 10, cy + 130);
        fingers(t, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx + 30, cy - 70, cx + 10, cy + 130);
        fingers(t, MotionEvent.ACTION_UP, cx + 30, cy - 70);
        // A two-finger gesture transforms the view only; it leaves no undo buffer.
        assertEquals(0, img.buffers.size());
        // a picture from a file is saved unturned; what is shared keeps the turn, snapped to a quarter
        menu(R.id.mn_save);
        Bitmap saved = android.graphics.BitmapFactory.decodeFile(img.bmp_name);
        assertEquals(img.mWidth, saved.getWidth());
        menu(R.id.mn_share);
        Bitmap shared = android.graphics.BitmapFactory.decodeFile(new File(act.getFilesDir(), "share.png").getPath());
        // Width and height swap in the shared file: the last move turned the picture slightly past
        // 90 degrees, and the share snaps that to a quarter turn.
        assertEquals(img.mHeight, shared.getWidth());
        assertEquals(img.mWidth, shared.getHeight());
    }

    void fingers(long downTime, int action, float... xy) {
        // Takes x,y pairs, one per finger, and gives pointer i the id i, so the pointer index
        // shifted into the action refers to the second pair.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // All events share downTime so the view treats them as one gesture; each one is recycled
        // after dispatch.
        MotionEvent ev = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view().dispatchTouchEvent(ev);
        ev.recycle();
    }

    @Test
    public void saveWritesOneFileAndThePicturesTabReopensIt() throws Exception {
        open();
        click(R.id.color_id1);
        fill(inner);
        menu(R.id.mn_save);
        // Saving twice overwrites one file named after the picture with a _1 suffix instead of
        // adding a second file.
        menu(R.id.mn_save);
        File[] saved = new File(util.getImagesFolder()).listFiles();
        assertEquals(1, saved.length);
        assertEquals("nested_1.png", saved[0].getName());

        act.onBackPressed();
        waitFor(() -> act.findViewById(R.id.tab_pict) != null);
        click(R.id.tab_pict);
        GridView grid = grid(SavedFragment.class, 1);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        waitLoaded();
        assertEquals(saved[0].getPath(), image().bmp_name);
        // Reopening the saved PNG restores 3 shapes and the painted colours: red within 8 of the
        // swatch, and outer white once the OR with 0x03030303 sets the low two bits of each
        // channel, so each channel must be at least 0xFC.
        assertEquals(3, image().shape.size());
        int p = pixel(inner.centerX(), inner.centerY());
        assertEquals(Color.red(util.getColorSet(8)[0]), Color.red(p), 8);
        assertEquals(Color.WHITE, pixel(outer.left + 5, outer.top + 5) | 0x03030303);
    }

    @Test
    public void savedTabOpensAPictureAndDeletesItAfterTheQuestion() throws Exception {
        String svg = copyTestPicture("nested");
        click(R.id.tab_saved);
        GridView grid = grid(SavedFragment.class, 1);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        waitLoaded();
        assertEquals(svg, image().fname);

        act.onBackPressed();
        waitFor(() -> act.findViewById(R.id.tab_saved) != null);
        click(R.id.tab_saved);
        GridView list = grid(SavedFragment.class, 1);
        // A long click on the cell asks the delete question; the positive button empties the grid
        // and removes the PNG that sits beside the svg.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(act.getString(R.string.str_delete_pic),
                ((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getAdapter().getCount() == 0);
        assertFalse(new File(svg.replace(".svg", ".png")).exists());
    }
}
