/*
 * Shows one image from url_main full screen, loaded with Ion into a TouchImageView, with a
 * progress bar shown until the load ends. A single tap, a double tap or the home button all return
 * through the activity's back handling. act and url_main must be set before onCreateView runs.
 * setFragment swaps the tab container's content for another fragment.
 */
package com.eltaza.paint;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

public class ImageFragment extends Fragment {
    MainActivity act;

    String url_main;
    Context mContext;

    ProgressBar pbLoading;
    TouchImageView imgMain;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing the menu keeps options from other screens off this one.
        menu.clear();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                act.onBackPressed();
                retValue = true;
                break;
        }
        return retValue;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.image_fragment, null);
        setHasOptionsMenu(true);

        mContext = rootView.getContext();

        pbLoading = rootView.findViewById(R.id.pbLoading);
        pbLoading.bringToFront();

        imgMain = rootView.findViewById(R.id.imgMain);

        // A single confirmed tap and a double tap both close the viewer.
        imgMain.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                act.onBackPressed();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                act.onBackPressed();
                return true;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent e) {
                // Consumes the events inside a double tap so that they do not pan or zoom the
                // image.
                return true;
            }
        });

        pbLoading.setVisibility(View.VISIBLE);
        Ion.with(this)
            .load(url_main)
            .withBitmap()
            .intoImageView(imgMain)
            .setCallback(new FutureCallback<ImageView>() {
                @Override
                public void onCompleted(Exception e, ImageView result) {
                    // Hidden on every completion, including a failed load.
                    pbLoading.setVisibility(View.INVISIBLE);
                }
            });


        return rootView;
    }


    /**
     * Replace the fragment in the tab container
     * @param fragment - new fragment
     */
    void setFragment(Fragment fragment) {
        FragmentManager fm = act.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // Replaces whatever fragment currently fills the tab container, then commits.
        ft.replace(R.id.tabContainer, fragment);

        ft.commit();
    }
}
