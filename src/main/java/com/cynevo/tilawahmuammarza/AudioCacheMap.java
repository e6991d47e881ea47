package com.cynevo.tilawahmuammarza;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.cynevo.tilawahmuammarza.CacheItem.CacheItemStatus;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's items keyed by their URI. A setter for a URI that the map does not hold adds
 * the item; a getter for one gives the values of CacheItem.empty().
 */
public class AudioCacheMap implements AudioCache, Parcelable {
    /**
     * A map shared by all; the service replaces it with its own in onCreate.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final String cacheDir;
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    private AudioCacheListener listener;

    public AudioCacheMap() {
        // The map is built before any Context exists. On Android, java.io.tmpdir is the app's
        // cache folder.
        this(new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath());
    }

    private AudioCacheMap(String cacheDir) {
        this.cacheDir = cacheDir;
    }

    private CacheItem getOrAddItem(String fileName) {
        CacheItem item = items.get(fileName);
        if (item == null) {
            item = CacheItem.empty();
            items.put(fileName, item);
        }
        return item;
    }

    @Override
    public boolean hasCachedFile(String fileName) {
        return getItem(fileName).downloaded;
    }

    @Override
    public boolean containsItem(String fileName) {
        return items.containsKey(fileName);
    }

    @Override
    public CacheItem getItem(String fileName) {
        CacheItem item = items.get(fileName);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public CacheItemStatus getItemStatus(String fileName) {
        return getItem(fileName).status;
    }

    @Override
    public String getItemPath(String fileName) {
        return getItem(fileName).path;
    }

    @Override
    public String getItemFileName(String fileName) {
        return new File(getItemPath(fileName)).getName();
    }

    /**
     * The whole URI, encoded, names the file, so two URIs that share their last segment get two
     * files.
     */
    @Override
    public String createItemPath(String fileName) {
        return new File(cacheDir, Uri.encode(fileName)).getPath();
    }

    @Override
    public String getCacheDirPath() {
        return cacheDir;
    }

    @Override
    public void setItemProgress(String fileName, int progress) {
        getOrAddItem(fileName).progress = progress;
    }

    @Override
    public void setItemStatus(String fileName, CacheItemStatus status) {
        getOrAddItem(fileName).status = status;
        onItemStatusChanged(fileName, status);
    }

    @Override
    public void setItemStatusWithProgress(String fileName, int progress, CacheItemStatus status) {
        setItemProgress(fileName, progress);
        setItemStatus(fileName, status);
    }

    @Override
    public void setItemPath(String fileName, String filePath) {
        getOrAddItem(fileName).path = filePath;
    }

    @Override
    public void setItemDownloaded(String fileName, boolean downloaded) {
        getOrAddItem(fileName).downloaded = downloaded;
    }

    @Override
    public void setListener(AudioCacheListener l) {
        listener = l;
    }

    private void onItemStatusChanged(String fileName, CacheItemStatus status) {
        if (listener != null) {
            listener.onItemStatusChanged(fileName, status);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the cache folder and every item; the listener stays behind.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(cacheDir);
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            dest.writeString(entry.getKey());
            dest.writeString(item.status.name());
            dest.writeInt(item.progress);
            dest.writeString(item.path);
            dest.writeInt(item.downloaded ? 1 : 0);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap(in.readString());
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                CacheItem item = map.getOrAddItem(in.readString());
                item.status = CacheItemStatus.valueOf(in.readString());
                item.progress = in.readInt();
                item.path = in.readString();
                item.downloaded = in.readInt() != 0;
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
