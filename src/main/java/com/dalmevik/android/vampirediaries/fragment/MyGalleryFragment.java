/*
 * Shows the user's gallery snaps in a pull-to-refresh list under a title header, loading them from
 * TVDApp and keeping them in mItems across recreation through the saved-state bundle. A refresh
 * clears and refills mItems in place and then notifies the adapter that was built on that list. A
 * broadcast receiver, registered in onCreate and unregistered in onDestroy, drops a snap when
 * ShareCaptionFragment reports that it was deleted. Tapping a snap opens ShareCaptionFragment with
 * delete enabled, replacing the content frame and adding the change to the back stack. Without a
 * user name, an alert is shown instead of a load.
 */
package com.dalmevik.android.vampirediaries.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.dalmevik.android.vampirediaries.R;
import com.dalmevik.android.vampirediaries.app.TVDApp;
import com.dalmevik.android.vampirediaries.fragment.dialog.AlertDialogFragment;
import com.dalmevik.android.vampirediaries.util.Utils;
import com.dalmevik.android.vampirediaries.view.adapter.MyGalleryAdapter;
import com.talbetec.android.core.image.ImageRef;
import com.talbetec.android.core.model.GallerySnap;
import com.talbetec.android.core.view.ImgView;
import com.ellaza.asyncrequest.ExecutionContext;
import com.ellaza.asyncrequest.Response;
import com.ellaza.asyncrequest.ResponseListener;
import com.ellaza.asyncrequest.exceptions.ConnectionException;

import java.util.ArrayList;
import java.util.List;

public class MyGalleryFragment extends BaseFragment implements AdapterView.OnItemClickListener {

	/**
	 * Bundle key under which mItems is saved in onSaveInstanceState and read back in onCreateView.
	 */
	private static final String KEY_ITEMS = "ITEMS";

	public static MyGalleryFragment newInstance() {
		return new MyGalleryFragment();
	}
	
	private MyGalleryAdapter mAdapter;
	private PullToRefreshListView mPullToRefreshListView;
	/**
	 * Null until the first onCreateView, and kept on the fragment instance afterwards; the
	 * receiver below checks for null for that reason.
	 */
	private ArrayList<GallerySnap> mItems;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Filled only while null, so a view rebuilt for the same fragment instance keeps the list
		// it already has; otherwise the list comes from saved state or starts empty.
		if (mItems == null) {
			mItems = savedInstanceState == null ? new ArrayList<GallerySnap>(0) : savedInstanceState
					.<GallerySnap> getParcelableArrayList(KEY_ITEMS);
		}
		// Read once here; it decides both the automatic refresh and the empty-gallery image below.
		boolean usernameEmpty = TextUtils.isEmpty(TVDApp.getInstance().getUserName());

		View v = inflater.inflate(R.layout.fragment_my_gallery, container, false);
		
		mAdapter = new MyGalleryAdapter(getActivity(), mItems);
		
		mPullToRefreshListView = (PullToRefreshListView) v.findViewById(R.id.pull_to_refresh_listview);
		
		View headerView = inflater.inflate(R.layout.gallary_header, null);
		TextView galleryTitle = (TextView) headerView.findViewById(R.id.galleryTitle);
		galleryTitle.setText(getString(R.string.myGalleryTitle));
		
		ListView lv = mPullToRefreshListView.getRefreshableView();
		lv.setSelector(new ColorDrawable(Color.TRANSPARENT));
		lv.setDivider(null);
		lv.setBackgroundDrawable(null);
		// Not selectable, so a tap on the title is no item click.
		lv.addHeaderView(headerView, null, false);
		
