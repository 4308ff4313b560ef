/*
 * Shows a web image search in a WebView and turns what is on screen into a bitmap for the next
 * step. onCreate caches MainActivity in act and, on Lollipop and later, switches WebView to
 * drawing the whole document, which has to happen before any WebView is created. onCreateView
 * loads the search page with the query from str_search and keeps every followed link inside the
 * same WebView. Choosing the next menu item calls getImage, which stores the capture in act.bmpGet
 * and then opens the create screen.
 */
package com.eltaza.paint;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * Controller for Search Fragment
 */
public class SearchFragment extends Fragment {
    /**
     * Container whose rendered content getImage captures.
     */
    RelativeLayout rlContent;
    MainActivity act;
    ImageView imgV;
    SharedPreferences mPreferences;
    Bitmap mainBMP;
    WebView wbContent;

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setHasOptionsMenu(true);
        act = (MainActivity) getActivity();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            WebView.enableSlowWholeDocumentDraw();
        }
    }

    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
        // Clearing first drops items that other screens added, so only the search_menu entries
        // remain.
        menu.clear();
        inflater.inflate(R.menu.search_menu, menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Only mn_next is handled here; any other id returns false so the item can be handled
        // elsewhere.
        boolean ret = true;
        switch (item.getItemId()) {
            case R.id.mn_next:
                getImage();
                break;
            default:
                ret = false;
        }
        return ret;
    }

    /**
     * Init search web view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.search_fragment, null);
        rlContent = rootView.findViewById(R.id.rlContent);
        wbContent = rootView.findViewById(R.id.wbContent);
        WebSettings websettings = wbContent.getSettings();
        websettings.setJavaScriptEnabled(true);
        final WebViewClient  wbCl = new WebViewClient () {
            // Every link the page follows is loaded into the same WebView and reported as handled,
            // so navigation stays inside the app.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.i("CLICK", "URL:" + url);
                wbContent.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

        };
        wbContent.setWebViewClient(wbCl);
        String str_search = getString(R.string.str_search);
        // The same query text fills both the q and oq parameters.
        wbContent.loadUrl(String.format("https://www.google.com/search?site=&tbm=isch&source=hp&biw=1368&bih=803&q=%s&oq=%s", str_search, str_search));
        return rootView;
    }

    /**
     * The previous capture is recycled and cleared first. The drawing cache is then switched on
     * only long enough to build the new bitmap from it. openCreateFragment runs last, so
     * act.bmpGet already holds the new image when the create screen opens.
     */
    void getImage() {
        // store it in MainActivity
        if (act.bmpGet != null) {
            act.bmpGet.recycle();
            act.bmpGet = null;
        }
        rlContent.setDrawingCacheEnabled(true);
        act.bmpGet = Bitmap.createBitmap(rlContent.getDrawingCache());
        rlContent.setDrawingCacheEnabled(false);
        act.openCreateFragment();
    }
}
