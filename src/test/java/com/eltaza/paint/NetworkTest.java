/*
 * Drives the catalog, book downloads, uploads and the gallery against the in-process backend,
 * checking what the screens show and what the backend records. Helpers here seed backend items
 * directly, open the gallery tab and wait until its RecyclerView has the expected number of bound
 * items, then read each item's svg name from the gallery fragment's JSON list. Stopping the
 * backend inside a test exercises the error paths and the reuse of files already downloaded. Most
 * steps are asynchronous, so the tests poll with waitFor instead of asserting at once.
 */
package com.eltaza.paint;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NetworkTest extends AppTestBase {

    /**
     * Returns the caption of grid cell i, with a "*" added when the view with the given id inside
     * that cell is visible, so one string checks both the text and the marker.
     */
    String cell(GridView grid, int i, int id) {
        View v = grid.getChildAt(i);
        return ((TextView) v.findViewById(R.id.txtCatalog)).getText() + (v.findViewById(id).getVisibility() == View.VISIBLE ? "*" : "");
    }

    @Test
    public void catalogShowsTheFixedCellsThenEachBookInTheDeviceLanguage() throws Exception {
        // The default locale is swapped to German and restored in finally, so a failing assertion
        // cannot leave later tests running in German.
        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(Locale.GERMAN);
            click(R.id.tab_catalog);
            GridView grid = grid(WebCatalogFragment.class, 4);
            // The first two cells are fixed and keep their English captions; the books follow with
            // their titles in the device language, and only the third cell shows the imgNew
            // marker.
            String[] cells = {"Blank page", "Create", "Tiere*", "Shapes"};
            for (int i = 0; i < 4; i++) assertEquals(cells[i], cell(grid, i, R.id.imgNew));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void catalogWithNoBackendShowsTheErrorAndGoesBack() throws Exception {
        backend.stop();
        click(R.id.tab_catalog);
        // With the backend down, the catalog shows the internet-error toast and then pops itself,
        // leaving the back stack at 0.
        waitFor(() -> act.getString(R.string.str_error_internet).equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> act.getSupportFragmentManager().getBackStackEntryCount() == 0);
    }

    @Test
    public void bookPictureIsDownloadedOpenedAndReadFromTheFolderNextTime() throws Exception {
        GridView catalog = grid(WebCatalogFragment.class, 4);
        // Cell 2 is the first book; its grid of 2 pictures opens, and a click on the first picture
        // downloads fish.svg and writes fish.png beside it in the svg folder.
        catalog.performItemClick(catalog.getChildAt(2), 2, 2);
        GridView book = grid(WebNewFragment.class, 2);
        book.performItemClick(book.getChildAt(0), 0, 0);
        File svg = new File(util.getSvgFolder(), "fish.svg");
        waitFor(() -> new File(util.getSvgFolder(), "fish.png").length() > 0 && view().fg_loaded);
        assertEquals(4, image().shape.size());
        assertEquals(0, act.getSupportFragmentManager().getBackStackEntryCount());

        // With the backend stopped, opening the same remote name must still load 4 shapes, and
        // fname must be the local file path, which proves the second open reads from the folder.
        backend.stop();
        act.openPaintFragment("https://paintbook.example/cb/svg/fish.svg", false);
        waitLoaded();
        assertEquals(svg.getPath(), image().fname);
        assertEquals(4, image().shape.size());
    }

    @Test
    public void pictureThatAnswers404ShowsTheErrorAndOpensTheBlankPicture() throws Exception {
        // A 404 shows the load-picture toast, falls back to the blank "empty" picture with one
        // shape, and leaves no missing.svg behind in the folder.
        act.openPaintFragment("https://paintbook.example/cb/svg/missing.svg", false);
        waitFor(() -> act.getString(R.string.str_error_load_pic).equals(ShadowToast.getTextOfLatestToast()));
        waitLoaded();
        assertEquals("empty", image().fname);
        assertEquals(1, image().shape.size());
        assertFalse(new File(util.getSvgFolder(), "missing.svg").exists());
    }

    @Test
    public void uploadAfterTheQuestionPostsTheCreatedPictureAndItsPainting() throws Exception {
        openTestPicture("IMS_test_1");
        menu(R.id.mn_upload);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        waitFor(() -> act.getString(R.string.str_upload_done).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(backend.svgs.containsKey("IMS_test_1"));
        act.onBackPressed();
        RecyclerView gallery = gallery(1);
        View item = gallery.findViewHolderForAdapterPosition(0).itemView;
        // The uploaded picture is item 0 of the gallery, and its download button is visible and
        // reopens the same svg in the paint screen.
        assertEquals(View.VISIBLE, item.findViewById(R.id.btnDownload).getVisibility());
        item.findViewById(R.id.btnDownload).performClick();
        waitFor(() -> image().fname.endsWith("IMS_test_1.svg") && view().fg_loaded);
    }

    /**
     * Posts a gallery item to the backend directly, bypassing the app, with the same three
     * multipart fields an upload sends: the svg name, the type as decimal text, and a PNG file
     * body.
     */
    void seed(int type, String svg) throws Exception {
        Map<String, byte[]> parts = new HashMap<>();
        parts.put("fname", svg.getBytes("UTF-8"));
        parts.put("type", ("" + type).getBytes("UTF-8"));
        parts.put("file", Files.readAllBytes(new File("stubs/backend/data/svg/house.png").toPath()));
        backend.upload(parts);
    }

    RecyclerView gallery(int items) throws Exception {
        // Waits first for the tab bar to exist, since after a back press the tabs are rebuilt
        // asynchronously.
        waitFor(() -> act.findViewById(R.id.tab_gallery) != null);
        click(R.id.tab_gallery);
        return list(items);
    }

    RecyclerView list(int items) throws Exception {
        // All four conditions are needed: the view found, its adapter set, the exact item count,
        // and at least one child laid out, so that findViewHolderForAdapterPosition can return a
        // holder right after.
        waitFor(() -> find(GalleryFragment.class, R.id.pictView) != null
                && ((RecyclerView) find(GalleryFragment.class, R.id.pictView)).getAdapter() != null
                && ((RecyclerView) find(GalleryFragment.class, R.id.pictView)).getAdapter().getItemCount() == items
                && ((RecyclerView) find(GalleryFragment.class, R.id.pictView)).getChildCount() > 0);
        return (RecyclerView) find(GalleryFragment.class, R.id.pictView);
    }

    String svgs(RecyclerView list) throws Exception {
        String out = "";
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            out += shown(GalleryFragment.class).images.getJSONObject(i).getString("svg") + " ";
        return out.trim();
    }

    @Test
    public void galleryListsNewAndBestForEachPeriod() throws Exception {
        seed(2, "house");
        seed(1, "empty");
        seed(2, "star");
        // Ages the first seeded item, house, by 8 days (8 × 24 × 3600 × 1000 ms) so that the
        // period filters can leave it out.
        backend.items.get(0).time -= 8 * 24 * 3600 * 1000L;
        RecyclerView list = gallery(3);
        // The New list is newest first, so seeding house, empty, star gives "star empty house".
        assertEquals("star empty house", svgs(list));
        View liked = list.findViewHolderForAdapterPosition(1).itemView;
        TextView count = liked.findViewById(R.id.txtLike);
        waitFor(() -> count.getText().toString().equals("0"));
        // Item 1 is "empty"; liking it gives it the only like, so it ranks first in every Best
        // list.
        liked.findViewById(R.id.btnLike).performClick();
        waitFor(() -> count.getText().toString().equals("1"));
        click(R.id.btn_best);
        assertEquals(View.VISIBLE, act.findViewById(R.id.periodBar).getVisibility());
        // Best shows the period bar, and its starting period leaves out the 8-day-old house; Month
        // takes it back in, below the two newer items; Today drops it again; New hides the bar and
        // returns to newest first.
        assertEquals("empty star", svgs(list(2)));
        click(R.id.btn_month);
        assertEquals("empty star house", svgs(list(3)));
        click(R.id.btn_today);
        assertEquals("empty star", svgs(list(2)));
        click(R.id.btn_new);
        assertEquals(View.GONE, act.findViewById(R.id.periodBar).getVisibility());
        assertEquals("star empty house", svgs(list(3)));
    }

    @Test
    public void likeAndUnlikeChangeCountAndColour() throws Exception {
        seed(2, "house");
        View item = gallery(1).findViewHolderForAdapterPosition(0).itemView;
        TextView count = (TextView) item.findViewById(R.id.txtLike);
        waitFor(() -> count.getText().toString().equals("0"));
        item.findViewById(R.id.btnLike).performClick();
        waitFor(() -> count.getText().toString().equals("1"));
        // After a like, the count turns to the like colour and the like animation is set on
        // imgLikeAnim; unliking returns the count to 0 in black with the dislike animation.
        assertEquals(0xFF4FD0AE, count.getCurrentTextColor());
        assertEquals(R.drawable.like_anim, shadowOf(((ImageView) act.findViewById(R.id.imgLikeAnim)).getDrawable()).getCreatedFromResId());
        item.findViewById(R.id.btnLike).performClick();
        waitFor(() -> count.getText().toString().equals("0"));
        assertEquals(0xFF000000, count.getCurrentTextColor());
        assertEquals(R.drawable.dislike_anim, shadowOf(((ImageView) act.findViewById(R.id.imgLikeAnim)).getDrawable()).getCreatedFromResId());
    }

    @Test
    @Config(qualifiers = "w250dp")
    public void galleryNarrowerThanACellShowsOneColumn() throws Exception {
        seed(2, "house");
        // At a 250dp screen width, the grid layout manager falls back to a single column.
        assertEquals(1, ((GridLayoutManager) gallery(1).getLayoutManager()).getSpanCount());
    }

    @Test
    public void galleryImageShareReportAndDownload() throws Exception {
        seed(1, "empty");
        seed(2, "house");
        RecyclerView list = gallery(2);
        // Position 1 is scrolled into view so its holder exists; that item, the type-1 "empty"
        // seed, has an invisible download button.
        list.scrollToPosition(1);
        waitFor(() -> list.findViewHolderForAdapterPosition(1) != null);
        assertEquals(View.INVISIBLE, list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.btnDownload).getVisibility());
        list.scrollToPosition(0);
        waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        View item = list.findViewHolderForAdapterPosition(0).itemView;

        item.findViewById(R.id.imgItem).performClick();
        waitFor(() -> shown(ImageFragment.class) != null);
        // Tapping the item image opens ImageFragment on a URL ending in the asserted query string.
        assertTrue(shown(ImageFragment.class).url_main.endsWith("img=img2.png&f=2"));
        View image = act.findViewById(R.id.imgMain);
        long t = SystemClock.uptimeMillis();
        // A down and up at the same point 50 ms apart, then 500 ms of idle time on the main
        // looper, form a single tap that closes the image view; the Home menu item closes it too.
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        waitFor(() -> shown(ImageFragment.class) == null);
        item.findViewById(R.id.imgItem).performClick();
        waitFor(() -> shown(ImageFragment.class) != null);
        menu(android.R.id.home);
        waitFor(() -> shown(ImageFragment.class) == null);

        item.findViewById(R.id.btnShare).performClick();
        waitFor(() -> shadowOf(act).peekNextStartedActivity() != null);
        Intent send = shadowOf(act).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());

        item.findViewById(R.id.btnReport).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Choosing list entry 1 in the report dialog sends one report, which the backend records
        // as "2:2".
        dialog.getListView().performItemClick(null, 1, 1);
        waitFor(() -> backend.reports.size() == 1);
        assertEquals("2:2", backend.reports.get(0));

        item.findViewById(R.id.btnDownload).performClick();
        // The download button on the type-2 house item opens house.svg in the paint screen with 6
        // shapes.
        waitFor(() -> image().fname.endsWith("house.svg") && view().fg_loaded);
        assertEquals(6, image().shape.size());
    }
}
