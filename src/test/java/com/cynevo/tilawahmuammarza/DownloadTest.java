package com.cynevo.tilawahmuammarza;

import static com.cynevo.tilawahmuammarza.RunAudioCacheService.EXTRA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.cynevo.tilawahmuammarza.CacheItem.CacheItemStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void twoUrisDownloadToTheirOwnFiles() throws Exception {
        try (LocalServer server = new LocalServer()) {
            String first = server.serve("/a/x.mp3", "audio/mpeg", "first");
            String second = server.serve("/b/x.mp3", "audio/mpeg", "second");
            RunAudioCacheService.Host host = new RunAudioCacheService.Host();
            host.deliver("DOWNLOAD " + first + " autoplay", "DOWNLOAD " + second);

            AudioCache cache = host.bind();
            for (String status : new String[] {"QUEUED", "DOWNLOADING", "DOWNLOADED"}) {
                assertTrue(host.events.contains("AudioCache.broadcast.STATUS_CHANGE FILE=" + first + " STATUS=" + status));
            }
            assertNotEquals(cache.getItemPath(first), cache.getItemPath(second));
            assertEquals("first", read(cache.getItemPath(first)));
            assertEquals("second", read(cache.getItemPath(second)));
            assertTrue(cache.hasCachedFile(first));
            assertEquals(CacheItemStatus.DOWNLOADED, cache.getItemStatus(second));
            for (String name : new String[] {"DOWNLOADING", "DOWNLOADED"}) {
                Intent broadcast = host.broadcasts(name).get(0);
                assertEquals(first, broadcast.getStringExtra(EXTRA + "FROM_URI"));
                assertEquals(cache.getItemPath(first), broadcast.getStringExtra(EXTRA + "TO_PATH"));
            }
            assertTrue(host.broadcasts("DOWNLOADED").get(0).getBooleanExtra(EXTRA + "AUTOPLAY", false));
        }
    }

    @Test
    public void htmlAnd404EndInErrorAndAnEmptyUriDoesNothing() throws Exception {
        try (LocalServer server = new LocalServer()) {
            String page = server.serve("/page", "text/html; charset=utf-8", "<html></html>");
            String missing = server.uri("/missing.mp3");
            RunAudioCacheService.Host host = new RunAudioCacheService.Host();
            host.deliver("DOWNLOAD " + page, "DOWNLOAD " + missing);

            AudioCache cache = host.bind();
            assertEquals(CacheItemStatus.ERROR, cache.getItemStatus(page));
            assertEquals(CacheItemStatus.ERROR, cache.getItemStatus(missing));
            assertFalse(new File(cache.getItemPath(page)).exists());
            assertFalse(cache.hasCachedFile(missing));
            assertEquals(2, host.broadcasts("ERROR").size());
            Intent error = host.broadcasts("ERROR").get(1);
            assertEquals(missing, error.getStringExtra(EXTRA + "FILE"));
            assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));

            int events = host.events.size();
            host.deliver("DOWNLOAD");
            assertEquals(events + 1, host.events.size());
        }
    }

    @Test
    public void cachedUriIsNotFetchedAgainUnlessOverwrittenOrGoneFromDisk() throws Exception {
        try (LocalServer server = new LocalServer()) {
            String uri = server.serve("/a.mp3", "audio/mpeg", "old");
            RunAudioCacheService.Host host = new RunAudioCacheService.Host();
            host.deliver("DOWNLOAD " + uri);
            AudioCache cache = host.bind();
            String path = cache.getItemPath(uri);

            server.serve("/a.mp3", "audio/mpeg", "new");
            host.deliver("DOWNLOAD " + uri + " autoplay");
            assertEquals(1, server.requests);
            assertEquals(CacheItemStatus.READY, cache.getItemStatus(uri));
            Intent cached = host.broadcasts("ALREADY_IN_CACHE").get(0);
            assertEquals(path, cached.getStringExtra(EXTRA + "TO_PATH"));
            assertTrue(cached.getBooleanExtra(EXTRA + "AUTOPLAY", false));

            host.deliver("DOWNLOAD " + uri + " overwrite");
            assertEquals(2, server.requests);
            assertEquals("new", read(path));
            assertEquals(CacheItemStatus.DOWNLOADED, cache.getItemStatus(uri));

            new File(path).delete();
            host.deliver("DOWNLOAD " + uri);
            assertEquals(3, server.requests);
            assertTrue(new File(path).exists());
        }
    }
}
