package com.eltaza.paint;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.koushikdutta.async.http.AsyncSSLSocketMiddleware;
import com.koushikdutta.ion.Ion;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;

import backend.BackendStub;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts the backend stand-in and MainActivity, and drives the app as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    BackendStub backend;
    ActivityController<MainActivity> controller;
    MainActivity act;

    @Before
    public void startApp() throws Exception {
        // FileProvider keeps the roots of the first test's data folder; each test has its own
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // The cache is a private static map, so it is read by reflection with a null instance.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // The data folder can be set with the backend.data system property.
        backend = new BackendStub(new File(System.getProperty("backend.data", "stubs/backend/data")));
        backend.start();
        // Ion's default client must trust the stub backend's certificate. This is set before the
        // activity starts so its first requests use it.
        AsyncSSLSocketMiddleware tls = Ion.getDefault(RuntimeEnvironment.getApplication()).getHttpClient().getSSLSocketMiddleware();
        tls.setSSLContext(BackendStub.clientContext);
        tls.setTrustManagers(BackendStub.trustManagers);
        // setup() takes the activity through create, start, resume and making it visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        act = controller.get();
        waitLoaded();
    }

    @After
    public void stopApp() throws Exception {
        controller.pause().stop().destroy();
        backend.stop();
    }

    /** Runs the main looper, drawing the screen, until done or 20 s have passed. */
    void waitFor(Callable<Boolean> done) throws Exception {
        // 20000 ms is the 20 s limit.
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // idle runs the main thread's queued tasks; the sleep gives background threads, such
            // as network ones, time to deliver.
            idle();
            Thread.sleep(20);
        }
        // One more pass after the condition holds runs whatever its last step posted.
        idle();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        View root = act.getWindow().getDecorView();
        // Drawing makes views run onDraw, which the test runner does not do by itself. Before
        // layout the width is 0, and a bitmap of zero size cannot be created.
        if (root.getWidth() > 0)
            root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    void waitLoaded() throws Exception {
        // Loaded means both the flag is set and the paint bitmap exists.
        waitFor(() -> view().fg_loaded && image().mPaintBmp != null);
    }

    MainView view() {
        return act.paint_fragment.mainView;
    }

    ImageEntity image() {
        return view().mainImage;
    }

    /** The fragment of that class whose screen is shown, or null. */
    <T> T shown(Class<T> type) {
        for (Fragment f : act.getSupportFragmentManager().getFragments())
            if (type.isInstance(f) && f.getView() != null && f.getView().isAttachedToWindow()) return type.cast(f);
        return null;
    }

    /** View id of the shown fragment of that class, or null. */
    View find(Class<? extends Fragment> type, int id) {
        Fragment f = shown(type);
        return f == null ? null : f.getView().findViewById(id);
    }

    /** The grid of the shown fragment of that class, once it shows that many cells. */
    GridView grid(Class<? extends Fragment> screen, int cells) throws Exception {
        // Waits for exactly that many cells, so a grid still filling in is not returned.
        waitFor(() -> find(screen, R.id.pictView) != null && ((GridView) find(screen, R.id.pictView)).getChildCount() == cells);
        return (GridView) find(screen, R.id.pictView);
    }

    void menu(int id) throws Exception {
        shadowOf(act).clickMenuItem(id);
        // An always-true condition runs the looper once and draws the screen.
        waitFor(() -> true);
    }

    void click(int id) throws Exception {
        act.findViewById(id).performClick();
        waitFor(() -> true);
    }

    /** Puts the test picture into the svg folder as name.svg and name.png. */
    String copyTestPicture(String name) throws Exception {
        String svg = util.getSvgFolder() + "/" + name + ".svg";
        try (InputStream in = getClass().getResourceAsStream("/nested.svg")) {
            Files.copy(in, new File(svg).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        Files.copy(new File("stubs/backend/data/svg/house.png").toPath(), new File(svg.replace(".svg", ".png")).toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        return svg;
    }

    /** Opens the test picture: an outer region, an inner region and the inner one's outline. */
    void openTestPicture(String name) throws Exception {
        act.openPaintFragment(copyTestPicture(name), false);
        waitLoaded();
    }

    /** The bitmap bounds of shape i of the open picture. */
    RectF bounds(int i) {
        RectF rc = new RectF();
        image().shape.get(i).path.computeBounds(rc, true);
        return rc;
    }

    /** One finger through the given bitmap points. */
    void stroke(float... pts) throws Exception {
        long t = SystemClock.uptimeMillis();
        touch(t, MotionEvent.ACTION_DOWN, pts[0], pts[1]);
        // The loop starts at the first point, so that point gets a move as well as the down.
        for (int i = 0; i < pts.length; i += 2) touch(t, MotionEvent.ACTION_MOVE, pts[i], pts[i + 1]);
        touch(t, MotionEvent.ACTION_UP, pts[pts.length - 2], pts[pts.length - 1]);
        waitFor(() -> true);
    }

    void touch(long downTime, int action, float bx, float by) {
        ImageEntity img = image();
        // Maps bitmap to view coordinates, ignoring the angle: centre 300, width 200 and scale 2
        // map bx 50 to 300 + (50 − 100) × 2 = 200.
        float x = img.mCenterX + (bx - img.mWidth / 2f) * img.mScaleX;
        float y = img.mCenterY + (by - img.mHeight / 2f) * img.mScaleY;
        // All events share one down time, so they form one gesture.
        MotionEvent ev = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view().dispatchTouchEvent(ev);
        ev.recycle();
    }

    /** Writes the bitmap to path as PNG. */
    static void writePng(Bitmap bmp, String path) throws Exception {
        try (FileOutputStream out = new FileOutputStream(path)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    int pixel(float bx, float by) {
        // Coordinates are truncated to whole pixels.
        return image().mPaintBmp.getPixel((int) bx, (int) by);
    }
}
