/*
 * Lets the user type a top and a bottom caption over an image, cycle the font, colour and size
 * used for both fields, and submit the caption through TVDApp. The fragment must be built with
 * newInstance, because onCreateView and createCaption read the image, time and event from its
 * arguments. The three style indices are the only state kept across recreation:
 * onSaveInstanceState stores them, and onCreateView restores them before setupTextFields applies
 * them. Pressing Done locks the editor and shows progress. The response listener then either opens
 * ShareCaptionFragment or shows an alert, and in both cases unlocks the editor.
 */
package com.dalmevik.android.vampirediaries.fragment;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.dalmevik.android.vampirediaries.R;
import com.dalmevik.android.vampirediaries.app.Fonts;
import com.dalmevik.android.vampirediaries.app.TVDApp;
import com.dalmevik.android.vampirediaries.fragment.dialog.AlertDialogFragment;
import com.talbetec.android.core.image.ImageDrawable;
import com.talbetec.android.core.image.ImageRef;
import com.talbetec.android.core.model.SnappyCaption;
import com.talbetec.android.core.model.SnappyEvent;
import com.talbetec.android.core.util.UIUtils;
import com.ellaza.asyncrequest.ExecutionContext;
import com.ellaza.asyncrequest.Response;
import com.ellaza.asyncrequest.ResponseListener;
import com.ellaza.asyncrequest.exceptions.ConnectionException;

import java.util.Locale;

public class EditCaptionFragment extends BaseFragment implements View.OnClickListener, View.OnKeyListener {
    /**
     * Keys for the fragment arguments and the saved instance state. Each key is written and read
     * only in this class.
     */
    private static final String KEY_IMAGE_REF = "IMAGE_REF";
    private static final String KEY_CAPTION_TIME = "CAPTION_TIME";
    private static final String KEY_EVENT = "EVENT";
    private static final String KEY_SELECTED_FONT_INDEX = "SELECTED_FONT_INDEX";
    private static final String KEY_SELECTED_COLOR_INDEX = "SELECTED_COLOR_INDEX";
    private static final String KEY_SELECTED_SIZE_INDEX = "SELECTED_SIZE_INDEX";

    /**
     * Asset paths handed to Typeface.createFromAsset. The selected index into this array becomes
     * the first digit of the text profile.
     */
    private static final String[] FONTS = new String[] { Fonts.IMPACT, Fonts.GIBSON_REGULAR_WEBFONT };
    private static final int[] COLORS = new int[] { Color.WHITE, Color.RED, Color.BLACK };
    /**
     * Text sizes passed to setTextSize(float), which treats them as sp. Pressing the size button
     * steps through them in the order 19, 24, 14 before wrapping.
     */
    private static final int[] SIZES = new int[] { 19, 24, 14 };

    private EditText mBottomTextView;
    private EditText mTopTextView;

    private View mEditFrame;
    private View mProgress;

    /**
     * Indices into FONTS, COLORS and SIZES. They stay in range because onClick wraps each one back
     * to 0 when it reaches its array's length.
     */
    private int mSelectedFontIndex = 0;
    private int mSelectedColorIndex = 0;
    private int mSelectedSizeIndex = 0;

    public static EditCaptionFragment newInstance(ImageRef imgRef, long captionTime, SnappyEvent event) {
        EditCaptionFragment f = new EditCaptionFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_IMAGE_REF, imgRef);
        args.putLong(KEY_CAPTION_TIME, captionTime);
        args.putParcelable(KEY_EVENT, event);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Restoring the indices here, before setupTextFields runs further down, makes a recreated
        // view show the style the user last picked.
        if (savedInstanceState != null) {
            mSelectedFontIndex = savedInstanceState.getInt(KEY_SELECTED_FONT_INDEX);
            mSelectedColorIndex = savedInstanceState.getInt(KEY_SELECTED_COLOR_INDEX);
            mSelectedSizeIndex = savedInstanceState.getInt(KEY_SELECTED_SIZE_INDEX);
        }

