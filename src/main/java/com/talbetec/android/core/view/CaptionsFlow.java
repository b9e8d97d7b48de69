/*
 * Extends the framework Gallery so that it steps forward one item by itself when the adapter's
 * data changes while the last item is selected and the user isn't touching the view. The selection
 * listener and touch release keep mLastPos current, and onTouchEvent keeps mIsTouched current. The
 * observer registered in setAdapter reads both flags before posting a delayed scroll.
 */
package com.talbetec.android.core.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.SpinnerAdapter;

public class CaptionsFlow extends Gallery {

    public static class LayoutParams extends Gallery.LayoutParams {

        public LayoutParams(int w, int h) {
            super(w, h);
        }

    }

    private boolean mIsTouched;

    private boolean mIsScrolling;

    /** Registered on the current adapter only. */
    private DataSetObserver mDataSetObserver;

    /** Whether the last item of the adapter is selected. */
    private boolean mLastPos;

    public CaptionsFlow(Context context) {
        super(context);
        init();
    }

    public CaptionsFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CaptionsFlow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        OnItemSelectedListener listener = new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // With 5 items, for example, selecting position 4 sets mLastPos to true and any
                // other position clears it.
                mLastPos = position == getAdapter().getCount() - 1;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                
            }
        };
        setOnItemSelectedListener(listener);
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        if (getAdapter() != null) {
            // Detaches the observer from the outgoing adapter so that adapter no longer triggers
            // scrolls on this view.
            getAdapter().unregisterDataSetObserver(mDataSetObserver);
        }
        super.setAdapter(adapter);
        if (adapter == null) {
            return;
        }
        adapter.registerDataSetObserver(mDataSetObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                if (mLastPos) {
                    // mIsTouched is checked again when the runnable runs 100 ms later, so a touch
                    // that starts in that window cancels the step.
                    CaptionsFlow.this.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!mIsTouched) {
                                scrollToNextItem();
                            }
                        }
                    }, 100);
                }
            }
        });
    }

    public boolean isTouched() {
        return mIsTouched;
    }

    public boolean isScrolling() {
        return mIsScrolling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mIsTouched = true;
            Log.d("CaptionsFlow", "Touched");
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            mIsTouched = false;
            Log.d("CaptionsFlow", "Not Touched");
            // Recomputed from the selection left after the gesture; it decides whether the next
            // data change advances by itself.
            mLastPos = getSelectedItemPosition() == getAdapter().getCount() - 1;
        }
        // Gallery still handles the gesture; these flags only observe it.
        return super.onTouchEvent(event);
    }

    /**
     * Scrolls to the next item
     */
    public void scrollToNextItem() {
        // Moves one item right by passing the right-arrow key code to the Gallery's key handling,
        // with no KeyEvent.
        onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
    }

}
