/*
 * A Glide in-memory LruResourceCache whose default size is 30 MB, with lookups synchronized on the
 * cache instance.
 */
package com.squareup.picasso;

import android.content.Context;

import androidx.annotation.Nullable;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.cache.LruResourceCache;

public class CustomLruCache extends LruResourceCache {

    public CustomLruCache(Context context) {
        // 30 * 1024 * 1024 = 31,457,280 bytes; the context argument is not used.
        super(30 * 1024 * 1024); // 30 MB
    }

    public CustomLruCache(int maxSize) {
        super(maxSize);
    }

    @Nullable
    @Override
    public synchronized Resource<?> get(Key key) {
        return super.get(key);
    }
}
