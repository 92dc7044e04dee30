package eu.symevia.sds.client.util;

import android.graphics.drawable.BitmapDrawable;
import android.support.v4.util.LruCache;

/**
 * Bitmap cache keyed by node id, sized by bitmap bytes (an eighth of the VM's memory). LruCache is
 * thread-safe.
 */
public class MemCache {

    private final LruCache<Long, BitmapDrawable> mCache;

    public MemCache() {
        int maxSize = (int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE);
        mCache = new LruCache<Long, BitmapDrawable>(maxSize) {
            @Override
            protected int sizeOf(Long key, BitmapDrawable value) {
                return value.getBitmap().getByteCount();
            }
        };
    }

    public BitmapDrawable getBitmapFromMemCache(long nodeId) {
        return mCache.get(nodeId);
    }

    public void addBitmapToMemoryCache(long nodeId, BitmapDrawable drawable) {
        mCache.put(nodeId, drawable);
    }
}
