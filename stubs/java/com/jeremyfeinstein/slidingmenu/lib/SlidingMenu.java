/*
 * Stand-in for the SlidingMenu library's view, which no registry serves: content above a left
 * menu and an optional right (secondary) menu. Opening a menu moves the content aside until only
 * the behind offset of it shows; a drag from the screen's edge opens the menu of that side where
 * the mode allows it, and a tap on the uncovered content closes an open menu. While a menu is
 * partly shown it is dimmed by the fade degree.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    public static final int LEFT = 0;
    public static final int RIGHT = 1;
    public static final int LEFT_RIGHT = 2;

    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int TOUCHMODE_NONE = 2;

    /** The width of the edge, in dp, where a drag may open a menu in TOUCHMODE_MARGIN. */
    private static final int MARGIN_DP = 48;

    private final FrameLayout mMenu;
    private final FrameLayout mSecondaryMenu;
    private final FrameLayout mContent;
    private final Paint mFadePaint = new Paint();
    private final int mTouchSlop;

    private int mMode = LEFT;
    private int mTouchMode = TOUCHMODE_MARGIN;
    private int mBehindOffset;
    private float mFadeDegree;

    /** Content offset: positive while the left menu shows, negative for the right one. */
    private int mOffset;
    private float mDownX;
    private int mDownOffset;
    private boolean mDragging;

    public SlidingMenu(Context context) {
        super(context);
        setId(context.getResources().getIdentifier("slidingmenumain", "id", context.getPackageName()));
        mMenu = new FrameLayout(context);
        mSecondaryMenu = new FrameLayout(context);
        mContent = new FrameLayout(context);
        addView(mMenu);
        addView(mSecondaryMenu);
        addView(mContent);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mFadePaint.setColor(Color.BLACK);
        applyOffset(0);
    }

    public FrameLayout getContentFrame() {
        return mContent;
    }

    /**
     * Only swaps the content view; the library's setContent also calls showContent(), which closes
     * an open menu.
     */
    public void setContent(View view) {
        mContent.removeAllViews();
        mContent.addView(view);
    }

    public void setMenu(int layoutResID) {
        mMenu.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutResID, mMenu, true);
    }

    public void setSecondaryMenu(int layoutResID) {
        mSecondaryMenu.removeAllViews();
        LayoutInflater.from(getContext()).inflate(layoutResID, mSecondaryMenu, true);
    }

    /**
     * Accepts any int; the library's setMode throws IllegalStateException for values other than
     * LEFT, RIGHT and LEFT_RIGHT.
     */
    public void setMode(int mode) {
        mMode = mode;
        if (!canOpen(mOffset > 0 ? LEFT : RIGHT)) {
            showContent();
        }
    }

    public int getMode() {
        return mMode;
    }

    public void setTouchModeAbove(int touchMode) {
        mTouchMode = touchMode;
    }

    public void setBehindOffsetRes(int resID) {
        mBehindOffset = getContext().getResources().getDimensionPixelSize(resID);
        requestLayout();
    }

    /**
     * Stores any value; the library throws IllegalStateException for a fade degree outside 0.0 to
     * 1.0.
     */
    public void setFadeDegree(float fadeDegree) {
        mFadeDegree = fadeDegree;
    }

    /**
     * Jumps straight to the open position; the library's showMenu() slides there with an
     * animation.
     */
    public void showMenu() {
        if (canOpen(LEFT)) {
            applyOffset(menuWidth());
        }
    }

    public void showSecondaryMenu() {
        if (canOpen(RIGHT)) {
            applyOffset(-menuWidth());
        }
    }

    public void showContent() {
        applyOffset(0);
    }

    public boolean isMenuShowing() {
        return mOffset != 0;
    }

    public boolean isSecondaryMenuShowing() {
        return mOffset < 0;
    }

    private boolean canOpen(int side) {
        return mMode == LEFT_RIGHT || mMode == side;
    }

    private int menuWidth() {
        return Math.max(0, getWidth() - mBehindOffset);
    }

    private void applyOffset(int offset) {
        mOffset = offset;
        mContent.setTranslationX(offset);
        mMenu.setVisibility(offset > 0 ? VISIBLE : INVISIBLE);
        mSecondaryMenu.setVisibility(offset < 0 ? VISIBLE : INVISIBLE);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int menuSpec = MeasureSpec.makeMeasureSpec(Math.max(0, getMeasuredWidth() - mBehindOffset), MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        mMenu.measure(menuSpec, heightSpec);
        mSecondaryMenu.measure(menuSpec, heightSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int width = right - left;
        mSecondaryMenu.layout(width - mSecondaryMenu.getMeasuredWidth(), 0, width, bottom - top);
        // A size change keeps an open menu open at its new width.
        if (mOffset != 0) {
            applyOffset(mOffset > 0 ? menuWidth() : -menuWidth());
        }
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean result = super.drawChild(canvas, child, drawingTime);
        if ((child == mMenu || child == mSecondaryMenu) && child.getVisibility() == VISIBLE && menuWidth() > 0) {
            float shown = Math.min(1f, Math.abs(mOffset) / (float) menuWidth());
            mFadePaint.setAlpha((int) (255 * mFadeDegree * (1f - shown)));
            canvas.drawRect(child.getLeft(), child.getTop(), child.getRight(), child.getBottom(), mFadePaint);
        }
        return result;
    }

    /** A touch on the uncovered content of an open menu, or at an edge that may open one. */
    private boolean isTouchTarget(float x) {
        if (mOffset > 0) {
            return x >= mOffset;
        }
        if (mOffset < 0) {
            return x <= getWidth() + mOffset;
        }
        if (mTouchMode == TOUCHMODE_NONE) {
            return false;
        }
        float margin = mTouchMode == TOUCHMODE_FULLSCREEN ? getWidth()
                : MARGIN_DP * getResources().getDisplayMetrics().density;
        return (canOpen(LEFT) && x <= margin) || (canOpen(RIGHT) && x >= getWidth() - margin);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownOffset = mOffset;
                mDragging = false;
                // An open menu's content takes no touches: they close the menu instead.
                return mOffset != 0 && isTouchTarget(mDownX);
            case MotionEvent.ACTION_MOVE:
                return mOffset == 0 && isTouchTarget(mDownX) && Math.abs(ev.getX() - mDownX) > mTouchSlop;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float dx = ev.getX() - mDownX;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownOffset = mOffset;
                mDragging = false;
                return isTouchTarget(mDownX);
            case MotionEvent.ACTION_MOVE:
                if (mDragging || Math.abs(dx) > mTouchSlop) {
                    mDragging = true;
                    int min = canOpen(RIGHT) ? -menuWidth() : 0;
                    int max = canOpen(LEFT) ? menuWidth() : 0;
                    applyOffset(Math.max(min, Math.min(max, mDownOffset + (int) dx)));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!mDragging || Math.abs(mOffset) < menuWidth() / 2) {
                    showContent();
                } else if (mOffset > 0) {
                    showMenu();
                } else {
                    showSecondaryMenu();
                }
                mDragging = false;
                return true;
            default:
                return true;
        }
    }
}
