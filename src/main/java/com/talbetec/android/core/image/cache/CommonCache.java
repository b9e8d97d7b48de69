/*
 * Holds one in-memory cache manager and one disk cache manager in static fields, so any code can
 * reach them without passing them around. Both getters return null until setup has run, and a
 * later setup call replaces both at once.
 */
package com.talbetec.android.core.image.cache;

public final class CommonCache {

    /**********************************
     * PUBLIC DATA
     **********************************/

    public static void setup(InMemoryCacheManager memCache, DiskCacheManager diskCache) {
        MEM_CACHE = memCache;
        DISK_CACHE = diskCache;
    }

    public static InMemoryCacheManager getMemCache() {
        return MEM_CACHE;
    }

    public static DiskCacheManager getDiskCache() {
        return DISK_CACHE;
    }

    /**********************************
     * PRIVATE DATA
     **********************************/

    private static InMemoryCacheManager MEM_CACHE;
    private static DiskCacheManager DISK_CACHE;

    /**********************************
     * CONSTRUCTORS
     **********************************/

    private CommonCache() {
    }

}
