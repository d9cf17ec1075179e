/*
 * A plain mutable record whose public fields AudioCacheMap sets and reads under its own lock. A
 * caller holding an item from getItem can also write its fields directly.
 */
package com.pelterex.roro;

/**
 * One entry of an {@link AudioCacheMap}: the file size, the download state, whether the file is
 * on disk and where it lies.
 */
public class CacheItem
{
    public enum CacheState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public int size;
    public CacheState state = CacheState.READY;
    public boolean cached;
    public String localPath = "";

    /** A new item of no size, READY, not on disk and with no path. */
    public static CacheItem empty() { return new CacheItem(); }
}
