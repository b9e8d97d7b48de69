/*
 * Base for the app's fragments. Debug output is tagged with the concrete class's simple name and
 * debugging is always on. isActive() reports whether the fragment is added, not detached and not
 * being removed.
 */
package com.dalmevik.android.vampirediaries.fragment;

import android.support.v4.app.Fragment;

import com.ellaza.asyncrequest.util.DebugUtils;

public class BaseFragment extends Fragment implements DebugUtils.Debuggable {

    private String mTag;

    public BaseFragment() {
        mTag = getClass().getSimpleName();
    }

    @Override
    public String getDebugTag() {
        return mTag;
    }

    @Override
    public boolean isDebugEnabled() {
        return true;
    }

    public boolean isActive() {
        return isAdded() && !isDetached() && !isRemoving();
    }

    public boolean onBackPressed() {
        return false;
    }

}
