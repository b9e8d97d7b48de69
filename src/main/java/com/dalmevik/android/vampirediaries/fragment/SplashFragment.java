/*
 * Keeps a splash screen up for at least two seconds and until the app reports it is prepared, then
 * calls the OnFinishListener. The start time is kept in the saved bundle, so a recreated fragment
 * waits only for the rest of the two seconds. If the app is not yet prepared, a receiver waits for
 * the prepared broadcast, or for a no-connection broadcast. That broadcast raises an alert, and
 * its button reports onNoConnection. onDestroy clears any pending delayed runs and the receiver.
 */
package com.dalmevik.android.vampirediaries.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dalmevik.android.vampirediaries.R;
import com.dalmevik.android.vampirediaries.app.TVDApp;
import com.dalmevik.android.vampirediaries.fragment.dialog.AlertDialogFragment;
import com.ellaza.asyncrequest.util.DebugUtils;

public class SplashFragment extends BaseFragment implements Runnable, DialogInterface.OnClickListener {

    private static final long SPLASH_DELAY = 2000;
    private static final String KEY_START_TIME = "START_TIME";

    /**
     * Not saved in the bundle; after recreation it is null until set again, and run then returns
     * without notifying anyone.
     */
    private OnFinishListener mOnFinishListener;
    private Handler mHandler = new Handler();

    private BroadcastReceiver mReceiver;
    private long mStartTime;

    public static SplashFragment newInstance(OnFinishListener onFinishListener) {
        SplashFragment fragment = new SplashFragment();
        fragment.setOnFinishListener(onFinishListener);
        return fragment;
    }

    public void setOnFinishListener(OnFinishListener onFinishListener) {
        mOnFinishListener = onFinishListener;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        DebugUtils.debug(this, "onSaveInstanceState");
        // mStartTime stays 0 before onCreateView has run, and then nothing is saved.
        if (mStartTime > 0) {
            outState.putLong(KEY_START_TIME, mStartTime);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DebugUtils.debug(this, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_splash, container, false);
        if (savedInstanceState == null) {
            mStartTime = System.currentTimeMillis();
        } else {
            mStartTime = savedInstanceState.getLong(KEY_START_TIME);

            // An alert restored by the FragmentManager has lost its listener, so it is attached
            // again to route its button to onClick.
            AlertDialogFragment alertFragment = (AlertDialogFragment) getFragmentManager().findFragmentByTag("Alert");
            if (alertFragment != null) {
                alertFragment.setOnClickListener(this);
            }
        }
        if (TVDApp.getInstance().isPrepared()) {
            // Example: if the screen was first shown 1500 ms ago, the wait is 500 ms; after 2500
            // ms, max clamps the wait to 0.
            long delay = savedInstanceState != null
                    ? Math.max(0, SPLASH_DELAY - (System.currentTimeMillis() - mStartTime))
                    : SPLASH_DELAY;
            mHandler.postDelayed(this, delay);
        } else {
            mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (isActive()) {
                        Activity activity = getActivity();
                        if (activity == null) {
                            DebugUtils.debug(SplashFragment.this, "onReceive action: activity == null => skip");
                            return;
                        }

                        String action = intent.getAction();
                        if (TVDApp.ACTION_PREPARED.equals(action)) {
                            // The same remainder, measured when the prepared broadcast arrives.
                            long splashDelay = Math.max(0, SPLASH_DELAY - (System.currentTimeMillis() - mStartTime));
                            DebugUtils.debug(SplashFragment.this, "onReceive action: splash delya =" + Long.toString(splashDelay));
                            // Unregistered and nulled here, so onDestroy does not unregister it a
                            // second time.
                            activity.unregisterReceiver(mReceiver);
                            mReceiver = null;
                            mHandler.postDelayed(SplashFragment.this, splashDelay);
                        } else if (TVDApp.ACTION_NO_CONNECTION.equals(action)) {
                            AlertDialogFragment.newInstance(R.string.msgNoInternet, R.string.msgTryLater)
                                    .setOnClickListener(SplashFragment.this)
                                    .show(getFragmentManager(), "Alert");
                        }
                    }
                }
            };
            getActivity().registerReceiver(mReceiver,
                    new IntentFilter(TVDApp.ACTION_PREPARED));
            getActivity().registerReceiver(mReceiver,
                    new IntentFilter(TVDApp.ACTION_NO_CONNECTION));
        }
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DebugUtils.debug(this, "onDestroy");
        // A null token removes every pending callback, so run cannot fire after destroy.
        mHandler.removeCallbacksAndMessages(null);
        if (mReceiver != null) {
            getActivity().unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    @Override
    public void run() {
        // Skips the listener if the fragment is no longer visible, for example once it has been
        // replaced.
        if (!isVisible()) {
            DebugUtils.debug(this, "run: isDetached() => return");
            return;
        }
        if (mOnFinishListener == null) {
            DebugUtils.debug(this, "run: mOnFinishListener == null => return");
            return;
        }
        DebugUtils.debug(this, "run: onSplashFinish");
        mOnFinishListener.onSplashFinish(this);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (!isVisible()) {
            DebugUtils.debug(this, "run: isDetached() => return");
            return;
        }
        if (mOnFinishListener == null) {
            DebugUtils.debug(this, "run: mOnFinishListener == null => return");
            return;
        }
        DebugUtils.debug(this, "run: onSplashFinish - no connection");
        mOnFinishListener.onNoConnection(this);
    }

    @Override
    public boolean isDebugEnabled() {
        return true;
    }

    public interface OnFinishListener {

        public void onSplashFinish(SplashFragment splashFragment);

        public void onNoConnection(SplashFragment splashFragment);
    }
}
