/*
 * Saves a registered cache map to its file on the worker thread while the service runs in the
 * foreground. The map is found by file name through AudioCacheService.getCache. The reply
 * broadcast carries the request's extras, so receivers can tell which file was meant.
 */
package com.pelterex.roro;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (see {@link AudioCacheService#getCache}) to that file in
 * the app's private files directory, then broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver() { super("AudioCacheSaver"); }

    /** A service started with startForegroundService must call startForeground. */
    static void showForeground(Service service)
    {
        // The notification uses the audio_cache channel. This service and AudioCacheUpdater both
        // call this method with the same ID, so they show the same notification.
        service.startForeground(R.id.audio_cache_file_notification,
            new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        showForeground(this);
        String filename = intent.getStringExtra("com.pelterex.roro.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
        // ERROR stays when no map is registered under the name or when save throws.
        String result = "ERROR";
        if (cacheMap!=null) {
            try {
                cacheMap.save(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        FileDownloader.broadcast(this, "com.pelterex.roro.AudioCacheSaver.broadcast." + result, intent);
    }
}
