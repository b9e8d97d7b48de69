package com.dalmevik.android.vampirediaries.fragment;

import android.widget.ListView;

public class MyGalleryFragmentTest {

    /** The rows of a pull-to-refresh list, less its headers and footers. */
    static int rows(ListView list) {
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }
}
