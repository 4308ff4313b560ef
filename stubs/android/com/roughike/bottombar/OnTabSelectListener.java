package com.roughike.bottombar;

/**
 * Stand-in for the bottom-bar library's listener (not on Maven Central): told the id of the tab
 * that was selected.
 */
public interface OnTabSelectListener {
    void onTabSelected(int tabId);
}
