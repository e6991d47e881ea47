package com.cynevo.tilawahmuammarza;

import static com.cynevo.tilawahmuammarza.RunAudioCacheService.EXTRA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.cynevo.tilawahmuammarza.CacheItem.CacheItemStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DeleteTest {
    @Test
    public void deleteRemovesEachFileAndReportsIt() throws Exception {
        try (LocalServer server = new LocalServer()) {
            String[] uris = {server.serve("/a.mp3", "audio/mpeg", "a"), server.serve("/b.mp3", "audio/mpeg", "b")};
            RunAudioCacheService.Host host = new RunAudioCacheService.Host();
            host.deliver("DOWNLOAD " + uris[0], "DOWNLOAD " + uris[1]);
            AudioCache cache = host.bind();
            for (int i = 0; i < uris.length; i++) {
                String path = cache.getItemPath(uris[i]);
                host.deliver("DELETE " + uris[i]);
                assertFalse(new File(path).exists());
                assertEquals(CacheItemStatus.READY, cache.getItemStatus(uris[i]));
                assertFalse(cache.hasCachedFile(uris[i]));
                Intent deleted = host.broadcasts("DELETED").get(i);
                assertEquals(uris[i], deleted.getStringExtra(EXTRA + "FROM_URI"));
                assertEquals(path, deleted.getStringExtra(EXTRA + "TO_PATH"));
            }
        }
    }

    @Test
    public void undeletableFileIsAnErrorAndAFileGoneFromDiskOnlyResetsTheItem() throws Exception {
        try (LocalServer server = new LocalServer()) {
            String stuck = server.serve("/a.mp3", "audio/mpeg", "a");
            String gone = server.serve("/b.mp3", "audio/mpeg", "b");
            RunAudioCacheService.Host host = new RunAudioCacheService.Host();
            host.deliver("DOWNLOAD " + stuck, "DOWNLOAD " + gone);
            AudioCache cache = host.bind();
            File folder = new File(cache.getItemPath(stuck));
            assertTrue(folder.delete() && folder.mkdir() && new File(folder, "inside").createNewFile());
            host.deliver("DELETE " + stuck);
            Intent error = host.broadcasts("ERROR").get(0);
            assertEquals(RuntimeEnvironment.getApplication().getString(R.string.unable_to_delete_file, folder.getPath()),
                    error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
            assertEquals(stuck, error.getStringExtra(EXTRA + "FILE"));
            assertTrue(cache.hasCachedFile(stuck));
            new File(folder, "inside").delete();
            folder.delete();

            new File(cache.getItemPath(gone)).delete();
            host.deliver("DELETE " + gone);
            assertEquals(CacheItemStatus.READY, cache.getItemStatus(gone));
            assertFalse(cache.hasCachedFile(gone));
            assertEquals(0, host.broadcasts("DELETED").size());

            int events = host.events.size();
            host.deliver("DELETE " + server.uri("/never.mp3"), "DELETE");
            assertEquals(events + 2, host.events.size());
        }
    }
}
