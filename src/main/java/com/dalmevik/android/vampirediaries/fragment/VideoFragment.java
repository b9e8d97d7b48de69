/*
 * Plays one video in a full-screen fragment and lets the user share a link to it or leave.
 * newInstance stores a parcelled VideoInfo in the arguments. onCreateView reads it back to set the
 * VideoView's path, and the share button reads it again for the video's guid. Finishing the host
 * activity is the only way out: the done button, the end of playback and any button on the
 * no-network alert all call finish().
 */
package com.dalmevik.android.vampirediaries.fragment;

import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

import com.dalmevik.android.vampirediaries.R;
import com.dalmevik.android.vampirediaries.fragment.dialog.AlertDialogFragment;
import com.dalmevik.android.vampirediaries.model.VideoInfo;
import com.dalmevik.android.vampirediaries.util.ShareUtils;
import com.talbetec.android.core.util.SnappyUtils;
import com.talbetec.android.core.util.UIUtils;

public class VideoFragment extends BaseFragment implements DialogInterface.OnClickListener {

    /**
     * Argument key under which newInstance stores the VideoInfo and from which onCreateView and
     * the share button read it.
     */
    private static final String KEY_VIDEO_INFO = "VIDEO_INFO";

    /**
     * Stays null when onCreateView returns early for lack of network.
     */
    private VideoView mVideoView;

    public static VideoFragment newInstance(VideoInfo videoInfo) {
        VideoFragment fragment = new VideoFragment();

        Bundle args = new Bundle();
        args.putParcelable(KEY_VIDEO_INFO, videoInfo);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video, container, false);

        // The dialog's listener lives only in the dialog instance, so a recreated alert found
        // under the "Alert" tag has none. Reattaching this fragment keeps the alert's button able
        // to finish the activity. On a first creation there is no saved state and the lookup is
        // skipped.
        AlertDialogFragment restored = savedInstanceState == null ? null
                : (AlertDialogFragment) getFragmentManager().findFragmentByTag("Alert");
        if(restored != null) {
            restored.setOnClickListener(this);
        }

        // With no network only the alert is shown, unless it is already back, and the bare layout
        // is returned. The video is never set up and mVideoView stays null.
        if(!SnappyUtils.isNetworkAvailable(getActivity())) {
            if(restored == null) {
                AlertDialogFragment.newInstance(R.string.msgNoInternet)
                                   .setOnClickListener(this)
                                   .show(getFragmentManager(), "Alert");
            }
            return view;
        }

        MediaController mediaController = new MediaController(getActivity());

        mVideoView = (VideoView) view.findViewById(R.id.videoView);

        VideoInfo videoInfo = getArguments().getParcelable(KEY_VIDEO_INFO);
        mVideoView.setVideoPath(videoInfo.videoUri);
        mVideoView.setMediaController(mediaController);
        mVideoView.requestFocus();

        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                getActivity().finish();
            }
        });

        // Moves the media controller in from the right edge by 100 units, converted to pixels by
        // UIUtils.toPixels. The cast requires the controller to already have margin layout params.
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mediaController.getLayoutParams();
        lp.rightMargin = (int) UIUtils.toPixels(getActivity(), 100f);
        mediaController.setLayoutParams(lp);

        // Playback starts by itself only on a first creation; after a recreation the user restarts
        // it from the controller.
        if(savedInstanceState == null) {
            mVideoView.start();
        }

        View shareBtn = view.findViewById(R.id.shareBtn);
        shareBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                VideoInfo videoInfo = getArguments().getParcelable(KEY_VIDEO_INFO);

                String baseShareUrl = "http://www.tvnetwork.example/video/series";
                // With a guid of "abc" this yields the base address followed by "/?play=abc".
                String shareVideoUrl = String.format("%s/?play=%s", baseShareUrl, videoInfo.guid);
                String subject = getString(R.string.shareMessage2);
                ShareUtils.shareText(getActivity(), subject, null, shareVideoUrl);
            }
        });

        View doneBtn = view.findViewById(R.id.doneBtn);
        doneBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });

        return view;
    }

    /**
     * The alert calls this for whichever button is pressed, after it has dismissed itself, so
     * every choice ends the activity.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        getActivity().finish();
    }

}
