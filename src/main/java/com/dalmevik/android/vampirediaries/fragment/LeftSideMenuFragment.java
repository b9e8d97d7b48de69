/*
 * Supplies the left sliding menu's four titles, resolved from string resources when the view is
 * created and handed to the base class's prepareView. Every selection, whether tapped or set in
 * code, goes to the registered listener with the position, that position's submenu row from
 * sSubMenuItems and a sub-position. Tap selections use sub-position 0, and setSelectedMenu may
 * pass another. getMenuItemRes picks the background for active and inactive rows.
 */
package com.dalmevik.android.vampirediaries.fragment;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.dalmevik.android.vampirediaries.R;

public class LeftSideMenuFragment extends SlidingMenuFragment {

    public interface OnItemSelectedListener {
        public void onLeftMenuItemSelected(int position, int[] positions, int subPosition);
    }

    /**
     * These positions follow the order of sMenuItems, and each also indexes sSubMenuItems.
     */
    public static final int POSITION_HOME = 0;
    public static final int POSITION_CAPTION_NOW = 1;
    public static final int POSITION_REHASH = 2;
    public static final int POSITION_SOCIAL = 3;

    private static final int[] sMenuItems = new int[] { R.string.miMain, R.string.miCaptionNow, R.string.miRehash, R.string.miSocial };

    /**
     * Submenu string ids per top-level position. An empty row means that entry has no submenu.
     */
    public static final int[][] sSubMenuItems = new int[][] { new int[0],
            new int[] { R.string.miCaptionNow, R.string.miMyGallery, R.string.miCWGallery, R.string.miUsername }, new int[0],
            new int[] { R.string.miAll }, new int[0] };

    /**
     * Stays null until onCreateView runs, so getMenuItems returns null before then.
     */
    private String[] mMenuTitles;

    private OnItemSelectedListener mOnItemSelectListener;

    public static LeftSideMenuFragment newInstance() {
        return new LeftSideMenuFragment();
    }

    public void setOnItemSelectListener(OnItemSelectedListener listener) {
        mOnItemSelectListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.menu_left_side, container, false);

        Resources res = getResources();
        mMenuTitles = new String[sMenuItems.length];
        for (int i = 0; i < sMenuItems.length; i++) {
            mMenuTitles[i] = res.getString(sMenuItems[i]);
        }

        prepareView(view, mMenuTitles);

        return view;
    }

    @Override
    protected int getMenuItemRes(boolean selected) {
        return selected ? R.drawable.left_menu_item_active : R.drawable.left_menu_item_bgr;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mOnItemSelectListener != null) {
            // The listener is told before mSelectedPos changes. notifyDataSetChanged then redraws
            // the rows so the new selection takes the active background.
            mOnItemSelectListener.onLeftMenuItemSelected(position, sSubMenuItems[position], 0);
        }
        mSelectedPos = position;
        ((ArrayAdapter<String>) parent.getAdapter()).notifyDataSetChanged();
    }

    @Override
    public void setSelectedMenu(int position) {
        if (mOnItemSelectListener != null) {
            mOnItemSelectListener.onLeftMenuItemSelected(position, sSubMenuItems[position], 0);
        }
        super.setSelectedMenu(position);
    }

    /**
     * Like setSelectedMenu(int), but passes the given sub-position on to the listener.
     */
    public void setSelectedMenu(int position, int subMenuPosition) {
        if (mOnItemSelectListener != null) {
            mOnItemSelectListener.onLeftMenuItemSelected(position, sSubMenuItems[position], subMenuPosition);
        }
        super.setSelectedMenu(position);
    }

    @Override
    public String[] getMenuItems() {
        return mMenuTitles;
    }
}
