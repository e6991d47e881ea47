/*
 * Keeps an audio cache (items keyed by file name or URI) inside an Android service and lets
 * clients use it directly through the AudioCache interface or indirectly through start intents.
 * Read and write calls go to the held cache. Downloads are handed to FileDownloader, deletes to
 * FileDeleteTask, and whole-cache persistence to AudioCacheSaver and AudioCacheLoader. Three
 * receivers turn those components' broadcasts into item status updates and re-broadcast AudioCache
 * actions. A load requested while a save runs is parked in pendingFileName and started once the
 * saver reports any outcome. onDestroy unregisters the receivers and writes the cache back to the
 * file it was loaded from.
 */
package com.cynevo.tilawahmuammarza;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.cynevo.tilawahmuammarza.CacheItem.CacheItemStatus;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCache {
    /**
     * The backing store; swapped for the parceled map on each successful load and set to null in
     * onDestroy, which is why every delegate below checks it for null.
     */
    AudioCache cache;
    /**
     * Name of the last file whose load completed; stays empty until then, and onDestroy saves back
     * under this name, so an unloaded cache is never saved.
     */
    String loadedFileName;
    /**
     * A load deferred while a save is in flight; the empty string means nothing is pending.
     */
    String pendingFileName;
    /**
     * Each receiver is registered once in onCreate and unregistered in onDestroy; a non-null field
     * marks it as registered.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;

    private AudioCacheLoaderReceiver loaderReceiver;
    private final Handler handler;
    /**
     * Set by saveCache and cleared on any saver reply or lifecycle reset; while true, loadCache
     * only records the request in pendingFileName.
     */
    private boolean saving;
    /**
     * Lets the saver receiver ignore replies for other names and blocks a second save for the same
     * name; a save for a different name replaces it, so replies for the earlier name are then
     * dropped.
     */
    private String savingFileName;
    private boolean loading;
    /**
     * Filters loader replies the same way savingFileName filters saver replies, and makes a
     * repeated load request for the same name a no-op.
     */
    private String loadingFileName;
    /**
     * External observer; status changes reach it after the STATUS_CHANGE broadcast, through the
     * wrapper listener installed on the cache.
     */
    private AudioCacheListener listener;

    /**
     * Broadcasts for URIs that are empty or not present in the cache are ignored, so only
     * downloads of known items change state.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cynevo.tilawahmuammarza.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.cynevo.tilawahmuammarza.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.containsItem(fromUri)) {
                    String toFilePath = intent.getStringExtra("com.cynevo.tilawahmuammarza.extra.TO_PATH");
                    // With the wrapper listener in place, this also sends a STATUS_CHANGE
                    // broadcast, so subscribers get both that and the DOWNLOADING broadcast below.
                    cache.setItemStatus(fromUri, CacheItemStatus.DOWNLOADING);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.cynevo.tilawahmuammarza.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.cynevo.tilawahmuammarza.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.cynevo.tilawahmuammarza.extra.TO_PATH", toFilePath);
                    sendBroadcast(broadcast);
                }
            }
            // A plain if rather than else-if, but the actions differ, so at most one branch runs
            // per broadcast.
            if ("com.cynevo.tilawahmuammarza.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.cynevo.tilawahmuammarza.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.containsItem(fromUri)) {
                    String toFilePath = intent.getStringExtra("com.cynevo.tilawahmuammarza.extra.TO_PATH");
                    // The downloaded flag is set before the status, so it is already true when the
                    // status-change listener fires.
                    cache.setItemDownloaded(fromUri, true);
                    cache.setItemStatus(fromUri, CacheItemStatus.DOWNLOADED);
                    // The autoplay flag that downloadItem put into the FileDownloader intent comes
                    // back here and is passed on to subscribers.
                    boolean autoplay = intent.getBooleanExtra("com.cynevo.tilawahmuammarza.extra.AUTOPLAY", false);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.cynevo.tilawahmuammarza.AudioCache.broadcast.DOWNLOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.cynevo.tilawahmuammarza.extra.FROM_URI", fromUri);
                    broadcast.putExtra("com.cynevo.tilawahmuammarza.extra.TO_PATH", toFilePath);
                    broadcast.putExtra("com.cynevo.tilawahmuammarza.extra.AUTOPLAY", autoplay);
                    sendBroadcast(broadcast);
                }
            } else if ("com.cynevo.tilawahmuammarza.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.cynevo.tilawahmuammarza.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.containsItem(fromUri)) {
                    // Cancellation gets no dedicated AudioCache broadcast; subscribers learn of it
                    // only through the STATUS_CHANGE sent by the listener.
                    cache.setItemStatus(fromUri, CacheItemStatus.CANCELLED);
                }
            } else if ("com.cynevo.tilawahmuammarza.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.cynevo.tilawahmuammarza.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && cache.containsItem(fromUri)) {
                    cache.setItemStatus(fromUri, CacheItemStatus.ERROR);
                    String errorMessage = intent.getStringExtra("com.cynevo.tilawahmuammarza.extra.ERROR_MESSAGE");
                    // A non-empty message is sent with the URI; otherwise the generic error is
                    // sent, whose FILE extra is empty.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastError(fromUri, errorMessage);
                    } else {
                        broadcastError();
                    }
                }
            }
        }
    }

    /**
     * Handles only the reply whose FILENAME matches loadingFileName, so replies to superseded load
     * requests are dropped.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cynevo.tilawahmuammarza.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.cynevo.tilawahmuammarza.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    loadedFileName = fileName;
                    // Replaces the entire cache object. The listener from onCreate stays on the
                    // old object, so the wrapper listener is installed again just below.
                    cache = (AudioCacheMap)intent.getParcelableExtra("com.cynevo.tilawahmuammarza.extra.AUDIO_CACHE");
                    // If the file just loaded was also the pending request, that request is now
                    // satisfied.
                    if (fileName.equals(pendingFileName)) {
                        pendingFileName = "";
                    }
                    cache.setListener(new AudioCacheListener() {
                        @Override
                        public void onItemStatusChanged(String fileName, CacheItemStatus status) {
                            broadcastStatusChange(fileName, status);
                            if (listener != null) {
                                listener.onItemStatusChanged(fileName, status);
                            }
                        }
                    });
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.cynevo.tilawahmuammarza.AudioCache.broadcast.LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.cynevo.tilawahmuammarza.extra.FILENAME", fileName);
                    sendBroadcast(broadcast);
                    // Loading state is cleared after the broadcast, so a LOAD_CACHE for the same
                    // name arriving afterwards will start a fresh load.
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.cynevo.tilawahmuammarza.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.cynevo.tilawahmuammarza.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.cynevo.tilawahmuammarza.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.cynevo.tilawahmuammarza.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * All three outcomes clear the saving state and then start any pending load, so a load queued
     * during a save runs whether or not the save succeeded.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cynevo.tilawahmuammarza.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.cynevo.tilawahmuammarza.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.cynevo.tilawahmuammarza.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.cynevo.tilawahmuammarza.extra.FILENAME", fileName);
                    sendBroadcast(broadcast);
                    // saving must be cleared before loadCache runs; otherwise loadCache would see
                    // a save in progress and only re-queue the name. Example: LOAD_CACHE "b"
                    // arrives while "a" is saving, so pendingFileName is "b"; on SAVED "a",
                    // loadCache("b") starts the loader and clears pendingFileName itself.
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.cynevo.tilawahmuammarza.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.cynevo.tilawahmuammarza.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.cynevo.tilawahmuammarza.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.cynevo.tilawahmuammarza.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadCache(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Starts with an empty map so the delegates work before any load completes, and with empty
     * name fields so the equality checks in the receivers and in saveCache and loadCache have
     * non-null values to compare.
     */
    public AudioCacheService() {
        super();

        loadedFileName = "";
        pendingFileName = "";
        cache = new AudioCacheMap();

        handler = new Handler();
    }

    /**
     * The read-only delegates return a neutral default (false, an empty item, NONE or the empty
     * string) when the cache is null, as it is after onDestroy.
     */
    @Override
    public boolean hasCachedFile(String fileName) {
        return cache != null && cache.hasCachedFile(fileName);
    }

    @Override
    public boolean containsItem(String fileName) {
        return cache != null && cache.containsItem(fileName);
    }

    @Override
    public CacheItem getItem(String fileName) {
        return cache != null ? cache.getItem(fileName) : CacheItem.empty();
    }

    @Override
    public CacheItemStatus getItemStatus(String fileName) {
        return cache != null ? cache.getItemStatus(fileName) : CacheItemStatus.NONE;
    }

    @Override
    public String getItemPath(String fileName) {
        return cache != null ? cache.getItemPath(fileName) : "";
    }

    @Override
    public String getItemFileName(String fileName) {
        return cache != null ? cache.getItemFileName(fileName) : "";
    }

    @Override
    public String createItemPath(String fileName) {
        return cache != null ? cache.createItemPath(fileName) : "";
    }

    @Override
    public String getCacheDirPath() {
        return cache != null ? cache.getCacheDirPath() : "";
    }

    /**
     * Returns true when the file is already on disk or a download was handed to FileDownloader.
     * Returns false for a null cache, an empty name, or no network. The actual outcome arrives
     * later through FileDownloaderReceiver.
     */
    public boolean downloadItem(String fileName, boolean overwrite, boolean autoplay) {
        if (cache == null || fileName == null || fileName.length() <= 0) {
            return false;
        }
        // Without overwrite, an entry whose file still exists short-circuits to READY. An entry
        // whose file has vanished from disk falls through and is downloaded again.
        if (!overwrite && cache.hasCachedFile(fileName)) {
            String cachedFilePath = cache.getItemPath(fileName);
            File cachedFile = new File(cachedFilePath);
            if (cachedFile.exists()) {
                cache.setItemStatus(fileName, CacheItemStatus.READY);
                Intent broadcast = new Intent();
                broadcast.setAction("com.cynevo.tilawahmuammarza.AudioCache.broadcast.ALREADY_IN_CACHE");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.cynevo.tilawahmuammarza.extra.FROM_URI", fileName);
                broadcast.putExtra("com.cynevo.tilawahmuammarza.extra.TO_PATH", cachedFilePath);
                broadcast.putExtra("com.cynevo.tilawahmuammarza.extra.AUTOPLAY", autoplay);
                sendBroadcast(broadcast);
                return true;
            }
        }
        // The connectivity check comes after the cache check, so cached files are still reported
        // offline.
        if (!NetworkUtils.isConnected()) {
            return false;
        }
        // QUEUED marks the request until FileDownloader's DOWNLOADING broadcast moves the item on.
        cache.setItemStatus(fileName, CacheItemStatus.QUEUED);
        File cacheDir = new File(cache.getCacheDirPath());
        // The directory may already exist; the boolean result of mkdirs is not checked.
        cacheDir.mkdirs();
        // A fresh path is created and stored before the intent is built, so TO_PATH and later
        // getItemPath calls agree.
        String filePath = cache.createItemPath(fileName);
        cache.setItemPath(fileName, filePath);
        Intent fdIntent = new Intent(this, FileDownloader.class);
        fdIntent.putExtra("com.cynevo.tilawahmuammarza.extra.FROM_URI", fileName);
        fdIntent.putExtra("com.cynevo.tilawahmuammarza.extra.TO_PATH", cache.getItemPath(fileName));
        fdIntent.putExtra("com.cynevo.tilawahmuammarza.extra.ACCEPT_HEADER", "audio/*");
        fdIntent.putExtra("com.cynevo.tilawahmuammarza.extra.AUTOPLAY", autoplay);
        fdIntent.putExtra("com.cynevo.tilawahmuammarza.extra.OVERWRITE", overwrite);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
        unacceptableMimeTypes.add("text/html");
        fdIntent.putStringArrayListExtra("com.cynevo.tilawahmuammarza.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        startService(fdIntent);
        return true;
    }

    /**
     * Returns false for bad input, no network, or no cached file. Otherwise it returns true, which
     * when the file exists means only that an asynchronous delete was started. When the stored
     * path is null or empty, it returns true without changing anything.
     */
    public boolean deleteItem(String fileName) {
        if (cache == null || fileName == null || fileName.length() <= 0) {
            return false;
        }
        if (!NetworkUtils.isConnected()) {
            return false;
        }
        if (!cache.hasCachedFile(fileName)) {
            return false;
        } else {
            String filePath = cache.getItemPath(fileName);
            if (filePath != null && filePath.length() > 0) {
                File file = new File(filePath);
                if (file.exists()) {
                    // The callback goes through the service's own setters, which skip the work
                    // when the cache is null, so a result arriving after onDestroy leaves no cache
                    // to touch but still broadcasts.
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean result) {
                            if (result) {
                                setItemDownloaded(fileName, false);
                                // After a delete the entry stays in the cache as READY and not
                                // downloaded, the same end state as the missing-file branch below.
                                setItemStatus(fileName, CacheItemStatus.READY);
                                broadcastDeleted(fileName, filePath);
                            } else {
                                // Formats the resource string with the path that could not be
                                // deleted.
                                String errorMessage = getString(R.string.unable_to_delete_file, filePath);
                                broadcastError(fileName, errorMessage);
                            }
                        }
                    }).execute(filePath);
                    return true;
                } else {
                    cache.setItemDownloaded(fileName, false);
                    cache.setItemStatus(fileName, CacheItemStatus.READY);
                    return true;
                }
            }
        }
        return true;
    }

    /**
     * The mutating delegates silently do nothing when the cache is null.
     */
    @Override
    public void setItemProgress(String fileName, int progress) {
        if (cache != null) {
            cache.setItemProgress(fileName, progress);
        }
    }

    @Override
    public void setItemStatus(String fileName, CacheItemStatus status) {
        if (cache != null) {
            cache.setItemStatus(fileName, status);
        }
    }

    @Override
    public void setItemStatusWithProgress(String fileName, int progress, CacheItemStatus status) {
        if (cache != null) {
            cache.setItemStatusWithProgress(fileName, progress, status);
        }
    }

    @Override
    public void setItemPath(String fileName, String filePath) {
        if (cache != null) {
            cache.setItemPath(fileName, filePath);
        }
    }

    @Override
    public void setItemDownloaded(String fileName, boolean downloaded) {
        if (cache != null) {
            cache.setItemDownloaded(fileName, downloaded);
        }
    }

    /**
     * Does nothing for an empty name, a null cache, or a save already running for the same name.
     * The cache must be an AudioCacheMap to be put in the intent as a Parcelable.
     */
    void saveCache(String fileName) {
        if (fileName == null || fileName.length() <= 0 || cache == null || fileName.equals(savingFileName)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheSaver.class);
        intent.putExtra("com.cynevo.tilawahmuammarza.extra.AUDIO_CACHE", (AudioCacheMap)cache);
        intent.putExtra("com.cynevo.tilawahmuammarza.extra.FILENAME", fileName);

        // The flags are set before the saver starts, so its reply can be matched against
        // savingFileName.
        saving = true;
        savingFileName = fileName;

        startService(intent);
    }

    void loadCache(String fileName) {
        // A load for a different name while one is running replaces loadingFileName, so the
        // earlier load's reply will be ignored.
        if (fileName == null || fileName.length() <= 0 || cache == null || fileName.equals(loadingFileName)) {
            return;
        }
        // A load that comes while a save runs waits for AudioCacheSaverReceiver to start it.
        if (saving) {
            pendingFileName = fileName;
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.cynevo.tilawahmuammarza.extra.FILENAME", fileName);

        loading = true;
        loadingFileName = fileName;

        startService(intent);

        // Covers the case where this call is the deferred load started by the saver receiver, so
        // the same name is not loaded twice.
        if (fileName.equals(pendingFileName)) {
            pendingFileName = "";
        }
    }

    /**
     * The status is sent as its enum name, and the file goes in the FILE extra rather than
     * FILENAME.
     */
    void broadcastStatusChange(String fileName, CacheItemStatus status) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.cynevo.tilawahmuammarza.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.cynevo.tilawahmuammarza.extra.STATUS", status.name());
        broadcast.putExtra("com.cynevo.tilawahmuammarza.extra.FILE", fileName);
        sendBroadcast(broadcast);
    }

    /**
     * Uses the same FROM_URI and TO_PATH keys as the download broadcasts, so one subscriber can
     * handle both.
     */
    void broadcastDeleted(String fromUri, String toPath) {
        Intent i = new Intent();
        i.setAction("com.cynevo.tilawahmuammarza.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.cynevo.tilawahmuammarza.extra.FROM_URI", fromUri);
        i.putExtra("com.cynevo.tilawahmuammarza.extra.TO_PATH", toPath);
        sendBroadcast(i);
    }

    /**
     * Shares the ERROR action with the no-argument form; subscribers tell the two apart by a
     * non-empty FILE and a present ERROR_MESSAGE.
     */
    void broadcastError(String from, String errorMessage) {
        Intent i = new Intent();
        i.setAction("com.cynevo.tilawahmuammarza.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.cynevo.tilawahmuammarza.extra.ERROR_MESSAGE", errorMessage);
        i.putExtra("com.cynevo.tilawahmuammarza.extra.FILE", from);
        sendBroadcast(i);
    }

    void broadcastCancelled(String fileName) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.cynevo.tilawahmuammarza.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.cynevo.tilawahmuammarza.extra.FILENAME", fileName);
        sendBroadcast(broadcast);
    }

    /**
     * No ERROR_MESSAGE extra is added, so subscribers reading it get null.
     */
    void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.cynevo.tilawahmuammarza.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.cynevo.tilawahmuammarza.extra.FILE", "");
        sendBroadcast(broadcast);
    }

    /**
     * Only one external listener is held; a new call replaces the previous one, and passing null
     * stops forwarding.
     */
    @Override
    public void setListener(AudioCacheListener l) {
        listener = l;
    }

    /**
     * Bound clients get a binder wrapping this service, so they call the AudioCache methods on it
     * directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCache>(this);
    }

    /**
     * Returning true makes the system call onRebind for later binds instead of onBind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Replaces a null cache or the EMPTY sentinel with a fresh map, then installs the wrapper
     * listener that broadcasts every status change and forwards it to the external listener.
     */
    @Override
    public void onCreate() {
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        cache.setListener(new AudioCacheListener() {
            @Override
            public void onItemStatusChanged(String fileName, CacheItemStatus status) {
                broadcastStatusChange(fileName, status);
                if (listener != null) {
                    listener.onItemStatusChanged(fileName, status);
                }
            }
        });

        // Each receiver is registered only if its field is null, and its state flags are reset at
        // the same time, so no stale saving or loading state survives re-creation.
        if (downloaderReceiver == null) {
            IntentFilter f = new IntentFilter("com.cynevo.tilawahmuammarza.FileDownloader.broadcast.DOWNLOADED");
            f.addAction("com.cynevo.tilawahmuammarza.FileDownloader.broadcast.DOWNLOADING");
            f.addAction("com.cynevo.tilawahmuammarza.FileDownloader.broadcast.CANCELLED");
            f.addAction("com.cynevo.tilawahmuammarza.FileDownloader.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            registerAppReceiver(downloaderReceiver, f);
        }
        if (saverReceiver == null) {
            IntentFilter f = new IntentFilter("com.cynevo.tilawahmuammarza.AudioCacheSaver.broadcast.SAVED");
            f.addAction("com.cynevo.tilawahmuammarza.AudioCacheSaver.broadcast.CANCELLED");
            f.addAction("com.cynevo.tilawahmuammarza.AudioCacheSaver.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            registerAppReceiver(saverReceiver, f);
            saving = false;
            savingFileName = "";
        }

        if (loaderReceiver == null) {
            IntentFilter f = new IntentFilter("com.cynevo.tilawahmuammarza.AudioCacheLoader.broadcast.LOADED");
            f.addAction("com.cynevo.tilawahmuammarza.AudioCacheLoader.broadcast.CANCELLED");
            f.addAction("com.cynevo.tilawahmuammarza.AudioCacheLoader.broadcast.ERROR");
            f.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            registerAppReceiver(loaderReceiver, f);
            loading = false;
            loadingFileName = "";
        }
    }

    /**
     * From API 33 the flag RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app;
     * older versions use the two-argument call, which has no such flag.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Flags are cleared before saveCache, so its duplicate-name check cannot block the final save.
     * saveCache runs before cache is set to null, since it returns early on a null cache. After
     * that the listener is detached, and the delegates fall back to their defaults.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }

        saveCache(loadedFileName);

        if (cache != null) {
            cache.setListener(null);
        }
        cache = null;
    }

    /**
     * Routes the four actions. For SAVE_CACHE and LOAD_CACHE, a missing or empty FILENAME falls
     * back to the default cache file name. DOWNLOAD and DELETE read the item key from FROM_URI,
     * and unknown actions are ignored.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.cynevo.tilawahmuammarza.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.cynevo.tilawahmuammarza.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                fileName = "com.cynevo.tilawahmuammarza_cache.dat";
            }
            saveCache(fileName);
        } else if (action.equals("com.cynevo.tilawahmuammarza.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.cynevo.tilawahmuammarza.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                fileName = "com.cynevo.tilawahmuammarza_cache.dat";
            }
            loadCache(fileName);
        } else if (action.equals("com.cynevo.tilawahmuammarza.AudioCache.action.DOWNLOAD")) {
            String fileName = intent.getStringExtra("com.cynevo.tilawahmuammarza.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.cynevo.tilawahmuammarza.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.cynevo.tilawahmuammarza.extra.AUTOPLAY", false);
            downloadItem(fileName, overwrite, autoplay);
        } else if (action.equals("com.cynevo.tilawahmuammarza.AudioCache.action.DELETE")) {
            String fileName = intent.getStringExtra("com.cynevo.tilawahmuammarza.extra.FROM_URI");
            deleteItem(fileName);
        }

        // START_NOT_STICKY: if the process is killed, the system does not restart the service
        // unless new start intents are pending.
        return START_NOT_STICKY;
    }
}
