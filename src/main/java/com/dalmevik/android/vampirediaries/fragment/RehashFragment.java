/*
 * Lists the rehash videos from the result that TVDApp already holds when the view is created,
 * using an empty list when that result or its list is null. A tap on a video that has a URI opens
 * VideoActivity with that VideoInfo.
 */
package com.dalmevik.android.vampirediaries.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dalmevik.android.vampirediaries.R;
import com.dalmevik.android.vampirediaries.app.TVDApp;
import com.dalmevik.android.vampirediaries.model.RehashVideoResult;
import com.dalmevik.android.vampirediaries.model.VideoInfo;
import com.dalmevik.android.vampirediaries.screens.VideoActivity;
import com.dalmevik.android.vampirediaries.view.adapter.RehashVideoListAdapter;

import java.util.ArrayList;
import java.util.List;

public class RehashFragment extends BaseFragment implements AdapterView.OnItemClickListener {

	public static RehashFragment newInstance() {
		return new RehashFragment();
	}

	private List<VideoInfo> mRehashVideoList;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		RehashVideoResult rehashResult = TVDApp.getInstance().getRehashVideoResult();
		// Read again on every onCreateView; nothing is fetched here, so the list is only as
		// current as TVDApp's stored result.
		mRehashVideoList = rehashResult == null ? new ArrayList<VideoInfo>(0) : rehashResult.getRehashVideoList();
		if (mRehashVideoList == null) {
			mRehashVideoList = new ArrayList<VideoInfo>(0);
		}
		View v = inflater.inflate(R.layout.fragment_rehash, container, false);

		ListView listView = (ListView) v.findViewById(R.id.listView);
		listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		listView.setOnItemClickListener(this);
		listView.setAdapter(new RehashVideoListAdapter(getActivity(), mRehashVideoList));

		return v;
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View v, int position, long l) {
		// The position is used directly as the index because this ListView has no header views.
		VideoInfo info = mRehashVideoList.get(position);
		String videoUri = info.videoUri;
		// Videos without a URI ignore taps.
		if (!TextUtils.isEmpty(videoUri)) {
			Intent intent = new Intent(getActivity(), VideoActivity.class);
			intent.putExtra(VideoActivity.EXTRA_VIDEO_INFO, info);
			startActivity(intent);
		}
	}

}
