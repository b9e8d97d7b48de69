/*
 * Keeps web images as JPEG files under the app cache directory, capped at a byte size by evicting
 * the oldest-added files first. Construction starts an asynchronous wipe of the directory, and
 * until it finishes contains, add and getAsync throw IllegalStateException, so callers check
 * isInitializing first. add writes the file, then records it in a FIFO queue and a running byte
 * total under a shared lock. getAsync decodes the file on a background request and reports through
 * Callabck. getUniqueName maps each image URI to a relative file path, and resolveImageFile keeps
 * that path inside the cache directory.
 */
package com.talbetec.android.core.image.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.talbetec.android.core.image.ImageRef;
import com.ellaza.asyncrequest.ExecutionContext;
import com.ellaza.asyncrequest.Response;
import com.ellaza.asyncrequest.ResponseListener;
import com.ellaza.asyncrequest.exceptions.RequestCanceledException;
import com.ellaza.asyncrequest.exceptions.ResponseException;
import com.ellaza.asyncrequest.requests.bitmap.BitmapRequest;
import com.ellaza.asyncrequest.requests.task.TaskRequest;
import com.ellaza.asyncrequest.util.DebugUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

public class DiskCacheManager {

    /**********************************
     * PUBLIC DATA
     **********************************/

    public DiskCacheManager(Context context, long maxByteSize) {
        mMaxSize = maxByteSize;
        DebugUtils.assertNotNull(context);
        // Files live in an image_cache subfolder, so the wipe in init leaves the rest of the cache
        // directory alone.
        mCacheDir = new File(context.getCacheDir(), "image_cache");
        init();
    }

    public boolean isInitializing() {
        return mIsInitializing;
    }

    public boolean contains(ImageRef imageRef) {
        DebugUtils.assertTrue( imageRef.isWebImage());
        if (mIsInitializing) {
            throw new IllegalStateException();
        }

        // LOCK_OBJ is static, so every instance shares this one lock.
        synchronized (LOCK_OBJ) {
            // This is a linear scan with ImageRef.equals. It does not reorder the queue, so a
            // lookup does not delay an image's eviction.
            for (CacheEntry cacheEntry : mCache) {
                if (cacheEntry.imageRef.equals(imageRef)) {
                    return true;
                }
            }
        }

        return false;
    }

