/*
 * Runs the painting screen: it builds the layout, links the drawing view (mainView) to the toolbar
 * controls, and writes each choice straight into mainView's fields (paint color, stroke width,
 * opacity, brush type, pattern) for that view to use. Three slide-out bars (color sets, line
 * settings, brush select) are shown and hidden by a scale-and-fade animation, and bars_state
 * records which menu-driven bar was last opened. The eraser is a toggle that saves brush_type and
 * later restores it, and nearly every other action first switches it off by calling
 * onClick(btnEraser). act is read throughout but never assigned here, so it must be set before the
 * view is created. Saving writes the composed picture as a PNG, and uploading reuses the save path
 * with a progress dialog.
 */
package com.eltaza.paint;

import android.animation.Animator;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import java.io.File;
import java.io.FileOutputStream;

public class PaintFragment extends Fragment implements View.OnClickListener {
    /**
     * Host activity, used for ads, toasts, sharing, uploads and as the Context for created views.
     */
    MainActivity act;
    MainView mainView;
    View rootView;
    SharedPreferences mPreferences;
    Context mContext;
    /**
     * When fg_open is true at view creation, the SVG named by fname is loaded once and the flag is
     * cleared.
     */
    boolean fg_open, fg_photo;
    ProgressBar pbLoading;
    SeekBar sbColor, sbOpacity, sbLineWidth;
    RelativeLayout selectBar, lineBar, colorSetBar;
    boolean fg_cancel;
    String fname;
    /**
     * Index passed to util.getColorSet; onCreateView overwrites it with 8, and a tap in the
     * color-set list sets it to the tapped position.
     */
    int currentColorSet = 0;
    ImageView btnCloseColorSet, btnColorPick, btnEraser, btnColorSet;
    /**
     * The nine swatch views; setColorSet stores each swatch's ARGB color in its tag, and the
     * swatch click handler reads it back from there.
     */
    ImageView[] color_set = new ImageView[9];
    /**
     * Stays null until the options menu is inflated; selectBrush checks it before changing the
     * menu icon.
     */
    MenuItem mn_fill_type;
    LinearLayout llPattern;
    ListView colorSetList;

