/*
 * Runs as an Android service that holds the active audio cache map, starts downloads, loads and
 * saves of cache files as separate services, and turns their local broadcasts into its own
 * AudioCache broadcasts. Requests arrive as onStartCommand actions or as AudioCacheApi calls
 * through the binder. Each download started raises a foreground count and shows one shared
 * notification; the matching DOWNLOADED, CANCELLED or ERROR reply lowers it, and at zero the
 * service saves changed state and leaves the foreground. Every status change from the map stamps
 * lastChangeTime, which is compared with the start time of the last successful save to decide
 * whether a save is due. Loads and saves are keyed by cache file name: loadingFile and savingFile
 * block duplicate work, queuedFile holds back a load until the running save of that file replies,
 * and a static registry of maps lets a cache be switched to or merged in by name.
 */
package com.pelterex.roro;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.pelterex.roro.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Background service owning the {@link AudioCacheMap}s and the downloads.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
    /**
     * Used both when the channel is created in onCreate on Android O and later and by the
     * notification builder; the two must match for the download notification to appear on those
     * versions.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    /**
     * Name of the cache file the active cacheMap belongs to, empty until switchCache sets it.
     * Download intents carry this name, so the downloader receiver can tell replies for this cache
     * from replies for another one.
     */
    String currentCacheFile = "";
    /**
     * Name of the cache file whose loader is running, or empty. startLoad skips a second load of
     * the same name, and the loader receiver ignores CANCELLED, FILE_NOT_FOUND and ERROR replies
     * carrying any other name.
     */
    private String loadingFile;
    /**
     * Name of the cache file whose saver is running, or empty. startSaver skips a second save of
     * this name, startLoad defers a load of it, and only saver replies carrying this name are
     * acted on.
     */
    private String savingFile;
    /**
     * A load that was asked for while the same file was being saved; it is started once the saver
     * replies, whether with SAVED, CANCELLED or ERROR.
     */
    private String queuedFile = "";
    /**
     * Registry of cache maps by file name. Being static, it is shared by every instance of the
     * service in the process and survives onDestroy; registerCache creates it on first use as a
     * ConcurrentHashMap, which allows concurrent puts and gets.
     */
    private static Map<String,AudioCacheMap> caches;
    /**
     * Capacity passed to every AudioCacheMap created in this class, and returned by
     * getDefaultCacheSize.
     */
    private static final int defaultCacheSize = 1024;
    /**
     * Source URLs whose download was started here or reported as DOWNLOADING and has not yet
     * ended. It is null when empty: every code path that removes the last entry sets it back to
     * null, and isPending treats null as no pending downloads.
     */
    private Set<String> pendingDownloads;
    /**
     * Optional extra listener; cacheListener forwards every map status change to it when it is
     * set.
     */
    private AudioCacheStatusListener statusListener;
    /**
     * Millisecond time of the latest map status change, load or merge, compared with lastSavedTime
     * by hasUnsavedChanges.
     */
    private long lastChangeTime;
    private long lastSavedTime;
    /**
     * Start time of the save in progress. It becomes lastSavedTime only when SAVED arrives, so a
     * cancelled or failed save leaves the changes counted as unsaved.
     */
    private long savingTime;
    /**
     * Number of downloads that put the service in the foreground and have not yet ended. When it
     * drops to zero the state is saved and the notification removed; every decrement clamps it at
     * zero.
     */
    private int foregroundCount;

    /**
     * Set in onCreate. All incoming and outgoing broadcasts go through this LocalBroadcastManager,
     * so they stay inside the app's process.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Each receiver is created and registered once in onCreate and unregistered and nulled in
     * onDestroy; null means not registered.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private NotificationManager notificationManager;
    /**
     * Built lazily and reused, so progress updates change the same notification instead of
     * building a new one each time.
     */
    private NotificationCompat.Builder notificationBuilder;

    static int getDefaultCacheSize() { return defaultCacheSize; }

    /**
     * Every call uses the same notification id, so several downloads share one notification rather
     * than stacking. Each call counts one foreground holder, which the download and updater
     * receivers give back by decrementing foregroundCount.
     */
    private void startForegroundNotification(Notification notification)
    {
        foregroundCount++;
        startForeground(R.id.audio_download_notification,notification);
    }

    /**
     * A null or empty name is ignored, a null map removes the entry, and putting a map under a
     * name already registered replaces the earlier map.
     */
    public static void registerCache(String cacheFileName, AudioCacheMap cacheMap)
    {
        if (cacheFileName!=null && cacheFileName.length()>0)
        {
            if (caches==null) caches = new ConcurrentHashMap<>();
            if (cacheMap != null)
                caches.put(cacheFileName, cacheMap);
            else
                caches.remove(cacheFileName);
        }
    }

    /**
     * Records a true flag under the key "notfound_" followed by the file name in the private
     * preferences named "AudioCacheService". apply writes asynchronously; a null or empty name, or
     * a null preferences object or editor, makes the call do nothing.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename!=null && filename.length()>0) {
            SharedPreferences stats = context.getSharedPreferences("AudioCacheService",
                Context.MODE_PRIVATE);
            if (stats!=null) {
                SharedPreferences.Editor editor = stats.edit();
                if (editor!=null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers the map under the file name before starting, so getCache(file) returns this map
     * while the save runs. A request for the file already being saved is dropped. savingTime is
     * stamped before the saver starts, so any change stamped during the save is later than it and
     * stays unsaved after SAVED.
     */
    private void startSaver(String file, AudioCacheMap cacheMap)
    {
        if (file!=null && file.length()>0 && cacheMap!=null) {
            if (!file.equals(savingFile)) {
                Intent saverIntent = new Intent(this, AudioCacheSaver.class);
                registerCache(file, cacheMap);
                saverIntent.putExtra("com.pelterex.roro.extra.FILENAME", file);
                savingFile = file;
                savingTime = System.currentTimeMillis();
                // ContextCompat uses startForegroundService on Android O and later and
                // startService on earlier versions.
                ContextCompat.startForegroundService(this, saverIntent);
            }
        }
    }

    /**
     * Returns null for a null or empty name, for a name that was never registered, or before
     * anything has been registered at all.
     */
    public static AudioCacheMap getCache(String filename)
    {
        if (filename!=null && filename.length()>0 && caches!=null){
            return caches.get(filename);
        }
        else return null;
    }

    /**
     * Saves the active map under currentCacheFile; when that name is empty, startSaver does
     * nothing.
     */
    private void saveIfChanged()
    {
        if (hasUnsavedChanges()) {
            startSaver(currentCacheFile, cacheMap);
        }
    }

    /**
     * Example: a change stamped at 1000 ms and a save started at 1500 ms that reports SAVED give
     * 1000 > 1500, false; a further change at 1700 ms makes it true again.
     */
    private boolean hasUnsavedChanges()
    {
        // Compares millisecond timestamps stamped by cacheListener and by the start of the last
        // save that sent SAVED.
        return lastChangeTime > lastSavedTime;
    }

    /**
     * The notification is ongoing, alerts only once so repeated progress updates stay quiet, and
     * hides its timestamp; the content text and progress are filled in by each caller before
     * build.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder==null) {
            notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * An ArraySet holds each URL once, so adding a URL that is already pending changes nothing.
     */
    private void addPendingDownload(String key)
    {
        if (pendingDownloads==null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    /**
     * Each bind returns a new LocalBinder built around this service instance.
     */
    @Override
    public IBinder onBind(Intent intent) { return new LocalBinder<>(this); }

    @Override
    public void onCreate()
    {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // NotificationChannel exists only from Android O, so the channel is created only there,
        // with low importance, hidden on the lock screen and without badge, lights or vibration.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // The field initializer already made a map, so it is replaced only when it is null or the
        // EMPTY map. cacheListener is declared after cacheMap, so it is still null when cacheMap's
        // initializer runs, and is attached here instead.
        if (cacheMap==null || cacheMap==AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(defaultCacheSize, deleteCallback);
        cacheMap.statusListener = cacheListener;

        // The null checks keep each receiver from being registered twice.
        if (downloaderReceiver==null) {
            IntentFilter downloadFilter = new IntentFilter("com.pelterex.roro.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.pelterex.roro.FileDownloader.broadcast.DOWNLOADING");
            downloadFilter.addAction("com.pelterex.roro.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.pelterex.roro.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.pelterex.roro.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, downloadFilter);
        }

        if (saverReceiver==null) {
            IntentFilter receiverFilter = new IntentFilter("com.pelterex.roro.AudioCacheSaver.broadcast.SAVED");
            receiverFilter.addAction("com.pelterex.roro.AudioCacheSaver.broadcast.CANCELLED");
            receiverFilter.addAction("com.pelterex.roro.AudioCacheSaver.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, receiverFilter);
            // Resetting savingFile together with registration means no earlier save blocks
            // startSaver or defers a load in this instance.
            savingFile = "";
        }

        if (loaderReceiver==null) {
            IntentFilter receiverFilter = new IntentFilter("com.pelterex.roro.AudioCacheLoader.broadcast.LOADED");
            receiverFilter.addAction("com.pelterex.roro.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            receiverFilter.addAction("com.pelterex.roro.AudioCacheLoader.broadcast.CANCELLED");
            receiverFilter.addAction("com.pelterex.roro.AudioCacheLoader.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, receiverFilter);
            // Likewise no earlier load blocks startLoad in this instance.
            loadingFile = "";
        }

        if (updaterReceiver==null) {
            IntentFilter receiverFilter = new IntentFilter("com.pelterex.roro.AudioCacheUpdater.broadcast.SAVED");
            receiverFilter.addAction("com.pelterex.roro.AudioCacheUpdater.broadcast.CANCELLED");
            receiverFilter.addAction("com.pelterex.roro.AudioCacheUpdater.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, receiverFilter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Each action is compared in turn; START only starts the service and does nothing else,
        // and an unknown action does nothing.
        String action = intent.getAction();
        if (action.equals("com.pelterex.roro.AudioCache.action.START"));
        else if (action.equals("com.pelterex.roro.AudioCache.action.SAVE_CACHE"))
        {
            String cacheFile = intent.getStringExtra("com.pelterex.roro.extra.FILENAME");
            // An empty or missing FILENAME falls back to the current file: with currentCacheFile
            // "a.cache" and no extra, "a.cache" is saved.
            if ((cacheFile==null || cacheFile.length()==0) && currentCacheFile!=null && currentCacheFile.length()>0)
                cacheFile = currentCacheFile;
            // The save runs when ONLY_IF_CHANGED is absent or false, or when there are unsaved
            // changes; with the flag set and nothing changed, no save starts.
            if (!intent.getBooleanExtra("com.pelterex.roro.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges())
                saveCache(cacheFile);
        }
        else if (action.equals("com.pelterex.roro.AudioCache.action.LOAD_CACHE"))
        {
            String cacheFile = intent.getStringExtra("com.pelterex.roro.extra.FILENAME");
            // Same fallback to the current cache file as for SAVE_CACHE.
            if ((cacheFile==null || cacheFile.length()==0) && currentCacheFile!=null && currentCacheFile.length()>0)
                cacheFile = currentCacheFile;
            startLoad(cacheFile);
        }
        else if (action.equals("com.pelterex.roro.AudioCache.action.SET_ITEM"))
        {
            // CacheState.valueOf needs the STATUS extra to match a constant name exactly, such as
            // "READY".
            setItemState(intent.getStringExtra("com.pelterex.roro.extra.FROM_URI"), CacheState.valueOf(intent.getStringExtra("com.pelterex.roro.extra.STATUS")));
        }
        else if (action.equals("com.pelterex.roro.AudioCache.action.DOWNLOAD"))
        {
            String fromUri = intent.getStringExtra("com.pelterex.roro.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.pelterex.roro.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.pelterex.roro.extra.AUTOPLAY", false);
            // The PendingIntent travels with the download request and is sent when the download
            // completes, if AUTOPLAY is set.
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.pelterex.roro.extra.AUTOPLAY_INTENT");
            downloadItem(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.pelterex.roro.AudioCache.action.DELETE"))
        {
            String fileName = intent.getStringExtra("com.pelterex.roro.extra.FROM_URI");
            deleteItem(fileName);
        }
        // START_NOT_STICKY: if the process is killed, the system does not restart the service
        // until a new start request arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Returning true makes the system call onRebind when clients bind again later.
     */
    @Override
    public boolean onUnbind(Intent intent) { return true; }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy()
    {
        // Receivers are unregistered first, so no reply arrives while the state below is being
        // torn down.
        if (downloaderReceiver!=null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver!=null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver!=null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver!=null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // savingFile was reset above, so startSaver does not skip this save even when an earlier
        // save of the same file never replied.
        saveIfChanged();
        // The map may still sit in the static registry, so its listeners are cleared to stop it
        // calling back into this destroyed service.
        if (cacheMap!=null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Called by the map for deleted items: on success a DELETED broadcast with the URL and path,
     * otherwise an ERROR broadcast carrying the formatted unable-to-delete message.
     */
    private AudioCacheMap.CacheDeleteListener deleteCallback = new AudioCacheMap.CacheDeleteListener()
    {
        @Override
        public void onItemDeleted(String fileName, String localPath, boolean success)
        {
            if (success) {
                broadcastDeleted(fileName, localPath);
            }
            else {
                broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file,localPath));
            }
        }
    };

    /**
     * The active cache map; every item method works on it. switchCache and merge replace it,
     * onDestroy sets it to null, and the item methods then do nothing or return empty values.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize, deleteCallback);

    /**
     * Stamps lastChangeTime so every status change the map reports counts toward
     * hasUnsavedChanges, rebroadcasts it as STATUS_CHANGE carrying the state's enum name, then
     * forwards it to statusListener when one is set.
     */
    private AudioCacheStatusListener cacheListener = new AudioCacheStatusListener()
    {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState state)
        {
            lastChangeTime = System.currentTimeMillis();
            broadcastState(key, state.name());
            if (statusListener!=null)
                statusListener.onStatusChanged(key, state);
        }
    };

    /**
     * Starts a save of the active map under the given name.
     */
    final void saveCache(String filename) { startSaver(filename, cacheMap);}

    final void startLoad(String filename)
    {
        // A load already running for the same file is not restarted, and one asked for while that
        // file is being saved waits in queuedFile. Starting the queued file clears the queue entry.
        if (filename!=null && filename.equals(savingFile)) queuedFile = filename;
        else if (filename!=null && filename.length()>0 && !filename.equals(loadingFile)) {
            // Example: while "a" is being saved, startLoad("a") only sets queuedFile to "a"; when
            // the saver replies, savingFile is cleared and startLoad("a") gets here. The loader is
            // started as a plain service, not a foreground one.
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.pelterex.roro.extra.FILENAME", filename);
            loadingFile = filename;
            startService(loaderIntent);
            if (filename.equals(queuedFile)) queuedFile = "";
        }
    }

    /**
     * Makes the map registered for the file active. If none is registered, a new empty map is
     * registered under that name and a load of the file is started. currentCacheFile is updated in
     * both cases, so later downloads are tagged with the new name.
     */
    final void switchCache(String filename, boolean mergeOutgoingItems)
    {
        AudioCacheMap existingMap = getCache(filename);
        if (existingMap==null) {
            cacheMap = new AudioCacheMap(defaultCacheSize, deleteCallback);
            cacheMap.statusListener = cacheListener;
            registerCache(filename,cacheMap);
            startLoad(filename);
        }
        else {
            // A map taken from the registry is given this service's delete and status callbacks,
            // so its changes are broadcast and stamped like those of the active map.
            existingMap.deleteListener = deleteCallback;
            existingMap.statusListener = cacheListener;
            // With mergeOutgoingItems, the outgoing map's items are merged into the one found.
            // For example, downloads made while the file was still loading are carried over rather
            // than dropped.
            if (mergeOutgoingItems && cacheMap!=null && existingMap!=cacheMap)
                existingMap.merge(cacheMap);
            cacheMap = existingMap;
        }
        currentCacheFile = filename;
    }

    /** Sets the file size of a cache item. */
    @Override
    public void setItemSize(String cacheKey, int size) {
        // Does nothing when there is no active map, as after onDestroy.
        if (cacheMap!=null) cacheMap.setSize(cacheKey, size);
    }

    /** Sets the size and state of a cache item. */
    @Override
    public void setItemSizeState(String cacheKey, int size, CacheItem.CacheState state) {
        if (cacheMap!=null) cacheMap.setSizeAndState(cacheKey, size, state);
    }

    /**
     * Sets the state of a cache item.
     * @param cacheKey The source URL of the item.
     * @param state The state of the item.
     */
    @Override
    public void setItemState(String cacheKey, CacheItem.CacheState state) {
        if (cacheMap!=null) cacheMap.setState(cacheKey, state);
    }

    /** Sets whether the file of a cache item is on disk. */
    @Override
    public void setItemFlag(String cacheKey, boolean onDisk) {
        if (cacheMap!=null) cacheMap.setCached(cacheKey, onDisk);
    }

    /** Returns a cache item details. */
    @Override
    public CacheItem getItem(String cacheKey) {
        // Returns CacheItem.empty() instead of null when there is no active map.
        if (cacheMap!=null) return cacheMap.getItem(cacheKey);
        else return CacheItem.empty();
    }

    /**
     * False for a null key or when no download is pending.
     */
    final boolean isPending(String cacheKey) {
        return pendingDownloads!=null && cacheKey!=null && pendingDownloads.contains(cacheKey);
    }

    /**
     * Queues a request to download an item unless it is already cached.
     * @param uriString The source URL of the item.
     */
    @Override
    public boolean requestDownload(String uriString) {
        // Never forces a download over a cached file and never autoplays.
        return downloadItem(uriString, false, false, null);
    }

    /**
     * Requests download of a cache item.
     * @param uriString The source URL of the item.
     * @param alwaysDownload if the download should proceed even if the item is already cached on disk.
     * @param playAfterDownload if the item should be played when the download has finished.
     * @param playIntent The {@code PendingIntent} to send to start the player activity if {@code playAfterDownload}
     */
    @Override
    public boolean downloadItem(String uriString, boolean alwaysDownload, boolean playAfterDownload, PendingIntent playIntent)
    {
        // A URL already pending returns true without starting another download, so foregroundCount
        // is raised only once per URL.
        if (isPending(uriString)) return true;
        if (cacheMap!=null && uriString!=null && uriString.length()>0) {
            // When the map marks the item cached but its file is gone from disk, the check falls
            // through and the item is downloaded again.
            if (!alwaysDownload && cacheMap.isCached(uriString)) {
                String localPath = cacheMap.getLocalPath(uriString);
                if (new File(localPath).exists()) {
                    cacheMap.setState(uriString, CacheState.READY);
                    broadcastAlreadyInCache(uriString, localPath);
                    return true;
                }
            }
            // If storage is unavailable, false is returned with the map left unchanged.
            if (StorageChecker.isAvailable()) {
                // The item is set to QUEUED, the cache directory is created if needed, and a new
                // local path is assigned and stored in the map; TO_PATH reads it back from the
                // map.
                cacheMap.setState(uriString, CacheState.QUEUED);
                new File(cacheMap.getDirectory()).mkdirs();
                String path = cacheMap.newLocalPath(uriString);
                cacheMap.setLocalPath(uriString, path);
                Intent downloaderIntent = new Intent(this, FileDownloader.class);
                downloaderIntent.putExtra("com.pelterex.roro.extra.FROM_URI", uriString);
                downloaderIntent.putExtra("com.pelterex.roro.extra.TO_PATH", cacheMap.getLocalPath(uriString));
                // The downloader receives an audio Accept header, and text/html is listed under
                // UNACCEPTABLE_MIME_TYPES.
                downloaderIntent.putExtra("com.pelterex.roro.extra.ACCEPT_HEADER", "audio/*");
                downloaderIntent.putExtra("com.pelterex.roro.extra.AUTOPLAY", playAfterDownload);
                // The current cache file name travels with the request, so the reply can be
                // matched against currentCacheFile even after the cache has been switched.
                downloaderIntent.putExtra("com.pelterex.roro.extra.AUDIO_CACHE_FILENAME", currentCacheFile);
                downloaderIntent.putExtra("com.pelterex.roro.extra.TIMESTAMP", System.currentTimeMillis());
                if (playIntent!=null)
                    downloaderIntent.putExtra("com.pelterex.roro.extra.AUTOPLAY_INTENT", playIntent);
                downloaderIntent.putExtra("com.pelterex.roro.extra.OVERWRITE", false);
                ArrayList<String> unacceptables = new ArrayList<>();
                unacceptables.add("text/html");
                downloaderIntent.putStringArrayListExtra("com.pelterex.roro.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);
                // The content text is reset because the builder is shared, so the previous file
                // name is not shown.
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // Foreground starts before the downloader runs, and the URL is marked pending
                // last, just before true is returned.
                startForegroundNotification(notification);
                startService(downloaderIntent);
                addPendingDownload(uriString);
                return true;
            }
        }
        return false;
    }

    /**
     * Requests deletion of a cache item.
     * @param uriString The source URL of the item.
     */
    @Override
    public boolean deleteItem(final String uriString) {
        // Returns true whenever the item is marked cached, even when its path is empty and nothing
        // happens; false for no map, an empty URL, unavailable storage or an item not marked
        // cached.
        if (cacheMap!=null && uriString!=null && uriString.length()>0 && StorageChecker.isAvailable()) {
            if (cacheMap.isCached(uriString)) {
                final String localPath = cacheMap.getLocalPath(uriString);
                if (localPath!=null && localPath.length()>0) {
                    if (new File(localPath).exists()) {
                        // The file is deleted asynchronously. Only on success is the item unmarked
                        // and set back to READY; on failure the map is left unchanged and an error
                        // is broadcast.
                        FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onDeleted(boolean success) {
                                if (success) {
                                    cacheMap.setCached(uriString, false);
                                    cacheMap.setState(uriString, CacheState.READY);
                                    broadcastDeleted(uriString, localPath);
                                } else {
                                    broadcastErrorMessage(uriString, getString(R.string.unable_to_delete_file, localPath));
                                }
                            }
                        };
                        FileDeleteTask task = new FileDeleteTask(callback);
                        task.execute(localPath);
                    }
                    else {
                        // The file is already missing, so the item is unmarked and reset at once,
                        // with no DELETED broadcast.
                        cacheMap.setCached(uriString, false);
                        cacheMap.setState(uriString, CacheState.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /** Checks if a remote URL is in the cache map. */
    @Override
    public boolean hasItem(String uriString) {
        if (cacheMap!=null) return cacheMap.contains(uriString);
        else return false;
    }

    /**
     * Checks if a remote URL is in the cache map and marked as on disk.
     * @param uriString The source URL of the item.
     */
    @Override
    public boolean isCached(String uriString)
    {
        if (cacheMap!=null) return cacheMap.isCached(uriString);
        else return false;
    }

    /**
     * Gets the local path of the file for the source URL.
     * @param uriString The source URL of the item.
     * @return The path in the local file system.
     */
    @Override
    public String getItemFile(String uriString) {
        if (cacheMap!=null) return cacheMap.getLocalPath(uriString);
        else return "";
    }

    public String getItemPath(String uriString) {
        if (cacheMap!=null) return cacheMap.getPath(uriString);
        else return "";
    }

    public String getCacheDirectory() {
        // Empty string when there is no active map.
        return (cacheMap!=null)?cacheMap.getDirectory():"";
    }

    /**
     * Broadcasts the completion of a load operation.
     * @param filename The filename of the cache file loaded.
     */
    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.pelterex.roro.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelterex.roro.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts the cancellation of a load or save operation.
     * @param filename The filename of the cache file.
     */
    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.pelterex.roro.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelterex.roro.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts the completion of a delete operation.
     * @param fromUri The remote URL of the deleted item.
     * @param outPath The file in the file system that was deleted.
     */
    final void broadcastDeleted(String fromUri, String outPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.pelterex.roro.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelterex.roro.extra.FROM_URI", fromUri);
        intent.putExtra("com.pelterex.roro.extra.TO_PATH", outPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts the completion of a download operation.
     * @param fromUri The remote URL of the file downloaded.
     * @param outPath The local file downloaded to.
     */
    final void broadcastDownloaded(String fromUri, String outPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.pelterex.roro.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelterex.roro.extra.FROM_URI", fromUri);
        intent.putExtra("com.pelterex.roro.extra.TO_PATH", outPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /** Broadcasts that a requested item is already in the cache. */
    private void broadcastAlreadyInCache(String fromUri, String outPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.pelterex.roro.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelterex.roro.extra.FROM_URI", fromUri);
        intent.putExtra("com.pelterex.roro.extra.TO_PATH", outPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts an error without a message.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.pelterex.roro.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // FILE is set to an empty string, so receivers reading it get "" rather than null.
        intent.putExtra("com.pelterex.roro.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts an error for an item.
     * @param fromUrl The remote URL of the item.
     * @param message A message explaining the error.
     */
    final void broadcastErrorMessage(String fromUrl, String message)
    {
        Intent intent = new Intent();
        intent.setAction("com.pelterex.roro.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelterex.roro.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.pelterex.roro.extra.FILE", fromUrl);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastState(String key, String state)
    {
        Intent intent = new Intent();
        intent.setAction("com.pelterex.roro.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // STATUS carries the CacheState name as produced by the status listener.
        intent.putExtra("com.pelterex.roro.extra.STATUS", state);
        intent.putExtra("com.pelterex.roro.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles the downloader's replies. A reply is acted on when it carries the current cache file
     * name, or when its URL is in the active map; DOWNLOADED replies for other cache files are
     * also passed on to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String cacheName = intent.getStringExtra("com.pelterex.roro.extra.AUDIO_CACHE_FILENAME");
            boolean currentFile = cacheName!=null && cacheName.equals(currentCacheFile);
            if ("com.pelterex.roro.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.pelterex.roro.extra.FROM_URI");
                // The URL is added to pending even when this instance did not start it, so its end
                // is later counted against foregroundCount through isPending.
                if (fromUri!=null && fromUri.length()>0 && (currentFile || cacheMap.contains(fromUri))) {
                    String outPath = intent.getStringExtra("com.pelterex.roro.extra.TO_PATH");
                    cacheMap.setState(fromUri, CacheState.DOWNLOADING);
                    addPendingDownload(fromUri);
                    broadcastDownloading(fromUri, outPath);
                }
            }
            else if ("com.pelterex.roro.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.pelterex.roro.extra.FROM_URI");
                if (fromUri!=null && fromUri.length()>0) {
                    if (currentFile || cacheMap.contains(fromUri)) {
                        String outPath = intent.getStringExtra("com.pelterex.roro.extra.TO_PATH");
                        // Marked on disk first, then set to DOWNLOADED.
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setState(fromUri, CacheState.DOWNLOADED);
                        // The autoplay PendingIntent comes back in the reply's extras; a cancelled
                        // PendingIntent is ignored.
                        if (intent.getBooleanExtra("com.pelterex.roro.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.pelterex.roro.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException cex) {
                                    // The PendingIntent is no longer valid.
                                }
                            }
                        }
                        // Decided before the URL leaves pendingDownloads, because isPending would
                        // be false once it has been removed.
                        boolean shouldStopForeground = (currentFile || isPending(fromUri));
                        if (pendingDownloads!=null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, outPath);
                        if (shouldStopForeground) {
                            foregroundCount--;
                            // Clamped at zero because a download made pending only by a
                            // DOWNLOADING reply was never counted by startForegroundNotification.
                            // At zero, changes are saved before the notification is removed.
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs whenever the reply names another cache file, even if the URL was also
                    // found in the active map above. Missing values end onReceive here.
                    if (!currentFile) {
                        // The download belongs to another cache file; let the updater record it there.
                        String outPath = intent.getStringExtra("com.pelterex.roro.extra.TO_PATH");
                        if (cacheName==null || cacheName.isEmpty() || fromUri==null || fromUri.isEmpty() || outPath==null || outPath.isEmpty())
                            return;
                        Intent updaterIntent = new Intent("com.pelterex.roro.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        // All of the downloader's extras are copied, including AUTOPLAY and
                        // AUTOPLAY_INTENT, and then the cache name, KEY and PATH are set
                        // explicitly.
                        if (intent != null) updaterIntent.putExtras(intent.getExtras());
                        updaterIntent.putExtra("com.pelterex.roro.extra.AUDIO_CACHE_FILENAME", cacheName);
                        updaterIntent.putExtra("com.pelterex.roro.extra.KEY", fromUri);
                        updaterIntent.putExtra("com.pelterex.roro.extra.PATH", outPath);
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            }
            else if ("com.pelterex.roro.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.pelterex.roro.extra.FROM_URI");
                if (fromUri!=null && fromUri.length()>0 && (currentFile || cacheMap.contains(fromUri))) {
                    // Missing byte counts default to 0.
                    long progress = intent.getLongExtra("com.pelterex.roro.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.pelterex.roro.extra.TOTAL_BYTES", 0);
                    String outPath = intent.getStringExtra("com.pelterex.roro.extra.TO_PATH");
                    String txt = "";
                    if (outPath!=null) {
                        // Shows only the file name: "/data/x/abc.mp3" gives "abc.mp3". Backslash
                        // is the fallback separator, and a path with neither separator is shown
                        // whole.
                        int i = outPath.lastIndexOf('/');
                        if (i<0) i = outPath.lastIndexOf('\\');
                        txt = outPath;
                        if (i>=0) txt = txt.substring(i+1);
                    }
                    // setProgress takes ints, so both byte counts are cast.
                    Notification notification = getNotificationBuilder()
                            .setContentText(txt)
                            .setProgress((int)total, (int)progress, false)
                            .build();
                    // Uses the foreground notification id, so this replaces the notification shown
                    // by startForegroundNotification.
                    notificationManager.notify(R.id.audio_download_notification, notification);
            }
            }
            else if ("com.pelterex.roro.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.pelterex.roro.extra.FROM_URI");
                if (fromUri!=null && fromUri.length()>0 && (currentFile || cacheMap.contains(fromUri))) {
                    // Sets CANCELLED and does the same pending and foreground bookkeeping as
                    // DOWNLOADED, but sends no broadcast of its own.
                    cacheMap.setState(fromUri, CacheState.CANCELLED);
                    boolean shouldStopForeground = (currentFile || isPending(fromUri));
                    if (pendingDownloads!=null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    if (shouldStopForeground) {
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.pelterex.roro.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.pelterex.roro.extra.FROM_URI");
                if (fromUri!=null && fromUri.length()>0 && (currentFile || cacheMap.contains(fromUri))) {
                    cacheMap.setState(fromUri, CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.pelterex.roro.extra.ERROR_MESSAGE");
                    // The downloader's message is passed on when it has one; otherwise a generic
                    // error with an empty FILE is sent.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorMessage(fromUri, errorMessage);
                    } else {
                        broadcastError();
                    }
                    boolean shouldStopForeground = (currentFile || isPending(fromUri));
                    if (pendingDownloads!=null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    if (shouldStopForeground) {
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Replies for any name other than savingFile are ignored. Every accepted reply clears
     * savingFile before starting the queued load, so startLoad no longer defers that file.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.pelterex.roro.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.pelterex.roro.extra.FILENAME");
                if (filename!=null && filename.equals(savingFile)) {
                    savingFile = "";
                    // The save time is taken when the save started. Any status change stamped later
                    // keeps hasUnsavedChanges true.
                    lastSavedTime = savingTime;
                    // Status changes stamped after the save started still count as unsaved.
                    broadcastSaved(filename);
                    if (queuedFile!=null && queuedFile.length()>0) {
                        startLoad(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            else if ("com.pelterex.roro.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.pelterex.roro.extra.FILENAME");
                if (filename!=null && filename.equals(savingFile)) {
                    savingFile = "";
                    broadcastCancelled(filename);
                    if (queuedFile!=null && queuedFile.length()>0) {
                        startLoad(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            else if ("com.pelterex.roro.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.pelterex.roro.extra.FILENAME");
                if (filename!=null && filename.equals(savingFile)) {
                    savingFile = "";
                    broadcastError();
                    if (queuedFile!=null && queuedFile.length()>0) {
                        startLoad(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }

        final void broadcastSaved(String filename)
        {
            Intent intent = new Intent();
            intent.setAction("com.pelterex.roro.AudioCache.broadcast.SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.pelterex.roro.extra.FILENAME", filename);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * LOADED is handled whatever loadingFile holds; CANCELLED, FILE_NOT_FOUND and ERROR act only
     * for the file being loaded, unless MERGE_AND_DELETE is set.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.pelterex.roro.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.pelterex.roro.extra.FILENAME");
                if (filename!=null && filename.length()>0) {
                    // A merge load folds the loaded file's map into the active one. LOADED is
                    // broadcast only if merge succeeds, and loadingFile is left unchanged.
                    if (intent.getBooleanExtra("com.pelterex.roro.extra.MERGE_AND_DELETE", false)) {
                        boolean merged = merge(filename);
                        if (merged) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentCacheFile)) {
                        switchCache(filename, true);
                        if (filename.equals(queuedFile)) queuedFile = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Cleared only after switchCache, so if switchCache finds no registered
                        // map and calls startLoad, the name still equals loadingFile and no second
                        // loader is started.
                        loadingFile = "";
                    }
                }
            }
            else if ("com.pelterex.roro.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.pelterex.roro.extra.FILENAME");
                if (filename!=null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            }
            else if ("com.pelterex.roro.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.pelterex.roro.extra.FILENAME");
                // For a merge load, a missing file is just recorded through markNotFound, and no
                // error is broadcast.
                if (intent.getBooleanExtra("com.pelterex.roro.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename!=null && filename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
            else if ("com.pelterex.roro.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.pelterex.roro.extra.FILENAME");
                // Errors from merge loads are ignored.
                if (!intent.getBooleanExtra("com.pelterex.roro.extra.MERGE_AND_DELETE", false))
                {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /** Merges the cache registered under the given file into the current one and deletes that file. */
    private boolean merge(String filename)
    {
        // Returns true only when the name differs from the current file and a map is registered
        // under it. The active map's items are merged into that registered map, which then becomes
        // active and is registered under currentCacheFile; the named file is deleted
        // asynchronously, marked not found, and dropped from the registry.
        if (filename!=null && filename.length()>0 && !filename.equals(currentCacheFile)) {
            AudioCacheMap existingMap = getCache(filename);
            if (existingMap != null) {
                existingMap.deleteListener = deleteCallback;
                existingMap.statusListener = cacheListener;
                if (existingMap != cacheMap && cacheMap != null)
                    existingMap.merge(cacheMap);
                cacheMap = existingMap;
                registerCache(currentCacheFile, cacheMap);
                // getFileStreamPath resolves the name inside the app's private files directory.
                final File cacheFile = getFileStreamPath(filename);
                final String filepath = cacheFile.getAbsolutePath();
                if (cacheFile.exists()) {
                    FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean success) {}
                    };
                    FileDeleteTask task = new FileDeleteTask(callback);
                    task.execute(filepath);
                }
                markNotFound(this, filename);
                // After the merge, both names pointed at the same map; only the current name is
                // kept.
                if (filename != null && filename.length() > 0 && caches != null) {
                    caches.remove(filename);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Handles the updater's replies for downloads recorded into another cache file. SAVED sends
     * DOWNLOADED and sends autoplay whether or not the key is pending, but only a pending key
     * lowers foregroundCount; CANCELLED and ERROR act only on a pending key and send no broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.pelterex.roro.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.pelterex.roro.extra.KEY");
                if (key!=null && key.length()>0) {
                    String path = intent.getStringExtra("com.pelterex.roro.extra.PATH");
                    if (intent.getBooleanExtra("com.pelterex.roro.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.pelterex.roro.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException cex) {
                                // The PendingIntent is no longer valid.
                            }
                        }
                    }
                    if (isPending(key)) {
                        if (pendingDownloads!=null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(key, path);
                        foregroundCount--;
                        // Same zero clamp, save and leaving the foreground as in the downloader
                        // receiver.
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else broadcastDownloaded(key, path);
                }
            }
            else if ("com.pelterex.roro.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.pelterex.roro.extra.KEY");
                if (key!=null && key.length()>0 && isPending(key)) {
                    if (pendingDownloads!=null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("com.pelterex.roro.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.pelterex.roro.extra.KEY");
                if (key!=null && key.length()>0 && isPending(key)) {
                    if (pendingDownloads!=null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) pendingDownloads = null;
                    }
                    foregroundCount--;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /** Broadcasts when the download of a remote URL begins. */
    final void broadcastDownloading(String fromUri, String outPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.pelterex.roro.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.pelterex.roro.extra.FROM_URI", fromUri);
        intent.putExtra("com.pelterex.roro.extra.TO_PATH", outPath);
        localBroadcastManager.sendBroadcast(intent);
    }

}
