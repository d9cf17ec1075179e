/*
 * Drives AudioCacheService through its binder, direct calls and command intents, with Host running
 * any services it starts and collecting its local broadcasts. The tests cover item state and
 * flags, deletion of cached files, least-recently-used eviction past a map's capacity, saving and
 * loading the map to app files, switching between named caches, and merging another saved map.
 * Each test starts with external storage reported as mounted. Results are read either from the
 * service's methods or from the last broadcast of the expected action.
 */
package com.pelterex.roro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import com.pelterex.roro.CacheItem.CacheState;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    private static final String BROADCAST = "com.pelterex.roro.AudioCache.broadcast.";
    /**
     * The rule records only these actions, so a broadcast of any other action never reaches
     * host.last.
     */
    @Rule
    public final Host host = new Host(BROADCAST + "STATUS_CHANGE", BROADCAST + "DELETED", BROADCAST + "SAVED",
        BROADCAST + "LOADED", BROADCAST + "ERROR", "com.pelterex.roro.AudioCacheLoader.broadcast.LOADED");
    private AudioCacheService service;

    @Before
    public void setUp()
    {
        // Set before the service is created, so that the service sees mounted storage from its
        // first call.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        service = host.cacheService();
    }

    /**
     * Builds an explicit intent for AudioCacheService from a short action name; for example,
     * DELETE becomes the full AudioCache action.DELETE name.
     */
    private Intent command(String action)
    {
        return new Intent("com.pelterex.roro.AudioCache.action." + action, null, host.context, AudioCacheService.class);
    }

    /** An item on disk in the cache folder. */
    private File cachedFile(AudioCacheMap map, String key) throws Exception
    {
        // Asks the map for a fresh local path, creates its folders and writes a few bytes there.
        // It then records the path and the cached flag, so that deletion and eviction act on a
        // real file.
        File file = new File(map.newLocalPath(key));
        file.getParentFile().mkdirs();
        new FileWriter(file).append("audio").close();
        map.setLocalPath(key, file.getPath());
        map.setCached(key, true);
        return file;
    }

    @Test
    public void boundClientSetsAndReadsItems()
    {
        // onBind returns a LocalBinder, so the bound client gets the service instance itself
        // through the AudioCacheApi it implements.
        @SuppressWarnings("unchecked")
        AudioCacheApi api = ((LocalBinder<AudioCacheService>) service.onBind(command("START"))).getService();
        api.setItemSizeState("http://a/1.mp3", 7, CacheState.QUEUED);
        api.setItemFlag("http://a/1.mp3", true);
        CacheItem item = api.getItem("http://a/1.mp3");
        assertEquals(7, item.size);
        assertEquals(CacheState.QUEUED, item.state);
        assertTrue(api.hasItem("http://a/1.mp3") && api.isCached("http://a/1.mp3"));
        assertFalse(api.hasItem("http://a/2.mp3") || api.isCached("http://a/2.mp3"));
        // An unknown key gives an empty file name, not null.
        assertEquals("", api.getItemFile("http://a/2.mp3"));
        // The status broadcast arrives only after the main looper runs, hence the idle before
        // reading it.
        Host.idle();
        Intent status = host.last(BROADCAST + "STATUS_CHANGE");
        assertEquals("QUEUED", status.getStringExtra("com.pelterex.roro.extra.STATUS"));
        assertEquals("http://a/1.mp3", status.getStringExtra("com.pelterex.roro.extra.FILE"));
    }

    @Test
    public void setItemIntentSetsTheState() throws Exception
    {
        host.start(command("SET_ITEM").putExtra("com.pelterex.roro.extra.FROM_URI", "http://b/1.mp3")
            .putExtra("com.pelterex.roro.extra.STATUS", "CANCELLED"));
        assertEquals(CacheState.CANCELLED, service.getItem("http://b/1.mp3").state);
    }

    @Test
    public void deleteRemovesTheFileOfACachedItemOnly() throws Exception
    {
        File file = cachedFile(service.cacheMap, "http://c/1.mp3");
        service.setItemState("http://c/1.mp3", CacheState.DOWNLOADED);
        host.start(command("DELETE").putExtra("com.pelterex.roro.extra.FROM_URI", "http://c/1.mp3"));
        assertFalse(file.exists());
        Intent deleted = host.last(BROADCAST + "DELETED");
        assertEquals("http://c/1.mp3", deleted.getStringExtra("com.pelterex.roro.extra.FROM_URI"));
        assertEquals(file.getPath(), deleted.getStringExtra("com.pelterex.roro.extra.TO_PATH"));
        // After DELETE the item stays known but drops to READY and loses its cached flag. A second
        // deleteItem therefore returns false, because nothing is left cached.
        assertFalse(service.isCached("http://c/1.mp3"));
        assertEquals(CacheState.READY, service.getItem("http://c/1.mp3").state);
        assertFalse(service.deleteItem("http://c/1.mp3"));
    }

    @Test
    public void pastItsCapacityTheLeastRecentlyUsedFileGoes() throws Exception
    {
        // A map that holds two items is registered under a name and made current, so a third key
        // must evict one of the first two.
        AudioCacheService.registerCache("small", new AudioCacheMap(2, null));
        service.switchCache("small", false);
        File first = cachedFile(service.cacheMap, "http://d/1.mp3");
        File second = cachedFile(service.cacheMap, "http://d/2.mp3");
        // Reading the first item makes it the most recently used, so adding the third evicts the
        // second, removing its file and sending a DELETED broadcast.
        service.getItem("http://d/1.mp3");
        service.setItemState("http://d/3.mp3", CacheState.QUEUED);
        Host.idle();
        assertTrue(first.exists());
        assertFalse(second.exists() || service.hasItem("http://d/2.mp3"));
        assertEquals(second.getPath(), host.last(BROADCAST + "DELETED").getStringExtra("com.pelterex.roro.extra.TO_PATH"));
    }

    @Test
    public void saveCacheWritesTheFileOnceAndALoadWaitsForIt() throws Exception
    {
        service.setItemState("http://e/1.mp3", CacheState.DOWNLOADED);
        // Both commands go straight to startCommand, so neither service has run yet. Only
        // AudioCacheSaver has been started, which shows that LOAD_CACHE started no loader of its
        // own before the save.
        host.cache.withIntent(command("SAVE_CACHE").putExtra("com.pelterex.roro.extra.FILENAME", "saved")).startCommand(0, 1);
        host.cache.withIntent(command("LOAD_CACHE").putExtra("com.pelterex.roro.extra.FILENAME", "saved")).startCommand(0, 2);
        List<Intent> started = shadowOf(host.context).getAllStartedServices();
        assertEquals(1, started.size());
        assertEquals(AudioCacheSaver.class.getName(), started.get(0).getComponent().getClassName());
        host.run();
        assertEquals("saved", host.last(BROADCAST + "SAVED").getStringExtra("com.pelterex.roro.extra.FILENAME"));
        assertNotNull(host.last("com.pelterex.roro.AudioCacheLoader.broadcast.LOADED"));
        File file = host.context.getFileStreamPath("saved");
        assertTrue(new String(Files.readAllBytes(file.toPath())).contains("http://e/1.mp3"));
        // With the file deleted and nothing changed since the save, ONLY_IF_CHANGED leaves the
        // file unwritten.
        file.delete();
        host.start(command("SAVE_CACHE").putExtra("com.pelterex.roro.extra.FILENAME", "saved")
            .putExtra("com.pelterex.roro.extra.ONLY_IF_CHANGED", true));
        assertFalse(file.exists());
    }

    @Test
    public void switchCacheLoadsTheFileAndKeepsNewItems() throws Exception
    {
        AudioCacheMap saved = new AudioCacheMap(8, null);
        saved.setState("http://f/1.mp3", CacheState.DOWNLOADED);
        saved.save(host.context.getFileStreamPath("switched"));
        // Switching with true starts a load, so the saved item is absent until host.run, and an
        // item set in the meantime must survive that load.
        service.switchCache("switched", true);
        assertFalse(service.hasItem("http://f/1.mp3"));
        service.setItemState("http://f/2.mp3", CacheState.QUEUED);
        host.run();
        assertEquals("switched", host.last(BROADCAST + "LOADED").getStringExtra("com.pelterex.roro.extra.FILENAME"));
        assertEquals(CacheState.DOWNLOADED, service.getItem("http://f/1.mp3").state);
        assertEquals(CacheState.QUEUED, service.getItem("http://f/2.mp3").state);
    }

    @Test
    public void loadingAMissingFileIsAnError() throws Exception
    {
        // No file of that name exists in app storage, so LOAD_CACHE ends in an ERROR broadcast.
        host.start(command("LOAD_CACHE").putExtra("com.pelterex.roro.extra.FILENAME", "missing"));
        assertNotNull(host.last(BROADCAST + "ERROR"));
    }

    @Test
    public void mergeAddsTheFilesItemsAndDeletesIt() throws Exception
    {
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setState("http://g/1.mp3", CacheState.DOWNLOADED);
        File file = host.context.getFileStreamPath("other");
        other.save(file);
        service.setItemState("http://g/2.mp3", CacheState.READY);
        // The loader runs with MERGE_AND_DELETE, so the file's items join the current map beside
        // the existing one. The file is then removed, and the service's preferences get
        // notfound_other set to true.
        host.start(new Intent(host.context, AudioCacheLoader.class).putExtra("com.pelterex.roro.extra.FILENAME", "other")
            .putExtra("com.pelterex.roro.extra.MERGE_AND_DELETE", true));
        assertTrue(service.hasItem("http://g/1.mp3") && service.hasItem("http://g/2.mp3"));
        assertFalse(file.exists());
        assertTrue(host.context.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_other", false));
        assertEquals("other", host.last(BROADCAST + "LOADED").getStringExtra("com.pelterex.roro.extra.FILENAME"));
    }
}
