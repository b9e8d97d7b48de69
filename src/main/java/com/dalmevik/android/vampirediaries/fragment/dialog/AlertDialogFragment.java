/*
 * Builds an alert dialog from values kept in the fragment's arguments, so it can be rebuilt after
 * recreation. Every factory funnels into the five-int newInstance, and the string overloads then
 * add title and message text on top. createDialogBuilder reads the arguments back, treating a zero
 * resource id or an absent string as "not set". It wires both buttons to this fragment, whose
 * onClick dismisses the dialog and then forwards the click to the listener set by
 * setOnClickListener.
 */
package com.dalmevik.android.vampirediaries.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.dalmevik.android.vampirediaries.R;

public class AlertDialogFragment extends BaseDialogFragment implements DialogInterface.OnClickListener {

    private static final String KEY_TITLE = "TITLE";
    private static final String KEY_TITLE_ID = "TITLE_ID";
    private static final String KEY_MESSAGE = "MESSAGE";
    private static final String KEY_MESSAGE_ID = "MESSAGE_ID";
    private static final String KEY_POS_BTN_TXT_ID = "POS_BTN_TXT_ID";
    private static final String KEY_NEG_BTN_TXT_ID = "NEG_BTN_TXT_ID";
    private static final String KEY_ICON_ID = "ICON_ID";

    /**
     * Held only by this instance and not saved in the arguments, so a fragment recreated by the
     * framework has no listener until a caller sets it again.
     */
    private DialogInterface.OnClickListener mOnClickListener;

    public static AlertDialogFragment newInstance(String message) {
        // Gives a dialog with no title, the given message and a single OK button.
        return newInstance(null, message);
    }

    public static AlertDialogFragment newInstance(String title, String message) {
        return newInstance(title, message, R.string.ok, 0);
    }

    public static AlertDialogFragment newInstance(String title, String message, int positiveButtonTextId, int negativeButtonTextId) {
        // Zero title and message ids leave the string values put below as the only source of text.
        AlertDialogFragment fragment = newInstance(0, 0, positiveButtonTextId, negativeButtonTextId, 0);

        fragment.getArguments().putString(KEY_TITLE, title);
        fragment.getArguments().putString(KEY_MESSAGE, message);

        return fragment;
    }

    public static AlertDialogFragment newInstance(int messageId) {
        // Only the message and an OK button; the title, negative button and icon stay off.
        return newInstance(0, messageId, R.string.ok, 0, 0);
    }

    public static AlertDialogFragment newInstance(int titleId, int messageId) {
        return newInstance(titleId, messageId, R.string.ok, 0, 0);
    }

    public static AlertDialogFragment newInstance(int titleId, int messageId, int positiveButtonTextId, int negativeButtonTextId) {
        return newInstance(titleId, messageId, positiveButtonTextId, negativeButtonTextId, 0);
    }

    public static AlertDialogFragment newInstance(int titleId, int messageId, int positiveButtonTextId, int negativeButtonTextId, int iconId) {
        AlertDialogFragment fragment = new AlertDialogFragment();

        Bundle args = new Bundle();
        args.putInt(KEY_TITLE_ID, titleId);
        args.putInt(KEY_MESSAGE_ID, messageId);
        args.putInt(KEY_POS_BTN_TXT_ID, positiveButtonTextId);
        args.putInt(KEY_NEG_BTN_TXT_ID, negativeButtonTextId);
        args.putInt(KEY_ICON_ID, iconId);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Returns this so the call can be chained between newInstance and show, as the video screen
     * does.
     */
    public AlertDialogFragment setOnClickListener(DialogInterface.OnClickListener onClickListener) {
        mOnClickListener = onClickListener;
        return this;
    }

    public AlertDialog.Builder createDialogBuilder(Context context) {
        Bundle args = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // An absent key reads as null for strings and 0 for ints, so each element is set only when
        // a factory supplied it.
        String title = args.getString(KEY_TITLE);
        if(title != null) {
            builder.setTitle(title);
        }

        // Applied after the string title, so if both were present the resource id would win,
        // because the later builder call replaces the earlier one.
        int titleId = args.getInt(KEY_TITLE_ID);
        if(titleId != 0) {
            builder.setTitle(titleId);
        }

        String message = args.getString(KEY_MESSAGE);
        if(message != null) {
            builder.setMessage(message);
        }

        // Same order as the title: a non-zero message id overrides a message string.
        int messageId = args.getInt(KEY_MESSAGE_ID);
        if(messageId != 0) {
            builder.setMessage(messageId);
        }

        int positiveButtonTextId = args.getInt(KEY_POS_BTN_TXT_ID);
        if(positiveButtonTextId != 0) {
            // Both buttons route to this fragment's onClick, never straight to the caller, so the
            // dialog is always dismissed before the caller hears of the click.
            builder.setPositiveButton(positiveButtonTextId, this);
        }

        int negativeButtonTextId = args.getInt(KEY_NEG_BTN_TXT_ID);
        if(negativeButtonTextId != 0) {
            builder.setNegativeButton(negativeButtonTextId, this);
        }

        int iconId = args.getInt(KEY_ICON_ID);
        if(iconId != 0) {
            builder.setIcon(iconId);
        }

        return builder;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The framework calls this when the dialog is shown or recreated; the builder uses the
        // host activity as its context.
        return createDialogBuilder(getActivity()).create();
    }

    public void showDialog(FragmentManager manager, String tag) {
        show(manager, tag);
    }

    public void showDialog(FragmentActivity activity, String tag) {
        // Resolves the activity's support fragment manager and delegates to the overload above.
        showDialog(activity.getSupportFragmentManager(), tag);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which carries the builder's button constant, positive or negative, and is passed through
        // unchanged.
        dialog.dismiss();

        if(mOnClickListener != null) {
            mOnClickListener.onClick(dialog, which);
        }
    }

}
