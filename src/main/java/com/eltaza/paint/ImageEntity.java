/*
 * Loads a colouring picture, which is an SVG outline plus a paint bitmap, and keeps the layers
 * that drawing and undo work on. load runs loadImage on a one-thread executor. loadImage resolves
 * the name to a cached file, a download, a saved PNG or the bundled empty template, then calls
 * OpenPicture, which parses the shapes, and PreparePicture, which sizes them and creates mPaintBmp
 * and the transparent mHotBmp. setPictureCenter re-posts itself on the UI thread until the sizes
 * are known, because a download finishes later. getNewBuffer flattens mHotBmp into a new paint
 * bitmap and pushes the old one onto buffers, and cancel pops it back; fragment must be set before
 * load.
 */
package com.eltaza.paint;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.util.Log;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageEntity extends MultiTouchEntity {
    /**
     * Fraction of the display's longer side that the picture's longer side fills after setCenter.
     */
    private static final double INITIAL_SCALE_FACTOR = 0.6f;

    MainActivity act;
    MainView mainView;

    // Bitmap for painting
    Bitmap mPaintBmp;
    /**
     * Transparent overlay the same size as mPaintBmp; getNewBuffer merges it into the paint bitmap
     * and then clears it.
     */
    Bitmap mHotBmp;

    int viewWidth;
    int viewHeight;
    float max_zoom;
    float min_zoom;
    /**
     * Target pixel area of the picture: the display area, but never below 500000.
     */
    float max_size;

    String fname;
    String image_name;

    // Buffers for "Undo"
    ArrayList<Bitmap> buffers;

    PaintFragment fragment;
    SVGParser svgp;

    ArrayList<DrawElement> shape;
    String bmp_name;
    Path line_path;
    boolean fg_allow_rotate; //empty.svg - allow rotate

    /**
     * One thread, so loads run one at a time off the UI thread; release shuts it down.
     */
    ExecutorService executorService;

    public ImageEntity(MainActivity act, MainView v, String fname) {
        super(act.getResources());
        svgp = null;
        shape = new ArrayList<DrawElement>();
        line_path = new Path();
        buffers = new ArrayList<Bitmap>();
        bmp_name = "";
        fg_allow_rotate = false;


        this.act = act;
        this.mainView = v;
        this.fname = fname;

        executorService = Executors.newFixedThreadPool(1);
    }

    @Override
    public void unload() {

    }

    @Override
    public void load() {
        executorService.submit(new Runnable() {
                @Override
                public void run() {
                    // Reset so that a plain load gets a blank white bitmap unless loadImage sets a
                    // saved PNG name again.
                    bmp_name = "";
                    try {
                        loadImage();
                        // loadImage can return before an Ion download has opened the picture, so
                        // centering cannot rely on this wait alone.
                        Thread.sleep(500);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    setPictureCenter();
                }
        });
    }

    /**
     * Let the picture be center
     */
    void setPictureCenter() {
        mainView.post(new Runnable() {
            @Override
            public void run() {
                // Re-posts every 500 ms while the view width or picture width is still zero, since
                // setCenter divides by the picture size.
                if (viewWidth == 0 || mWidth == 0) {
                    // Run once again after 500msec.
                    mainView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setPictureCenter();
                        }
                    }, 500);
                } else {
                    setCenter(viewWidth, viewHeight);

                    mainView.stopLoading();
                }
            }
        });
    }

    /**
     * Open image
     */
    void loadImage() {
        Resources res = act.getResources();

        getMetrics(res);
        // Example: a 720x1280 display gives 921600; 480x800 gives 384000, which is raised to
        // 500000.
        max_size = mDisplayWidth * mDisplayHeight;
        if (max_size < 500000) max_size = 500000;

        // An https name is cached in the SVG folder under its last path segment: a cached copy
        // opens at once, otherwise Ion downloads it and opens it in the callback.
        if (fname.startsWith("https://")) {

            // Get the file path of saved ".svg" file
            String file_save = util.getSvgFolder() + "/" + Uri.parse(fname).getLastPathSegment();

            Log.i("FOLDER", "FOLDER:" + file_save);

            final File file = new File(file_save);
            if (file.exists()) {
                Log.i("OPEN", "SAVED SVG:" + file_save);
                fname = file_save;
                OpenPicture(file_save);
            } else {
                Ion.with(act)
                        .load(fname)
                        .write(new File(file_save))
                        .withResponse()
                        .setCallback(new FutureCallback<Response<File>>() {
                            @Override
                            public void onCompleted(Exception e, Response<File> result) {
                                // Success needs no exception and an HTTP 200 reply; only then is a
                                // PNG of the same name fetched next to the saved SVG.
                                if (e == null && result != null && result.getHeaders().code() == 200) {
                                    OpenPicture(file_save);

                                    //SVG saved successfully
                                    String png_file = fname.replace(".svg", ".png");
                                    String png_file_save = file_save.replace(".svg", ".png");

                                    Ion.with(act)
                                            .load(png_file)
                                            .write(new File(png_file_save))
                                            .withResponse()
                                            .setCallback(new FutureCallback<Response<File>>() {
                                                @Override
                                                public void onCompleted(Exception e, Response<File> result) {
                                                    if (e != null) {
                                                        e.printStackTrace();
                                                    } else {
                                                        // A non-200 reply for the PNG deletes the file that
                                                        // was written, so no bad bitmap is left in the
                                                        // folder.
                                                        if (result != null && result.getHeaders().code() != 200) {
                                                            result.getResult().delete();
                                                        }
                                                    }
                                                }
                                            });

                                } else {
                                    if (e != null) e.printStackTrace();
                                    fragment.showError(R.string.str_error_load_pic);
                                    // A failed download or HTTP reply can leave a partial file,
                                    // which is deleted before the blank template is opened.
                                    new File(file_save).delete();

                                    // Falls back to the bundled blank template.
                                    fname = "empty";
                                    OpenPicture(fname);
                                }
                            }
                        });
            }
        } else {
            // A "####" name points at a saved PNG; the SVG name is the last segment up to its last
            // underscore, e.g. "cat_12.svg" gives "cat".
            if (fname.startsWith("####")) {
                bmp_name = fname.replace("####", "").replace(".svg", ".png");
                String img_name = Uri.parse(fname.replace("####", "")).getLastPathSegment();
                int last = img_name.lastIndexOf("_");
                // Without an underscore the whole segment is kept, so "empty.svg" still matches
                // the empty check.
                if (last == -1) last = img_name.length();
                String svg_name = img_name.substring(0, last);
                Log.i("***FIND", "NAME:" + svg_name);
                if (svg_name.contains("empty")) {
                    fname = "empty";
                    Log.i("EDIT", "OPEN EDIT EMPTY - BMP:" + bmp_name);
                    OpenPicture(fname);
                } else {
                    fname = "https://svgstore.example/cb/svg/" + svg_name + ".svg";
                    Log.i("EDIT", "OPEN EDIT:" + fname + " BMP:" + bmp_name);
                    // Recursion with a rewritten https name, which the first branch then handles.
                    loadImage();
                }
            } else {
                OpenPicture(fname);
            }
        }
    }

    /**
     * Make the picture center.
     * @param width
     * @param height
     */
    void setCenter(int width, int height) {
        viewWidth = width;
        viewHeight = height;

        // Example: display 1080x1920 and picture 1000x1400 give 1920/1400*0.6, about 0.823, so the
        // longer side fills 60% of the longer display side.
        float scaleFactor = (float) ((float) Math.max(mDisplayWidth, mDisplayHeight) / Math.max(mWidth, mHeight)  * INITIAL_SCALE_FACTOR);
        // Centres horizontally and puts the centre at height/2.25, about 44% down the view.
        setPos(width / 2, height / 2.25f, scaleFactor, scaleFactor, 0);

        Log.i("SET CENTER", "CENTER   W:"+width + "  h:" + height + " imgW:" +mWidth + "  imgH:" + mHeight + " sc:"+scaleFactor);
    }

    public void OpenPicture(String open_name) {
        // Rotation is allowed whenever fname names the empty template, whatever open_name is.
        if (fname.contains("empty")) {
            fg_allow_rotate = true;
        }

        Log.i("OPEN PIC", "NAME:" + open_name + "  FG:" + fragment.fg_photo + "   EXT:" + Uri.parse(open_name).getLastPathSegment());
        // Get SVG data
        shape.clear();
        try {
            InputStream is;
            // In photo mode the empty template is parsed whatever the name, and the photo becomes
            // the paint bitmap in PreparePicture.
            if (open_name == "empty" || fragment.fg_photo) {
                is = act.getAssets().open("empty.svg");
                fg_allow_rotate = true;
            } else {
                is = new FileInputStream(open_name);
            }
            // The parser is handed the cleared shape list, which getBounds and SetPicture then
            // read.
            svgp = new SVGParser(is, shape);
        } catch (Exception e) {
            // An unreadable file is deleted so it is not reused from the cache next time, and the
            // blank template opens in its place.
            new File(open_name).delete();
            e.printStackTrace();
            act.showError(R.string.str_error_load_pic);
            fname = "empty";
            // The guard stops a failing template from reopening itself.
            if (open_name != "empty") OpenPicture(fname);
            return;
        }

        PreparePicture();
    }

    public void PreparePicture() {
        // Compute the picture size from the SVG bounds
        Rect rc = getBounds();
        float svgW = Math.abs(rc.right - rc.left);
        float svgH = Math.abs(rc.bottom - rc.top);
        // Scales the SVG to about max_size pixels at the same aspect ratio; e.g. 500x400 bounds
        // and max_size 921600 give sc = sqrt(4.608), about 2.147, so 1073x858.
        float sc = max_size / (svgW*svgH);
        sc = (float)Math.sqrt(sc);
        mWidth = (int)(svgW * sc);
        mHeight = (int)(svgH * sc);

        Log.i("IMAGE LOAD", "SZ: " + mWidth + " - " + mHeight);

        // Scaling for fit to screen
        SetPicture(sc, sc);

        // Create bitmap canvas
        try {
            // Three cases: a white blank bitmap when there is no saved PNG and no photo, a
            // greyscale photo, or the saved PNG.
            if (bmp_name.length() <= 0 && fragment.fg_photo == false) {
                mPaintBmp = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
                // Initialize(Fill white) bitmap
                mPaintBmp.eraseColor(Color.WHITE);
            } else {
                BitmapFactory.Options options = new BitmapFactory.Options();
                if (fragment.fg_photo) {
                    // Open photo here
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(fname, options);
                    options.inJustDecodeBounds = false;

                    Log.i("PHOTO", "DISP WIDTH:" + mDisplayWidth + " DISP HEIGHT:" + mDisplayHeight);
                    Log.i("PHOTO", "WIDTH:" + options.outWidth + " HEIGHT:" + options.outHeight);

                    //REFORMAT PICTURE
                    if (options.outWidth > options.outHeight) {
                        if (mDisplayWidth > mDisplayHeight)
                            sc = (float) mDisplayWidth / options.outWidth;
                        else
                            sc = (float) mDisplayHeight / options.outWidth;
                    } else {
                        if (mDisplayWidth > mDisplayHeight)
                            sc = (float) mDisplayWidth / options.outHeight;
                        else
                            sc = (float) mDisplayHeight / options.outHeight;
                    }


                    mWidth = (int) (options.outWidth * sc);
                    mHeight = (int) (options.outHeight * sc);

                    Log.i("PHOTO", "NEW WIDTH:" + mWidth + " HEIGHT:" + mHeight + "  sc:" + sc);
                    Bitmap bmp_out = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bmp_out);
                    Bitmap bmp = util.getResizedBitmap(mWidth, mHeight, fname);

                    Paint paint = new Paint();
                    ColorMatrix colorMatrix = new ColorMatrix();
                    // Zero saturation draws the photo in greyscale.
                    colorMatrix.setSaturation(0);
                    ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorMatrix);
                    paint.setColorFilter(filter);


                    canvas.drawBitmap(bmp, null, new Rect(0,0,mWidth,mHeight), paint);
                    bmp.recycle();
                    mPaintBmp = bmp_out;
                    // The photo now lives in mPaintBmp, so the names are reset and later steps
                    // treat the picture as the empty template.
                    fname = "empty";
                    bmp_name = "";
                } else {
                    // Open image here
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(bmp_name, options);
                    options.inJustDecodeBounds = false;
                    options.inMutable = true;

                    // The saved PNG is decoded mutable at its own size, and the picture size
                    // follows the bitmap.
                    mPaintBmp = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(bmp_name, options), options.outWidth, options.outHeight, true);
                    mWidth = mPaintBmp.getWidth();
                    mHeight = mPaintBmp.getHeight();
                }

                Log.i("***PICTURE", "WIDTH:" + mWidth + " HEIGHT:" + mHeight);

                // Fit the shapes to the bitmap size
                rc = getBounds();
                // SetPicture has already moved the shapes to the origin, so right and bottom are
                // the extents; stretching to the bitmap lines the outlines up with the pixels.
                float scX = (float)mWidth / rc.right;
                float scY = (float)mHeight / rc.bottom;

                SetPicture(scX, scY);
            }

            // Same size as mPaintBmp, because getNewBuffer draws both at 0,0 on one bitmap.
            mHotBmp = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
            mHotBmp.eraseColor(Color.TRANSPARENT);
            // Collects only the unfilled (colour 0) shapes into line_path.
            addLinesToPath(line_path);
        } catch (Exception e) {
            e.printStackTrace();

            act.showError(R.string.str_error_load_pic);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();

            act.showError(R.string.str_error_memory);
        }
    }

    /**
     * Get SVG bounds
     * @return
     */
    public Rect getBounds() {
        RectF rcf = new RectF();
        // Starts inverted so that the first shape sets every side; each shape's bounds are cut to
        // ints.
        Rect rc = new Rect(10000, 10000, -10000, -10000);
        for (int i = 0; i < shape.size(); i++) {
            DrawElement el = shape.get(i);
            el.path.computeBounds(rcf, true);
            int s = (int) rcf.left;
            if (s < rc.left) rc.left = s;
            if (s > rc.right) rc.right = s;
            s = (int) rcf.right;
            if (s < rc.left) rc.left = s;
            if (s > rc.right) rc.right = s;
            s = (int) rcf.top;
            if (s < rc.top) rc.top = s;
            if (s > rc.bottom) rc.bottom = s;
            s = (int) rcf.bottom;
            if (s < rc.top) rc.top = s;
            if (s > rc.bottom) rc.bottom = s;
        }
        return rc;
    }

    /**
     * Scales every path, then translates them so the new bounds start at 0,0; the second getBounds
     * must come after the scaling.
     */
    private void SetPicture(float scX, float scY) {
        // Scaling
        Matrix mx = new Matrix();
        mx.setScale(scX, scY);
        for (int i = 0; i < shape.size(); i++) {
            DrawElement el = shape.get(i);
            el.path.transform(mx);
        }

        // Moving to the origin
        Rect rc = getBounds();
        mx.reset();
        mx.setTranslate(-rc.left, -rc.top);
        for (int i = 0; i < shape.size(); i++) {
            DrawElement el = shape.get(i);
            el.path.transform(mx);
        }

    }

    /**
     * Add the non-filling line path
     * @param path - result
     */
    void addLinesToPath(Path path) {
        for (int i = 0; i < shape.size(); i++) {
            DrawElement el = shape.get(i);
            if (el.color == 0) path.addPath(el.path);
        }
    }

    /**
     * Draw to canvas
     * @param canvas - target canvas
     */
    @Override
    public void draw(Canvas canvas) {
        canvas.save();
        // Rotates about the centre of the entity's bounds, then draws both layers into that same
        // rectangle so that the overlay lines up.
        float dx = (mMaxX + mMinX) / 2;
        float dy = (mMaxY + mMinY) / 2;
        canvas.translate(dx, dy);
        canvas.rotate(mAngleDegree);
        canvas.translate(-dx, -dy);


        if (mPaintBmp != null) canvas.drawBitmap(mPaintBmp, null, new RectF(mMinX, mMinY, mMaxX, mMaxY), null);
        if (mHotBmp != null) canvas.drawBitmap(mHotBmp, null, new RectF(mMinX, mMinY, mMaxX, mMaxY), null);
        canvas.restore();
    }

    void setDrawCanvas(Canvas canvas) {
        // Maps picture pixel coordinates to screen coordinates: rotate about the centre, move the
        // top-left corner into place, then scale.
        canvas.rotate(mAngleDegree, mCenterX, mCenterY);
        canvas.translate(mCenterX - (mWidth / 2) * mScaleX, mCenterY - (mHeight / 2) * mScaleY);
        canvas.scale(mScaleX, mScaleY);
    }

    /**
     * Inverse of setDrawCanvas; e.g. centre (500,800), scale 2, angle 0, picture 1000x800: touch
     * (600,800) gives length 50, angle 0, point (550,400). Only mScaleX is used.
     */
    PointF getTransformedPoint(float x, float y) {
        double dx = x - mCenterX;
        double dy = y - mCenterY;

        double len = Math.sqrt(dx*dx + dy*dy) / mScaleX;
        double ang = Math.atan2(dy, dx) - mAngle;

        PointF pt = new PointF();
        pt.x = (float)(Math.cos(ang) * len) + mWidth / 2;
        pt.y = (float)(Math.sin(ang) * len) + mHeight / 2;

        return pt;
    }

    /**
     * Release all objects
     */
    void release() {
        // Frees every bitmap and path and stops the executor; the entity cannot load again
        // afterwards.
        if (mPaintBmp != null) mPaintBmp.recycle();
        if (mHotBmp != null) mHotBmp.recycle();
        for (int i = 0; i < buffers.size(); i++) {
            buffers.get(i).recycle();
        }
        buffers.clear();

        for (int i = 0; i < shape.size(); i++) {
            DrawElement el = shape.get(i);
            el.release();
        }
        shape.clear();
        executorService.shutdown();

        System.gc();
    }

    /**
     * Cancel operation
     * @return
     */
    boolean cancel() {
        // Undo: the last buffered bitmap becomes the paint bitmap and the current one is recycled;
        // e.g. 3 buffers leave 2 and return true, so the result says whether more undo steps
        // remain.
        int sz = buffers.size();
        if (sz > 0) {
            Bitmap bmp = mPaintBmp;
            mPaintBmp = buffers.get(sz - 1);
            buffers.remove(sz - 1);
            bmp.recycle();
        }
        return buffers.size() > 0;
    }


    /**
     * Push current bitmap to vector
     * To do this, get a new bitmap
     */
    void getNewBuffer(boolean fg_error) {
        // Begins a stroke step: the current paint bitmap goes onto buffers, and a copy with the
        // hot layer merged becomes mPaintBmp.
        Bitmap bmp = null;
        Log.i("NEW BUFFER", "ERROR:"+fg_error+"  SIZE:" + buffers.size() + "  W:"+mWidth+"  H:" + mHeight);
        // After an allocation failure the limit drops to the current count, so later calls reuse
        // buffers instead of allocating.
        if (fg_error) util.MAX_BUFFERS = buffers.size();

        // At the limit the oldest buffer is reused as the new target; e.g. with limit 5 and 5
        // buffers, the count stays at 5.
        if (buffers.size() >= util.MAX_BUFFERS) {
            if (buffers.size() > 0) {
                bmp = buffers.get(0);
                buffers.remove(0);
                buffers.add(mPaintBmp);
            }
        } else {
            try {
                bmp = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
                buffers.add(mPaintBmp);
            } catch (OutOfMemoryError e) {
                // could not allocate memory
                e.printStackTrace();
                // The retry runs with the lowered limit, so it takes the reuse path.
                getNewBuffer(true);
                fragment.showError(R.string.str_error_memory);
                return;
            } catch (Exception e) {
                getNewBuffer(true);
                fragment.showError(R.string.str_error_unknown);
                return;
            }
        }

        if (bmp != null) {
            Canvas canvas = new Canvas(bmp);
            canvas.drawBitmap(mPaintBmp, 0, 0, null);
            canvas.drawBitmap(mHotBmp, 0, 0, null);
            mPaintBmp = bmp;
        } else {
            // With no target bitmap the hot layer is merged in place, and no undo step is kept.
            Canvas canvas = new Canvas(mPaintBmp);
            canvas.drawBitmap(mHotBmp, 0, 0, null);
            fragment.showError(R.string.str_error_unknown);
            Log.i("**ERROR", "NULL BITMAP");
        }
        // Cleared so that the next stroke starts on an empty overlay.
        mHotBmp.eraseColor(Color.TRANSPARENT);
    }
}
