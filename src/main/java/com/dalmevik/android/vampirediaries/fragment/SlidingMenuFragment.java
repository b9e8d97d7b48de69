/*
 * Base for a side-menu list that highlights one row as selected, shows a checkmark on another row
 * and shows an on-air marker view. Subclasses supply the items and row backgrounds, and call
 * prepareView with their inflated view. setSelectedMenu and setCheckmarkPos then change the
 * positions and redraw the rows through the adapter. Both positions are kept in the saved-state
 * bundle across recreation. The marker is refreshed on resume and on each on-air broadcast
 * received while resumed.
 */
package com.dalmevik.android.vampirediaries.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dalmevik.android.vampirediaries.R;
import com.dalmevik.android.vampirediaries.app.TVDApp;
import com.talbetec.android.core.SnappyContext;
import com.ellaza.asyncrequest.util.DebugUtils;

public abstract class SlidingMenuFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private static final String KEY_SELECTED_POS = "SELECTED_POS";
    private static final String KEY_CHECKMARK_POS = "CHECKMARK_POS";

    /**
     * -1 matches no row, so nothing is highlighted until a position is set; 0 would highlight the
     * first row.
     */
    protected int mSelectedPos = -1;
    protected int mCheckmarkPos = -1;
    protected View mOnAirMarkView;
    protected ListView mListView;

    /**
     * Registered only between onResume and onPause, so broadcasts sent while paused are missed;
     * onResume calls setupOnAirMark itself to catch up.
     */
    private BroadcastReceiver mOnAirStateListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setupOnAirMark();
        }
    };

    /**
     * The returned items are meant for prepareView's menuItems argument; positions in mSelectedPos
     * and mCheckmarkPos index into this array.
     */
    public abstract String[] getMenuItems();

    public int getSelectedPos() {
        return mSelectedPos;
    }

    public int getCheckmarkPos() {
        return mCheckmarkPos;
    }

    /**
     * Before prepareView has run, mListView is null and the value is only stored; getView reads it
     * when the rows are first drawn.
     */
    public void setCheckmarkPos(int pos) {
        mCheckmarkPos = pos;
        if (mListView != null) {
            ((ArrayAdapter<String>) mListView.getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * Subclasses may return false to keep the marker hidden whatever the app's on-air state is.
     */
    public boolean isOnAirMarkVisible() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores only on recreation; onSaveInstanceState always writes both keys, so the default
        // of 0 from getInt is not reached.
        if (savedInstanceState != null) {
            mSelectedPos = savedInstanceState.getInt(KEY_SELECTED_POS);
            mCheckmarkPos = savedInstanceState.getInt(KEY_CHECKMARK_POS);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setupOnAirMark();
        // Paired with unregisterReceiver in onPause, so each resume registers exactly once.
        getActivity().registerReceiver(mOnAirStateListener, new IntentFilter(SnappyContext.ACTION_ON_AIR_STATE_CHANGED));
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(mOnAirStateListener);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_SELECTED_POS, mSelectedPos);
        outState.putInt(KEY_CHECKMARK_POS, mCheckmarkPos);
    }

    public void setupOnAirMark() {
        // Does nothing until prepareView has found the marker view or while the fragment is not
        // active; the next resume or broadcast applies the state.
        if (mOnAirMarkView != null && isActive()) {
            mOnAirMarkView.setVisibility(isOnAirMarkVisible() && TVDApp.getInstance().isOnAir()
                    ? View.VISIBLE : View.GONE);
            if (DebugUtils.DEBUG) {
                DebugUtils.debug(this, "setupOnAirMark: mOnAirMarkView.getVisibility()=" + mOnAirMarkView.getVisibility());
            }
        }
    }

    protected void prepareView(View view, final String[] menuItems) {
        mListView = (ListView) view.findViewById(R.id.listView);
        // A transparent selector leaves the getMenuItemRes background as the only highlight.
        mListView.setSelector(new ColorDrawable(Color.TRANSPARENT));

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                getActivity(), R.layout.menu_item, R.id.menuTitle, menuItems) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are recycled through convertView, so the background and checkmark are set
                // on every call; otherwise a reused row could keep another row's state.
                View view = super.getView(position, convertView, parent);
                view.setBackgroundResource(getMenuItemRes(position == mSelectedPos));
                View checkmark = view.findViewById(R.id.checkmark);
                checkmark.setVisibility(position != mCheckmarkPos ? View.GONE : View.VISIBLE);
                return view;
            }
        };
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(this);

        mOnAirMarkView = view.findViewById(R.id.liveMark);
        // Applies the current on-air state as soon as the marker view is known.
        setupOnAirMark();
    }

    public void setSelectedMenu(int position) {
        mSelectedPos = position;
        if (mListView != null) {
            ((ArrayAdapter<String>) mListView.getAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * Returns the background resource for one row; checked is true only for the row at
     * mSelectedPos.
     */
    protected abstract int getMenuItemRes(boolean checked);
}
