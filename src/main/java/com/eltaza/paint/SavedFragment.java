/*
 * Lists the PNG files of one folder as a grid of square thumbnails and lets the user open or
 * delete them. The folder comes from state: 1 picks util.getImagesFolder(), and any other value
 * picks util.getSvgFolder(). Because of that, state and act have to be set before the view is
 * created, as TabFragment does. onCreateView fills images through createList, and setList installs
 * a fresh adapter whenever a layout pass reports a new width. A tap hands an .svg name to
 * MainActivity.openPaintFragment, and a long press confirms, deletes the file, rebuilds images and
 * refreshes the grid.
 */
package com.eltaza.paint;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.koushikdutta.ion.Ion;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

/**
 * Grid of saved pictures
 */
public class SavedFragment extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    GridView mPictGrid;
    MainActivity act;
    Context mContext;
    /**
     * Side of each square cell in pixels; setList recomputes it and getView applies it to every
     * cell it returns.
     */
    int cellSZ;
    ImageListAdapter adp;
    /**
     * lastWidth starts at 0, so the first layout with a non-zero width always runs setList. Any
     * state other than 1 behaves like 0 in createList, onItemClick and askDelete.
     */
    int lastWidth, state; // 1 - image 0 - svg
    /**
     * Full paths of the listed files. The adapter's count and every click position index into this
     * list, so it should only change together with notifyDataSetChanged or a new adapter.
     */
    ArrayList<String> images = new ArrayList<>();

    /**
     * The list is filled before any adapter exists. The grid stays empty until the layout listener
     * below sees a width that differs from lastWidth and calls setList.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.saved_fragment, null);
        mContext = rootView.getContext();
        mPictGrid = rootView.findViewById(R.id.pictView);
        createList();
        rootView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right,
                                       int bottom, int oldLeft, int oldTop, int oldRight,
                                       int oldBottom) {
                int width = Math.abs(left-right);
                // Only the width is compared, so a layout change that keeps the width but alters
                // the height leaves the current adapter in place.
                if (width != lastWidth) {
                    lastWidth = width;
                    Log.i("***SIZE", "CHANGED:" + Math.abs(left-right) + "  :" + Math.abs(top-bottom));
                    setList();
                }
            }
        });
        return rootView;
    }

    /**
     * Set up the grid of picture files
     */
    void setList() {
        util.c = mContext;
        util.setScreenSize();
        cellSZ = (int) util.convertDpToPixel(150);
        // Column count is how many 150dp cells fit, at least one; cells then share 90% of the
        // screen width.
        // Example: 1080px wide at 3 px/dp gives 450px cells, 2 columns, then 486px cells.
        int num = Math.max(1, util.screenWidth / cellSZ);
        cellSZ = (int)(util.screenWidth * 0.9f / num);
        mPictGrid.setNumColumns(num);
        Log.i("***SZ", "SCREEN:" + util.screenWidth + "  SZ:" + cellSZ);
        // A new adapter is created on every call. It reads images and cellSZ directly from this
        // fragment, which is why createList followed by notifyDataSetChanged is enough to refresh
        // it.
        adp = new ImageListAdapter(getContext());
        mPictGrid.setAdapter(adp);
        mPictGrid.setOnItemClickListener(this);
        mPictGrid.setOnItemLongClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        // The grid shows PNG files, but the paint screen is opened with the .svg name: /dir/a.png
        // becomes /dir/a.svg, and with state 1 the string also gets the #### prefix in front.
        String fname;
        if (state == 1)
            fname = "####" + images.get(pos).replace(".png", ".svg");
        else
            fname = images.get(pos).replace(".png", ".svg");
        Log.i("***OPEN SAVED", "FILE:" + fname);
        act.openPaintFragment(fname, false);
    }

    /**
     * The superclass gets no item list. getCount returns images.size() and getView reads images by
     * position, so the ArrayAdapter's own list is never used.
     */
    public class ImageListAdapter extends ArrayAdapter {
        private Context context;
        private LayoutInflater inflater;

        // Constructor
        public ImageListAdapter(Context context) {
            super(context, R.layout.saved_item);
            this.context = context;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            // Recycled cells are reused, but their layout params are replaced every time, so each
            // cell takes the current cellSZ even after setList has changed it.
            if (convertView == null)
                convertView = inflater.inflate(R.layout.saved_item, parent, false);
            AbsListView.LayoutParams lp = new AbsListView.LayoutParams(cellSZ, cellSZ);
            convertView.setLayoutParams(lp);
            // Ion loads the file path into the cell asynchronously, showing open_image while
            // loading and if the load fails. The cast requires the root of saved_item to be an
            // ImageView.
            Ion.with(context)
                    .load(images.get(position))
                    .withBitmap()
                    .placeholder(R.drawable.open_image)
                    .error(R.drawable.open_image)
                    .intoImageView((ImageView)convertView);
            return convertView;
        }

    }

    /**
     * Rebuilds images from scratch. Names are matched case-insensitively, so a.PNG is listed too,
     * and the order is whatever File.listFiles returns.
     */
    void createList() {
        images.clear();
        String dir_name;
        if (state == 1) {
            dir_name = util.getImagesFolder();
        } else
            dir_name = util.getSvgFolder();

        File dir = new File(dir_name);

        File[] fileList = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.toLowerCase().endsWith(".png");
            }
        });

        // listFiles gives null when the folder does not exist or cannot be read. In that case, as
        // with an empty folder, images stays empty after the clear above.
        if (fileList == null || fileList.length == 0) {
            return;
        } else {
            for (File child : fileList) {
                String child_name = child.getName();
                String full_name = dir_name + "/" + child_name;
                images.add(full_name);
            }
        }
    }

    /**
     * Long click handler to delete item
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
        // Returning true consumes the long press, so onItemClick is not also called for it.
        String fname = images.get(pos);
        Log.i("LONG", "CLICK:" + fname);
        askDelete(fname);
        return true;
    }

    /**
     * Show dialog to confirm delete item
     */
    void askDelete(final String fname) {
        // The confirmation message depends on state. Only the Yes button changes anything; the No
        // button just closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.str_delete_title);
        if (state == 1)
            builder.setMessage(R.string.str_delete_img);
        else
            builder.setMessage(R.string.str_delete_pic);
        builder.setPositiveButton(R.string.str_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The list is rebuilt from the folder before notifyDataSetChanged, so the grid
                // reflects the files actually left on disk. adp is the adapter setList last
                // installed.
                File f = new File(fname);
                f.delete();
                createList();
                adp.notifyDataSetChanged();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.str_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

}