		mPullToRefreshListView.setAdapter(mAdapter);
		mPullToRefreshListView.setOnItemClickListener(this);
		mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// The name is checked again at pull time because it may have been set since the
				// view was made; without one, the indicator is ended at once and the alert is
				// shown.
				if (TextUtils.isEmpty(TVDApp.getInstance().getUserName())) {
					mPullToRefreshListView.onRefreshComplete();
					AlertDialogFragment.newInstance(R.string.myGalleryNoCaptionsTitle, R.string.myGalleryNoCaptionsMsg)
							.show(getFragmentManager(), "Alert");
				} else {
					refresh();
				}
			}
		});
		
		// A refresh starts by itself only for a user with a name and an empty list, 300 ms after
		// the view is created. setRefreshing() only shows the indicator, so refresh() is called too.
		if (!usernameEmpty && mItems.isEmpty()) {
			mPullToRefreshListView.postDelayed(new Runnable() {

				@Override
				public void run() {
					mPullToRefreshListView.setRefreshing();
					refresh();
				}
			}, 300);
		}

		// With no name, an empty-gallery image is the empty view; the alert appears only on a
		// fresh creation, not each time the view is restored from saved state.
		if (usernameEmpty) {
			ImgView imgView = new ImgView(getActivity());
			imgView.setImageResource(R.drawable.empty_gal);
			mPullToRefreshListView.setEmptyView(imgView);

			if (savedInstanceState == null) {
				AlertDialogFragment.newInstance(R.string.myGalleryNoCaptionsTitle, R.string.myGalleryNoCaptionsMsg)
						.show(getFragmentManager(), "Alert");
			}
		}

		return v;
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The receiver lives as long as the fragment, not the view, and is paired with the
		// unregister call in onDestroy on the same activity.
		getActivity().registerReceiver(mListener, new IntentFilter(ShareCaptionFragment.ACTION_SNAP_DELETED));
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelableArrayList(KEY_ITEMS, mItems);
	};
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(mListener);
	}
	
	/**
	 * Results are applied only while isActive(). On success the empty view follows the new size. A
	 * ConnectionException gives the no-internet alert, and any other failure gives the no-service
	 * alert. The indicator is completed after either outcome.
	 */
	private void refresh() {
		TVDApp.getInstance().getMyGalleryEpisodes(new ResponseListener<List<GallerySnap>>() {

			@Override
			public void onResponseReceive(ExecutionContext context, Response<List<GallerySnap>> response) {
				if (isActive()) {
					if (response.hasResult()) {
						mItems.clear();
						mItems.addAll(response.getResult());
						if (mItems.isEmpty()) {
							ImgView imgView = new ImgView(getActivity());
							imgView.setImageResource(R.drawable.empty_gal);
							mPullToRefreshListView.setEmptyView(imgView);
						} else {
							mPullToRefreshListView.setEmptyView(null);
						}
						mAdapter.notifyDataSetChanged();
					} else {
						if (response.withError() && (response.getError() instanceof ConnectionException)) {
							AlertDialogFragment.newInstance(R.string.msgNoInternet).show(getFragmentManager(), "Alert");
						} else {
							Utils.showNoServiceAlert(getFragmentManager());
						}
					}
					mPullToRefreshListView.onRefreshComplete();
				}
			}
		});
	}
	
	/**
	 * Scans from the end and removes only the first match it finds, then stops; for ids [5, 7, 5]
	 * and snap id 5, only index 2 is removed. The adapter and empty view are then updated, each
	 * skipped if not yet created.
	 */
	private final BroadcastReceiver mListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!isActive()) return;
			long snapId = intent.getExtras().getLong(ShareCaptionFragment.EXTRA_SNAP_ID);
			if (mItems != null) {
				for (int i = mItems.size() - 1; i >= 0; i--) {
					GallerySnap snap = mItems.get(i);
					if (snap.getId() == snapId) {
						mItems.remove(i);
						if (mAdapter != null) {
							mAdapter.notifyDataSetChanged();
						}
						
						if (mPullToRefreshListView != null) {
							if (mItems.isEmpty()) {
								ImgView imgView = new ImgView(getActivity());
								imgView.setImageResource(R.drawable.empty_gal);
								mPullToRefreshListView.setEmptyView(imgView);
							} else {
								mPullToRefreshListView.setEmptyView(null);
							}
						}
						return;
					}
				}
			}
		}
	};

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
		// Because of header
		position = position - 2;
		
		// The adjusted position indexes the adapter's snaps, so the snap's id and image URL are
		// the ones passed on.
		GallerySnap snapInfo = mAdapter.getItem(position);

		long snapId = snapInfo.getId();
		String imagePath = snapInfo.getImageUrl();

		ImageRef imgRef = ImageRef.parse(imagePath);

		// Arguments are showLabel false, showCaptionMore false and showDelete true; because delete
		// is on, ShareCaptionFragment.newInstance throws if snapId is 0.
		getActivity().getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.contentFrame,
						ShareCaptionFragment.newInstance(snapId, imgRef, false, false, true),
						ShareCaptionFragment.class.getSimpleName()).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
				.addToBackStack(null).commit();
	} 
	
}
