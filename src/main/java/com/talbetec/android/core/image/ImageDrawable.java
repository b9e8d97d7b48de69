/*
 * Draws an image that may still be loading: the bitmap comes from the shared ImageLoader, and
 * until it arrives the optional default drawable is drawn in the same bounds. Every draw, opacity
 * or size query goes through getBitmap, which asks the loader again whenever no usable bitmap is
 * held. When a load finishes, the loader calls onBitmapLoaded, which stores the bitmap, tells the
 * weakly held listener and invalidates, so the host redraws with the real image.
 */
package com.talbetec.android.core.image;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

import java.lang.ref.WeakReference;

public class ImageDrawable extends Drawable implements ImageLoader.Callback {

    public interface Callback {

        public void onLoaded(ImageDrawable imageDrawable);

    }

    private static final int DEFAULT_PAINT_FLAGS = Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG;

    private static final ImageLoader IMAGE_LOADER = ImageLoader.getInstance();

    private Paint mPaint = new Paint(DEFAULT_PAINT_FLAGS);

    private Bitmap mBitmap;

    private ImageRef mImageRef;

    private Drawable mDefaultDrawable;

    /**
     * Held weakly so this drawable does not keep its listener alive; a collected listener is
     * simply not notified.
     */
    private WeakReference<ImageDrawable.Callback> mCallbackRef;

    public ImageDrawable(ImageRef imageRef, Drawable defaultDrawable, boolean forceLoad) {
        if (imageRef == null) {
            throw new NullPointerException();
        }
        this.mImageRef = imageRef;
        this.mDefaultDrawable = defaultDrawable;
        // forceLoad starts the lookup now instead of at the first draw, and a bitmap already in
        // memory is picked up at once.
        if (forceLoad) {
            this.getBitmap();
        }
    }

    /**
     * No default drawable is set here, so nothing is drawn until the bitmap arrives.
     */
    public ImageDrawable(ImageRef imageRef, boolean forceLoad) {
        if (imageRef == null) {
            throw new NullPointerException();
        }
        this.mImageRef = imageRef;
        if (forceLoad) {
            this.getBitmap();
        }
    }

    public ImageDrawable(ImageRef imageRef) {
        this(imageRef, false);
    }

    public void setCallback(ImageDrawable.Callback callback) {
        this.mCallbackRef = new WeakReference<ImageDrawable.Callback>(callback);
    }

    /**
     * Returns the held bitmap while it is not recycled; otherwise asks the loader, which returns a
     * cached bitmap or null. In the null case the loader adds this drawable to its waiting list
     * for the image's URI, so repeated calls during one load append it again without starting a
     * second request.
     */
    private Bitmap getBitmap() {
        Bitmap res;
        if (this.mBitmap != null && !this.mBitmap.isRecycled()) {
            res = this.mBitmap;
        }
        else {
            this.mBitmap = IMAGE_LOADER.loadBitmap(this.mImageRef, this);
            if (this.mBitmap != null && !this.mBitmap.isRecycled()) res = this.mBitmap;
            else res = null;
        }
        return res;
    }

    @Override
    public void draw(Canvas canvas) {
        Bitmap bm = this.getBitmap();
        if (bm != null) {
            canvas.drawBitmap(bm, null, this.getBounds(), this.mPaint);
        }
        else if (this.mDefaultDrawable != null) {
            this.mDefaultDrawable.setBounds(this.getBounds());
            this.mDefaultDrawable.draw(canvas);
        }
    }

    @Override
    public int getOpacity() {
        int res;
        Bitmap bm = this.getBitmap();
        // OPAQUE needs all three: a loaded bitmap, no alpha channel and full paint alpha; with
        // paint alpha 128 the result is TRANSLUCENT even for a bitmap without alpha.
        if (bm != null && !bm.hasAlpha() && this.mPaint.getAlpha() >= 255) res = PixelFormat.OPAQUE;
        else res = PixelFormat.TRANSLUCENT;
        return res;
    }

    @Override
    public void setAlpha(int alpha) {
        int oldAlpha = this.mPaint.getAlpha();
        // Skipping an unchanged alpha avoids a needless redraw.
        if (alpha != oldAlpha) {
            this.mPaint.setAlpha(alpha);
            this.invalidateSelf();
        }
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        this.mPaint.setColorFilter(cf);
        this.invalidateSelf();
    }

    @Override
    public int getIntrinsicWidth() {
        int res;
        Bitmap bm = this.getBitmap();
        if (bm != null) res = bm.getWidth();
        else res = super.getIntrinsicWidth();
        return res;
    }

    @Override
    public int getIntrinsicHeight() {
        int res;
        Bitmap bm = this.getBitmap();
        if (bm != null) res = bm.getHeight();
        else res = super.getIntrinsicHeight();
        return res;
    }

    @Override
    public void onBitmapLoaded(ImageRef imgRef, Bitmap bitmap) {
        // Replaces the null that getBitmap stored while loading, so the next draw uses this bitmap
        // without asking the loader.
        this.mBitmap = bitmap;
        if (this.mCallbackRef != null) {
            ImageDrawable.Callback callback = this.mCallbackRef.get();
            if (callback != null) callback.onLoaded(this);
        }
        // Invalidation triggers the redraw that swaps the default drawable for the bitmap.
        this.invalidateSelf();
    }

    /**
     * Leaving the bitmap null keeps the default drawable showing, and the next draw asks the
     * loader again.
     */
    @Override
    public void onError(ImageRef imgRef) {
        // do nothing
    }

}
