package com.eltaza.paint;

import android.support.v4.app.Fragment;
import android.widget.GridView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MainActivityTest extends AppTestBase {

    @Test
    public void startShowsTabsOverPaintScreenWithCatalog() throws Exception {
        waitFor(() -> top() instanceof WebCatalogFragment && ((GridView) act.findViewById(R.id.pictView)).getAdapter() != null);
        assertTrue(act.getSupportFragmentManager().getFragments().contains(act.paint_fragment));
        assertEquals(1, act.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(4, ((GridView) act.findViewById(R.id.pictView)).getAdapter().getCount());
    }

    Fragment top() {
        java.util.List<Fragment> list = act.getSupportFragmentManager().getFragments();
        return list.get(list.size() - 1);
    }
}
