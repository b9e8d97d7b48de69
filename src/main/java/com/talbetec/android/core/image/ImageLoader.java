/*
 * Loads bitmaps for web and resource image references in the background, sharing one request per
 * URI among all callers. loadBitmap first checks the in-memory cache; on a miss it records the
 * caller's callback under the URI string and submits a request to the shared pool only for the
 * first caller. When a request finishes, web images are also written to the disk cache, then
 * processBitmap stores the result in memory and notifies and clears the waiting callbacks. The map
 * of waiting callbacks is static, guarded by this singleton's lock through its synchronized
 * methods.
 */
package com.talbetec.android.core.image;

import android.graphics.Bitmap;
import android.net.Uri;

import com.talbetec.android.core.image.cache.CommonCache;
import com.talbetec.android.core.image.cache.DiskCacheManager;
import com.talbetec.android.core.image.cache.InMemoryCacheManager;
import com.ellaza.asyncrequest.ExecutionContext;
import com.ellaza.asyncrequest.RequestPool;
import com.ellaza.asyncrequest.Response;
import com.ellaza.asyncrequest.ResponseListener;
import com.ellaza.asyncrequest.ResultHandler;
import com.ellaza.asyncrequest.exceptions.RequestCanceledException;
import com.ellaza.asyncrequest.exceptions.ResponseException;
import com.ellaza.asyncrequest.executors.AsyncTaskExecutor;
import com.ellaza.asyncrequest.requests.bitmap.BitmapRequest;
import com.ellaza.asyncrequest.util.DebugUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class ImageLoader {

    public static interface Callback {

        public void onBitmapLoaded(ImageRef imgRef, Bitmap bitmap);

        public void onError(ImageRef imgRef);

    }

    private static ImageLoader INSTANCE;

    /**
     * Created lazily under the class lock so concurrent first calls get the same instance.
     */
    public static synchronized ImageLoader getInstance() {
        if (INSTANCE == null) INSTANCE = new ImageLoader();
        return INSTANCE;
    }

    private static final RequestPool<Bitmap, Bitmap> REQUEST_POOL = new RequestPool<Bitmap, Bitmap>(4, 8, new AsyncTaskExecutor());

    /**
     * Keyed by URI string; a key is present only while a request for it is outstanding, which is
     * how duplicate requests are folded together.
     */
    private static final HashMap<String, ArrayList<Callback>> mCallbacksMap = new HashMap<String, ArrayList<Callback>>();

    private InMemoryCacheManager mMemCache;

    private ImageLoader() {
        this.mMemCache = CommonCache.getMemCache();
        DebugUtils.assertNotNull(this.mMemCache);
    }

    /**
     * Returns the cached bitmap, or null when the load is pending or the reference is neither web
     * nor resource; in that last case the callback is not registered, so it is never called.
     */
    public synchronized Bitmap loadBitmap(final ImageRef imgRef, Callback callback) {
        Bitmap bitmap = null;
        if (imgRef.isWebImage() || imgRef.isResImage()) {
            final Uri imageUri = imgRef.getUri();
            String key = imageUri.toString();
            bitmap = this.mMemCache.get(imgRef);
            // Bitmap loaded successfully, yeah, we are happy, let's forget about this ImageLoader for a while
            if (bitmap == null) {
                ArrayList<Callback> callbacks = mCallbacksMap.get(key);
                // The first caller for a URI starts the request and later callers only join the
                // list, so two drawables for one URL cause one download and both get
                // onBitmapLoaded.
                if (callbacks == null) {
                    callbacks = new ArrayList<Callback>();
                    callbacks.add(callback);
                    mCallbacksMap.put(key, callbacks);
                    addToRequestPool(imgRef);
                }
                else {
                    callbacks.add(callback);
                }
            }
        }
        return bitmap;
    }

    private synchronized void addToRequestPool(final ImageRef imgRef) {
        // Initiate new request
        BitmapRequest request;
        if (imgRef.isWebImage()) {
            request = new BitmapRequest(imgRef.getUri());
        }
        else {
            request = new BitmapRequest(imgRef.getResId());
        }
        REQUEST_POOL.add(request, new ResultHandler<Bitmap, Bitmap>() {

            @Override
            public Bitmap handle(ExecutionContext context, Bitmap rawResult) throws ResponseException, RequestCanceledException {
                if (imgRef.isWebImage()) {
                    // Only web images are written to disk; resource bitmaps go to the memory cache
                    // alone.
                    addToDiskCache(imgRef, rawResult);
                }
                return rawResult;
            }
        }, new ResponseListener<Bitmap>() {

            @Override
            public void onResponseReceive(ExecutionContext context, Response<Bitmap> response) {
                Bitmap bitmap = response.getResult();
                // Runs for failures too, where the result is null and the waiting callbacks get
                // onError.
                processBitmap(imgRef, bitmap);
            }

        }
        );
    }

    private synchronized void processBitmap(ImageRef imgRef, Bitmap bitmap) {
        if (bitmap != null) this.mMemCache.add(imgRef, bitmap);
        String key = imgRef.getUri().toString();
        ArrayList<Callback> callbacks = mCallbacksMap.get(key);
        if (callbacks != null) {
            // The entry is removed before callbacks run, so a callback that calls loadBitmap again
            // for an uncached URI starts a fresh request instead of joining a finished list.
            mCallbacksMap.remove(key);
            for (Callback cb : callbacks) {
                // Null entries are skipped because loadBitmap stores whatever callback it is
                // given.
                if (cb != null) {
                    if (bitmap == null) cb.onError(imgRef);
                    else cb.onBitmapLoaded(imgRef, bitmap);
                }
            }
        }
    }

    /**
     * Stores a fetched web image in the shared disk cache. It is skipped while the cache is still
     * wiping its folder, and when the cache already holds the image.
     */
    private synchronized void addToDiskCache(final ImageRef imgRef, Bitmap bitmap) {
        DiskCacheManager diskCache = CommonCache.getDiskCache();
        if (bitmap == null || diskCache == null || diskCache.isInitializing()) return;
        if (!diskCache.contains(imgRef)) diskCache.add(imgRef, bitmap);
    }

}
