package com.eltaza.paint;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): the backend stand-in, MainActivity under Robolectric, the first screen with
 * the catalog, written to target/screen.png.
 */
public class Start extends AppTestBase {

    @Test
    public void start() throws Exception {
        grid(WebCatalogFragment.class, 4);
        // Real sleep lets background loads finish; idling 200 ms runs what they posted.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            waitFor(() -> true);
        }
        // The decor view is drawn, so the PNG holds the whole window.
        View root = act.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        writePng(screen, "target/screen.png");
    }
}
