/*
 * Shows the home list of four fixed rows: social, caption now, the rehash video and the preview
 * video. The two video rows are filled from results cached on TVDApp when it has them. Each time
 * the view is created it shows the caption-now thumbnail stored in activity preferences and writes
 * back the next index. A row tap is routed by its position, either to MainActivity navigation or
 * to VideoActivity. When caption-now is off air, this fragment also serves as the alert dialog's
 * click listener.
 */
package com.dalmevik.android.vampirediaries.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import com.dalmevik.android.vampirediaries.fragment.dialog.AlertDialogFragment;
import com.dalmevik.android.vampirediaries.model.ImageFrameItem;
import com.dalmevik.android.vampirediaries.model.RehashVideoResult;
import com.dalmevik.android.vampirediaries.model.VideoInfo;
import com.dalmevik.android.vampirediaries.model.VideoPreviewResult;
import com.dalmevik.android.vampirediaries.screens.MainActivity;
import com.dalmevik.android.vampirediaries.screens.VideoActivity;
import com.dalmevik.android.vampirediaries.view.adapter.HomeListAdapter;
import com.talbetec.android.core.image.ImageRef;

import java.util.Arrays;

public class HomeFragment extends BaseFragment implements AdapterView.OnItemClickListener, DialogInterface.OnClickListener {
    private static final String KEY_CUR_CN_RES_ID = "CUR_CN_RES_ID";

    /**
     * Thumbnails shown in turn on the caption-now row. The preference value under
     * KEY_CUR_CN_RES_ID indexes this array.
     */
    private static final int[] CN_RES_IDS = new int[] { R.drawable.cn_1, R.drawable.cn_2, R.drawable.cn_3, R.drawable.cn_4,
            R.drawable.cn_5, R.drawable.cn_6, R.drawable.cn_7, R.drawable.cn_8 };

    private HomeListAdapter mAdapter;
    /**
     * Filled from the preview result and the rehash result respectively, and left null when TVDApp
     * has no such result. A null entry gives its row an empty title, the picture_bg placeholder
     * and no video reference, and makes its tap do nothing.
     */
    private VideoInfo mFirstItemInfo;
    private VideoInfo mLastItemInfo;

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        // Preferences private to the hosting activity. The index defaults to 0, the first
        // thumbnail, on first run.
        SharedPreferences pres = getActivity().getPreferences(Context.MODE_PRIVATE);
        int curCNIndex = pres.getInt(KEY_CUR_CN_RES_ID, 0);

        VideoPreviewResult previewResult = TVDApp.getInstance().getVideoPreviewResult();
        RehashVideoResult rehashResult = TVDApp.getInstance().getRehashVideoResult();

        if (previewResult != null) {
            mFirstItemInfo = previewResult.getVideoInfo();
        }
        if (rehashResult != null) {
            mLastItemInfo = rehashResult.getVideoInfo();
        }

        // The order of these four items is what the case numbers in onItemClick rely on: 0 social,
        // 1 caption now, 2 rehash, 3 preview.
        mAdapter = new HomeListAdapter(
                getActivity(),
                Arrays.asList(new ImageFrameItem[] {
                        new ImageFrameItem(getString(R.string.homeGetSocial), "", ImageRef.fromResId(R.drawable.social_thumb), null,
                                false),
                        new ImageFrameItem(getString(R.string.homeCaptionNow), "", ImageRef.fromResId(CN_RES_IDS[curCNIndex]), null,
                                false),
                        new ImageFrameItem(getString(R.string.homeNewRehash), mLastItemInfo == null ? "" : mLastItemInfo.title,
                                mLastItemInfo == null ? ImageRef.fromResId(R.drawable.picture_bg) : ImageRef
                                        .parse(mLastItemInfo.imageUri), mLastItemInfo == null ? null
                                        : ImageRef.parse(mLastItemInfo.videoUri), true),
                        new ImageFrameItem(getString(R.string.homePreview), mFirstItemInfo == null ? "" : mFirstItemInfo.title,
                                mFirstItemInfo == null ? ImageRef.fromResId(R.drawable.picture_bg) : ImageRef
                                        .parse(mFirstItemInfo.imageUri), mFirstItemInfo == null ? null
                                        : ImageRef.parse(mFirstItemInfo.videoUri), true) }));

        ListView listView = (ListView) view.findViewById(R.id.listView);
        // A transparent selector so tapping a row shows no highlight.
        listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        listView.setOnItemClickListener(this);
        listView.setAdapter(mAdapter);

        // Each creation of the view shows the stored thumbnail and stores the next index, cycling
        // through all eight thumbnails.
        curCNIndex++;
        if (curCNIndex == CN_RES_IDS.length) {
            curCNIndex = 0;
        }

        SharedPreferences.Editor edit = pres.edit();
        edit.putInt(KEY_CUR_CN_RES_ID, curCNIndex);
        // commit writes the next index synchronously, so the following creation of this view reads
        // it.
        edit.commit();

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (position) {
        case 0:
            ((MainActivity) getActivity()).gotoSocial();
            break;
        case 1:
            // When TVDApp reports off air, an alert is shown with this fragment as its click
            // listener instead of navigating. In onClick, only the negative button leads anywhere,
            // and it opens the gallery.
            if (!TVDApp.getInstance().isOnAir()) {
                AlertDialogFragment.newInstance(R.string.cantionNowWaitMin, R.string.cantionNowOffAir, R.string.ok, R.string.viewGallery)
                        .setOnClickListener(this)
                        .show(getActivity().getSupportFragmentManager(), "AlertDialogFragment");
            } else {
                ((MainActivity) getActivity()).gotoCaptionNow();
            }
            break;
        case 2:
            // A video row opens VideoActivity only when its info exists and has a non-empty video
            // URI. The whole VideoInfo is passed as an extra, not just the path.
            if (mLastItemInfo != null) {
                String videoPath = mLastItemInfo.videoUri;
                if (!TextUtils.isEmpty(videoPath)) {
                    startActivity(new Intent(getActivity(), VideoActivity.class).putExtra(VideoActivity.EXTRA_VIDEO_INFO, mLastItemInfo));
                }
            }
            break;
        case 3:
            if (mFirstItemInfo != null) {
                String videoPath = mFirstItemInfo.videoUri;
                if (!TextUtils.isEmpty(videoPath)) {
                    startActivity(new Intent(getActivity(), VideoActivity.class).putExtra(VideoActivity.EXTRA_VIDEO_INFO, mFirstItemInfo));
                }
            }
            break;
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any button other than the negative one just lets the dialog close.
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            ((MainActivity) getActivity()).gotoCWGallery();
        }
    }
}