        ImageRef imgRef = getArguments().getParcelable(KEY_IMAGE_REF);

        View view = inflater.inflate(R.layout.fragment_edit_caption, container, false);
        ImageView imgFrame = (ImageView) view.findViewById(R.id.imgFrame);
        imgFrame.setImageDrawable(new ImageDrawable(imgRef, true));

        mEditFrame = view.findViewById(R.id.editFrame);
        mProgress = view.findViewById(R.id.progress);

        mTopTextView = (EditText) view.findViewById(R.id.topText);
        mTopTextView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Keeps the top caption to a single paragraph of at most two lines. Each setText call
            // here runs this watcher again on the new text.
            @Override
            public void afterTextChanged(Editable s) {
                int lineCount = mTopTextView.getLineCount();
                String text = mTopTextView.getText().toString();
                // Newlines, for example pasted ones, are removed rather than refused. The cursor
                // is put back at its old offset, clamped to the shorter text. For example, "abc\n"
                // with the cursor at 4 becomes "abc" with the cursor at min(3, 4) = 3.
                if (text.contains("\n")) {
                    int pos = mTopTextView.getSelectionStart();
                    mTopTextView.setText(text.replace("\n", ""));
                    mTopTextView.setSelection(Math.min(mTopTextView.getText().length(), pos));
                } else if (lineCount > 2) {
                    mTopTextView.setText(text.subSequence(0, text.length() - 1));
                    mTopTextView.setSelection(mTopTextView.getText().length());
                }
            }
        });
        mTopTextView.setOnKeyListener(this);

        mBottomTextView = (EditText) view.findViewById(R.id.bottomText);
        mBottomTextView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Same rules as the top field's watcher: newlines are stripped, and text wrapping past
            // two lines loses its last character.
            @Override
            public void afterTextChanged(Editable s) {
                int lineCount = mBottomTextView.getLineCount();
                String text = mBottomTextView.getText().toString();
                if (text.contains("\n")) {
                    int pos = mBottomTextView.getSelectionStart();
                    mBottomTextView.setText(text.replace("\n", ""));
                    mBottomTextView.setSelection(Math.min(mBottomTextView.getText().length(), pos));
                } else if (lineCount > 2) {
                    mBottomTextView.setText(text.subSequence(0, text.length() - 1));
                    mBottomTextView.setSelection(mBottomTextView.getText().length());
                }
            }
        });
        mBottomTextView.setOnKeyListener(this);

        setupTextFields();

        view.findViewById(R.id.fontBtn).setOnClickListener(this);
        view.findViewById(R.id.colorBtn).setOnClickListener(this);
        view.findViewById(R.id.sizeBtn).setOnClickListener(this);
        view.findViewById(R.id.cancelBtn).setOnClickListener(this);
        view.findViewById(R.id.doneBtn).setOnClickListener(this);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_SELECTED_FONT_INDEX, mSelectedFontIndex);
        outState.putInt(KEY_SELECTED_COLOR_INDEX, mSelectedColorIndex);
        outState.putInt(KEY_SELECTED_SIZE_INDEX, mSelectedSizeIndex);
    }

    /**
     * Applies the currently selected style to both fields at once, so the top and bottom captions
     * always match. The typeface is loaded from assets again on every call, which needs
     * getActivity() to be non-null.
     */
    private void setupTextFields() {
        String selectedFont = FONTS[mSelectedFontIndex];
        int selectedColor = COLORS[mSelectedColorIndex];
        int selectedSize = SIZES[mSelectedSizeIndex];

        Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), selectedFont);

        mTopTextView.setTypeface(typeface);
        mTopTextView.setTextColor(selectedColor);
        mTopTextView.setTextSize(selectedSize);

        mBottomTextView.setTypeface(typeface);
        mBottomTextView.setTextColor(selectedColor);
        mBottomTextView.setTextSize(selectedSize);
    }

    @Override
    public void onClick(View v) {
        // The font, colour and size buttons each advance one index and wrap at the array end. For
        // example, a colour index of 2 becomes 3, which equals COLORS.length, so it resets to 0
        // (white). They then restyle both fields.
        switch (v.getId()) {
        case R.id.fontBtn:
            mSelectedFontIndex++;
            if (mSelectedFontIndex >= FONTS.length) {
                mSelectedFontIndex = 0;
            }
            setupTextFields();
            break;
        case R.id.colorBtn:
            mSelectedColorIndex++;
            if (mSelectedColorIndex >= COLORS.length) {
                mSelectedColorIndex = 0;
            }
            setupTextFields();
            break;
        case R.id.sizeBtn:
            mSelectedSizeIndex++;
            if (mSelectedSizeIndex >= SIZES.length) {
                mSelectedSizeIndex = 0;
            }
            setupTextFields();
            break;
        case R.id.cancelBtn:
            UIUtils.hideKeyboard(getActivity(), v);
            // Cancel just pops this fragment off the back stack and sends nothing.
            getActivity().getSupportFragmentManager().popBackStack();
            break;
        case R.id.doneBtn:
            UIUtils.hideKeyboard(getActivity(), v);
            // Hides the edit controls and disables both fields so the text cannot change while the
            // request runs. Only the response listener in createCaption undoes this.
            mEditFrame.setVisibility(View.INVISIBLE);
            mTopTextView.setEnabled(false);
            mBottomTextView.setEnabled(false);
            mProgress.setVisibility(View.VISIBLE);
            createCaption();
            break;
        }
    }

    private void createCaption() {
        // Encodes the three indices as "cw" followed by one digit each, e.g. font 1, colour 2,
        // size 0 gives "cw120". Locale.US keeps the digits ASCII, and single digits suffice
        // because no array has more than three entries.
        String textProfile = String.format(Locale.US, "cw%d%d%d", mSelectedFontIndex, mSelectedColorIndex, mSelectedSizeIndex);

        TVDApp.getInstance().createCaption(getArguments().getParcelable(KEY_EVENT), getArguments()
                .getLong(KEY_CAPTION_TIME), mTopTextView.getText().toString(), mBottomTextView.getText().toString(), textProfile,
                new ResponseListener<SnappyCaption>() {

                    @Override
                    public void onResponseReceive(ExecutionContext context, Response<SnappyCaption> response) {
                        // Views and the activity are touched only while isActive() is true.
                        // Otherwise the response is ignored and the editor stays locked.
                        if (isActive()) {
                            if (response.hasResult()) {
                                // The new caption's thumbnail URL becomes the image shown by
                                // ShareCaptionFragment. That fragment replaces the content frame
                                // and is added to the back stack.
                                ImageRef caption = ImageRef.parse(response.getResult().getThumbUrl());
                                getActivity()
                                        .getSupportFragmentManager()
                                        .beginTransaction()
                                        .replace(R.id.contentFrame,
                                                ShareCaptionFragment.newInstance(caption, true, true, false),
                                                ShareCaptionFragment.class.getSimpleName())
                                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE).addToBackStack(null).commit();
                            }  else {
                                // A ConnectionException gets the no-internet message. Any other
                                // failure, including a response with neither a result nor an
                                // error, gets the generic cannot-save alert.
                                if (response.withError() && response.getError() instanceof ConnectionException) {
                                    AlertDialogFragment.newInstance(R.string.msgNoInternet).show(getFragmentManager(), "Alert");
                                } else {
                                    AlertDialogFragment.newInstance(R.string.cantionNowCannotSaveTitle, R.string.cantionNowCannotSaveMsg).show(
                                            getFragmentManager(), "Alert");
                                }
                            }

                            // Runs on success as well as failure, so this fragment's editor is
                            // unlocked again when the user returns to it.
                            mEditFrame.setVisibility(View.VISIBLE);
                            mTopTextView.setEnabled(true);
                            mBottomTextView.setEnabled(true);
                            mProgress.setVisibility(View.INVISIBLE);
                        }
                    }
                });
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
            UIUtils.hideKeyboard(getActivity(), v);
            handled = true;
        }
        return handled;
    }
}
