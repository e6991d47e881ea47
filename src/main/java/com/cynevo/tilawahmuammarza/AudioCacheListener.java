package com.cynevo.tilawahmuammarza;

import com.cynevo.tilawahmuammarza.CacheItem.CacheItemStatus;

public interface AudioCacheListener {
    void onItemStatusChanged(String fileName, CacheItemStatus status);
}
