package com.cynevo.tilawahmuammarza;

import com.cynevo.tilawahmuammarza.CacheItem.CacheItemStatus;

/**
 * The audio cache as its clients see it: items keyed by their URI, here called fileName.
 */
public interface AudioCache {
    boolean hasCachedFile(String fileName);

    boolean containsItem(String fileName);

    CacheItem getItem(String fileName);

    CacheItemStatus getItemStatus(String fileName);

    String getItemPath(String fileName);

    String getItemFileName(String fileName);

    String createItemPath(String fileName);

    /**
     * The folder of the cached files. Not named getCacheDir, which Context already has with
     * another return type.
     */
    String getCacheDirPath();

    void setItemProgress(String fileName, int progress);

    void setItemStatus(String fileName, CacheItemStatus status);

    void setItemStatusWithProgress(String fileName, int progress, CacheItemStatus status);

    void setItemPath(String fileName, String filePath);

    void setItemDownloaded(String fileName, boolean downloaded);

    void setListener(AudioCacheListener l);
}
