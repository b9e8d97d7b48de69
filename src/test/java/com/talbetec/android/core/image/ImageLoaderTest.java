/*
 * Tests ImageLoader and ImageRef against a LocalServer. A web image requested twice before it
 * arrives is fetched once, and both callbacks get the same bitmap. It is also written to the disk
 * cache, and later requests return it from memory at once without a callback. A 404 reaches its
 * caller through onError. The second test maps URI schemes to ref kinds, sends unsupported input
 * to ImageRef.EMPTY and round-trips a ref through a Parcel.
 */
package com.talbetec.android.core.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;

import com.dalmevik.android.vampirediaries.AppTestRunner;
import com.dalmevik.android.vampirediaries.Backend;
import com.dalmevik.android.vampirediaries.R;
import com.ellaza.asyncrequest.LocalServer;
import com.talbetec.android.core.image.cache.CommonCache;
import com.talbetec.android.core.image.cache.DiskCacheManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageLoaderTest {

    @Rule
    public LocalServer server = new LocalServer();

    /**
     * An error is recorded as null, so a single size check waits for either outcome, and a null
     * entry marks the failure.
     */
    private static ImageLoader.Callback collect(List<Bitmap> into) {
        return new ImageLoader.Callback() {
            @Override
            public void onBitmapLoaded(ImageRef imgRef, Bitmap bitmap) {
                into.add(bitmap);
            }

            @Override
            public void onError(ImageRef imgRef) {
                into.add(null);
            }
        };
    }

    @Test
    public void aWebImageIsFetchedOnceForAllItsCallersThenServedFromMemory() throws Exception {
        DiskCacheManager diskCache = CommonCache.getDiskCache();
        // The disk cache initializes asynchronously, and contains checks are only meaningful once
        // it is done.
        Backend.waitFor("the disk cache ready", () -> !diskCache.isInitializing());
        ImageRef image = ImageRef.parse(server.url("/image.png"));
        ImageLoader loader = ImageLoader.getInstance();
        List<Bitmap> first = new ArrayList<>(), second = new ArrayList<>();
        // A null return means the bitmap was not in memory; it arrives later through the callback.
        assertNull(loader.loadBitmap(image, collect(first)));
        // A separately parsed but equal ref joins the request already in flight, so sharing goes
        // by equality, not identity.
        assertNull(loader.loadBitmap(ImageRef.parse(server.url("/image.png")), collect(second)));
        Backend.waitFor("the image", () -> first.size() == 1 && second.size() == 1);
        assertNotNull(first.get(0));
        assertSame(first.get(0), second.get(0));
        // One server hit proves the two callers shared a single fetch.
        assertEquals(1, server.hits.get("/image.png").get());
        // the fetched image is also stored in the app's disk cache
        assertTrue(diskCache.contains(image));
        File cacheDir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "image_cache");
        // The file lives under image_cache in the app's cache dir, at the name getUniqueName
        // derives.
        assertTrue(new File(cacheDir, DiskCacheManager.getUniqueName(image)).isFile());

        List<Bitmap> later = new ArrayList<>();
        // A memory hit returns the same bitmap synchronously and never calls the callback.
        assertSame(first.get(0), loader.loadBitmap(image, collect(later)));
        assertTrue(later.isEmpty());
        assertEquals(1, server.hits.get("/image.png").get());

        // a missing image reports an error to its caller
        List<Bitmap> missing = new ArrayList<>();
        assertNull(loader.loadBitmap(ImageRef.parse(server.url("/status/404")), collect(missing)));
        Backend.waitFor("the error", () -> missing.size() == 1);
        assertNull(missing.get(0));
    }

    @Test
    public void refsKnowTheirSchemeAndSurviveAParcel() {
        assertTrue(ImageRef.parse("https://host/a.jpg").isWebImage());
        assertTrue(ImageRef.parse("file:///sdcard/a.jpg").isFileImage());
        assertTrue(ImageRef.parse("content://media/1").isContentImage());
        ImageRef resource = ImageRef.fromResId(R.drawable.default_frame);
        assertTrue(resource.isResImage());
        assertEquals(R.drawable.default_frame, resource.getResId());
        assertEquals(0, ImageRef.parse("http://host/a.jpg").getResId());
        // An unsupported scheme, an empty string and a scheme-less URI all map to the shared EMPTY
        // instance, hence assertSame.
        assertSame(ImageRef.EMPTY, ImageRef.parse("ftp://host/a.jpg"));
        assertSame(ImageRef.EMPTY, ImageRef.parse(""));
        assertSame(ImageRef.EMPTY, ImageRef.fromUri(Uri.parse("a.jpg")));
        assertFalse(ImageRef.EMPTY.isWebImage() || ImageRef.EMPTY.isResImage());

        Parcel parcel = Parcel.obtain();
        // The round trip must give a ref equal to a freshly parsed one, query included.
        parcel.writeParcelable(ImageRef.parse("http://host/a.jpg?w=1"), 0);
        parcel.setDataPosition(0);
        assertEquals(ImageRef.parse("http://host/a.jpg?w=1"), parcel.readParcelable(ImageRef.class.getClassLoader()));
        parcel.recycle();
    }
}
