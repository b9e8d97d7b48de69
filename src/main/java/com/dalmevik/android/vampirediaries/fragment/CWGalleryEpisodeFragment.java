/*
 * Shows the snaps of one gallery episode in a pull-to-refresh list and opens a share screen for a
 * tapped snap. newInstance stores the episode id in the arguments, and refresh() reads it back to
 * ask TVDApp for that episode's snaps. Fetched items live in mItems, which the adapter is built
 * over; refresh() refills that list and notifies the adapter. mItems is also saved in the instance
 * state, and an empty list starts a fetch on its own.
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
import com.dalmevik.android.vampirediaries.view.adapter.CWGallaryEpisodeAdapter;
import com.talbetec.android.core.image.ImageRef;
import com.talbetec.android.core.model.GallerySnap;
import com.ellaza.asyncrequest.ExecutionContext;
import com.ellaza.asyncrequest.Response;
import com.ellaza.asyncrequest.ResponseListener;
import com.ellaza.asyncrequest.exceptions.ConnectionException;

import java.util.ArrayList;
import java.util.List;

public class CWGalleryEpisodeFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private static final String KEY_ITEMS = "ITEMS";
    private static final String KEY_EVENT_ID = "EVENT_ID";

    private PullToRefreshListView mPullToRefreshListView;
    private CWGallaryEpisodeAdapter mAdapter;
    private ArrayList<GallerySnap> mItems;

    /**
     * The id goes into the arguments because a fragment rebuilt after process death comes back
     * through its no-argument constructor with its arguments but none of its fields.
     */
    public static CWGalleryEpisodeFragment newInstance(long eventId) {
        CWGalleryEpisodeFragment fragment = new CWGalleryEpisodeFragment();
        Bundle args = new Bundle();
        args.putLong(KEY_EVENT_ID, eventId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The null check keeps the list when the view of the same instance is rebuilt, such as on
        // a return from the back stack, so loaded snaps show again without a fetch; only a new
        // instance reads the saved state.
        if (mItems == null) {
            if (savedInstanceState == null) {
                mItems = new ArrayList<GallerySnap>(0);
            } else {
                mItems = savedInstanceState.getParcelableArrayList(KEY_ITEMS);
            }
        }

        View view = inflater.inflate(R.layout.fragment_cw_gallery, container, false);
        mAdapter = new CWGallaryEpisodeAdapter(getActivity(), mItems);

        mPullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.pull_to_refresh_listview);

        View header = inflater.inflate(R.layout.gallary_header, null);
        TextView tv = (TextView) header.findViewById(R.id.galleryTitle);
        tv.setText(getString(R.string.cwGalleryTitle));

        ListView lv = mPullToRefreshListView.getRefreshableView();
        lv.setSelector(new ColorDrawable(Color.TRANSPARENT));
        lv.setDivider(null);
        lv.setBackgroundDrawable(null);
        // The header is added before setAdapter() because older ListView versions reject
        // addHeaderView() once an adapter is set. It is not selectable, so a tap on it is no item
        // click.
        lv.addHeaderView(header, null, false);

        mPullToRefreshListView.setAdapter(mAdapter);
        mPullToRefreshListView.setOnItemClickListener(this);

        mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                refresh();
            }
        });

        // An empty list starts the pull-to-refresh indicator on its own. The 300 ms delay lets the
        // list be laid out first. setRefreshing() only shows the indicator, so refresh() is called
        // too.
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
        // After a failed or unfinished first fetch the saved list is empty, so the recreated view
        // starts a fetch again.
        outState.putParcelableArrayList(KEY_ITEMS, mItems);
    }

    private void refresh() {

        // The id is read from the arguments set in newInstance, so it is still there after
        // recreation.
        TVDApp.getInstance().getCWGalleryEpisodeSnaps(getArguments().getLong(KEY_EVENT_ID),
                new ResponseListener<List<GallerySnap>>() {

            @Override
            public void onResponseReceive(ExecutionContext context, Response<List<GallerySnap>> response) {
                // isActive() drops a response that arrives after the fragment left its activity or
                // is being removed; in that case the indicator is not reset either.
                if (isActive()) {
                    if (response.hasResult()) {
                        // The list is cleared and refilled rather than replaced, so the object
                        // given to the adapter and saved in onSaveInstanceState stays the same
                        // one. An empty result therefore empties the screen.
                        mItems.clear();
                        mItems.addAll(response.getResult());
                        mAdapter.notifyDataSetChanged();
                    } else if (response.withError() && response.getError() instanceof ConnectionException) {
                        AlertDialogFragment.newInstance(R.string.msgNoInternet).show(
                                getFragmentManager(), "Alert");
                    }

                    mPullToRefreshListView.onRefreshComplete();
                }
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // list positions are offset by the header rows in front of the adapter items
        String imagePath = mAdapter.getItem(position - 2).getImageUrl();
        // The tapped snap's image URL becomes the ImageRef for the share screen. The transaction
        // joins the back stack, so Back returns here with mItems still filled and no automatic
        // fetch.
        ImageRef imgRef = ImageRef.parse(imagePath);
        getActivity().getSupportFragmentManager()
        .beginTransaction()
        .replace(R.id.contentFrame, ShareCaptionFragment.newInstance(imgRef, false, false, false),
                ShareCaptionFragment.class.getSimpleName())
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
                .addToBackStack(null).commit();

    }
}
