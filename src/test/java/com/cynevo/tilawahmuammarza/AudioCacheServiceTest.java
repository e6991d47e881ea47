package com.cynevo.tilawahmuammarza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.cynevo.tilawahmuammarza.CacheItem.CacheItemStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    @Test
    public void boundCacheReportsStatusChangesToListenerAndBroadcast() throws Exception {
        RunAudioCacheService.Host host = new RunAudioCacheService.Host();
        AudioCache cache = host.bind();
        List<String> heard = new ArrayList<String>();
        cache.setListener((fileName, status) -> heard.add(fileName + " " + status));
        String uri = "http://127.0.0.1/a.mp3";
        assertEquals(CacheItemStatus.NONE, cache.getItemStatus(uri));
        assertEquals("", cache.getItemPath(uri));

        String path = cache.createItemPath(uri);
        cache.setItemPath(uri, path);
        cache.setItemDownloaded(uri, true);
        cache.setItemStatus(uri, CacheItemStatus.DOWNLOADED);
        host.settle();

        assertEquals(CacheItemStatus.DOWNLOADED, cache.getItemStatus(uri));
        assertEquals(path, cache.getItemPath(uri));
        assertTrue(cache.hasCachedFile(uri));
        assertFalse(cache.hasCachedFile("http://127.0.0.1/b.mp3"));
        assertEquals(List.of(uri + " DOWNLOADED"), heard);
        Intent broadcast = host.broadcasts("STATUS_CHANGE").get(0);
        assertEquals("DOWNLOADED", broadcast.getStringExtra(RunAudioCacheService.EXTRA + "STATUS"));
        assertEquals(uri, broadcast.getStringExtra(RunAudioCacheService.EXTRA + "FILE"));
    }
}
