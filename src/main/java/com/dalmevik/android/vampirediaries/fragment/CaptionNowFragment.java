/*
 * Lets the user pick an item in a CaptionsFlow and go on to EditCaptionFragment with that item's
 * image ref and caption time. newInstance copies the on-air event and image params from the
 * SnappyContext into the arguments. If either is missing, the screen stays hidden behind an alert
 * whose button leads to CWGalleryFragment. Otherwise the flow adapter runs between onResume and
 * onPause, and mLastPos keeps the selection on the last item when it was there.
 */
package com.dalmevik.android.vampirediaries.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalmevik.android.vampirediaries.R;
import com.dalmevik.android.vampirediaries.app.TVDApp;
import com.dalmevik.android.vampirediaries.fragment.dialog.AlertDialogFragment;
import com.talbetec.android.core.SnappyContext;
import com.talbetec.android.core.image.ImageRef;
import com.talbetec.android.core.model.ImageParamsResult;
import com.talbetec.android.core.model.SnapSize;
import com.talbetec.android.core.model.SnappyEvent;
import com.talbetec.android.core.util.UIUtils;
import com.talbetec.android.core.view.CaptionsFlow;
import com.talbetec.android.core.view.adapter.CaptionsFlowAdapter;

public class CaptionNowFragment extends BaseFragment implements View.OnClickListener, DialogInterface.OnClickListener {

    private static final String KEY_SELECTED_POS = "SELECTED_POS";
    private static final String KEY_LAST_POS = "LAST_POS";

    private static final String KEY_SNAPPY_EVENT = "SNAPPY_EVENT";
    private static final String KEY_IMAGE_PARAMS = "IMAGE_PARAMS";

