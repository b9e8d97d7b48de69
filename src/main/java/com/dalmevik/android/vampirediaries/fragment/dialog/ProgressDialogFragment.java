/*
 * Shows a progress dialog whose message comes from the arguments, either as a string resource id
 * or as literal text. The user cannot dismiss it: cancelling with back and touches outside are
 * both turned off, so it stays up until code removes it.
 */
package com.dalmevik.android.vampirediaries.fragment.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.dalmevik.android.vampirediaries.R;

public class ProgressDialogFragment extends BaseDialogFragment {

    private static final String KEY_MESSAGE = "MESSAGE";
    private static final String KEY_MESSAGE_ID = "MESSAGE_ID";

    public static ProgressDialogFragment newInstance() {
        // Defaults to the shared "please wait" message resource.
        return newInstance(R.string.msgPleaseWait);
    }

    public static ProgressDialogFragment newInstance(int messageId) {
        ProgressDialogFragment fragment = new ProgressDialogFragment();

        Bundle args = new Bundle();
        args.putInt(KEY_MESSAGE_ID, messageId);
        fragment.setArguments(args);

        return fragment;
    }

    public static ProgressDialogFragment newInstance(String message) {
        ProgressDialogFragment fragment = new ProgressDialogFragment();

        Bundle args = new Bundle();
        args.putString(KEY_MESSAGE, message);
        fragment.setArguments(args);

        return fragment;
    }

    public ProgressDialog createDialog(Context context) {
        // Turns off cancelling of the fragment's dialog, so the back key does not close it.
        setCancelable(false);

        Bundle args = getArguments();

        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setCanceledOnTouchOutside(false);

        // Each factory stores only one of the two keys, so only the stored one applies. A null
        // string or a zero id leaves the dialog without a message.
        String message = args.getString(KEY_MESSAGE);
        if(message != null) {
            progressDialog.setMessage(message);
        }

        int messageId = args.getInt(KEY_MESSAGE_ID);
        if(messageId != 0) {
            // The id is resolved to text through the given context before being set.
            progressDialog.setMessage(context.getString(messageId));
        }

        return progressDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return createDialog(getActivity());
    }

    public void showDialog(FragmentManager manager, String tag) {
        show(manager, tag);
    }

    public void showDialog(FragmentActivity activity, String tag) {
        showDialog(activity.getSupportFragmentManager(), tag);
    }

}
