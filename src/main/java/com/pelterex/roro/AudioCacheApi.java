/*
 * Declares the operations a client bound to AudioCacheService can call. The item setters and
 * getItem take a cache key. The download, delete and lookup requests take a URI string, and most
 * of them return a boolean result.
 */
package com.pelterex.roro;

import android.app.PendingIntent;

/**
 * What a bound client can ask of {@link AudioCacheService}.
 */
public interface AudioCacheApi
{
    void setItemSize(String cacheKey, int size);
    void setItemSizeState(String cacheKey, int size, CacheItem.CacheState state);
    void setItemState(String cacheKey, CacheItem.CacheState state);
    void setItemFlag(String cacheKey, boolean onDisk);
    CacheItem getItem(String cacheKey);
    boolean requestDownload(String uriString);
    boolean downloadItem(String uriString, boolean alwaysDownload, boolean playAfterDownload, PendingIntent playIntent);
    boolean deleteItem(String uriString);
    boolean hasItem(String uriString);
    boolean isCached(String uriString);
    String getItemFile(String uriString);
}
