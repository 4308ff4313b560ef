/*
 * Runs MainActivity through its first screens under Robolectric and checks the results the user
 * would see: the tab screen shown over the paint screen with the catalog, the blank picture,
 * sharing, taking a photo, background music and an outside link. Each test works on the activity
 * `act` and helpers inherited from AppTestBase, such as grid, menu, waitLoaded, image and pixel.
 * Several tests open the paint fragment first and wait until the picture is loaded, because menu
 * actions and pixel reads need a drawn picture.
 */
package com.eltaza.paint;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.GridView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestBase {

    /**
     * Waits for the catalog fragment's grid to hold 4 cells and returns it; later tests use this
     * call to know the tab screen is showing again.
     */
    GridView catalog() throws Exception {
        return grid(WebCatalogFragment.class, 4);
    }

    @Test
    public void startShowsTabsOverPaintScreenWithCatalog() throws Exception {
        GridView grid = catalog();
        // At start the paint fragment already sits in the fragment manager, and the tab screen is
        // one back-stack entry above it, so popping that entry reveals the paint screen.
        assertTrue(act.getSupportFragmentManager().getFragments().contains(act.paint_fragment));
        assertEquals(1, act.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(4, grid.getAdapter().getCount());
    }

    @Test
    public void emptyCellOpensBlankPicture() throws Exception {
        GridView grid = catalog();
        // A click on cell 0 pops the tab entry; the back-stack count drops from 1 to 0, and the
        // picture loads as one white shape.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        waitLoaded();
        assertEquals(0, act.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(1, image().shape.size());
        assertEquals(0xFFFFFFFF, image().shape.get(0).color);
        assertEquals(Color.WHITE, pixel(10, 10));
    }

    @Test
    public void backOnBarePaintScreenBringsTabsBack() throws Exception {
        act.openPaintFragment("empty", false);
        waitLoaded();
        act.onBackPressed();
        // Back on the paint screen with no entry left pushes the tabs again, so the count goes
        // from 0 back to 1 and the catalog grid reappears.
        catalog();
        assertEquals(1, act.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void shareSendsThePaintingAsImage() throws Exception {
        act.openPaintFragment("empty", false);
        waitLoaded();
        menu(R.id.mn_share);
        Intent chooser = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Share wraps an ACTION_SEND intent inside a chooser, so the real send intent is read from
        // the chooser's EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream URI must resolve through the content resolver to bytes that decode as a
        // bitmap, not just be present.
        assertNotNull(android.graphics.BitmapFactory.decodeStream(act.getContentResolver().openInputStream(uri)));
    }

    @Test
    public void photoAsksPermissionStartsCameraAndOpensInGrey() throws Exception {
        menu(R.id.mn_take_photo);
        ShadowActivity shadow = shadowOf(act);
        assertEquals(Manifest.permission.CAMERA, shadow.getLastRequestedPermission().requestedPermissions[0]);
        shadow.getNextStartedActivity();
        shadowOf(act.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The permission result is delivered by hand with the same request code the activity used,
        // after the grant is recorded on the application shadow.
        act.onRequestPermissionsResult(shadow.getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult camera = shadow.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertNotNull(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        Bitmap photo = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        // Writes a 60 by 40 solid red PNG where the camera was told to save, standing in for the
        // photo the capture intent would produce.
        writePng(photo, act.photoPath);
        shadow.receiveResult(camera.intent, android.app.Activity.RESULT_OK, null);
        waitLoaded();
        // The centre pixel must have equal red, green and blue values strictly between 0 and 255,
        // so the pure red photo is shown as a mid grey rather than kept in colour, pure black or
        // pure white.
        int p = pixel(image().mWidth / 2, image().mHeight / 2);
        assertTrue(act.paint_fragment.fg_photo);
        assertEquals(Color.red(p), Color.green(p));
        assertEquals(Color.red(p), Color.blue(p));
        assertTrue(Color.red(p) > 0 && Color.red(p) < 255);
    }

    @Test
    public void musicStartsAndStopsAndKeepsTheChoice() throws Exception {
        // Gives every media source a duration of 1000 ms so the shadow player can prepare and
        // start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        menu(R.id.mn_mus);
        assertTrue(act.mPlayer.isPlaying());
        // The defaults passed here are the opposite of the expected value, so each assertion holds
        // only if the preference was actually written: true after the first toggle, false after
        // the second, which also releases the player to null.
        assertTrue(act.mPreferences.getBoolean(util.play_mus_key, false));
        menu(R.id.mn_mus);
        assertEquals(null, act.mPlayer);
        assertFalse(act.mPreferences.getBoolean(util.play_mus_key, true));
    }

    @Test
    public void facebookItemOpensThePage() throws Exception {
        // The menu item starts an ACTION_VIEW intent, and the test checks the host of its data
        // URI.
        menu(R.id.btnFB);
        Intent intent = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.getData().getHost().contains("facebook"));
    }
}
