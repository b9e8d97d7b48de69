/*
 * Feeds a list widget one image per five-second frame of a timed event. The item count is the
 * number of whole frames elapsed since the start, capped at the duration and never below one. A
 * Timer posts on a Handler to recompute the count at each frame boundary and stops once server
 * time reaches the event end. Each item's image URL is built from the frame's timestamp shifted by
 * the event's time delta, plus the image parameters.
 */
package com.talbetec.android.core.view.adapter;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.talbetec.android.core.R;
import com.talbetec.android.core.SnappyConsts;
import com.talbetec.android.core.SnappyContext;
import com.talbetec.android.core.image.ImageDrawable;
import com.talbetec.android.core.image.ImageRef;
import com.talbetec.android.core.model.ImageParamsResult;
import com.talbetec.android.core.model.SnappyEvent;
import com.talbetec.android.core.util.SnappyUtils;
import com.talbetec.android.core.view.CaptionsFlow;
import com.talbetec.android.core.view.ImgView;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CaptionsFlowAdapter  extends BaseAdapter {

    /**
     * Delays derived from server time go straight to postDelayed, so times are in milliseconds.
     * Frame n starts at mStartTime + n*5000.
     */
    private static final long FRAME_DURATION = 5000;
    private static final SimpleDateFormat DATE_FORMAT = SnappyUtils.DATE_FORMAT;

    private SnappyContext mSnappyContext;
    private long mStartTime;
    private long mEndTime;
    private long mTimeDelta;
    private ImageParamsResult mImageParams;

    /**
     * Starts at -1 so the constructor's first calculateFrameNum always sees a change, since the
     * computed count is at least 1.
     */
    private int mImgCount = -1;
    private Date mDate = new Date();

    private Timer mTimer;

    private float mWidth;
    private float mHeight;

    public CaptionsFlowAdapter(SnappyContext snappyContext, SnappyEvent snappyEvent, ImageParamsResult imageParams) {
        mSnappyContext = snappyContext;
        mStartTime = snappyEvent.getStartTime();
        mEndTime = mStartTime + snappyEvent.getDuration();
        mTimeDelta = snappyEvent.getTimeDelta();
        mImageParams = imageParams;

        calculateFrameNum();
    }

    public void setWidth(float width) {
        mWidth = width;
    }

    public void setHeight(float height) {
        mHeight = height;
    }

    /**
     * Example with start 0 and duration 60000: now 12000 gives 12000/5000 = 2. Now 70000 is capped
     * at 60000 and gives 12. A time before the start gives 0, which is raised to 1.
     */
    private void calculateFrameNum() {
        long now = mSnappyContext.getServerTime();

        long currentPosition = now - mStartTime;
        long durationPosition = Math.max(mEndTime - mStartTime, 0);

        long rangeStart = Math.max(currentPosition, 0);
        long rangeEnd = Math.min(rangeStart, durationPosition);

        int newFrameNum = (int) (rangeEnd / FRAME_DURATION);

        int oldFrameNum = mImgCount;
        mImgCount = Math.max(newFrameNum, 1);

        // Observers are notified only when the count changes, so a tick that adds no frame does
        // not rebind the list.
        if (oldFrameNum != mImgCount) {
            notifyDataSetChanged();
        }
    }

    /**
     * Returns -1 once the event has ended, which ends the timer chain. Before the start it returns
     * the time left until the start. Otherwise it returns the time left until the next frame, a
     * value in 1..FRAME_DURATION; an exact frame boundary gives the full 5000.
     */
    private long calculateDelay() {
        long now = mSnappyContext.getServerTime();

        long currentPosition = now - mStartTime;

        long result;
        if (now >= mEndTime) {
            result = -1;
        } else {
            if (currentPosition < 0) {
                result = -currentPosition;
            } else {
                // For example, 12300 into the event gives 5000 - 2300 = 2700.
                result = FRAME_DURATION - currentPosition % FRAME_DURATION;
            }
        }
        return result;
    }

    /**
     * Each tick recomputes the count and posts the next tick. A negative delay after the end ends
     * the chain and leaves the final count in place.
     */
    private void scheduleNextFrame(Timer timer) {
        calculateFrameNum();

        long delay = calculateDelay();

        if (delay >= 0) {
            timer.runDelayed(delay);
        }
    }

    public long getCaptionTime(int pos) {
        return mStartTime + (FRAME_DURATION * pos);
    }

    public long getCaptionTimeWithDelta(int position) {
        return getCaptionTime(position) + mTimeDelta;
    }

    public ImageRef getImageRef(int position) {
        ImageRef ref = ImageRef.EMPTY;

        // Returns ImageRef.EMPTY without image parameters or URL parameters. The timestamp
        // includes mTimeDelta, while frame positions do not.
        if (mImageParams != null && mImageParams.getUrlParams() != null) {
            mDate.setTime(getCaptionTimeWithDelta(position));

            // Colons become hyphens, the name takes the form date--WIDTHxHEIGHT.jpg, and the URL
            // parameters follow a question mark.
            String dateString = DATE_FORMAT.format(mDate).replace(":", "-");

            String imageName = String.format(Locale.US, "%s--%dx%d.jpg", dateString, SnappyConsts.SNAP_WIDTH,
                    SnappyConsts.SNAP_HEIGHT);
            String path = String.format("%s?%s", imageName, mImageParams.getUrlParams());
            Uri baseUri = Uri.parse(mImageParams.getBaseUrl());
            Uri uri = Uri.withAppendedPath(baseUri, path);
            ref = ImageRef.fromUri(uri);
        }

        return ref;
    }

    @Override
    public int getCount() {
        return mImgCount;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public ImageRef getItem(int position) {
        return getImageRef(position);
    }

    @Override
    public ImageView getView(int position, View convertView, ViewGroup parent) {

        ImgView view;
        // Size and background are set only on new views, so later setWidth or setHeight calls
        // affect only views created afterwards. Recycled views must be ImgView.
        if (convertView == null) {
            Context context = parent.getContext();
            view = new ImgView(context);
            view.setBackgroundResource(R.drawable.default_frame);
            view.setLayoutParams(new CaptionsFlow.LayoutParams((int) mWidth, (int) mHeight));
        } else {
            view = (ImgView) convertView;
        }

        ImageDrawable drawable = new ImageDrawable(getImageRef(position), true);
        view.setImageDrawable(drawable);

        return view;
    }

    /**
     * Does nothing if already started. The Timer's Handler binds to the calling thread's Looper,
     * so call this on a thread that has one.
     */
    public void start() {
        if (mTimer == null) {
            mTimer = new Timer(this);
            scheduleNextFrame(mTimer);
        }
    }

    public void stop() {
        if (mTimer != null) {
            mTimer.stop();
            mTimer = null;
        }
    }


    /**
     * Holds the adapter weakly so a posted tick does not keep it alive; once the adapter is
     * collected, run does nothing and the chain ends.
     */
    private static final class Timer implements Runnable {

        private WeakReference<CaptionsFlowAdapter> mAdapterRef;
        private Handler mHandler;

        Timer(CaptionsFlowAdapter adapter) {
            mAdapterRef = new WeakReference<>(adapter);
            mHandler = new Handler();
        }

        @Override
        public void run() {
            CaptionsFlowAdapter adapter = mAdapterRef.get();
            if (adapter != null) {
                adapter.scheduleNextFrame(this);
            }
        }

        public void runDelayed(long delay) {
            mHandler.postDelayed(this, delay);
        }

        public void stop() {
            // A null token removes every pending post on this Handler, which only ever carries
            // this Timer.
            mHandler.removeCallbacksAndMessages(null);
        }

    }

}
