package com.cynevo.tilawahmuammarza;

/**
 * One entry of the audio cache: its status, download progress, file path and whether the file is
 * downloaded.
 */
public class CacheItem {
    public enum CacheItemStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public CacheItemStatus status = CacheItemStatus.NONE;
    public int progress;
    public String path = "";
    public boolean downloaded;

    /**
     * A new item that the cache does not hold: NONE, no progress, no path, not downloaded.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
