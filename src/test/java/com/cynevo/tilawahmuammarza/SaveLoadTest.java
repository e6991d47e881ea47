/*
 * Robolectric tests of saving and loading the audio cache map through the service's test host,
 * which takes command strings and records broadcasts and an event log. They cover a round trip
 * through save, restart and reload, a load of a missing or unreadable file, and a load that is
 * asked for while a save is still running.
 */
package com.cynevo.tilawahmuammarza;

import static com.cynevo.tilawahmuammarza.RunAudioCacheService.EXTRA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.cynevo.tilawahmuammarza.CacheItem.CacheItemStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SaveLoadTest {
    /**
     * File name used when SAVE_CACHE or LOAD_CACHE is given no file name.
     */
    private static final String DEFAULT_NAME = "com.cynevo.tilawahmuammarza_cache.dat";

    @Test
    public void savedMapLoadsInANewServiceAndIsSavedAgainOnDestroy() throws Exception {
        try (LocalServer server = new LocalServer()) {
            String first = server.serve("/a.mp3", "audio/mpeg", "a");
            String second = server.serve("/b.mp3", "audio/mpeg", "b");
            RunAudioCacheService.Host host = new RunAudioCacheService.Host();
            host.deliver("DOWNLOAD " + first, "DOWNLOAD " + second);
            // The path is kept so that, after the restart, the loaded entry can be compared with
            // it.
            String path = host.bind().getItemPath(first);
            host.deliver("SAVE_CACHE");
            assertEquals(DEFAULT_NAME, host.broadcasts("SAVED").get(0).getStringExtra(EXTRA + "FILENAME"));
            assertTrue(RuntimeEnvironment.getApplication().getFileStreamPath(DEFAULT_NAME).exists());

            // The restart comes before the load, so the later checks see only what was read back
            // from the file.
            host.deliver("RESTART", "LOAD_CACHE");
            assertEquals(1, host.broadcasts("LOADED").size());
            AudioCache cache = host.bind();
            assertEquals(path, cache.getItemPath(first));
            assertEquals(CacheItemStatus.DOWNLOADED, cache.getItemStatus(second));
            assertTrue(cache.hasCachedFile(second));
            List<String> heard = new ArrayList<String>();
            // The listener is set after the load, so it hears only the delete below.
            cache.setListener((fileName, status) -> heard.add(fileName + " " + status));
            host.deliver("DELETE " + first);
            // A deleted item is reported back as READY to the listener and in a STATUS_CHANGE
            // broadcast.
            assertEquals(List.of(first + " READY"), heard);
            assertTrue(host.events.contains("AudioCache.broadcast.STATUS_CHANGE FILE=" + first + " STATUS=READY"));

            // After this reload, first has no cached file, so the saved map must reflect the
            // delete.
            host.deliver("RESTART", "LOAD_CACHE");
            assertFalse(host.bind().hasCachedFile(first));
            assertTrue(host.bind().hasCachedFile(second));
        }
    }

    @Test
    public void missingFileIsCancelledAndAFileWithoutAMapIsAnError() throws Exception {
        RunAudioCacheService.Host host = new RunAudioCacheService.Host();
        // A file that does not exist ends in CANCELLED, not ERROR.
        host.deliver("LOAD_CACHE never.dat");
        assertEquals("never.dat", host.broadcasts("CANCELLED").get(0).getStringExtra(EXTRA + "FILENAME"));

        try (OutputStream out = RuntimeEnvironment.getApplication().openFileOutput("bad.dat", Context.MODE_PRIVATE)) {
            out.write("not a map".getBytes());
        }
        host.deliver("LOAD_CACHE bad.dat");
        assertEquals(1, host.broadcasts("ERROR").size());
        assertEquals(0, host.broadcasts("LOADED").size());
    }

    @Test
    public void loadDuringASaveStartsOnlyAfterSaved() throws Exception {
        RunAudioCacheService.Host host = new RunAudioCacheService.Host();
        host.deliver("SAVE_CACHE", "LOAD_CACHE");
        // indexOf gives -1 for a missing event, so the next check fails unless both events
        // happened in order.
        int saved = host.events.indexOf("AudioCache.broadcast.SAVED FILENAME=" + DEFAULT_NAME);
        int loaderStarted = host.events.indexOf("started AudioCacheLoader FILENAME=" + DEFAULT_NAME);
        assertTrue(saved >= 0 && saved < loaderStarted);
        assertEquals(1, host.broadcasts("LOADED").size());
    }
}
