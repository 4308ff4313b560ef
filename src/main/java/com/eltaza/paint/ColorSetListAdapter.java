/*
 * Shows a fixed list of 17 rows, each painting nine rounded color swatches from util.getColorSet
 * for that row's position, and shows an arrow on one row. selectedSet is a public field read on
 * each getView, so a caller that changes it must refresh the list for the arrow to move. Rows
 * reuse convertView when one is given, and the swatches are rebound each time.
 */
package com.eltaza.paint;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

public class ColorSetListAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    Context context;
    Resources r;

    /**
     * Row index that shows the arrow; starts at 0, and a value outside 0 to 16 leaves every arrow
     * hidden.
     */
    public int selectedSet;

    public ColorSetListAdapter(Context ctx) {
        this.selectedSet = 0;
        this.context = ctx;
        inflater = LayoutInflater.from(ctx);
        this.r = ctx.getResources();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View result;
        if (convertView == null) {
            result = inflater.inflate(R.layout.color_set_item, parent, false);
        } else {
            result = convertView;
        }

        // The nine swatch ids pair with indexes 0 to 8 of the color set, so each set must hold at
        // least nine colors.
        int[] ids = new int[] { R.id.color_set_id1, R.id.color_set_id2, R.id.color_set_id3, R.id.color_set_id4, R.id.color_set_id5, R.id.color_set_id6, R.id.color_set_id7, R.id.color_set_id8, R.id.color_set_id9, };
        int[] use_set = util.getColorSet(position);

        for (int i=0; i<9; i++) {
            ImageView img = result.findViewById(ids[i]);
            // Each bind builds a fresh drawable per swatch: the set color as fill, a 20dp corner
            // radius and a 2dp light gray border.
            GradientDrawable gd = new GradientDrawable();
            gd.setColor(use_set[i]);
            gd.setCornerRadius(util.convertDpToPixel(20));
            gd.setStroke((int)util.convertDpToPixel(2), Color.LTGRAY);
            img.setImageDrawable(gd);
        }

        ImageView imgArrow = result.findViewById(R.id.imgArrow);
        if (position == selectedSet) {
            imgArrow.setVisibility(View.VISIBLE);
        } else {
            imgArrow.setVisibility(View.INVISIBLE);
        }
        return result;
    }

    /**
     * The count is fixed, so util.getColorSet is called only with positions 0 to 16.
     */
    @Override public int getCount() { return 17; }

    @Override public long getItemId(int position) { return position; }

    /**
     * Rows are identified only by position through getItemId; no item object is returned.
     */
    @Override public Object getItem(int position) { return null; }
}
