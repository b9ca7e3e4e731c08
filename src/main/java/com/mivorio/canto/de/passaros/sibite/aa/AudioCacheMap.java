package com.mivorio.canto.de.passaros.sibite.aa;

import android.net.Uri;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache index: source uri to CacheItem. The files it names live in the cache directory. The
 * screens read it from other threads, so entries are kept in a concurrent map.
 */
public class AudioCacheMap {

    /**
     * Reports the result of deleting a cached file.
     */
    public interface CacheDeleteListener {
        void onDeleted(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    private static final int FILE_VERSION = 1;

    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();
    public CacheDeleteListener deleteListener;
    public CacheLoader.StatusListener statusListener;

    public AudioCacheMap(CacheDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * The entries of other are put into this map; where both have a key, other's entry wins.
     */
    public void merge(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            items.put(entry.getKey(), entry.getValue().copy());
        }
    }

    public void setProgress(String key, int progress) {
        if (key == null) return;
        obtain(key).progress = progress;
    }

    public void setStatus(String key, CacheItem.CacheState status) {
        if (key == null) return;
        obtain(key).state = status;
        if (statusListener != null) statusListener.onStatusChanged(key, status);
    }

    public CacheItem.CacheState getStatus(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * A changed flag is reported to the status listener with the entry's state, so that it counts
     * as a change to save.
     */
    public void setDownloaded(String key, boolean downloaded) {
        if (key == null) return;
        CacheItem item = obtain(key);
        if (item.downloaded != downloaded) {
            item.downloaded = downloaded;
            if (statusListener != null) statusListener.onStatusChanged(key, item.state);
        }
    }

    public boolean hasItem(String key) {
        return key != null && items.containsKey(key);
    }

    public boolean isCached(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null && item.downloaded;
    }

    /**
     * Full path of the cached file of an entry; a name without a '/' that is no key is taken as
     * the name of a file in the cache directory. Empty when there is none.
     */
    public String getPath(String key) {
        if (key == null) return "";
        CacheItem item = items.get(key);
        String name = item != null ? item.fileName : key;
        if (name == null || name.length() == 0 || (item == null && name.indexOf('/') >= 0)) return "";
        return new File(getDirectory(), name).getPath();
    }

    /**
     * The entry's file becomes path's file in the cache directory. A different file the entry had
     * before is deleted, and the delete listener is told.
     */
    public void setPath(String key, String path) {
        if (key == null || path == null) return;
        CacheItem item = obtain(key);
        String name = new File(path).getName();
        if (item.fileName != null && item.fileName.length() > 0 && !item.fileName.equals(name)) {
            File old = new File(getDirectory(), item.fileName);
            if (old.exists()) {
                boolean success = old.delete();
                if (deleteListener != null) deleteListener.onDeleted(key, old.getPath(), success);
            }
        }
        item.fileName = name;
    }

    /**
     * A path in the cache directory for the file of key: the last segment of the uri, after a
     * hash of the whole uri, so that tracks of the same name from different places do not meet.
     */
    public String createPath(String key) {
        String segment = Uri.parse(key).getLastPathSegment();
        if (segment == null || segment.length() == 0) segment = "track";
        String name = Integer.toHexString(key.hashCode()) + "_" + segment.replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), name).getPath();
    }

    public String getDirectory() {
        return CacheSettings.getCacheDirectory().getPath();
    }

    /**
     * Never returns null; a key with no entry gives CacheItem.empty().
     */
    public CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    /**
     * Writes the entries (key, file name, downloaded flag, state) to out.
     */
    void write(OutputStream out) throws IOException {
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(FILE_VERSION);
        Map<String, CacheItem> snapshot = new HashMap<>(items);
        data.writeInt(snapshot.size());
        for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
            CacheItem item = entry.getValue();
            data.writeUTF(entry.getKey());
            data.writeUTF(item.fileName != null ? item.fileName : "");
            data.writeBoolean(item.downloaded);
            data.writeUTF(item.state.name());
        }
        data.flush();
    }

    /**
     * Reads entries written by write into this map.
     */
    void read(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        if (data.readInt() != FILE_VERSION) throw new IOException("Unknown cache file version");
        int count = data.readInt();
        for (int i = 0; i < count; i++) {
            String key = data.readUTF();
            CacheItem item = new CacheItem();
            item.fileName = data.readUTF();
            item.downloaded = data.readBoolean();
            item.state = CacheItem.CacheState.valueOf(data.readUTF());
            items.put(key, item);
        }
    }
}