    public void add(final ImageRef imageRef, Bitmap bitmap) {
        DebugUtils.assertTrue(imageRef.isWebImage());
        if (mIsInitializing) {
            throw new IllegalStateException();
        }

        // Null means the URI maps outside the cache directory, and such an image is simply not
        // cached.
        final File imageFile = resolveImageFile(imageRef);
        if (imageFile == null) {
            return;
        }
        File parentDir = imageFile.getParentFile();
        // The key starts with scheme and host folders, so a parent folder is created on the first
        // image for each host.
        if (!parentDir.exists()) {
            parentDir.mkdirs();
        }

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(imageFile);
            // The compressed byte length is what later counts against mMaxSize.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
        } catch (Exception ex) {
            ex.printStackTrace();

            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ex1) {
                    ex1.printStackTrace();
                }
                // Nulling the stream stops the finally block from closing it a second time.
                fos = null;
            }

            // The partial file is removed so no file is left without a queue entry. The early
            // return skips all bookkeeping.
            imageFile.delete();

            return;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // This asks for the file to be removed at normal VM exit, on top of the wipe done at the
        // next construction.
        imageFile.deleteOnExit();

        synchronized (LOCK_OBJ) {
            // A re-added image replaces its old entry, since both name the same file.
            Iterator<CacheEntry> it = mCache.iterator();
            while (it.hasNext()) {
                CacheEntry old = it.next();
                if (old.file.equals(imageFile)) {
                    mCurSize -= old.length;
                    it.remove();
                }
            }

            CacheEntry cacheEntry = new CacheEntry();
            cacheEntry.imageRef = imageRef;
            cacheEntry.file = imageFile;
            // The length is read after the stream is closed, so it is the full written size.
            cacheEntry.length = imageFile.length();

            mCache.add(cacheEntry);

            mCurSize += cacheEntry.length;
            // Eviction runs after the append, so a single image larger than mMaxSize evicts every
            // entry, itself last.
            checkCacheSize();
        }
    }

    public void getAsync(final ImageRef imageRef, final Callabck callback) {
        DebugUtils.assertTrue( imageRef.isWebImage());
        if (mIsInitializing) {
            throw new IllegalStateException();
        }

        File imageFile = resolveImageFile(imageRef);
        if (imageFile == null) {
            // This error is reported on the calling thread, before any background work.
            callback.onError(imageRef);
            return;
        }

        // No queue lookup happens here; the outcome depends only on decoding the file. An error
        // response and a null bitmap both end in onError.
        new BitmapRequest(imageFile).executeAsync(new ResponseListener<Bitmap>() {
            @Override
            public void onResponseReceive(ExecutionContext context, Response<Bitmap> response) {
                if (response.withError()) {
                    callback.onError(imageRef);
                } else {
                    Bitmap bitmap = response.getResult();
                    if (bitmap == null) {
                        callback.onError(imageRef);
                    } else {
                        callback.onBitmapRetrieved(imageRef, bitmap);
                    }
                }
            }
        });
    }

    /**********************************
     * PUBLIC STATIC METHODS
     **********************************/

    public static String getUniqueName(ImageRef imageRef) {
        // Example: scheme https, host h, encoded path /a.jpg and query w=1 give https/h//a.jpgw=1.
        // The path's own leading slash follows the added one, and the query is appended with no
        // separator.
        Uri imageUri = imageRef.getUri();

        StringBuilder key = new StringBuilder();

        // Scheme and host become path segments of the cache file name.
        key.append(imageUri.getScheme()).append('/');
        key.append(imageUri.getHost());

        String path = imageUri.getEncodedPath();
        if (!TextUtils.isEmpty(path)) {
            if (key.charAt(key.length() - 1) != '/') {
                key.append('/');
            }
            key.append(path);
        }

        String query = imageUri.getEncodedQuery();
        if (!TextUtils.isEmpty(query)) {
            key.append(query);
        }

        return key.toString();
    }

    /**********************************
     * PRIVATE DATA
     **********************************/

    private static final Object LOCK_OBJ = new Object();

    /**
     * This is the byte limit checked after each add. The total can exceed it only until that add's
     * eviction has run.
     */
    private long mMaxSize;
    /**
     * Sum of the lengths stored in the entries of mCache; changed only under LOCK_OBJ.
     */
    private long mCurSize;

    private File mCacheDir;

    /**
     * The queue is in insertion order with the oldest entry at the head, which is where
     * checkCacheSize polls from.
     */
    private Queue<CacheEntry> mCache = new LinkedList<CacheEntry>();

    /**
     * The flag is set by init and cleared only by the async listener. Callers' threads read it
     * without the lock.
     */
    private boolean mIsInitializing;

    /**********************************
     * PRIVATE METHODS
     **********************************/

    private void init() {
        // The flag is set before the request starts, so calls racing the wipe are refused.
        mIsInitializing = true;
        new TaskRequest<Void>() {

            // Deletion goes depth first, since a directory can only be removed once it is empty.
            // Any failed delete aborts the walk with FileNotFoundException.
            void delete( File infile ) throws IOException {
                if ( infile.isDirectory() ) {
                    File[] children = infile.listFiles();
                    for ( File child : children ) {
                        delete( child );
                    }
                }
                if ( !infile.delete() ) {
                    throw new FileNotFoundException( "Failed to delete file: " + infile );
                }
            }

            @Override
            public Void executeTask(ExecutionContext executionContext, Bundle extra) throws ResponseException, RequestCanceledException {
                // clear cache folder
                if (mCacheDir.exists()) {
                    try {
                        delete( mCacheDir );
                    } catch (IOException e) {
                        // A failed wipe is only logged and mkdirs still runs. Files left behind
                        // are not in the queue, so they never count toward mCurSize.
                        e.printStackTrace();
                    }
                }
                mCacheDir.mkdirs();
                return null;
            }
        }.executeAsync(new ResponseListener<Void>() {
            @Override
            public void onResponseReceive(ExecutionContext executionContext, Response<Void> voidResponse) {
                // Only this listener clears the flag, so the public methods keep throwing until
                // the request reports back.
                mIsInitializing = false;
            }
        });
    }

    private File resolveImageFile(ImageRef imageRef) {
        File imageFile = new File(mCacheDir, getUniqueName(imageRef));
        try {
            // The trailing separator keeps a sibling folder such as image_cache2 from passing the
            // prefix test.
            String basePath = mCacheDir.getCanonicalPath() + File.separator;
            // Canonical paths resolve any .. segments from the URI, so a key that climbs out of
            // the cache directory fails this test and gives null.
            if (imageFile.getCanonicalPath().startsWith(basePath)) {
                return imageFile;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private void checkCacheSize() {
        // Example: with max 100 and queued lengths 40 and 50, adding 30 makes 120. The 40 is
        // polled, leaving 80, and the next call stops.
        if (mCurSize > mMaxSize) {
            CacheEntry cacheEntry = mCache.poll();
            // The length stored at add, so a file deleted elsewhere still frees its share.
            mCurSize -= cacheEntry.length;
            cacheEntry.file.delete();

            // The method recurses once per evicted file until the total fits.
            checkCacheSize();
        }
    }

    /**********************************
     * INNER CLASSES
     **********************************/

    public interface Callabck {
        /**
         * getAsync ends either by calling this with the decoded bitmap or by calling onError.
         */
        void onBitmapRetrieved(ImageRef imageRef, Bitmap bitmap);

        void onError(ImageRef imageRef);
    }

    /**
     * Each entry is one queued file: the ref serves contains, the file serves eviction and
     * replacement, and its length at add time feeds the running total.
     */
    private static class CacheEntry {
        public ImageRef imageRef;
        public File file;
        public long length;
    }
}