    public PaintFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment never receives onCreateOptionsMenu or
        // onOptionsItemSelected.
        setHasOptionsMenu(true);
        mainView = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is built only on a fresh creation; when saved state is present, null is
        // returned and none of the fields below are initialised.
        if (savedInstanceState == null) {
            // Inflate the layout for this fragment
            rootView = inflater.inflate(R.layout.paint_fragment, null);

            pbLoading = rootView.findViewById(R.id.pbLoading);

            mainView = rootView.findViewById(R.id.mainView);
            // The back-references are set before any listener below can fire and reach into
            // mainView.
            mainView.act = act;
            mainView.fragment = this;

            mContext = rootView.getContext();
            mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

            // util's static context and scale are set here, before the swatch and pattern code
            // below calls util's dp helpers.
            util.c = mContext;
            util.scale = getResources().getDimension(R.dimen.scale);

            colorSetBar = rootView.findViewById(R.id.colorSetBar);
            colorSetList = rootView.findViewById(R.id.colorSetList);
            final ColorSetListAdapter adp = new ColorSetListAdapter(act);
            adp.selectedSet = currentColorSet;
            colorSetList.setAdapter(adp);
            colorSetList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Picking set i highlights row i, redraws the swatches with no swatch marked
                    // (selected -1) and closes the bar; mPaintColor is left unchanged until a
                    // swatch is tapped.
                    adp.selectedSet = i;
                    adp.notifyDataSetChanged();

                    currentColorSet = i;
                    setColorSet(-1);
                    setBars(colorSetBar, true, false);
                    act.showAD();
                }
            });

            btnCloseColorSet = rootView.findViewById(R.id.btnCloseColorSet);
            btnCloseColorSet.setOnClickListener(this);

            btnColorPick = rootView.findViewById(R.id.btnColorPick);
            btnColorPick.setOnClickListener(this);

            sbColor = rootView.findViewById(R.id.sbColor);
            // The gradient starts from mainView's current color; setSelectedColor below rebuilds
            // it once a default color is chosen.
            setGradientColorBar(mainView.mPaintColor);
            sbColor.setMax(100);
            sbColor.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    // Brightness is always derived from mPaintColor_sample and not from
                    // mPaintColor, so dragging back and forth never compounds; at 50 the sample
                    // color is used with alpha forced to 255.
                    mainView.mPaintColor = getColorBright(mainView.mPaintColor_sample, i);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            // initColorSet must run first, because setSelectedColor goes through setColorSet,
            // which reads every entry of color_set.
            initColorSet();
            // The defaults are set 8 with swatch 3 selected; the adapter's highlight is then
            // synced, since it was given the old value 0 above.
            currentColorSet = 8;
            int use_set[] = util.getColorSet(currentColorSet);
            setSelectedColor(3, use_set[3]);

            adp.selectedSet = currentColorSet;
            adp.notifyDataSetChanged();

            btnColorSet = rootView.findViewById(R.id.btnColorSet);
            btnColorSet.setOnClickListener(this);

            btnEraser = rootView.findViewById(R.id.btnEraser);
            btnEraser.setOnClickListener(this);

            selectBar = rootView.findViewById(R.id.selectBar);
            // Buttons are tagged before selectBrush(2) marks the second button (pencil); if the
            // menu isn't inflated yet, the icon update is skipped.
            setSelectBar(rootView);
            selectBrush(2);

            llPattern = rootView.findViewById(R.id.llPatterns);
            setPatterns();

            lineBar = rootView.findViewById(R.id.lineBar);
            // Width equals min_w + progress, so it runs from 4dp to 50dp; at density 2, min_w is
            // 8px, max is 92, and the width spans 8 to 100px.
            final int min_w = (int) util.convertDpToPixel(act, 4f);
            sbLineWidth = rootView.findViewById(R.id.sbLineWidth);
            sbLineWidth.setProgressDrawable(new TriangleDrawable(getContext()));
            sbLineWidth.setMax((int) util.convertDpToPixel(act, 46f));
            sbLineWidth.setProgress((int) mainView.stroke_width - min_w);
            sbLineWidth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    mainView.stroke_width = min_w + i;
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            sbOpacity = rootView.findViewById(R.id.sbOpacity);
            // Opacity equals progress + 50, so it spans 50 to 255 and never reaches fully
            // transparent; progress 0 gives 50, and 205 gives 255.
            sbOpacity.setMax(205);
            sbOpacity.setProgress(mainView.stroke_opacity - 50);
            sbOpacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    mainView.stroke_opacity = i + 50;
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            if(fg_open) {
                fg_open = false;
                mainView.fragment = this;
                loadPic();
                mainView.invalidate();
            }
            return rootView;
        }
        else
            return null;
    }

    /**
     * Builds the picture from the SVG path kept in fname.
     */
    void loadPic() {
        mainView.createNewSVG(fname);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is cleared first so that items from an earlier inflation are not repeated.
        menu.clear();
        inflater.inflate(R.menu.paint_main, menu);
        mn_fill_type = menu.findItem(R.id.mn_filltype);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();

        // Any menu action first leaves eraser mode, restoring the brush that was active before it.
        if (btnEraser.isSelected()) {
            onClick(btnEraser);
        }

        switch(id) {
            case R.id.mn_save:
                saveImage(null);
                handled = true;
                break;
            case R.id.mn_upload:
                askUpload();
                handled = true;
                break;
            case R.id.mn_share:
                try {
                    // After sharing, the bitmap is recycled and mHotCanvas is wiped to
                    // transparent; any exception is only printed, and the item still counts as
                    // handled.
                    Bitmap bmp = mainView.makeFullPicture(true);
                    if (bmp != null) {
                        act.sharePicture(bmp);
                        bmp.recycle();
                        mainView.mHotCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                        mainView.invalidate();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                handled = true;
                break;
            case R.id.mn_filltype:
                setBarsState(3, selectBar);
                handled = true;
                break;
            case R.id.mn_linebar:
                setBarsState(2, lineBar);
                handled = true;
                break;
            case R.id.mn_cancel:
                // handled stays false for this item, so the superclass also receives it.
                mainView.mainImage.cancel();
                mainView.invalidate();
                break;
        }

        return  handled || super.onOptionsItemSelected(item);
    }

    /**
     * px = dp × densityDpi / 160; at 480 dpi, 4dp gives 12px. mContext must already be set by
     * onCreateView.
     */
    public float convertDpToPixel(float dp){
        Resources resources = mContext.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * ((float)metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
        return px;
    }

    /**
     * Showing makes the view visible at once, then shrinks it from 1.3× to 1× while fading it in;
     * hiding fades it out while it grows to 1.3× and sets the visibility only at end or cancel.
     * The listener is replaced on every call.
     */
    void viewAnimate(final View v, final int vis, boolean vertical, int delta) {

        v.animate().setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                if (vis == View.VISIBLE)
                    v.setVisibility(vis);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                v.setVisibility(vis);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                v.setVisibility(vis);
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        if (vis == View.VISIBLE) {
            v.setScaleX(1.3f);
            v.setScaleY(1.3f);
            v.setAlpha(0f);
            v.animate().alpha(1f).scaleX(1f).scaleY(1f);
        } else {
            v.setScaleX(1f);
            v.setScaleY(1f);
            v.setAlpha(1f);
            v.animate().alpha(0f).scaleX(1.3f).scaleY(1.3f);
        }
    }

    /**
     * vis true shows the bar and false hides it; the vertical flag has no effect on the animation.
     */
    void setBars(View bar, boolean vertical, boolean vis) {
        if (vis) {
            viewAnimate(bar, View.VISIBLE, vertical, 0);
        } else {
            viewAnimate(bar, View.INVISIBLE, vertical, -1);
        }
    }

    @Override
    public void onClick(View view) {
        // Tapping any control except the eraser itself leaves eraser mode first.
        if (view != btnEraser && btnEraser.isSelected()) {
            onClick(btnEraser);
        }
        if (view == btnColorPick) {
            act.showText(getString(R.string.str_pick_color));
            // mainView reads fg_color_pick, which asks it to take a color from the picture instead
            // of painting.
            mainView.fg_color_pick = true;
            setBars(colorSetBar, true, false);
        } else if (view == btnCloseColorSet) {
            setBars(colorSetBar, true, false);
        } else if (view == btnColorSet) {
            // Brought to front so the bar draws over the other bars that share its parent.
            colorSetBar.bringToFront();
            setBars(colorSetBar, true, true);
        } else if (view == btnEraser) {
            // Open select and color bars close first; brush_type 0 means eraser, and
            // brush_type_last holds the brush to return to.
            checkBars();
            if (btnEraser.isSelected()) {
                btnEraser.setSelected(false);
                mainView.brush_type = mainView.brush_type_last;
            }
            else {
                btnEraser.setSelected(true);
                mainView.brush_type_last = mainView.brush_type;
                mainView.brush_type = 0;
            }
        } else {
            Object obj = view.getTag();
            if (obj != null) {
                int tagValue = (int) obj;
                // Tags 101 to 110 come from setSelectBar and tags 200 to 209 from setPatterns; tag
                // 103 selects brush 3 (marker), and tag 204 sets pattern 4 and switches to brush
                // 8, the pattern brush.
                if (tagValue > 100 && tagValue < 200) {
                    selectBrush(tagValue - 100);
                    setBars(selectBar, false, false);
                }
                if (tagValue >= 200 && tagValue < 300) {
                    mainView.currentPattern = tagValue - 200;
                    selectBrush(8);
                    setBars(selectBar, false, false);
                }
            }
        }
    }

    /**
     * Moves HSV value by (50 − bright)/100, clamped to 0..1, and forces alpha to 255; with value
     * 0.6, bright 80 gives 0.6 − 0.3 = 0.3, and bright 0 gives 1.1, clamped to 1.
     */
    int getColorBright(int color, int bright) {
        float hsv[] = new float[3];
        Color.colorToHSV(color, hsv);
        float offset = (50 - bright) / 100f;
        hsv[2] += offset;
        if (hsv[2] > 1f) hsv[2] = 1f;
        if (hsv[2] < 0f) hsv[2] = 0f;
        return Color.HSVToColor(255, hsv);
    }

    void setGradientColorBar(int color) {
        int[] cl = new int[2];
        // The left end is the brightest (bright 0) and the right end the darkest, matching the
        // slider's mapping in getColorBright.
        cl[0] = getColorBright(color, 0);
        cl[1] = getColorBright(color, 100);
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, cl);
        drawable.setCornerRadius(util.convertDpToPixel(25f));
        sbColor.setProgressDrawable(drawable);
    }

    void initColorSet() {
        // Order matters: position i in this array is slot i of the color set returned by
        // util.getColorSet.
        int color_set_id[] = {
                R.id.color_id1, R.id.color_id2, R.id.color_id3,
                R.id.color_id4, R.id.color_id5, R.id.color_id6,
                R.id.color_id7, R.id.color_id8, R.id.color_id9 };

        for(int i = 0; i < 9; i++) {
            final int pos = i;
            ImageView img = rootView.findViewById(color_set_id[i]);
            color_set[i] = img;
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (btnEraser.isSelected()) {
                        PaintFragment.this.onClick(btnEraser);
                    }
                    // The tag holds the color that setColorSet gave this swatch for the current
                    // set.
                    setSelectedColor(pos, (int) view.getTag());
                }
            });
        }
    }

    /**
     * Resets the brightness slider to 50, its neutral point, and makes the new color the sample
     * that the slider darkens or lightens.
     */
    void setSelectedColor(int pos, int color) {
        setColorSet(pos);
        mainView.mPaintColor = color;
        mainView.mPaintColor_sample = mainView.mPaintColor;
        sbColor.setProgress(50);
        setGradientColorBar(mainView.mPaintColor);
    }

    /**
     * Rebuilds all nine swatch drawables from the current set; a selected value outside 0..8, such
     * as -1, leaves every swatch unmarked.
     */
    void setColorSet(int selected) {
        int use_set[] = util.getColorSet(currentColorSet);
        for(int i = 0; i < 9; i++) {
            ImageView img = color_set[i];
            img.setTag(use_set[i]);

            GradientDrawable gd = new GradientDrawable();
            gd.setColor(use_set[i]);
            gd.setCornerRadius(util.convertDpToPixel(50f));
            gd.setStroke((int)util.convertDpToPixel(2f), 0xFF4FD0AE);
            if (i == selected) {
                Drawable drawables[] = new Drawable[2];
                drawables[0] = gd;
                drawables[1] = getResources().getDrawable(R.drawable.icon_color_select);
                LayerDrawable layerDrawable = new LayerDrawable(drawables);
                img.setImageDrawable(layerDrawable);
            } else
            img.setImageDrawable(gd);
        }
    }

    /**
     * Hides all three bars, whether or not they are visible now.
     */
    void closeAllBars() {
        setBars(lineBar, false, false);
        setBars(selectBar, false, false);
        setBars(colorSetBar, true, false);
    }

    /**
     * 0 until a bar is first opened from the menu; 2 stands for lineBar and 3 for selectBar.
     */
    int bars_state;
    void setBarsState(int state, View v) {
        v.bringToFront();
        boolean vis;
        // Visibility is read before the previous bar is hidden, so choosing the same menu item
        // twice closes the bar; with lineBar open, choosing the fill type hides it and shows
        // selectBar.
        if (v.getVisibility() == View.VISIBLE)
            vis = false;
        else
            vis = true;

        switch(bars_state) {
            case 2: setBars(lineBar, false, false); break;
            case 3: setBars(selectBar, false, false); break;
        }
        bars_state = state;
        switch(bars_state) {
            case 2: setBars(lineBar, false, vis); break;
            case 3: setBars(selectBar, false, vis); break;
        }
    }

    /**
     * Brush buttons get tags 101 to 110 in array order, and onClick subtracts 100 to obtain the
     * brush type.
     */
    void setSelectBar(View rootView) {
        int btns[] = new int [] {
                R.id.btn_brush_fill,
                R.id.btn_brush_pencil,
                R.id.btn_brush_marker,
                R.id.btn_brush_paint,
                R.id.btn_brush_oil,
                R.id.btn_brush_bloom,
                R.id.btn_brush_fade,
                R.id.btn_brush_pattern,
                R.id.btn_brush_water,
                R.id.btn_brush_airbrush };

        for(int i = 0; i < btns.length; i++) {
            LinearLayout btn = rootView.findViewById(btns[i]);
            btn.setTag(100 + i + 1);
            btn.setOnClickListener(this);
        }
    }

    /**
     * Types run from 1 to 10 and match array index type − 1; a type below 1 becomes 2. Exceptions
     * are printed and swallowed.
     */
    void selectBrush(int type) {
        try {
            if (type < 1) type = 2;
            mainView.brush_type = type;

            int btns[] = new int [] {
                    R.id.btn_brush_fill,
                    R.id.btn_brush_pencil,
                    R.id.btn_brush_marker,
                    R.id.btn_brush_paint,
                    R.id.btn_brush_oil,
                    R.id.btn_brush_bloom,
                    R.id.btn_brush_fade,
                    R.id.btn_brush_pattern,
                    R.id.btn_brush_water,
                    R.id.btn_brush_airbrush };

            for(int i = 0; i < btns.length; i++) {
                LinearLayout btn = rootView.findViewById(btns[i]);
                if (type - 1 == i) {
                    // The first child of each brush button is its selection marker.
                    btn.getChildAt(0).setVisibility(View.VISIBLE);
                } else {
                    btn.getChildAt(0).setVisibility(View.INVISIBLE);
                }
            }

            int icons[] = new int[] {
                    R.drawable.mn_icon_fill,
                    R.drawable.mn_icon_pen,
                    R.drawable.mn_icon_marker,
                    R.drawable.mn_icon_brush,
                    R.drawable.mn_icon_oil,
                    R.drawable.mn_icon_bloom,
                    R.drawable.mn_icon_fade,
                    R.drawable.mn_icon_pattern,
                    R.drawable.mn_icon_water,
                    R.drawable.mn_icon_airbrush };

            if (mn_fill_type != null) {
                mn_fill_type.setIcon(getResources().getDrawable(icons[type - 1]));
            }

        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds ten 50dp pattern buttons with 5dp padding and tags 200 to 209; they all share the same
     * LayoutParams instance.
     */
    void setPatterns() {
        int ids[] = {
                R.drawable.icon_pattern_bell,
                R.drawable.icon_pattern_bone,
                R.drawable.icon_pattern_cat,
                R.drawable.icon_pattern_dog,
                R.drawable.icon_pattern_duck,
                R.drawable.icon_pattern_feather,
                R.drawable.icon_pattern_fishbones,
                R.drawable.icon_pattern_heart,
                R.drawable.icon_pattern_squirrel,
                R.drawable.icon_pattern_star };
        int pad = (int)util.convertDpToPixel(5f);
        int sz = (int)util.convertDpToPixel(50f);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(sz, sz);
        for(int i = 0; i < 10; i++) {
            ImageView img = new ImageView(act);
            img.setPadding(pad, pad, pad, pad);
            img.setImageResource(ids[i]);
            img.setBackgroundResource(R.drawable.bg_brush_select);
            img.setOnClickListener(this);
            img.setTag(200 + i);
            llPattern.addView(img, lp);
        }
    }

    /**
     * Shows the message and hides the loading spinner.
     */
    void showError(int str_id) {
        act.showText(getString(str_id));
        pbLoading.setVisibility(View.INVISIBLE);
    }

    /**
     * Closes the select and color-set bars only if they are open; lineBar is left as it is.
     */
    void checkBars() {
        if (selectBar.getVisibility() == View.VISIBLE)
            setBars(selectBar, false, false);
        if (colorSetBar.getVisibility() == View.VISIBLE)
            setBars(colorSetBar, true, false);
    }

    void saveImage(ProgressDialog pd) {
        try {
            // The first save creates a name from the SVG file name plus a counter kept in
            // preferences; for "cat.svg" with a stored index of 4 it writes "cat_5.png". bmp_name
            // is kept afterwards, so later saves overwrite the same file.
            if (mainView.mainImage.bmp_name.length() == 0) {
                int index = mPreferences.getInt("KEY_SAVED_INDEX", 0);
                index++;
                SharedPreferences.Editor edit = mPreferences.edit();
                edit.putInt("KEY_SAVED_INDEX", index);
                // commit writes the counter synchronously, so the next new picture gets a
                // different index even if the process ends.
                edit.commit();
                String img_name = Uri.parse(mainView.mainImage.fname).getLastPathSegment().replace(".svg", "");
                img_name = img_name + "_" + index + ".png";
                mainView.mainImage.bmp_name = util.getImagesFolder() + "/" + img_name;
            }
            Bitmap bmp = mainView.makeFullPicture(false);
            if (bmp != null) {
                File file = new File(mainView.mainImage.bmp_name);
                FileOutputStream out = new FileOutputStream(file);
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
                bmp.recycle();

                // Uploading happens only when a dialog is passed in, and only after the PNG has
                // been written; the upload codes depend on the base name, with "IMS_" names also
                // sending the source SVG.
                if (pd != null) {
                    pd.show();
                    String user_id = util.getID(mContext);
                    String img = mainView.mainImage.bmp_name;
                    String fname = Uri.parse(mainView.mainImage.fname).getLastPathSegment().replace(".svg", "");
                    if (fname.contains("empty")) {
                        act.uploadImageToServer(pd, img, fname, user_id, 1, true);
                    } else if (fname.startsWith("IMS_")) {
                        act.uploadImageToServer(pd, mainView.mainImage.fname, fname, user_id, 5, false);
                        act.uploadImageToServer(pd, img, fname, user_id, 6, true);
                    } else {
                        act.uploadImageToServer(pd, img, fname, user_id, 2, true);
                    }
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
            // Any failure while naming, writing or uploading ends here: the user sees a generic
            // error and the spinner is hidden.
            showError(R.string.str_error_unknown);
        }
    }

    /**
     * Asks for confirmation first; only the positive button starts the upload.
     */
    void askUpload() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.str_upload_title);
        builder.setMessage(R.string.str_upload_msg);
        builder.setPositiveButton(R.string.str_upload_confirm, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                uploadImage();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.str_btn_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    void uploadImage() {
        fg_cancel = false;
        // The dialog can't be cancelled by a tap or by the back key, and saveImage shows it only
        // once the PNG has been written.
        final ProgressDialog pd = new ProgressDialog(act);
        pd.setMessage(getString(R.string.str_upload_wait));
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setIndeterminate(false);
        pd.setCanceledOnTouchOutside(false);
        pd.setCancelable(false);
        saveImage(pd);
    }
}
