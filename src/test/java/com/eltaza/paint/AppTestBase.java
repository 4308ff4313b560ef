package com.eltaza.paint;

import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.concurrent.Callable;

import backend.BackendStub;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts the backend stand-in and MainActivity, and waits for the app as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    BackendStub backend;
    ActivityController<MainActivity> controller;
    MainActivity act;

    @Before
    public void startApp() throws Exception {
        backend = new BackendStub(new File(System.getProperty("backend.data", "stubs/backend/data")));
        backend.start();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        act = controller.get();
        waitFor(() -> act.paint_fragment.mainView.fg_loaded);
    }

    @After
    public void stopApp() {
        controller.pause().stop().destroy();
        backend.stop();
    }

    /** Runs the main looper, drawing the screen, until done or 20 s have passed. */
    void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(20);
        }
        idle();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        View root = act.getWindow().getDecorView();
        root.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(
                Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), android.graphics.Bitmap.Config.ARGB_8888)));
    }
}
