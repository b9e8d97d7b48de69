/*
 * Base dialog that reports itself to DebugUtils as always debug-enabled.
 */
package com.dalmevik.android.vampirediaries.fragment.dialog;

import android.support.v4.app.DialogFragment;

import com.ellaza.asyncrequest.util.DebugUtils;

public class BaseDialogFragment extends DialogFragment implements DebugUtils.Debuggable {

    private String mTag;

    public BaseDialogFragment() {
        // getClass returns the runtime subclass, so each dialog's tag is its own class's simple
        // name.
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
}
