/*
 * Base FragmentActivity that tracks whether it has been destroyed and supplies a debug tag to
 * DebugUtils. onDestroy sets the flag before calling super, so isDestroyed returns true from that
 * point on.
 */
package com.dalmevik.android.vampirediaries.screens;

import android.support.v4.app.FragmentActivity;

import com.ellaza.asyncrequest.util.DebugUtils;

public class BaseActivity extends FragmentActivity implements DebugUtils.Debuggable {
    private boolean mIsDestroyed;
    private String mTag;

    public BaseActivity() {
        // The runtime subclass name is used, so each subclass gets its own tag.
        mTag = getClass().getSimpleName();
    }

    @Override
    protected void onDestroy() {
        mIsDestroyed = true;
        super.onDestroy();
    }

    @Override
    public boolean isDestroyed() {
        return mIsDestroyed;
    }

    @Override
    public String getDebugTag() {
        return mTag;
    }

    @Override
    public boolean isDebugEnabled() {
        return true;
    }
}
