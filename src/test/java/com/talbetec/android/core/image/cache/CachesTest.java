/*
 * Tests the two bitmap caches. InMemoryCacheManager is bounded by bytes and evicts the least
 * recently used entry. A bitmap larger than the whole limit is not stored. DiskCacheManager writes
 * files under image_cache in the app's cache dir, named by getUniqueName, and evicts the oldest
 * file when over its limit. It refuses names that leave that folder, counts a re-added file once,
 * and frees an entry's recorded size even when its file was deleted elsewhere. Each disk cache
 * must finish initializing before use.
 */
package com.talbetec.android.core.image.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.dalmevik.android.vampirediaries.AppTestRunner;
import com.dalmevik.android.vampirediaries.Backend;
import com.talbetec.android.core.image.ImageRef;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CachesTest {

    private static Bitmap bitmap(int width, int height) {
        // ARGB_8888 uses 4 bytes per pixel, so 10x10 is 400 bytes.
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    @Test
    public void theMemoryCacheKeepsTheRecentlyUsedWithinItsBytes() {
        // 10x10 ARGB is 400 bytes; room for two
        InMemoryCacheManager cache = new InMemoryCacheManager(900);
        ImageRef a = ImageRef.parse("http://h/a"), b = ImageRef.parse("http://h/b"), c = ImageRef.parse("http://h/c");
        Bitmap bitmapA = bitmap(10, 10);
        cache.add(a, bitmapA);
        cache.add(b, bitmap(10, 10));
        // The lookup, made with an equal but new ref, also marks a as recently used, so b becomes
        // the oldest.
        assertSame(bitmapA, cache.get(ImageRef.parse("http://h/a")));
        cache.add(c, bitmap(10, 10));
        // b was the least recently used
        assertNull(cache.get(b));
        assertSame(bitmapA, cache.get(a));
        // 20x20 is 1600 bytes, more than the whole limit, so it is not stored and a is not evicted
        // for it.
        cache.add(ImageRef.parse("http://h/huge"), bitmap(20, 20));
        assertNull(cache.get(ImageRef.parse("http://h/huge")));
        assertSame(bitmapA, cache.get(a));
    }

    /**
     * Waits until the callback fires once; onError is recorded as null.
     */
    private static List<Bitmap> fetch(DiskCacheManager cache, ImageRef ref) throws InterruptedException {
        List<Bitmap> result = new ArrayList<>();
        cache.getAsync(ref, new DiskCacheManager.Callabck() {
            @Override
            public void onBitmapRetrieved(ImageRef imageRef, Bitmap bitmap) {
                result.add(bitmap);
            }

            @Override
            public void onError(ImageRef imageRef) {
                result.add(null);
            }
        });
        Backend.waitFor("the disk cache", () -> result.size() == 1);
        return result;
    }

    @Test
    public void theDiskCacheStoresFindsEvictsTheOldestAndStaysInItsFolder() throws Exception {
        File folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "image_cache");
        DiskCacheManager cache = new DiskCacheManager(RuntimeEnvironment.getApplication(), 1000000);
        Backend.waitFor("the cache ready", () -> !cache.isInitializing());
        ImageRef first = ImageRef.parse("http://host/frames/1.jpg?w=320");
        // The scheme's "://" becomes "/" and the '?' is dropped; the double slash comes from the
        // path and collapses when used as a File path below.
        assertEquals("http/host//frames/1.jpgw=320", DiskCacheManager.getUniqueName(first));
        cache.add(first, bitmap(32, 18));
        assertTrue(cache.contains(ImageRef.parse("http://host/frames/1.jpg?w=320")));
        File stored = new File(folder, "http/host/frames/1.jpgw=320");
        assertTrue(stored.isFile());
        // The size of one stored file sizes the smaller caches that follow.
        long one = stored.length();

        // over its size the oldest entry goes first
        DiskCacheManager small = new DiskCacheManager(RuntimeEnvironment.getApplication(), 0);
        Backend.waitFor("the cache ready", () -> !small.isInitializing());
        ImageRef older = ImageRef.parse("http://host/a.jpg"), newer = ImageRef.parse("http://host/b.jpg");
        small.add(older, bitmap(32, 18));
        assertFalse(small.contains(older));
        assertFalse(new File(folder, "http/host/a.jpg").exists());

        // Room for one and a half files, so adding a second evicts the first.
        DiskCacheManager roomy = new DiskCacheManager(RuntimeEnvironment.getApplication(), one * 3 / 2);
        Backend.waitFor("the cache ready", () -> !roomy.isInitializing());
        roomy.add(older, bitmap(32, 18));
        roomy.add(newer, bitmap(32, 18));
        assertFalse(roomy.contains(older));
        assertTrue(roomy.contains(newer));
        Bitmap found = fetch(roomy, newer).get(0);
        assertEquals(32, found.getWidth());
        // An evicted entry is reported through onError, so the fetch yields null.
        assertNull(fetch(roomy, older).get(0));

        // a name that climbs out of the folder is neither written nor read
        ImageRef escape = ImageRef.parse("http://host/../../../escape.jpg");
        roomy.add(escape, bitmap(4, 4));
        assertFalse(roomy.contains(escape));
        assertFalse(new File(folder.getParentFile(), "escape.jpg").exists());
        assertNull(fetch(roomy, escape).get(0));
    }

    @Test
    public void theDiskCacheCountsAFileOnceWhenReAddedAndAsStoredWhenDeletedElsewhere() throws Exception {
        File folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "image_cache");
        DiskCacheManager probe = new DiskCacheManager(RuntimeEnvironment.getApplication(), 1000000);
        Backend.waitFor("the cache ready", () -> !probe.isInitializing());
        probe.add(ImageRef.parse("http://host/probe.jpg"), bitmap(32, 18));
        // A probe file measures the stored size of one 32x18 bitmap.
        long one = new File(folder, "http/host/probe.jpg").length();

        // room for two files
        DiskCacheManager cache = new DiskCacheManager(RuntimeEnvironment.getApplication(), one * 5 / 2);
        Backend.waitFor("the cache ready", () -> !cache.isInitializing());
        ImageRef a = ImageRef.parse("http://host/a.jpg"), b = ImageRef.parse("http://host/b.jpg"), c = ImageRef.parse("http://host/c.jpg");
        cache.add(a, bitmap(32, 18));
        // Re-adding a must not count it twice; otherwise a, a and b would total three files and a
        // would already be evicted.
        cache.add(a, bitmap(32, 18));
        cache.add(b, bitmap(32, 18));
        assertTrue(cache.contains(a));
        assertTrue(new File(folder, "http/host/a.jpg").exists());

        // a's file goes from under the cache; evicting a still frees a's share
        assertTrue(new File(folder, "http/host/a.jpg").delete());
        cache.add(c, bitmap(32, 18));
        assertFalse(cache.contains(a));
        assertTrue(cache.contains(b));
        assertTrue(cache.contains(c));
    }
}
