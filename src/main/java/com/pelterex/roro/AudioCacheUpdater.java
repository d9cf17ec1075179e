/*
 * Records a finished download in a cache file from a worker thread running in the foreground. It
 * works on the registered map when one exists, so that map's users see the change at once.
 * Otherwise it works on a map read from the file, which is then written back.
 */
package com.pelterex.roro;

import android.app.IntentService;
import android.content.Intent;

import com.pelterex.roro.CacheItem.CacheState;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY as on disk at PATH and DOWNLOADED in the cache file
 * AUDIO_CACHE_FILENAME, which need not be the current one, saves that file and broadcasts SAVED
 * with the request's extras, or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater() { super("AudioCacheUpdater"); }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioCacheSaver.showForeground(this);
        String filename = intent.getStringExtra("com.pelterex.roro.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.pelterex.roro.extra.KEY");
        // Any other action, or a load or save that throws, leaves ERROR.
        String result = "ERROR";
        if ("com.pelterex.roro.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            try {
                File file = getFileStreamPath(filename);
                AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
                if (cacheMap==null) {
                    // This new map has no delete listener. When the file is missing the map stays
                    // empty, and save creates the file.
                    cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    if (file.exists()) cacheMap.load(file);
                }
                cacheMap.setLocalPath(key, intent.getStringExtra("com.pelterex.roro.extra.PATH"));
                cacheMap.setCached(key, true);
                // The state is set last, so a status listener on a registered map finds the path
                // and flag already in place.
                cacheMap.setState(key, CacheState.DOWNLOADED);
                cacheMap.save(file);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        FileDownloader.broadcast(this, "com.pelterex.roro.AudioCacheUpdater.broadcast." + result, intent);
    }
}
