/*
 * Shows the pictures of one book as a grid of PNG previews, and a tap opens the matching SVG in
 * the paint screen. The book field must be set before layout, because createList reads its "pics"
 * array. The grid is built only from the layout listener, so it first appears after the first
 * layout and is rebuilt when the width changes. The options menu is emptied, the home button goes
 * back, and errors show a message and pop the back stack.
 */
package com.eltaza.paint;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.koushikdutta.ion.Ion;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebNewFragment extends Fragment implements AdapterView.OnItemClickListener {
	GridView mPictGrid;
	Context mContext;
	/**
	 * Book object passed in from outside; its "pics" array lists the image names.
	 */
	JSONObject book;
	/**
	 * Set by createList and read by both the adapter and onItemClick.
	 */
	JSONArray images;
	int cellSZ, lastWidth;
	SharedPreferences mPreferences;
	MainActivity act;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Removes every item from the menu, so this screen shows no options.
		menu.clear();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		switch (item.getItemId()) {
		// The toolbar's home or up button goes back through the activity.
		case android.R.id.home:
			act.onBackPressed();
			ret = true;
			break;
		}
		return ret;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.web_new_fragment, null);
		mContext = rootView.getContext();
		mPictGrid = rootView.findViewById(R.id.pictView);
		rootView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
					int oldRight, int oldBottom) {
				int w = Math.abs(left - right);
				if (w != lastWidth) {
					lastWidth = w;
					Log.i("***SIZE", "CHANGED:" + Math.abs(left - right) + "  :" + Math.abs(top - bottom));
					// Runs whenever the width changes; this listener is the only caller of
					// createList.
					createList();
				}
			}
		});
		return rootView;
	}

	void createList() {
		mPictGrid.setAdapter(null);
		util.c = mContext;
		util.setScreenSize();
		cellSZ = (int) util.convertDpToPixel(150.0f);
		int columns = Math.max(1, util.screenWidth / cellSZ);
		// Same sizing as the catalog: columns of at least 150 dp, with cells sharing 90% of the
		// screen width.
		cellSZ = (int) (util.screenWidth * 0.9f / columns);
		mPictGrid.setNumColumns(columns);
		Log.i("***SZ WEBNEW", "SCREEN:" + util.screenWidth + "  SZ:" + cellSZ + "  COLUMNS:" + columns);
		try {
			// If "pics" is missing or not an array, the error is shown, the screen leaves, and no
			// adapter is set.
			images = book.getJSONArray("pics");
		} catch (Exception e) {
			e.printStackTrace();
			showError(R.string.str_error_internet);
			return;
		}
		mPictGrid.setAdapter(new ImageListAdapter(mContext));
		// The click listener is attached only after images has been loaded successfully.
		mPictGrid.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try {
			// Example: the name "cat" opens svg/cat.svg, while the grid cell showed cat.png.
			String fname = "https://paintbook.example/cb/svg/" + images.get(position) + ".svg";
			Log.i("OPEN IMAGE", "IMAGE:" + fname);
			act.openPaintFragment(fname, false);
		} catch (Exception e) {
			e.printStackTrace();
			showError(R.string.str_error_unknown);
		}
	}

	void showError(int str_id) {
		act.showText(getString(str_id));
		getActivity().getSupportFragmentManager().popBackStack();
	}

	// ADAPTERS
	public class ImageListAdapter extends ArrayAdapter {
		private Context context;
		private LayoutInflater inflater;

		public ImageListAdapter(Context context) {
			super(context, R.layout.web_new_item);
			this.context = context;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// One cell per image name, with no fixed cells in front.
			return images.length();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = inflater.inflate(R.layout.web_new_item, parent, false);
			// Each view, new or recycled, gets the current cellSZ.
			convertView.setLayoutParams(new GridView.LayoutParams(cellSZ, cellSZ));
			String fname = "";
			try {
				fname = "https://paintbook.example/cb/svg/" + images.get(position) + ".png";
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The item layout's root is the ImageView itself, and every call starts a new load
			// into it.
			Ion.with((ImageView) convertView).placeholder(R.drawable.open_image).error(R.drawable.open_image)
					.load(fname);
			return convertView;
		}
	}
}
