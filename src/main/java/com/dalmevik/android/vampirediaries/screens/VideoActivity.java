/*
 * Hosts a VideoFragment for the VideoInfo passed in the EXTRA_VIDEO_INFO parcelable extra. If the
 * app is not prepared, it starts asynchronous preparation and finishes at once.
 */
package com.dalmevik.android.vampirediaries.screens;

import android.os.Bundle;

import com.dalmevik.android.vampirediaries.R;
import com.dalmevik.android.vampirediaries.app.TVDApp;
import com.dalmevik.android.vampirediaries.fragment.VideoFragment;
import com.dalmevik.android.vampirediaries.model.VideoInfo;

public class VideoActivity extends BaseActivity {
    public static final String EXTRA_VIDEO_INFO = "VIDEO_INFO";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (!TVDApp.getInstance().isPrepared()) {
            TVDApp.getInstance().prepareAsync();
            finish();
            // Passing null keeps FragmentActivity from restoring saved fragments into an activity
            // that is already finishing.
            super.onCreate(null);
        } else {
            super.onCreate(savedInstanceState);

            setContentView(R.layout.activity_video);
            // The fragment is added only on first creation; after that the FragmentManager
            // restores it.
            if (savedInstanceState == null) {
                VideoInfo videoInfo = getIntent().getParcelableExtra(EXTRA_VIDEO_INFO);
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.contentFrame, VideoFragment.newInstance(videoInfo))
                        .commit();
            }
        }
    }
}
