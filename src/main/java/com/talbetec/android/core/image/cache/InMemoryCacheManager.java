package com.talbetec.android.core.image.cache;

import android.graphics.Bitmap;

import com.talbetec.android.core.image.ImageRef;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Bitmaps kept in memory, least recently used first out, while their bytes stay within the limit.
 * Keyed by the image's Uri string.
 */
public final class InMemoryCacheManager {

    private final int mMaxBytes;
    private int mBytes;
    private final LinkedHashMap<String, Bitmap> mBitmaps = new LinkedHashMap<String, Bitmap>(16, 0.75f, true);

    public InMemoryCacheManager(int maxBytes) {
        mMaxBytes = maxBytes;
    }

    public synchronized Bitmap get(ImageRef imgRef) {
        return mBitmaps.get(imgRef.getUri().toString());
    }

    /**
     * A bitmap larger than the whole cache is not kept.
     */
    public synchronized void add(ImageRef imgRef, Bitmap bitmap) {
        int size = bitmap.getRowBytes() * bitmap.getHeight();
        Bitmap old = mBitmaps.remove(imgRef.getUri().toString());
        if (old != null) {
            mBytes -= old.getRowBytes() * old.getHeight();
        }
        if (size > mMaxBytes) {
            return;
        }
        Iterator<Map.Entry<String, Bitmap>> it = mBitmaps.entrySet().iterator();
        while (mBytes + size > mMaxBytes && it.hasNext()) {
            Bitmap evicted = it.next().getValue();
            mBytes -= evicted.getRowBytes() * evicted.getHeight();
            it.remove();
        }
        mBitmaps.put(imgRef.getUri().toString(), bitmap);
        mBytes += size;
    }
}
