package com.roughike.bottombar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the bottom-bar library's BottomBar (not on Maven Central): a bar whose tabs are its
 * child views. Setting the listener selects the first tab at once, as the real bar does; a tap on
 * a tab selects it.
 */
public class BottomBar extends LinearLayout {
    private OnTabSelectListener listener;

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnTabSelectListener(OnTabSelectListener listener) {
        this.listener = listener;
        // Here tabs are child views, unlike the library's tab XML.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View tab) {
                    selectTab(tab);
                }
            });
        }
        if (getChildCount() > 0) selectTab(getChildAt(0));
    }

    private void selectTab(View tab) {
        for (int i = 0; i < getChildCount(); i++) getChildAt(i).setSelected(getChildAt(i) == tab);
        listener.onTabSelected(tab.getId());
    }
}
