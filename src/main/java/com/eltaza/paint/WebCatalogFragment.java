/*
 * Shows a grid of paint books downloaded as a JSON array, preceded by two fixed cells: a blank
 * canvas and search. onCreateView starts the download only when no non-empty catalog is already
 * held; the callback then builds the grid 250 ms later through createList. A layout listener
 * rebuilds the grid whenever the root view's width changes, resizing cells to fit. Taps go to
 * MainActivity by position, and a failed download or parse shows an error and pops the back stack.
 */
package com.eltaza.paint;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.nio.charset.Charset;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebCatalogFragment extends Fragment implements AdapterView.OnItemClickListener {
	GridView mPictGrid;
	ProgressBar pbLoading;
	Context mContext;
	JSONArray catalog;
	/**
	 * cellSZ is the square cell side in pixels set by createList; lastWidth starts at 0, so the
	 * first layout with a real width counts as a change.
	 */
	int cellSZ, lastWidth;
	/**
	 * JSON key for a localized title, such as "name-de".
	 */
	String locale;
	MainActivity act;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.web_catalog_fragment, null);
		mContext = rootView.getContext();
		rootView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
					int oldRight, int oldBottom) {
				// Only a width change triggers a rebuild; height changes alone are ignored.
				int w = Math.abs(left - right);
				if (w != lastWidth) {
					lastWidth = w;
					Log.i("***SIZE", "CHANGED:" + Math.abs(left - right) + "  :" + Math.abs(top - bottom));
					// A null catalog means the download is still pending, and its callback will
					// build the list instead.
					if (catalog != null)
						createList();
				}
			}
		});

		mPictGrid = rootView.findViewById(R.id.pictView);
		mPictGrid.setOnItemClickListener(this);
		pbLoading = rootView.findViewById(R.id.pbLoading);
		if (catalog != null && catalog.length() > 0) {
			pbLoading.setVisibility(View.INVISIBLE);
		} else {
			// noCache forces a fresh request each time, and the body is decoded as UTF-8.
			Ion.with(this).load("https://paintbook.example/cb/set.php").noCache().asString(Charset.forName("UTF8"))
					.setCallback(new FutureCallback<String>() {
						@Override
						public void onCompleted(Exception e, String result) {
							try {
								// A null result or text that is not a JSON array throws here,
								// landing in the catch block.
								catalog = new JSONArray(result);
								// Posting on the grid runs createList on the UI thread after a 250
								// ms delay.
								mPictGrid.postDelayed(new Runnable() {
									@Override
									public void run() {
										createList();
									}
								}, 250);
							} catch (Exception es) {
								pbLoading.setVisibility(View.INVISIBLE);
								es.printStackTrace();
								showError(R.string.str_error_internet);
							}
						}
					});
		}
		return rootView;
	}

	void createList() {
		mPictGrid.setAdapter(null);
		util.c = mContext;
		util.setScreenSize();
		// Example: with a 1080 px screen and 150 dp equal to 450 px, columns = 1080 / 450 = 2 and
		// cellSZ = 1080 * 0.9 / 2 = 486.
		cellSZ = (int) util.convertDpToPixel(150.0f);
		// Math.max keeps one column when the screen is narrower than one 150 dp cell.
		int columns = Math.max(1, util.screenWidth / cellSZ);
		cellSZ = (int) (util.screenWidth * 0.9f / columns);
		mPictGrid.setNumColumns(columns);
		Log.i("***SZ WEB", "SCREEN:" + util.screenWidth + "  SZ:" + cellSZ + "  COLUMNS:" + columns);
		// Recomputed on every build, so a language change is picked up at the next rebuild.
		locale = "name-" + Locale.getDefault().getLanguage();
		mPictGrid.setAdapter(new catalogListAdapter(mContext));
		pbLoading.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Grid positions are offset by the two fixed cells that the adapter puts first.
		if (position == 0) {
			act.openPaintFragment("empty", false);
		} else if (position == 1) {
			act.openSearchFragment();
		} else {
			// Example: grid position 5 maps to catalog index 3.
			position -= 2;
			try {
				JSONObject book = (JSONObject) catalog.get(position);
				Log.i("CATALOG", "ITEM:" + book.toString());
				act.openWebNewFragment(book);
			} catch (Exception es) {
				es.printStackTrace();
			}
		}
	}

	// ADAPTERS
	public class catalogListAdapter extends ArrayAdapter {
		private Context context;
		private LayoutInflater inflater;

		public catalogListAdapter(Context context) {
			super(context, R.layout.web_catalog_item);
			this.context = context;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// two fixed cells (empty, search) precede the catalog entries
			return catalog.length() + 2;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = inflater.inflate(R.layout.web_catalog_item, parent, false);
			// Recycled views are resized too, because cellSZ changes when the width changes.
			convertView.setLayoutParams(new GridView.LayoutParams(cellSZ, cellSZ));
			TextView txt = convertView.findViewById(R.id.txtCatalog);
			ImageView img = convertView.findViewById(R.id.imgCatalog);
			Object obj = convertView.getTag();
			// The tag holds the position last bound to this view; if it matches, rebinding and
			// reloading the icon are skipped.
			if (obj != null && (Integer) obj == position) {
			} else {
				convertView.setTag(position);
				if (position < 2) {
					convertView.findViewById(R.id.imgNew).setVisibility(View.INVISIBLE);
					if (position == 0) {
						img.setImageBitmap(null);
						txt.setText(R.string.str_empty);
					}
					if (position == 1) {
						img.setImageResource(R.drawable.btn_search);
						txt.setText(R.string.str_create);
					}
				} else {
					try {
						JSONObject book = (JSONObject) catalog.get(position - 2);
						// A "state" value of "1" shows the new-item badge.
						if (book.getString("state").equals("1"))
							convertView.findViewById(R.id.imgNew).setVisibility(View.VISIBLE);
						else
							convertView.findViewById(R.id.imgNew).setVisibility(View.INVISIBLE);
						// Falls back to the plain "name" key when there is no title for the device
						// language.
						if (book.has(locale))
							txt.setText(book.getString(locale));
						else
							txt.setText(book.getString("name"));
						String fname = "https://paintbook.example/cb/icon/" + book.getString("icon");
						// Ion loads the icon asynchronously and shows open_image while it loads or
						// if it fails.
						Ion.with(img).placeholder(R.drawable.open_image).error(R.drawable.open_image).load(fname);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			return convertView;
		}
	}

	/**
	 * Shows the message through the activity and leaves this screen; any exception, such as from
	 * getString when the fragment is detached, is only printed.
	 */
	void showError(int str_id) {
		try {
			act.showText(getString(str_id));
			getActivity().getSupportFragmentManager().popBackStack();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
