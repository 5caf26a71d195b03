package com.garbenor.sholawat_nabi_terbaik;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Audio URIs and their cache items, with one file per URI under getDirectory(). It holds at most
 * size items: past that, the least recently used item that is not kept is dropped and its file
 * deleted. The map is read and written by other threads than the main one, so access is
 * synchronized.
 */
public class AudioCacheMap {
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface FileDeleteCallback {
        void onDeleteResult(String key, String path, boolean success);
    }

    public CacheStatusListener.StatusCallback statusListener;
    public FileDeleteCallback cacheListener;

    private final int size;
    /**
     * In access order, so the first entry is the least recently used.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int size, FileDeleteCallback cacheListener) {
        this.size = size;
        this.cacheListener = cacheListener;
    }

    /**
     * Notifies statusListener when the state changes.
     */
    public synchronized void setStatus(String key, CacheItem.CacheState status) {
        CacheItem item = obtain(key);
        if (item.state != status) {
            item.state = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    public synchronized void setProgressState(String key, int progress, CacheItem.CacheState state) {
        setProgress(key, progress);
        setStatus(key, state);
    }

    public synchronized void setKeepFlag(String key, boolean keep) {
        obtain(key).keep = keep;
    }

    /**
     * Cached means kept: set when the download is done, cleared when its file is deleted.
     */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.keep;
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /**
     * This app's audio folder on external storage.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio")
                .getPath();
    }

    /**
     * The file of a key: a name made from the key, with the extension of its URL.
     */
    public String getFilePath(String key) {
        String extension = MimeTypeMap.getFileExtensionFromUrl(key);
        String name = UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
        return new File(getDirectory(), extension.isEmpty() ? name : name + "." + extension).getPath();
    }

    public String createTempPath(String key) {
        return getFilePath(key) + ".tmp";
    }

    public synchronized void setTempPath(String key, String path) {
        obtain(key).tempPath = path;
    }

    public synchronized String getTempPath(String key) {
        return getItem(key).tempPath;
    }

    /**
     * Adds copies of the other map's items that this one lacks.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> otherItems;
        synchronized (other) {
            otherItems = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
                if (!items.containsKey(entry.getKey())) {
                    CacheItem from = entry.getValue();
                    CacheItem item = obtain(entry.getKey());
                    item.state = from.state;
                    item.progress = from.progress;
                    item.keep = from.keep;
                    item.tempPath = from.tempPath;
                }
            }
        }
    }

    public synchronized void writeTo(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.state.name());
            out.writeInt(item.progress);
            out.writeBoolean(item.keep);
            out.writeUTF(item.tempPath);
        }
        out.flush();
    }

    /**
     * Reads items written by writeTo, least recently used first. An unknown state is an
     * IllegalArgumentException.
     */
    public synchronized void readFrom(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        for (int i = in.readInt(); i > 0; i--) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.progress = in.readInt();
            item.keep = in.readBoolean();
            item.tempPath = in.readUTF();
            items.put(key, item);
        }
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            trim(key);
        }
        return item;
    }

    /**
     * Drops the least recently used items that are not kept, sparing the one just added, until
     * at most size are left.
     */
    private void trim(String spared) {
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        while (items.size() > size && iterator.hasNext()) {
            Map.Entry<String, CacheItem> entry = iterator.next();
            if (!entry.getValue().keep && !entry.getKey().equals(spared)) {
                iterator.remove();
                deleteFile(entry.getKey());
            }
        }
    }

    private void deleteFile(final String key) {
        final String path = getFilePath(key);
        if (new File(path).exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onResult(boolean success) {
                    if (cacheListener != null) {
                        cacheListener.onDeleteResult(key, path, success);
                    }
                }
            }).execute(path);
        }
    }
}
