/*
 * Drives the app screens end to end. One test switches every tab and checks which screen shows.
 * The other goes from the catalog to the search screen and places a drawn page of two black frames
 * there. It then creates a picture from that page and checks the saved SVG and PNG and the emptied
 * back stack. Last, it checks that a fill stroke colours only the region it touches.
 */
package com.eltaza.paint;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class CreateTest extends AppTestBase {

    @Test
    public void eachTabShowsItsScreen() throws Exception {
        assertNotNull(shown(WebCatalogFragment.class));
        click(R.id.tab_pict);
        // The pictures and saved tabs both show SavedFragment and differ only in its state, 1 and
        // 0.
        assertEquals(1, shown(SavedFragment.class).state);
        click(R.id.tab_saved);
        assertEquals(0, shown(SavedFragment.class).state);
        click(R.id.tab_gallery);
        assertNotNull(shown(GalleryFragment.class));
        click(R.id.tab_catalog);
        assertNotNull(shown(WebCatalogFragment.class));
        assertTrue(act.findViewById(R.id.tab_catalog).isSelected());
    }

    @Test
    public void createTracesTheCaptureIntoRegionsAndOpensItForPainting() throws Exception {
        // a photo open before: the created picture is still read as a picture
        String photo = new File(act.getFilesDir(), "photo.png").getPath();
        writePng(Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888), photo);
        // Opens a photo so that paint_fragment.fg_photo is true before the create screen is used.
        act.openPaintFragment(photo, true);
        waitLoaded();
        // The back stack is empty after openPaintFragment, so back reopens the tabs.
        act.onBackPressed();
        GridView catalog = grid(WebCatalogFragment.class, 4);
        // Clicking the second catalog cell opens the search screen.
        catalog.performItemClick(catalog.getChildAt(1), 1, 1);
        waitFor(() -> shown(SearchFragment.class) != null);

        // the page found: two black frames on white
        Bitmap page = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.WHITE);
        Paint black = new Paint();
        black.setStyle(Paint.Style.STROKE);
        black.setStrokeWidth(4);
        new Canvas(page).drawRect(10, 20, 40, 80, black);
        new Canvas(page).drawRect(60, 20, 90, 80, black);
        ImageView shown = new ImageView(act);
        shown.setScaleType(ImageView.ScaleType.FIT_XY);
        shown.setImageBitmap(page);
        ((RelativeLayout) find(SearchFragment.class, R.id.rlContent)).addView(shown, -1, -1);
        // Waits for layout, so the page has a size on screen before creating.
        waitFor(() -> shown.getWidth() > 0);

        menu(R.id.mn_next);
        assertNotNull(shown(CreateFragment.class));
        menu(R.id.mn_done);
        // The created picture is expected under this name in the svg folder.
        File svg = new File(util.getSvgFolder(), "IMS_" + util.getID(act) + "_1.svg");
        waitFor(() -> view().fg_loaded && svg.getPath().equals(image().fname));
        assertTrue(new File(svg.getPath().replace(".svg", ".png")).length() > 0);
        String text = new String(Files.readAllBytes(svg.toPath()), "UTF-8");
        // Splitting on a token and subtracting one counts its occurrences: three white fills and
        // two path elements.
        assertEquals(3, text.split("fill=\"#FFFFFF\"").length - 1);
        assertEquals(2, text.split("<path d=").length - 1);
        // Finishing the creation pops every screen, leaving the paint fragment alone.
        assertEquals(0, act.getSupportFragmentManager().getBackStackEntryCount());

        // the two framed regions are the smallest white ones
        RectF left = null, right = null;
        for (int i = 0; i < image().shape.size(); i++) {
            if (image().shape.get(i).color == 0) continue;
            RectF rc = bounds(i);
            if (rc.width() > image().mWidth / 2f) continue;
            // A region further left than the current left pushes that one into right; any other
            // region becomes right.
            if (left == null || rc.left < left.left) { right = left; left = rc; } else right = rc;
        }
        click(R.id.btn_brush_fill);
        // A short stroke inside the left frame with the fill brush.
        stroke(left.centerX(), left.centerY(), left.centerX() + 5, left.centerY() + 5);
        assertEquals(view().mPaintColor, pixel(left.centerX(), left.centerY()));
        assertEquals(Color.WHITE, pixel(right.centerX(), right.centerY()));
        // (5, 5) lies outside both frames, so the background region stays white too.
        assertEquals(Color.WHITE, pixel(5, 5));
    }
}
