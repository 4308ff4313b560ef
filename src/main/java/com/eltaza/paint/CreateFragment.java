/*
 * Lets the user crop the picture in act.bmpGet, then traces the crop into an SVG of outlines on a
 * worker thread. The done menu item runs cropImage, which pads the crop with white and passes it
 * to makeImage; that shows a cancellable progress dialog and submits make to the thread pool. make
 * thresholds the image with OpenCV, turns each contour into a CustomPath, folds children into
 * their parents, and lets setColors mark each path dark or light. Unless cancelled, it writes an
 * SVG and a PNG and posts back to the main thread to pop the back stack and open the new drawing.
 * fg_cancel is set by the dialog on the main thread and read by the worker.
 */
package com.eltaza.paint;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class CreateFragment extends Fragment {

    MainActivity    act;
    ProgressDialog  pd;
    Handler         mHandler;
    Context         mContext;


    boolean     fg_making;
    /**
     * Set true by either dialog cancel route; make and setColors check it to stop early and skip
     * saving.
     */
    boolean     fg_cancel;

    SharedPreferences   mPreferences;
    ExecutorService     executorService;
    CropImageView imgV;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        mHandler = new Handler();
        // Five threads, and each done tap submits one job, so more than one trace can run at once.
        executorService = Executors.newFixedThreadPool(5);
        mPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
    }

    @Override
    public void onDestroy() {
        // A trace under way still finishes; the pool's threads end with it.
        executorService.shutdown();
        super.onDestroy();
    }


    //menu
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.create_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.mn_done:
                cropImage();
                result = true;
                break;
        }
        return result;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.create_fragment, null);
        mContext = rootView.getContext();

        fg_making = false;
        fg_cancel = false;


        imgV = rootView.findViewById(R.id.imgView);
        // act is not assigned anywhere in this class, so the host must set it before the view is
        // created.
        imgV.setImageBitmap(act.bmpGet);

        return rootView;
    }


    void cropImage() {
        Bitmap bmp = imgV.getCroppedImage();

        int w = bmp.getWidth();
        int h = bmp.getHeight();

        // Adds a 10-pixel white frame on every side; for example a 300x200 crop becomes a 320x220
        // bitmap with the crop drawn at (10,10).
        Bitmap mainBMP = Bitmap.createBitmap(w+20, h+20, Bitmap.Config.ARGB_8888);
        mainBMP.eraseColor(Color.WHITE);

        Canvas canvas = new Canvas(mainBMP);
        canvas.drawBitmap(bmp, 10, 10, new Paint());

        // The crop's pixels now live in mainBMP, which the worker owns from here on.
        bmp.recycle();

        makeImage(mainBMP);
    }

    //make image
    void makeImage(Bitmap mainBMP) {
        fg_cancel = false;

        pd = new ProgressDialog(getContext());
        pd.setMessage(getString(R.string.str_dlg_wait));
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setIndeterminate(false);
        pd.setCanceledOnTouchOutside(false);
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                fg_cancel = true;
            }
        });
        pd.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.str_btn_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                fg_cancel = true;
            }
        });

        // The job's progress updates go through mHandler, so they run on the main thread after
        // this method has shown the dialog.
        executorService.submit(cropImageRunnable(mainBMP));
        pd.show();
    }

    Runnable cropImageRunnable(final Bitmap mainBMP) {
        return new Runnable() {
            @Override
            public void run() {
                try {
                    Log.i("LOAD PAGES", "BOOK ID:");
                    make(mainBMP);
                } catch (Exception e) { e.printStackTrace(); }
            }
        };
    }

    void make(Bitmap mainBMP) {
        ArrayList<CustomPath> shape = new ArrayList<CustomPath>();
        ArrayList<CustomPath> shape_out = new ArrayList<CustomPath>();

        Mat img0 = new Mat();
        Utils.bitmapToMat(mainBMP, img0);

        Mat img1 = new Mat(img0.size(), CvType.CV_8UC1);
        Imgproc.cvtColor(img0, img1, Imgproc.COLOR_BGR2GRAY);

        Mat binaryMat = new Mat(img1.size(), img1.type());

        // A 2x2 ellipse erode then dilate on the gray image removes bright specks smaller than the
        // element before thresholding.
        Mat erode_element = Imgproc.getStructuringElement(Imgproc.MORPH_ELLIPSE, new Size(2, 2));
        Imgproc.erode(img1, img1, erode_element);
        Imgproc.dilate(img1, img1, erode_element);

        // Pixels above 220 become 255 and the rest 0, so only near-white areas are foreground and
        // the contours trace the edges of white regions and of the darker shapes inside them.
        Imgproc.threshold(img1, binaryMat, 220, 255, Imgproc.THRESH_BINARY);

        List<MatOfPoint> contours= new ArrayList<MatOfPoint>();
        Mat hierarchy= new Mat();

        // RETR_TREE keeps the full nesting in hierarchy, and contour i becomes shape i, which the
        // merge loop relies on.
        Imgproc.findContours(binaryMat, contours, hierarchy, Imgproc.RETR_TREE, Imgproc.CHAIN_APPROX_TC89_KCOS, new Point(0, 0));

        for (int i=0; i<contours.size(); i++) {
            List<Point> contour = contours.get(i).toList();

            CustomPath path = new CustomPath();

            for (int j=0; j<contour.size(); j++) {
                Point pt = contour.get(j);
                // Each path gets matching SVG text, with the first point as M and the rest as L
                // and coordinates cut to ints, e.g. M10,10 L40,10 L40,30z.
                if (j == 0) {
                    path.moveTo((float)pt.x, (float)pt.y);
                    path.content = String.format("M%d,%d", (int)pt.x, (int)pt.y);
                } else {
                    path.lineTo((float)pt.x, (float)pt.y);
                    path.content += String.format(" L%d,%d", (int)pt.x, (int)pt.y);
                }
            }
            path.close();
            path.content += "z";

            shape.add(path);
        }

        //merge each contour's children (holes) into the parent path
        // Hierarchy holds four ints per contour: next, previous, first child, parent; -1 means
        // none.
        int[] iBuff = new int[(int) (hierarchy.total() * hierarchy.channels())];

        // Reads all four ints per contour in one call, so sz below equals the contour count.
        hierarchy.get(0, 0, iBuff);

        int sz = iBuff.length/4;
        for (int i=0; i<sz; i++) {
            CustomPath path = shape.get(i);

            // Walks the direct children: start at the first child, then follow each child's next
            // link until -1. Example: if contour 0 has children 3 and 5, its path and text gain
            // both as subpaths joined by spaces. Contours 3 and 5 still get their own entries in
            // shape_out, since every index is added.
            int child_pos = iBuff[i*4+2];
            while (child_pos != -1) {
                CustomPath path2 = shape.get(child_pos);
                path.addPath(path2);
                path.content += " " + path2.content;
                child_pos = iBuff[child_pos*4];
            }
            shape_out.add(path);
        }

        setColors(mainBMP, shape_out);

        // When cancelled, nothing is saved, the index is not advanced and no main-thread work is
        // posted.
        if (fg_cancel == false) {
            // The counter is committed before writing, so each attempt uses a new number even if
            // the write fails.
            int index = mPreferences.getInt("KEY_SAVED_INDEX", 0);
            index++;

            SharedPreferences.Editor edit = mPreferences.edit();
            edit.putInt("KEY_SAVED_INDEX", index);
            edit.commit();

            final String file_save = util.getSvgFolder() +  "/IMS_" + util.getID(mContext) + "_" + index + ".svg";
            Log.i("WRITE SVG", "fname:" + file_save);

            // written decides the main-thread outcome, while the PNG below is saved whatever the
            // SVG result, with its errors only printed.
            final boolean written = writeSVG(file_save, shape_out);

            try {
                // Same name with .png, holding the padded bitmap at full quality.
                String file_png = file_save.replace(".svg", ".png");
                File file = new File(file_png);
                try (FileOutputStream out = new FileOutputStream(file)) {
                    mainBMP.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
            } catch (Exception e) { e.printStackTrace(); }

            // All uses of mainBMP are done by now: sampling in setColors and both file writes.
            mainBMP.recycle();

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Pops every entry on the back stack, this fragment's included, before opening
                    // the result.
                    act.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                    pd.dismiss();
                    if (written) act.paint_fragment.mainView.createNewSVG(file_save);
                    else act.showError(R.string.str_error_unknown);
                }
            });
        }
    }


    /**
     * For each path, draws the source clipped to that path onto a scratch bitmap of the same size
     * and counts the opaque pixels whose lowest byte, blue in ARGB, is under 200 as dark and the
     * rest as light. Paths handled before a cancel keep their result, and the rest stay at 0.
     */
    void setColors(Bitmap img, ArrayList<CustomPath> shapes) {
        int w_mask = img.getWidth();
        int h_mask = img.getHeight();

        // One buffer reused for every path, holding all w*h pixels of the scratch bitmap.
        int[] mask = new int[w_mask*h_mask];

        Bitmap mBmp = Bitmap.createBitmap(w_mask, h_mask, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mBmp);
        Paint temp_paint = new Paint();

        final int sz = shapes.size();
        for (int i=0; i<shapes.size() && fg_cancel == false; i++) {
            // Posts one progress tick per path, so the bar reaches sz only when every path has
            // been sampled.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    pd.setMax(sz);
                    pd.incrementProgressBy(1);
                }
            });

            CustomPath path = shapes.get(i);
            int color;

            // Clearing to transparent gives pixels outside the clip alpha 0, so the count below
            // skips them.
            mBmp.eraseColor(Color.TRANSPARENT);

            // save and restore around the clip keep each path's clip from narrowing the next one.
            canvas.save();

            canvas.clipPath(path);
            canvas.drawBitmap(img, 0, 0, temp_paint);

            mBmp.getPixels(mask, 0, w_mask, 0, 0, w_mask, h_mask);

            int a, b;
            int cnt_b = 0;
            int cnt_w = 0;

            for (int c=0; c<mask.length; c++) {
                color = mask[c];
                a = color & 0xFF000000;
                if (a == 0)  continue;

                b = color & 0xFF;
                if (b < 200) cnt_b++;
                else cnt_w++;
            }

            Log.i("COLORS", "CNT_W:" + cnt_w + "   CNT_B:" + cnt_b);

            // Example: 120 dark against 80 light pixels gives state 0, and a tie or more light
            // pixels gives 1.
            if (cnt_b > cnt_w) {
                path.state = 0;
            } else {
                path.state = 1;
            }

            canvas.restore();
        }
    }

    /**
     * Takes width, height, then the path elements; writeSVG passes 1000 by 1000 whatever the
     * bitmap size.
     */
    String header_str = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
            "<svg version=\"1.1\"\n" +
            "xmlns=\"http://www.w3.org/2000/svg\"\n" +
            "xmlns:xlink=\"http://www.w3.org/1999/xlink\"\n" +
            "width=\"%dpx\" height=\"%dpx\">\n" +
            "%s</svg>";

    /**
     * State 0 has no fill attribute, so SVG's default black fill applies, and state 1 fills white.
     */
    String path_str0 = "<path d=\"%s\"/>\n";
    String path_str1 = "<path fill=\"#FFFFFF\" d=\"%s\"/>\n";

    /** Returns false when the file could not be written. */
    boolean writeSVG(String file_save, ArrayList<CustomPath> shape) {
        String content = "";

        String content_path = "";
        for (int i=0; i<shape.size(); i++) {
            CustomPath path = shape.get(i);
            // Paths are written in contour order, so later paths, children included, are drawn
            // over earlier ones.
            if (path.state == 0) {
                content_path += String.format(path_str0, path.content);
            } else {
                content_path += String.format(path_str1, path.content);
            }
        }

        content = String.format(header_str, 1000, 1000, content_path);
        Log.i("SVG", "CONTENT:" + content_path);

        File file = new File(file_save);

        // Any exception while opening or writing is printed, and the method then reports false.
        try (FileOutputStream stream = new FileOutputStream(file)) {
            stream.write(content.getBytes());
        } catch (Exception e) { e.printStackTrace(); return false; }
        return true;
    }
}
