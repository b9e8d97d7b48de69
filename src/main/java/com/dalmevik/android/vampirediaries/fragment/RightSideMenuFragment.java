/*
 * A right-side sliding menu whose item labels, first selected index and parent left-menu index
 * come from arguments set in newInstance. A selection, made by tap or through setSelectedMenu, is
 * reported to an optional listener together with the parent index. A tap also stores the position
 * in mSelectedPos and redraws the list, which picks item backgrounds through getMenuItemRes.
 */
package com.dalmevik.android.vampirediaries.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.dalmevik.android.vampirediaries.R;

public class RightSideMenuFragment extends SlidingMenuFragment implements AdapterView.OnItemClickListener {
	
	public static final int POSITION_CAPTION_NOW = 0;
	public static final int POSITION_MY_GALLERY = 1;
	public static final int POSITION_CW_GALLERY = 2;
	public static final int POSITION_USERNAME = 3;
	
	private static final String KEY_PARENT_SELECTED_INDEX = "PARENT_SELECTED_INDEX";
	private static final String KEY_SELECTED_INDEX = "SELECTED_INDEX";
	private static final String KEY_MENU_ITEMS = "MENU_ITEMS";
	
	public static RightSideMenuFragment newInstance(int parentSelectedIndex, String[] items, int selectedIndex) {
		RightSideMenuFragment fr = new RightSideMenuFragment();
		Bundle args = new Bundle();
		args.putInt(KEY_PARENT_SELECTED_INDEX, parentSelectedIndex);
		args.putInt(KEY_SELECTED_INDEX, selectedIndex);
		args.putStringArray(KEY_MENU_ITEMS, items);
		
		fr.setArguments(args);
		return fr;
	}

	/**
	 * Optional; when null, selections still update the menu but are not reported.
	 */
	private OnItemSelectedListener mOnItemSelectListener;
	
	public void setOnItemSelectListener(OnItemSelectedListener listener) {
		mOnItemSelectListener = listener;
	}
	
	@Override
	public boolean isOnAirMarkVisible() {
		// The on-air mark shows only under the left menu's home or caption-now entries.
		int parentIndex = getArguments().getInt(KEY_PARENT_SELECTED_INDEX);
		return parentIndex == LeftSideMenuFragment.POSITION_HOME || parentIndex == LeftSideMenuFragment.POSITION_CAPTION_NOW;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The value -1 means no selection yet, so the argument is used only then, and a position
		// chosen by tapping survives a rebuild of the view.
		if (mSelectedPos == -1) {
			mSelectedPos = getArguments().getInt(KEY_SELECTED_INDEX);
		}
		
		String[] items = getArguments().getStringArray(KEY_MENU_ITEMS);

		View view = inflater.inflate(R.layout.menu_right_side, container, false);
		prepareView(view, items);

		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The listener is told before mSelectedPos changes; the redraw after it assumes the list's
		// adapter is an ArrayAdapter.
		if (mOnItemSelectListener != null) {
			int parentIndex = getArguments().getInt(KEY_PARENT_SELECTED_INDEX);
			mOnItemSelectListener.onRightMenuItemSelected(parentIndex, position);
		}
		
		mSelectedPos = position;
		
		((ArrayAdapter<?>) parent.getAdapter()).notifyDataSetChanged();
	}

	@Override
	protected int getMenuItemRes(boolean isSelected) {
		return isSelected ? R.drawable.right_menu_item_active : R.drawable.right_menu_item_bgr;
	}
	
	@Override
	public void setSelectedMenu(int selectedMenu) {
		// Reports the selection with the parent index first, then hands it to the base class.
		if (mOnItemSelectListener != null) {
			int parentIndex = getArguments().getInt(KEY_PARENT_SELECTED_INDEX);
			mOnItemSelectListener.onRightMenuItemSelected(parentIndex, selectedMenu);
		}
		super.setSelectedMenu(selectedMenu);
	}
	
	public interface OnItemSelectedListener {
		void onRightMenuItemSelected(int parentIndex, int selectedIndex);
	}

	@Override
	public String[] getMenuItems() {
		return getArguments().getStringArray(KEY_MENU_ITEMS);
	}
	
}
