/*
 * Hosts the bottom tab bar and the shared options menu. Each tab selection creates a new fragment,
 * gives it the activity, sets any mode it needs, and puts it into tabContainer in place of the
 * previous one. The picture and saved tabs both use SavedFragment, with state 1 and 0. Menu
 * actions are passed on to MainActivity. act is not assigned here, so whoever creates this
 * fragment must set it before menu or tab events arrive.
 */
package com.eltaza.paint;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.OnTabSelectListener;

/**
 * Controller for Tab Fragment and menu
 */
public class TabFragment extends Fragment {
    MainActivity act;
    Context mContext;

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {
        // Clearing first removes items left from other screens before tab_menu is inflated.
        menu.clear();
        inflater.inflate(R.menu.tab_menu, menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Unknown ids return false so the item can be handled elsewhere.
        boolean ret = true;
        switch (item.getItemId()){
            case R.id.mn_mus:
                act.musBtn();
                break;
            case R.id.mn_take_photo:
                act.checkPermissionPhoto();
                break;
            case R.id.btnFB:
                // Opens the page in whatever app handles a view intent for it.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/examplepage")));
                break;
            default:
                ret = false;

        }
        return ret;
    }
    /**
     * Init buttons
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.tab_fragment, null);
        mContext = rootView.getContext();
        BottomBar bottomBar = rootView.findViewById(R.id.bottomBar);
        bottomBar.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelected(@IdRes int tabId) {
                Log.i("TAB", "TAB:" + tabId);
                // Tab ids not matched below are only logged. A new fragment is built on every
                // selection, so nothing is kept between tab switches.
                if (tabId == R.id.tab_catalog) {
                    WebCatalogFragment fragment = new WebCatalogFragment();
                    fragment.act = (MainActivity)getActivity();
                    setFragment(fragment);
                }
                else if (tabId == R.id.tab_pict) {
                    SavedFragment fragment = new SavedFragment();
                    // state has to be set here, before the transaction, because SavedFragment
                    // reads it in onCreateView when it builds its file list.
                    fragment.state = 1;
                    fragment.act = (MainActivity)getActivity();
                    setFragment(fragment);
                }
                else if (tabId == R.id.tab_saved) {
                    SavedFragment fragment = new SavedFragment();
                    fragment.state = 0;
                    fragment.act = (MainActivity)getActivity();
                    setFragment(fragment);
                } else if (tabId == R.id.tab_gallery) {
                    GalleryFragment fragment = new GalleryFragment();
                    fragment.act = (MainActivity)getActivity();
                    setFragment(fragment);
                }
            }
        });
        return rootView;
    }
    /**
     * Uses the activity's fragment manager. replace removes whatever was in tabContainer, and
     * without addToBackStack the back key does not return to the previous tab. commit is applied
     * asynchronously.
     */
    void setFragment(Fragment fnew) { // from bottom tab switch
        FragmentManager fragmentManager = act.getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.tabContainer, fnew);
        ft.commit();
    }
}
