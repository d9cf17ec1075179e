/*
 * Receives each state change that AudioCacheMap.setState makes, together with the item's key.
 */
package com.pelterex.roro;

public interface AudioCacheStatusListener
{
    void onStatusChanged(String key, CacheItem.CacheState state);
}
