/*
 * Lists the gallery's episodes in a pull-to-refresh list and opens CWGalleryEpisodeFragment for
 * the tapped one. refresh() asks TVDApp for all episodes, refills mItems in place and notifies the
 * adapter built over that list. The list stays in the field while the instance lives and in the
 * saved state across recreation. When it is empty, the new view starts a fetch itself 300 ms after
 * creation.
 */
package com.dalmevik.android.vampirediaries.fragment;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dalmevik.android.vampirediaries.R;
import com.dalmevik.android.vampirediaries.app.TVDApp;
import com.dalmevik.android.vampirediaries.fragment.dialog.AlertDialogFragment;
import com.dalmevik.android.vampirediaries.view.adapter.CWGallaryAdapter;
import com.talbetec.android.core.model.GalleryEpisode;
import com.ellaza.asyncrequest.ExecutionContext;
import com.ellaza.asyncrequest.Response;
import com.ellaza.asyncrequest.ResponseListener;
import com.ellaza.asyncrequest.exceptions.ConnectionException;

import java.util.ArrayList;
import java.util.List;

public class CWGalleryFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private static final String KEY_ITEMS = "ITEMS";
    private PullToRefreshListView mPullToRefreshListView;
    private CWGallaryAdapter mAdapter;
    private ArrayList<GalleryEpisode> mItems;

    public static CWGalleryFragment newInstance() {
        return new CWGalleryFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only a new instance reads the saved list; a view rebuilt on the same instance, as after
        // Back, keeps mItems and skips the automatic fetch unless it is empty.
        if (mItems == null) {
            if (savedInstanceState == null) {
                mItems = new ArrayList<GalleryEpisode>(0);
            } else {
                // After a failed first fetch the saved list is empty, so the recreated view
                // fetches again.
                mItems = savedInstanceState.getParcelableArrayList(KEY_ITEMS);
            }
        }

        View view = inflater.inflate(R.layout.fragment_cw_gallery, container, false);
        mAdapter = new CWGallaryAdapter(getActivity(), mItems);

        mPullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.pull_to_refresh_listview);

        // A pull calls this listener; the delayed start below calls refresh() itself.
        mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                refresh();
            }
        });

        View header = inflater.inflate(R.layout.gallary_header, null);
        TextView tv = (TextView) header.findViewById(R.id.galleryTitle);
        tv.setText(getString(R.string.cwGalleryTitle));

        ListView lv = mPullToRefreshListView.getRefreshableView();
        lv.setSelector(new ColorDrawable(Color.TRANSPARENT));
        lv.setDivider(null);
        lv.setBackgroundDrawable(null);
        // The header goes in before setAdapter(), which older ListView versions require. It is not
        // selectable, so a tap on it is no item click.
        lv.addHeaderView(header, null, false);

        mPullToRefreshListView.setAdapter(mAdapter);
        mPullToRefreshListView.setOnItemClickListener(this);

        // With nothing loaded, the refresh starts itself after 300 ms so the list has been laid
        // out. setRefreshing() only shows the indicator, so refresh() is called too.
        if (mItems.isEmpty()) {
            mPullToRefreshListView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mPullToRefreshListView.setRefreshing();
                    refresh();
                }
            }, 300);
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the shown episodes so a recreated fragment can display them before any new fetch.
        outState.putParcelableArrayList(KEY_ITEMS, mItems);
    }


    private void refresh() {
        TVDApp.getInstance().getCWGalleryEpisodes(new ResponseListener<List<GalleryEpisode>>() {
            @Override
            public void onResponseReceive(ExecutionContext context, Response<List<GalleryEpisode>> response) {
                // A response that arrives after the fragment was detached or while it is being
                // removed is ignored, indicator included.
                if (isActive()) {
                    // The result replaces the whole list, so an empty one clears the screen. A
                    // non-connection error shows nothing and only ends the refresh below.
                    if (response.hasResult()) {
                        mItems.clear();
                        mItems.addAll(response.getResult());
                        mAdapter.notifyDataSetChanged();
                    } else if (response.withError() && response.getError() instanceof ConnectionException) {
                        AlertDialogFragment.newInstance(R.string.msgNoInternet).show(
                                getFragmentManager(), "Alert");
                    }

                    // Reached for every response while active, so the indicator stops whether the
                    // fetch worked or not.
                    mPullToRefreshListView.onRefreshComplete();
                }
            }
        });

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // list positions are offset by the header rows in front of the adapter items
        long eventId = mAdapter.getItem(position - 2).getId();
        // The episode id reaches CWGalleryEpisodeFragment through its arguments. The back stack
        // entry keeps this instance and its list, so Back shows them without a new fetch.
        getActivity().getSupportFragmentManager()
        .beginTransaction()
        .replace(R.id.contentFrame, CWGalleryEpisodeFragment.newInstance(eventId),
                CWGalleryEpisodeFragment.class.getSimpleName())
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
                .addToBackStack(null).commit();
    }
}
