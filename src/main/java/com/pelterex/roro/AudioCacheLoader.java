/*
 * Loads a saved cache map on the worker thread, makes it available through
 * AudioCacheService.registerCache, then reports the outcome in a local broadcast. The map is
 * registered only when the whole file parses. On a missing or unreadable file nothing is
 * registered, and receivers learn why from the action suffix.
 */
package com.pelterex.roro;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new map, registers it under that name and broadcasts
 * LOADED, FILE_NOT_FOUND or ERROR, each with the request's extras.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader() { super("AudioCacheLoader"); }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.pelterex.roro.extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            // getFileStreamPath resolves FILENAME in the app's private files directory.
            // FileNotFoundException is caught first because it is itself an IOException.
            cacheMap.load(getFileStreamPath(filename));
            AudioCacheService.registerCache(filename, cacheMap);
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        FileDownloader.broadcast(this, "com.pelterex.roro.AudioCacheLoader.broadcast." + result, intent);
    }
}
