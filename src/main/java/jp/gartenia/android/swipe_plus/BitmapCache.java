package jp.gartenia.android.swipe_plus;

import android.graphics.Bitmap;
import android.util.LruCache;

/*
 * キャッシュ
 */
public class BitmapCache {

    private LruCache<String, Bitmap> cache;

    /**
     * The cache limit and the entry sizes are in the same unit: bytes.
     */
    BitmapCache() {
        // ヒープ領域の最大値を計算する
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // キャッシュの容量を5MBに設定する
        final int cacheSize = 1024 * 1024 * 5;
        // The least recently used bitmaps are evicted once the cached bitmaps pass 5 MB.
        cache = new LruCache(cacheSize) {
            protected int entrySize(String key, Bitmap value) {
                // Example: a 100x100 ARGB_8888 bitmap has 400 * 100 = 40000 bytes, so it counts as
                // 40000.
                return value.getRowBytes() * value.getHeight();
            }

            @Override
            protected int sizeOf(Object key, Object value) {
                return entrySize((String) key, (Bitmap) value);
            }
        };
    }

    public Bitmap get(String id) {
        return cache.get(id);
    }

    public void put(String id, Bitmap bitmap) {
        // A bitmap replaced under the same id is recycled, so callers must not keep using the old
        // instance.
        Bitmap old = cache.put(id, bitmap);
        if (old != null && !old.isRecycled()) {
            old.recycle();
        }
    }

    public void clear(){
        // Entries are dropped without being recycled; the cache keeps its limit for later puts.
        cache.evictAll();
    }


}
