/*
 * Holds the cache items in a LinkedHashMap kept in access order, so reads and writes through item
 * and getItem both count as use. The eviction hook in the constructor drops the least recently
 * used entry, and deletes its file, once the size passes the capacity. All item access goes
 * through synchronized methods on the map, and the status listener hears of every state change.
 * save and load write and read the tab-separated line form, and newLocalPath picks the file a new
 * download goes to.
 */
package com.pelterex.roro;

import android.os.Environment;

import com.pelterex.roro.CacheItem.CacheState;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items keyed by their source URL, least recently used first. Past its capacity the
 * least recently used item is dropped and its file deleted.
 * In its file form each item is a line: key, size, state, on-disk flag and local path, split by tabs.
 */
public class AudioCacheMap
{
    public interface CacheDeleteListener
    {
        void onItemDeleted(String key, String localPath, boolean success);
    }

    /**
     * Capacity 0 makes every put evict at once, so this map never keeps an item.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public AudioCacheStatusListener statusListener;
    public CacheDeleteListener deleteListener;
    private final LinkedHashMap<String,CacheItem> items;

    public AudioCacheMap(final int capacity, CacheDeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
        // The third argument true orders entries by access rather than by insertion, so get as
        // well as put moves an entry to the end.
        items = new LinkedHashMap<String,CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String,CacheItem> eldest)
            {
                // This runs after each insertion: with capacity 2 and a third key added, the least
                // recently used entry is dropped. The entry is removed even when no file exists or
                // the delete fails; the listener hears only when a regular file was there.
                if (size() <= capacity) return false;
                File file = new File(eldest.getValue().localPath);
                if (file.isFile()) {
                    boolean success = file.delete();
                    if (AudioCacheMap.this.deleteListener!=null)
                        AudioCacheMap.this.deleteListener.onItemDeleted(eldest.getKey(), file.getPath(), success);
                }
                return true;
            }
        };
    }

    /** The item under key, made when it is missing. */
    private CacheItem item(String key)
    {
        CacheItem item = items.get(key);
        if (item==null) {
            item = CacheItem.empty();
            // Creating an item counts as an insertion, so asking for a new key can evict another
            // item and delete its file.
            items.put(key, item);
        }
        return item;
    }

    public synchronized void setSize(String key, int size) { item(key).size = size; }

    public synchronized void setSizeAndState(String key, int size, CacheState state)
    {
        setSize(key, size);
        setState(key, state);
    }

    public synchronized void setState(String key, CacheState state)
    {
        item(key).state = state;
        if (statusListener!=null) statusListener.onStatusChanged(key, state);
    }

    public synchronized void setCached(String key, boolean cached) { item(key).cached = cached; }

    public synchronized void setLocalPath(String key, String localPath) { item(key).localPath = localPath; }

    public synchronized CacheItem getItem(String key)
    {
        // An item that is present is returned itself, so writes to it change the map. For a
        // missing key a fresh item comes back and nothing is added, so writes to that item are
        // lost.
        CacheItem item = items.get(key);
        return item!=null ? item : CacheItem.empty();
    }

    /**
     * containsKey does not count as access, so this check leaves the order alone.
     */
    public synchronized boolean contains(String key) { return items.containsKey(key); }

    /**
     * This reads through getItem, so asking also marks the item as recently used.
     */
    public boolean isCached(String key) { return getItem(key).cached; }

    public String getLocalPath(String key) { return getItem(key).localPath; }

    /** The item's path within {@link #getDirectory()}. */
    public String getPath(String key)
    {
        String localPath = getLocalPath(key);
        String directory = getDirectory() + File.separator;
        // With directory D, a localPath of D/x.mp3 gives x.mp3; a path outside D, or an empty one,
        // comes back unchanged.
        return localPath.startsWith(directory) ? localPath.substring(directory.length()) : localPath;
    }

    /** The folder on external storage that the downloads go to. */
    public String getDirectory()
    {
        return new File(Environment.getExternalStorageDirectory(), "roro/audio").getPath();
    }

    /** A new file in {@link #getDirectory()}, named after the URL, that no item or file has yet. */
    public synchronized String newLocalPath(String key)
    {
        // A key ending in /a b.mp3?x=1 loses everything from the ? or # and keeps its last
        // segment. Every character other than a letter, digit, underscore, dot or hyphen then
        // becomes an underscore, giving a_b.mp3.
        String name = new File(key.replaceAll("[?#].*", "")).getName().replaceAll("[^\\w.-]", "_");
        String path = new File(getDirectory(), name).getPath();
        // If a_b.mp3 exists on disk or belongs to an item, 1_a_b.mp3 is tried, then 2_a_b.mp3, and
        // so on.
        for (int i = 1; new File(path).exists() || usesPath(path); i++)
            path = new File(getDirectory(), i + "_" + name).getPath();
        return path;
    }

    private boolean usesPath(String path)
    {
        for (CacheItem item : items.values())
            if (item.localPath.equals(path)) return true;
        return false;
    }

    /** Puts in the other map's items, replacing those under the same keys. */
    public void merge(AudioCacheMap other)
    {
        // Holding both locks keeps either map from changing during the copy. Each put may evict
        // items and delete their files as in item, and the status listener is not told of the
        // merged items.
        synchronized (other) {
            synchronized (this) {
                items.putAll(other.items);
            }
        }
    }

    public synchronized void save(File file) throws IOException
    {
        try (Writer writer = new FileWriter(file)) {
            // Entries are written least recently used first, and load adds them back in file
            // order, so a reload restores the same recency order.
            for (Map.Entry<String,CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                writer.write(entry.getKey() + "\t" + item.size + "\t" + item.state + "\t" + item.cached + "\t" + item.localPath + "\n");
            }
        }
    }

    /** Adds the items of a file; a missing file throws FileNotFoundException. */
    public synchronized void load(File file) throws IOException
    {
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            for (String line; (line = reader.readLine())!=null; ) {
                // The limit -1 keeps trailing empty fields, so a line with an empty local path
                // still gives five fields.
                String[] fields = line.split("\t", -1);
                // Loading a file with more lines than this map's capacity evicts the items of the
                // earliest lines, and deletes their files, as the reading goes on.
                CacheItem item = item(fields[0]);
                item.size = Integer.parseInt(fields[1]);
                item.state = CacheState.valueOf(fields[2]);
                item.cached = Boolean.parseBoolean(fields[3]);
                item.localPath = fields[4];
            }
        }
        catch (RuntimeException e) {
            // Short lines, bad numbers and unknown state names throw runtime exceptions, which are
            // reported as IOException. Items from lines before the bad one stay in the map. The
            // FileNotFoundException from FileReader is not caught here, so it passes through
            // unchanged.
            throw new IOException("Unreadable cache file " + file, e);
        }
    }
}
