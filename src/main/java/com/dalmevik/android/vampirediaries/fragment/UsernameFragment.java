/*
 * Lets the user choose a username, starting from the current one in an editable field. Input is
 * limited to 15 letters, digits, dashes and underscores. The update button is enabled only when
 * the text is not empty and differs from the stored name. Saving shows a progress dialog tagged
 * "Progress". On success the back stack is popped. On error the fragment shows a generic or a
 * no-internet alert, or offers the server's suggestion in a dialog whose OK button copies the
 * suggestion into the field. The pending suggestion is kept in the saved bundle across recreation.
 */
package com.dalmevik.android.vampirediaries.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.dalmevik.android.vampirediaries.R;
import com.dalmevik.android.vampirediaries.app.TVDApp;
import com.dalmevik.android.vampirediaries.fragment.dialog.AlertDialogFragment;
import com.dalmevik.android.vampirediaries.fragment.dialog.ProgressDialogFragment;
import com.talbetec.android.core.SaveUsernameCallback;
import com.talbetec.android.core.util.UIUtils;
import com.ellaza.asyncrequest.exceptions.ConnectionException;
import com.ellaza.asyncrequest.exceptions.ResponseException;

public class UsernameFragment extends BaseFragment implements View.OnClickListener, DialogInterface.OnClickListener {

    private static final String KEY_SUGGESTIUON = "SUGGESTIUON";

    private View mUpdateBtn;
    private EditText mUsernameEditTxt;
    private String mSuggestion;
    private Toast mToast;

    public static UsernameFragment newInstance() {
        return new UsernameFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A "Suggestion" dialog restored by the FragmentManager has lost its listener, so it is
        // attached again here, and mSuggestion is restored for its OK button.
        if (savedInstanceState != null) {
            mSuggestion = savedInstanceState.getString(KEY_SUGGESTIUON);
            AlertDialogFragment alert = (AlertDialogFragment) getFragmentManager().findFragmentByTag("Suggestion");
            if (alert != null) {
                alert.setOnClickListener(this);
            }
        }
        View view = inflater.inflate(R.layout.fragment_username, container, false);

        String username = TVDApp.getInstance().getUserName();
        mUpdateBtn = view.findViewById(R.id.updateBtn);
        mUpdateBtn.setOnClickListener(this);
        // Rejects input containing anything but letters, digits, '-' and '_'
        InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // One bad character rejects the whole inserted chunk; for example, pasting "ab c"
                // inserts nothing. Returning null keeps the input as typed.
                for (int i = start; i < end; i++) {
                    if (!Character.isLetterOrDigit(source.charAt(i)) &&
                            source.charAt(i) != '-' && source.charAt(i) != '_') {
                        // Cancels the previous toast so repeated rejections replace it instead of
                        // queueing.
                        if (mToast != null) {
                            mToast.cancel();
                        }
                        mToast = Toast.makeText(getActivity(), "Only alphanumeric, underscore and dash chars are allowed", Toast.LENGTH_SHORT);
                        mToast.setGravity(Gravity.CENTER, 0, 0);
                        mToast.show();
                        return "";
                    }
                }
                return null;
            }
        };

        mUsernameEditTxt = (EditText) view.findViewById(R.id.usernameEditTxt);
        // The character filter runs first; LengthFilter then trims the result to at most 15
        // characters.
        mUsernameEditTxt.setFilters(new InputFilter[]{filter, new InputFilter.LengthFilter(15)});
        mUsernameEditTxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String username = TVDApp.getInstance().getUserName();
                // Example: with stored name "abc", typing "abc" disables the button and "abc1"
                // enables it; with no stored name, any non-empty text enables it.
                mUpdateBtn.setEnabled(s.length() > 0 &&
                        (username == null || !s.toString().equals(username)));
                ((ImageView) mUpdateBtn).setAlpha(mUpdateBtn.isEnabled() ? 255 : 50);
            }
        });

        // setText fires the watcher, so the button state is set at once: disabled for the stored
        // name or for empty text.
        if (username != null) {
            mUsernameEditTxt.setText(username);
            mUsernameEditTxt.setSelection(mUsernameEditTxt.getText().length());
        } else {
            mUsernameEditTxt.setText("");
        }

        return view;
    }

    @Override
    public void onClick(View view) {
        // Guards against empty text even though the watcher disables the button for it.
        if (TextUtils.isEmpty(mUsernameEditTxt.getText())) {
            UIUtils.showToast(view.getContext(), R.string.usernameCannotBeEmpty);
        } else {
            UIUtils.hideKeyboard(view.getContext(), mUsernameEditTxt);
            final String username = mUsernameEditTxt.getText().toString();
            ProgressDialogFragment.newInstance().show(getFragmentManager(), "Progress");
            TVDApp.getInstance().saveUser(
                    username,
                    new SaveUsernameCallback() {
                        @Override
                        public void onSuccess(String encodedUsername) {
                            if (isActive()) {
                                // The progress dialog shown in onClick is found again by its tag,
                                // which still works if it was recreated.
                                DialogFragment progressDialog = (DialogFragment) getFragmentManager()
                                        .findFragmentByTag("Progress");
                                progressDialog.dismiss();
                                getFragmentManager().popBackStack();
                            }
                        }

                        @Override
                        public void onError(ResponseException ex, String usernameSuggestion) {
                            if (isActive()) {
                                DialogFragment progressDialog = (DialogFragment) getFragmentManager()
                                        .findFragmentByTag("Progress");
                                progressDialog.dismiss();
                                if (TextUtils.isEmpty(usernameSuggestion)) {
                                    // A ConnectionException gives the no-internet alert; a null or
                                    // any other exception gives the generic error.
                                    if (ex == null || !(ex instanceof ConnectionException)) {
                                        AlertDialogFragment.newInstance(
                                                R.string.usernameUpdateErrorTitle,
                                                R.string.usernameUpdateErrorMsg)
                                                .show(getFragmentManager(), "Alert");
                                    } else {
                                        AlertDialogFragment.newInstance(R.string.msgNoInternet)
                                                .show(getFragmentManager(), "Alert");
                                    }
                                } else {
                                    // Cut to 15 characters so that the offered name matches what
                                    // the field's length filter allows.
                                    mSuggestion = usernameSuggestion.length() > 15
                                            ? usernameSuggestion.substring(0, 15) : usernameSuggestion;
                                    // The format string takes the typed name, then the suggestion
                                    // that OK fills in.
                                    String msg = String.format(getString(R.string.usernameSuggestion),
                                            username, mSuggestion);
                                    AlertDialogFragment alert = AlertDialogFragment
                                            .newInstance(null, msg, R.string.ok, R.string.cancel);
                                    alert.setOnClickListener(UsernameFragment.this);
                                    alert.show(getFragmentManager(), "Suggestion");
                                }
                            }
                        }
                    });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_SUGGESTIUON, mSuggestion);
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // Only the positive button copies the suggestion into the field; any button clears the
        // pending suggestion.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            mUsernameEditTxt.setText(mSuggestion);
            mUsernameEditTxt.setSelection(mUsernameEditTxt.getText().length());
        }
        mSuggestion = null;
    }
}