    private CaptionsFlow mCaptionsFlow;
    private CaptionsFlowAdapter mCaptionsFlowAdapter;
    /**
     * True when the selection was on the last item at the last pause or restore; the last item is
     * then selected again, whatever the count has become.
     */
    private boolean mLastPos;
    private BroadcastReceiver mOnAirStateListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isActive()) {

            }
        }
    };

    /**
     * The event and params are read once, here; the fragment keeps what its arguments hold even if
     * the SnappyContext changes later.
     */
    public static CaptionNowFragment newInstance() {
        SnappyContext snappyContext = TVDApp.getInstance().getSnappyContext();
        SnappyEvent snappyEvent = snappyContext.getOnAirEvent();
        ImageParamsResult imageParams = snappyContext.getImageParams();

        CaptionNowFragment fragment = new CaptionNowFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_SNAPPY_EVENT, snappyEvent);
        args.putParcelable(KEY_IMAGE_PARAMS, imageParams);
        fragment.setArguments(args);
        return fragment;
    }

    private SnappyEvent getSnappyEvent() {
        return getArguments().getParcelable(KEY_SNAPPY_EVENT);
    }

    private ImageParamsResult getImageParams() {
        return getArguments().getParcelable(KEY_IMAGE_PARAMS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_caption_now, container, false);

        SnappyEvent snappyEvent = getSnappyEvent();
        ImageParamsResult imageParams = getImageParams();

        // On a first creation a missing event or missing params hides the content and shows the
        // alert with this fragment as its listener. The flow is not set up on that path, which is
        // why later callbacks test the adapter or flow for null.
        if (savedInstanceState == null) {
            if (snappyEvent == null || imageParams == null) {
                view.setVisibility(View.GONE);
                AlertDialogFragment.newInstance(R.string.cantionNowWaitMin, R.string.cantionNowOffAir)
                        .setOnClickListener(this).show(getFragmentManager(), "AlertDialogFragment");
                return view;
            }
        } else {
            // After recreation the fragment manager has restored the alert under its tag. This is
            // a new fragment instance, so the view is hidden again and the listener set anew.
            AlertDialogFragment alertDialogFragment = (AlertDialogFragment) getFragmentManager().findFragmentByTag(
                    "AlertDialogFragment");
            if (alertDialogFragment != null) {
                view.setVisibility(View.GONE);
                alertDialogFragment.setOnClickListener(this);
                return view;
            }
        }

        SnapSize snapSize = TVDApp.getInstance().getSnapSize();
        float width = snapSize.width;
        float height = snapSize.height;

        mCaptionsFlow = (CaptionsFlow) view.findViewById(R.id.captionsFlow);
        mCaptionsFlow.setSpacing((int) UIUtils.toPixels(getActivity(), 5));

        ViewGroup.LayoutParams lp = mCaptionsFlow.getLayoutParams();
        // The height is the snap height plus two 10-unit margins from UIUtils.toPixels; with
        // toPixels giving 20 and a 180 px snap, that is 220.
        lp.height = (int) (2 * UIUtils.toPixels(getActivity(), 10) + height);
        mCaptionsFlow.setLayoutParams(lp);

        mCaptionsFlowAdapter = new CaptionsFlowAdapter(TVDApp.getInstance().getSnappyContext(), snappyEvent, imageParams);
        mCaptionsFlowAdapter.setWidth(width);
        mCaptionsFlowAdapter.setHeight(height);
        mCaptionsFlow.setAdapter(mCaptionsFlowAdapter);

        // The assignment inside the test loads mLastPos only when state was saved. A saved
        // position that was not last is restored. A saved last position or a first creation
        // selects getCount() - 1, item 11 of 12.
        if (savedInstanceState != null && !(mLastPos = savedInstanceState.getBoolean(KEY_LAST_POS))) {
            mCaptionsFlow.setSelection(savedInstanceState.getInt(KEY_SELECTED_POS));
        } else {
            mCaptionsFlow.setSelection(mCaptionsFlowAdapter.getCount() - 1);
        }

        view.findViewById(R.id.selectBtn).setOnClickListener(this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on each resume and unregistered in onPause, so the receiver gets on-air state
        // broadcasts only while resumed.
        getActivity().registerReceiver(mOnAirStateListener, new IntentFilter(SnappyContext.ACTION_ON_AIR_STATE_CHANGED));

        if (mCaptionsFlowAdapter != null) {
            mCaptionsFlowAdapter.start();
            if (mLastPos) {
                mCaptionsFlow.setSelection(mCaptionsFlowAdapter.getCount() - 1);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mCaptionsFlowAdapter != null) {
            mCaptionsFlowAdapter.stop();
            // Recorded on pause because a view rebuilt from the back stack gets no saved state,
            // yet must still know whether to select the last item.
            mLastPos = mCaptionsFlow.getSelectedItemPosition() == mCaptionsFlow.getCount() - 1;
        }
        try {
            // unregisterReceiver throws for a receiver that is not registered; the catch only logs
            // this so the pause completes.
            getActivity().unregisterReceiver(mOnAirStateListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Without a flow nothing is written, and a later restore reads the defaults false and 0.
        if (mCaptionsFlow != null) {
            outState.putInt(KEY_SELECTED_POS, mCaptionsFlow.getSelectedItemPosition());
            outState.putBoolean(KEY_LAST_POS, mCaptionsFlow.getSelectedItemPosition() == mCaptionsFlow.getCount() - 1);
        }
    }
    @Override
    public void onClick(View v) {
        // With no user name yet, UsernameFragment comes first, and Back returns here.
        if (TVDApp.getInstance().getUserName() == null) {
            getActivity()
            .getSupportFragmentManager()
            .beginTransaction()
            .replace(R.id.contentFrame, UsernameFragment.newInstance(),
                    UsernameFragment.class.getSimpleName()).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
                    .addToBackStack(null).commit();
        } else {
            int pos = mCaptionsFlow.getSelectedItemPosition();

            // With nothing selected the position is AdapterView.INVALID_POSITION, -1, and the
            // first item is used instead.
            if (pos < 0) {
                pos = 0;
            }
            // The selection moves to the end only after pos was read, so onPause records mLastPos
            // as true and the flow opens on the last item when Back returns here.
            mCaptionsFlow.setSelection(mCaptionsFlow.getCount() - 1);

            ImageRef ref = mCaptionsFlowAdapter.getImageRef(pos);
            getActivity()
            .getSupportFragmentManager()
            .beginTransaction()
            .replace(R.id.contentFrame,
                    EditCaptionFragment.newInstance(ref, mCaptionsFlowAdapter.getCaptionTime(pos), getSnappyEvent()),
                    EditCaptionFragment.class.getSimpleName()).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
                    .addToBackStack(null).commit();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Any alert button clears the back stack, because popBackStack(null,
        // POP_BACK_STACK_INCLUSIVE) pops every entry. CWGalleryFragment then goes in without a
        // back stack entry, so Back does not come back to this screen.
        getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        getActivity()
        .getSupportFragmentManager()
        .beginTransaction()
        .replace(R.id.contentFrame, CWGalleryFragment.newInstance(), CWGalleryFragment.class.getSimpleName())
        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE).commit();
    }
}
