/*
 * Keeps a map of downloaded audio items keyed by source URI, runs the downloads, saves and loads
 * of that map through separate helper services, and reports every step as local broadcasts. A
 * download request, from a start intent or a direct call through the binder, goes to downloadFile.
 * That method raises a foreground counter, answers from the map when the file is already on disk,
 * and otherwise starts FileDownloader and marks the URI pending. FileDownloaderReceiver then
 * updates item states and lowers the counter; when the counter reaches zero it saves the map if it
 * changed and leaves the foreground. The current map, currentFile, pendingSet, activeDownloads and
 * the savingFile/loadingFile guards are shared by every path. A static registry lets other code
 * reach a map by its cache file name.
 */
package com.garbenor.sholawat_nabi_terbaik;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Started commands and calls through the binder from onBind act on the same instance, so every
 * field below is shared between those two entry paths and the broadcast receivers.
 */
public class AudioCacheService extends Service implements CacheStatusListener {
    /*
     * Broadcast actions
     */
    final static String BROADCAST_DOWNLOADING =
            "com.garbenor.sholawat_nabi_terbaik.AudioCache.broadcast.DOWNLOADING";
    /**
     * Sent by broadcastDownloaded with FROM_URI and TO_PATH extras, from the downloader receiver
     * and from the updater receiver.
     */
    final static String BROADCAST_DOWNLOADED =
            "com.garbenor.sholawat_nabi_terbaik.AudioCache.broadcast.DOWNLOADED";
    final static String BROADCAST_CANCELLED =
            "com.garbenor.sholawat_nabi_terbaik.AudioCache.broadcast.CANCELLED";
    final static String BROADCAST_ERROR =
            "com.garbenor.sholawat_nabi_terbaik.AudioCache.broadcast.ERROR";
    final static String BROADCAST_SAVED =
            "com.garbenor.sholawat_nabi_terbaik.AudioCache.broadcast.SAVED";
    final static String BROADCAST_LOADED =
            "com.garbenor.sholawat_nabi_terbaik.AudioCache.broadcast.LOADED";
    final static String BROADCAST_DELETED =
            "com.garbenor.sholawat_nabi_terbaik.AudioCache.broadcast.DELETED";
    /**
     * Sent by statusListener for every item status change, with the state's enum name in STATUS
     * and the item key in FILE.
     */
    final static String BROADCAST_STATUS_CHANGE =
            "com.garbenor.sholawat_nabi_terbaik.AudioCache.broadcast.STATUS_CHANGE";
    /**
     * Sent when downloadFile finds the URI already cached and its file present, in place of
     * starting a download.
     */
    final static String BROADCAST_ALREADY_IN_CACHE =
            "com.garbenor.sholawat_nabi_terbaik.AudioCache.broadcast.ALREADY_IN_CACHE";

    /*
     * Service actions
     */
    private static final String ACTION_START = "com.garbenor.sholawat_nabi_terbaik.AudioCache.action.START";
    /**
     * Handled in onStartCommand; an empty or absent file name falls back to currentFile, and
     * ONLY_IF_CHANGED can limit the save to a changed map.
     */
    private static final String ACTION_SAVE_CACHE = "com.garbenor.sholawat_nabi_terbaik.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE = "com.garbenor.sholawat_nabi_terbaik.AudioCache.action.LOAD_CACHE";
    private static final String ACTION_SET_ITEM = "com.garbenor.sholawat_nabi_terbaik.AudioCache.action.SET_ITEM";
    private static final String ACTION_DOWNLOAD = "com.garbenor.sholawat_nabi_terbaik.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE = "com.garbenor.sholawat_nabi_terbaik.AudioCache.action.DELETE";

    /*
     * Extras
     */
    private static final String BROADCAST_EXTRA_STATUS = "com.garbenor.sholawat_nabi_terbaik.extra.STATUS";
    /**
     * Carries the cache file name both ways: into the intents that start AudioCacheSaver and
     * AudioCacheLoader, and out of their result broadcasts, where it is matched against savingFile
     * or loadingFile.
     */
    private static final String BROADCAST_EXTRA_FILENAME = "com.garbenor.sholawat_nabi_terbaik.extra.FILENAME";
    /**
     * Set to currentFile on each download request; the downloader receiver compares the returned
     * value with currentFile to tell whether an event belongs to the map in use.
     */
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.garbenor.sholawat_nabi_terbaik.extra.AUDIO_CACHE_FILENAME";
    private static final String BROADCAST_EXTRA_OVERWRITE = "com.garbenor.sholawat_nabi_terbaik.extra.OVERWRITE";
    private static final String BROADCAST_EXTRA_AUTOPLAY = "com.garbenor.sholawat_nabi_terbaik.extra.AUTOPLAY";
    private static final String BROADCAST_EXTRA_AUTOPLAY_INTENT = "com.garbenor.sholawat_nabi_terbaik.extra.AUTOPLAY_INTENT";
    /**
     * Progress and total byte counts are read as long values from PROGRESS events, defaulting to 0
     * when absent.
     */
    private static final String BROADCAST_EXTRA_PROGRESS_BYTES = "com.garbenor.sholawat_nabi_terbaik.extra.PROGRESS_BYTES";
    private static final String BROADCAST_EXTRA_TOTAL_BYTES = "com.garbenor.sholawat_nabi_terbaik.extra.TOTAL_BYTES";
    /**
     * When true on a SAVE_CACHE start intent, the save runs only if hasChanged reports changes
     * since the last completed save.
     */
    private static final String EXTRA_ONLY_IF_CHANGED = "com.garbenor.sholawat_nabi_terbaik.extra.ONLY_IF_CHANGED";
    /**
     * Read from loader broadcasts; when true, a LOADED map is merged into the current one and its
     * file deleted, instead of becoming current by name.
     */
    private static final String EXTRA_MERGE_AND_DELETE = "com.garbenor.sholawat_nabi_terbaik.extra.MERGE_AND_DELETE";

    /**
     * Used both for the channel created in onCreate and for the notification builder, so the two
     * must stay equal.
     */
    static final String AUDIO_CACHE_NOTIFICATION_CHANNEL = "audio_cache";

    /**
     * Built once and reused, so content text and progress set on it remain for later builds;
     * downloadFile resets only the text to "" before showing the foreground notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Assigned in onCreate; every broadcast helper sends through it, so none may run before
     * onCreate.
     */
    LocalBroadcastManager broadcaster;
    private NotificationManager notificationManager;
    /**
     * Each receiver field is non-null exactly while it is registered: onCreate registers only null
     * fields, and onDestroy unregisters and nulls them.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Holds URIs whose download was started here or reported as running. It is created on first
     * add and reset to null once emptied, which is why every reader checks for null first.
     */
    private Set<String> pendingSet; // from uri
    /**
     * A file name waiting for a load; each saver result for savingFile loads it and clears it, and
     * loadCache clears it when that name is loaded directly.
     */
    private String pendingFile = "";
    /**
     * Both timestamps start at 0, so hasChanged is false until a status change or a load stamps
     * lastChangeTime.
     */
    private long lastChangeTime; // last modification
    private long lastSaveTime; // last saved
    /**
     * Raised by each showForeground call and lowered when a pending or current-file download ends,
     * or at once when downloadFile starts none.
     * It is clamped at 0, and reaching 0 saves the cache and leaves the foreground.
     */
    private int activeDownloads;
    /**
     * Name of the load in flight; loadCache refuses a second start for the same name, and loader
     * results clear it only when they name this file.
     */
    private String loadingFile;
    /**
     * Name of the save in flight; startSaver refuses a second start for the same name until a
     * saver result for that name clears it.
     */
    private String savingFile;
    /**
     * The value passed as the first constructor argument of every AudioCacheMap this service
     * builds.
     */
    static int getCacheSize() { return 1024; }
    /**
     * Static, so entries outlive any one service instance. It is created on the first registration
     * with a non-empty name and is a ConcurrentHashMap, which rejects null keys and values, hence
     * the guards in getCache and registerCache.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Name of the cache file the active map belongs to; empty until setCurrentFile runs, and
     * saveIfChanged saves under this name.
     */
    String currentFile = "";

    // Cache listener
    private AudioCacheMap.FileDeleteCallback cacheListener = new AudioCacheMap.FileDeleteCallback() {
        @Override
        public void onDeleteResult(String key, String path, boolean success) {
            // Turns the map's delete result into a DELETED broadcast with key and path, or an
            // ERROR broadcast with a formatted message naming the path.
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file,
                        path));
            }
        }
    };

    /**
     * Returns null for a null or empty name and when nothing has been registered yet, so callers
     * need no null checks of their own.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename == null || filename.length() == 0 || caches == null) {
            return null;
        }

        return caches.get(filename);
    }

    /**
     * Passing a null cache removes the entry for that name, so this method both registers and
     * unregisters; a null or empty name leaves the registry untouched.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cache != null) {
                caches.put(filename, cache);
            } else {
                caches.remove(filename);
            }
        }
    }

    // Cache
    AudioCacheMap cache = new AudioCacheMap(getCacheSize(), cacheListener);
    /**
     * Optional extra listener; when set, it is called after the STATUS_CHANGE broadcast for each
     * change.
     */
    private CacheStatusListener.StatusCallback statusCallback;

    /**
     * Attached to each map this service adopts: in onCreate, setCurrentFile and the merge path of
     * the loader receiver. The map created at field initialization only gets it in onCreate.
     */
    private CacheStatusListener.StatusCallback statusListener = new CacheStatusListener.StatusCallback() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState status) {
            // Stamping the change time here is what makes hasChanged true, so a later
            // saveIfChanged writes the map out.
            lastChangeTime = System.currentTimeMillis();
            // broadcast the status change
            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(BROADCAST_EXTRA_STATUS, status.name());
            intent.putExtra(BROADCAST_EXTRA_FILE, key);
            broadcaster.sendBroadcast(intent);

            if (statusCallback != null) {
                statusCallback.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Backed by an ArraySet, so adding a URI that is already pending changes nothing.
     */
    private void addPending(String uri) {
        if (pendingSet == null) {
            pendingSet = new android.support.v4.util.ArraySet<String>();
        }

        pendingSet.add(uri);
    }

    /**
     * Example: a status change at 5000 ms after a save completed at 3000 ms gives true; the next
     * SAVED result sets lastSaveTime to its arrival time, giving false until another change.
     * Starting a save does not move lastSaveTime.
     */
    private boolean hasChanged() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Writes a true flag under "notfound_" plus the file name into the private "AudioCacheService"
     * preferences; for a name "a.cache" the key is "notfound_a.cache". apply writes in the
     * background, and a null or empty name writes nothing.
     */
    private static void markNotFound(Context ctx, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = ctx.getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    String packed = "notfound_" + filename;
                    editor.putBoolean(packed, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Every call raises activeDownloads, so each call must be matched by one decrement. All calls
     * share one notification id, so a repeat call replaces the notification rather than adding one.
     */
    private void showForeground(Notification n) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, n);
    }

    /**
     * Lazily creates the shared builder on the audio cache channel as an ongoing, low-noise
     * service notification with the system download icon.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    AUDIO_CACHE_NOTIFICATION_CHANNEL)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true) // don't alert again when the notification is updated
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Saves under currentFile; when currentFile is empty, startSaver ignores the request, so
     * nothing is written.
     */
    private void saveIfChanged() {
        // if not saved make sure to save
        if (hasChanged()) {
            // call to save cache file
            startSaver(currentFile, cache);
        }
    }

    /**
     * Registers the map under the file name before starting the saver, so the map can be reached
     * through getCache under that name. Example: while a save of "x" is running, a second request
     * for "x" returns at once, and a request for "y" replaces savingFile and starts another saver.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null) {
            if (filename.equals(savingFile)) {
                return;
            }

            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, cache);
            intent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
            savingFile = filename;
            // Started as a foreground service, so it can be launched even when the app is in the
            // background on newer platform versions.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    // Save cache to file
    final void saveCache(String filename) {
        startSaver(filename, cache);
    }

    // Cache
    public final void setProgress(String key, int progress) {
        // cache is null only after onDestroy, so calls arriving then are dropped instead of
        // failing.
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }
    public final void setProgressState(String key, int progress, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setProgressState(key, progress, state);
        }
    }
    public final void setStatus(String key, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    // Broadcast events

    private static final String BROADCAST_EXTRA_FROM_URI = "com.garbenor.sholawat_nabi_terbaik.extra.FROM_URI";
    private static final String BROADCAST_EXTRA_TO_PATH = "com.garbenor.sholawat_nabi_terbaik.extra.TO_PATH";

    // Broadcast download complete
    final void broadcastDownloaded(String fromUri, String toPath) {
        // FROM_URI is the source URI used as the item key, and TO_PATH is the final file path.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BROADCAST_EXTRA_FROM_URI, fromUri);
        intent.putExtra(BROADCAST_EXTRA_TO_PATH, toPath);
        broadcaster.sendBroadcast(intent);
    }

    // Broadcast download start
    private void broadcastDownloading(String fromUri, String toPath) {
        // Sent when the downloader reports that a transfer started for a URI this service tracks.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BROADCAST_EXTRA_FROM_URI, fromUri);
        intent.putExtra(BROADCAST_EXTRA_TO_PATH, toPath);
        broadcaster.sendBroadcast(intent);
    }

    // Broadcast that the file is already in cache
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        // Carries the same pair of extras as the download broadcasts, so receivers can treat a
        // cache hit like a finished download.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BROADCAST_EXTRA_FROM_URI, fromUri);
        intent.putExtra(BROADCAST_EXTRA_TO_PATH, toPath);
        broadcaster.sendBroadcast(intent);
    }

    // Broadcast cache save event
    private void broadcastAudioCacheSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * ERROR broadcasts carry the message under this key only from broadcastErrorMessage; the
     * downloader receiver puts its message under FILE instead.
     */
    private final static String BROADCAST_EXTRA_ERROR_MESSAGE = "com.garbenor.sholawat_nabi_terbaik.extra.ERROR_MESSAGE";
    private static final String BROADCAST_EXTRA_FILE = "com.garbenor.sholawat_nabi_terbaik.extra.FILE";

    // Broadcast cancel
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    // Broadcast error
    final void broadcastError() {
        // A bare error: FILE is set to "" and no message extra is added.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(BROADCAST_EXTRA_FILE, "");
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(BROADCAST_EXTRA_ERROR_MESSAGE, message);
        // Here FILE holds the item key or file name the error concerns.
        intent.putExtra(BROADCAST_EXTRA_FILE, filename);
        broadcaster.sendBroadcast(intent);
    }

    // Broadcast cache load event
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sent from both delete paths: the map's delete callback and the FileDeleteTask started by
     * deleteFile.
     */
    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BROADCAST_EXTRA_FROM_URI, key);
        intent.putExtra(BROADCAST_EXTRA_TO_PATH, path);
        broadcaster.sendBroadcast(intent);
    }

    // Whether a download for the uri is in progress
    final boolean isPending(String uri) {
        // False for a null URI and whenever no download is pending, since pendingSet is null then.
        return pendingSet != null && uri != null && pendingSet.contains(uri);
    }

    /**
     * With no map registered under the name, a fresh empty map is created, registered and a load
     * requested; the previous map is not merged in this case. With a registered map, listeners are
     * reattached, and when clear is set and it differs from the active map, mergeFrom is called on
     * it with the active map before it becomes active.
     */
    final void setCurrentFile(String filename, boolean clear) {
        AudioCacheMap oldCache = getCache(filename);
        if (oldCache == null) {
            cache = new AudioCacheMap(getCacheSize(), cacheListener);
            cache.statusListener = statusListener;
            registerCache(filename, cache);
            loadCache(filename);
        } else {
            oldCache.cacheListener = cacheListener;
            oldCache.statusListener = statusListener;
            if (clear && cache != null && oldCache != cache) {
                oldCache.mergeFrom(cache);
            }
            cache = oldCache;
        }
        currentFile = filename;
    }

    /**
     * The loader starts with startService rather than as a foreground service; its result comes
     * back through AudioCacheLoaderReceiver. A repeat request for the name already loading returns
     * before anything changes.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (filename.equals(loadingFile)) {
                return;
            }

            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(BROADCAST_EXTRA_FILENAME, filename);
            loadingFile = filename;
            // loadingFile is set before the start so that a request for the same name arriving in
            // between is refused.
            startService(intent);
            if (filename.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    /**
     * The keep flag is also set to true on each completed download and cleared on deletion.
     */
    public final void setKeepFlag(String key, boolean keep) {
        if (cache != null) {
            cache.setKeepFlag(key, keep);
        }
    }

    /**
     * Returns true when the URI is already pending, already cached on disk, or a download was
     * started. Returns false when there is no map, the URI is empty, or there is no connection.
     * Every call that passes the pending check goes through showForeground; the calls that start
     * no download lower the count again.
     */
    public final boolean downloadFile(String fromUri,
                                      boolean overwrite,
                                      boolean autoplay,
                                      PendingIntent pendingAutoplayIntent) {
        // A URI already pending returns true without raising the counter, so duplicate requests do
        // not unbalance activeDownloads.
        if (isPending(fromUri)) {
            return true;
        }

        // show foreground in case it's not showing yet
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // Raises activeDownloads by one; every return below either leaves that increment to be
        // matched by a later end event or lowers it again on the spot.
        showForeground(notification);

        // if it's in cache, return it
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // With overwrite set, the cache check is skipped and the file is fetched again. An
            // item marked cached whose file is missing falls through to a new download.
            if (!overwrite && cache.isCached(fromUri)) {
                String filePath = cache.getFilePath(fromUri);
                File cachedFile = new File(filePath);
                if (cachedFile.exists()) {
                    cache.setStatus(fromUri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(fromUri, filePath);
                    // No download was started, so the count raised above goes down again.
                    if (--activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                    return true;
                }
            }

            // start download
            if (ConnectivityChecker.isConnected()) {

                // mark as queued
                cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);
                // The directory is created before the temp path is chosen; the result of mkdirs is
                // not checked.
                new File(cache.getDirectory()).mkdirs();
                String temp = cache.createTempPath(fromUri);
                cache.setTempPath(fromUri, temp);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(BROADCAST_EXTRA_FROM_URI, fromUri);
                // TO_PATH is the final location from the map, while the temporary path is stored
                // in the map by setTempPath just above.
                intent.putExtra(BROADCAST_EXTRA_TO_PATH, cache.getFilePath(fromUri));
                intent.putExtra("com.garbenor.sholawat_nabi_terbaik.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra(BROADCAST_EXTRA_AUTOPLAY, autoplay);
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFile);
                intent.putExtra("com.garbenor.sholawat_nabi_terbaik.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingAutoplayIntent != null) {
                    intent.putExtra(BROADCAST_EXTRA_AUTOPLAY_INTENT, pendingAutoplayIntent);
                }
                // The downloader is always told not to overwrite, whatever overwrite value this
                // method received.
                intent.putExtra(BROADCAST_EXTRA_OVERWRITE, false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                // HTML responses are listed as unacceptable, together with the audio Accept header
                // set above.
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.garbenor.sholawat_nabi_terbaik.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes);

                this.startService(intent);
                // The URI is marked pending only after the start request, but
                // LocalBroadcastManager delivers on the main thread later, so downloader events
                // see it pending.
                addPending(fromUri);
                return true;
            }
        }
        // Reached when there is no map, the URI is null or empty, or no connection is available;
        // the counter raised above is lowered again and the method reports failure.
        if (--activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
        return false;
    }


    /**
     * Shorthand for a plain download with no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean download(String fromUri) {
        return downloadFile(fromUri, false, false, null);
    }

    /**
     * Returns "" once the map has been dropped in onDestroy.
     */
    public final String getCachePath() {
        if (cache != null) {
            return cache.getDirectory();
        }

        return "";
    }

    /**
     * Returns true when the key is cached and a connection is available, whether or not a file was
     * found to delete. It returns false with no map, an empty key, no connection or an uncached
     * key. Deletion runs in a FileDeleteTask, and the result arrives later as a DELETED or ERROR
     * broadcast.
     */
    public final boolean deleteFile(String key) {
        if (cache == null) {
            return false;
        }

        if (key != null && key.length() > 0) {
            if (ConnectivityChecker.isConnected()) {
                if (cache.isCached(key)) {
                    final String filepath = cache.getFilePath(key);
                    if (filepath != null && filepath.length() > 0) {
                        File file = new File(filepath);
                        if (file.exists()) {
                            FileDeleteTask dTask = new FileDeleteTask(
                                    new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                            // On success the item loses its keep flag and goes
                                            // back to READY before DELETED is broadcast.
                                            if (success) {
                                                // clear keep flag
                                                cache.setKeepFlag(key, false);
                                                cache.setStatus(key, CacheItem.CacheState.READY);
                                                broadcastDeleted(key, filepath);
                                            } else {
                                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file,
                                                        filepath));
                                            }
                                        }
                            });
                            dTask.execute(filepath);
                        } else {
                            // The file is already gone, so the item is reset directly and no
                            // broadcast is sent.
                            cache.setKeepFlag(key, false);
                            cache.setStatus(key, CacheItem.CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }

        return false;
    }

    // Cache getters
    public final CacheItem getItem(String key) {
        // Without a map, callers get CacheItem.empty() instead of null.
        if (cache != null)
            return cache.getItem(key);
        return CacheItem.empty();
    }
    public final boolean hasItem(String key) {
        return cache != null && cache.hasItem(key);
    }
    public final boolean isCached(String key) {
        return cache != null && cache.isCached(key);
    }
    public final String getFilePath(String key) {
        if (cache == null) {
            return "";
        }
        return cache.getFilePath(key);
    }
    public final String getTempPath(String key) {
        if (cache == null) {
            return "";
        }
        return cache.getTempPath(key);
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Each bind gets a new binder wrapping this instance.
        return new CacheBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again after all
        // clients have unbound.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start intent is expected to carry an action. With START_NOT_STICKY returned below,
        // the system does not recreate the service after killing it unless start requests are
        // still pending.
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra(BROADCAST_EXTRA_FILENAME);
            // An absent or empty name falls back to currentFile; if both are empty, saveCache
            // reaches startSaver with an empty name and nothing happens.
            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }
            // Without ONLY_IF_CHANGED the save always starts, subject to the savingFile guard;
            // with it, an unchanged map is not written.
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false)) {
                saveCache(filename);
            } else if (hasChanged()) {
                saveCache(filename);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra(BROADCAST_EXTRA_FILENAME);
            // Same fallback as for saving: an empty name becomes currentFile, and loadCache
            // ignores an empty result.
            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }
            loadCache(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(BROADCAST_EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(BROADCAST_EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(BROADCAST_EXTRA_AUTOPLAY, false);
            // The autoplay PendingIntent, if any, is passed on to the downloader and sent back in
            // its DOWNLOADED broadcast.
            PendingIntent autoplayIntent = intent.getParcelableExtra(BROADCAST_EXTRA_AUTOPLAY_INTENT);

            downloadFile(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals(ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(BROADCAST_EXTRA_FROM_URI);
            deleteFile(fromUri);
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Initialize the LocalBroadcastManager
        broadcaster = LocalBroadcastManager.getInstance(this);

        // Kept for PROGRESS events, which update the notification in place with notify.
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O onward; on earlier versions the channel
        // id in the builder is not used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel mChannel = new NotificationChannel(
                    AUDIO_CACHE_NOTIFICATION_CHANNEL,
                    getString(R.string.audio_manager_notification_channel),
                    importance);
            // Low importance with a secret lock screen visibility, no badge, no lights and no
            // vibration keeps the download notice quiet.
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights( false ) ; // Sets whether notifications posted to this channel appear on the notification light
            mChannel.enableVibration ( false ) ; // Sets whether notification posted to this channel should vibrate.
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            notificationManager.createNotificationChannel(mChannel);
        }

        // Create the cache
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            // Replaces a missing map or the shared EMPTY instance, so the service never works on
            // AudioCacheMap.EMPTY.
            cache = new AudioCacheMap(getCacheSize(), cacheListener);
        }
        // This is where the map created at field initialization gets its status listener.
        cache.statusListener = statusListener;

        // Register for download events
        if (downloaderReceiver == null) {
            // One receiver handles all five downloader actions, so it must dispatch on the action
            // string.
            final IntentFilter intentFilter = new IntentFilter("com.garbenor.sholawat_nabi_terbaik.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.garbenor.sholawat_nabi_terbaik.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.garbenor.sholawat_nabi_terbaik.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.garbenor.sholawat_nabi_terbaik.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.garbenor.sholawat_nabi_terbaik.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcaster.registerReceiver(downloaderReceiver, intentFilter);
        }

        // Register for save events
        if (saverReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.garbenor.sholawat_nabi_terbaik.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.garbenor.sholawat_nabi_terbaik.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.garbenor.sholawat_nabi_terbaik.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcaster.registerReceiver(saverReceiver, intentFilter);
            // Clears any stale guard, so the first save after creation is not refused.
            savingFile = "";
        }

        // Register for load events
        if (loaderReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.garbenor.sholawat_nabi_terbaik.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.garbenor.sholawat_nabi_terbaik.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.garbenor.sholawat_nabi_terbaik.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.garbenor.sholawat_nabi_terbaik.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcaster.registerReceiver(loaderReceiver, intentFilter);
            // Clears any stale guard, so the first load after creation is not refused.
            loadingFile = "";
        }

        // Register for updater receiver events
        if (updaterReceiver == null) {
            // The updater reports back with its own action set, handled by
            // AudioCacheUpdaterReceiver.
            final IntentFilter intentFilter = new IntentFilter("com.garbenor.sholawat_nabi_terbaik.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.garbenor.sholawat_nabi_terbaik.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.garbenor.sholawat_nabi_terbaik.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcaster.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    // Download events
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            // Each event is handled only for the current cache file or for a URI the active map
            // already holds; events with a null or empty URI are dropped.
            String action = intent.getAction();
            String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            // whether the event belongs to the current cache file
            boolean isCurrentFile = filename != null && filename.equals(currentFile);

            if ("com.garbenor.sholawat_nabi_terbaik.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(BROADCAST_EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() == 0) {
                    return;
                }
                if (isCurrentFile || cache.hasItem(fromUri)) {
                    String toPath = intent.getStringExtra(BROADCAST_EXTRA_TO_PATH);
                    // The state set here reaches statusListener, which stamps lastChangeTime and
                    // broadcasts STATUS_CHANGE.
                    cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // Track downloading events
                    addPending(fromUri);

                    broadcastDownloading(fromUri, toPath);
                }

            } else if ("com.garbenor.sholawat_nabi_terbaik.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(BROADCAST_EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() == 0) {
                    return;
                }
                if (isCurrentFile || cache.hasItem(fromUri)) {
                    String toPath = intent.getStringExtra(BROADCAST_EXTRA_TO_PATH);
                    // A finished download is marked to keep before its state changes to
                    // DOWNLOADED.
                    cache.setKeepFlag(fromUri, true);
                    cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                    boolean autoplay = intent.getBooleanExtra(BROADCAST_EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(BROADCAST_EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                // A PendingIntent cancelled by its owner raises CanceledException,
                                // which is caught and skipped so the rest of the handling still
                                // runs.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Computed before the URI leaves pendingSet, because removing it first would
                    // make isPending false and the counter would not be lowered.
                    boolean dec = isCurrentFile || isPending(fromUri);

                    if (pendingSet != null) {
                        pendingSet.remove(fromUri);
                        if (pendingSet.isEmpty()) {
                            pendingSet = null;
                        }
                    }

                    // notify
                    broadcastDownloaded(fromUri, toPath);

                    // Example: with two downloads active, this event leaves 1 and nothing more
                    // happens; the next end event reaches 0, saves the map if it changed and
                    // removes the foreground notification.
                    if (dec) {
                        --activeDownloads;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                // Pass result to AudioCacheUpdater
                // but only if it's not current file
                if (!isCurrentFile) {
                    // A download tagged with another cache file is handed to AudioCacheUpdater
                    // with every original extra plus KEY and PATH. When the URI is also in the
                    // active map, both this block and the one above run, and the block above has
                    // already removed the URI from pendingSet.
                    String toPath = intent.getStringExtra(BROADCAST_EXTRA_TO_PATH);
                    if (filename != null && !filename.isEmpty() &&
                            fromUri != null && !fromUri.isEmpty() &&
                            toPath != null && !toPath.isEmpty()) {
                        Intent updaterIntent = new Intent("com.garbenor.sholawat_nabi_terbaik.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(),
                                AudioCacheUpdater.class);

                        if (intent != null) {
                            updaterIntent.putExtras(intent.getExtras());
                        }

                        updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
                        updaterIntent.putExtra("com.garbenor.sholawat_nabi_terbaik.extra.KEY", fromUri);
                        updaterIntent.putExtra("com.garbenor.sholawat_nabi_terbaik.extra.PATH", toPath);
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }
            } else if ("com.garbenor.sholawat_nabi_terbaik.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(BROADCAST_EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() == 0) {
                    return;
                }
                if (!isCurrentFile && !cache.hasItem(fromUri)) {
                    return;
                }
                long progress = intent.getLongExtra(BROADCAST_EXTRA_PROGRESS_BYTES, 0);
                long total = intent.getLongExtra(BROADCAST_EXTRA_TOTAL_BYTES, 0);
                String name = "";
                String path = intent.getStringExtra(BROADCAST_EXTRA_TO_PATH);
                if (path != null) {
                    // Takes the text after the last slash, or after the last backslash when there
                    // is no slash. For example "/dir/a.mp3" gives "a.mp3", and a path with neither
                    // separator is shown whole.
                    int separator = path.lastIndexOf('/');
                    if (separator < 0) {
                        separator = path.lastIndexOf('\\');
                    }
                    if (separator >= 0) {
                        name = path.substring(separator + 1);
                    } else {
                        name = path;
                    }
                }
                Notification notification = getNotificationBuilder()
                        .setContentText(name)
                        .setProgress((int) total, (int) progress, false)
                        .build();

                // Posting with the foreground notification's id updates it in place, without
                // another startForeground call and without raising the counter.
                notificationManager.notify(R.id.audio_download_notification, notification);
            } else if ("com.garbenor.sholawat_nabi_terbaik.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(BROADCAST_EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() == 0) {
                    return;
                }
                if (!isCurrentFile && !cache.hasItem(fromUri)) {
                    return;
                }
                // A cancellation ends the download the same way a completion does: the URI leaves
                // pendingSet and the counter drops, but no DOWNLOADED broadcast is sent.
                cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);

                boolean dec = isCurrentFile || isPending(fromUri);
                if (pendingSet != null) {
                    pendingSet.remove(fromUri);
                    if (pendingSet.isEmpty()) {
                        pendingSet = null;
                    }
                }

                if (dec) {
                    --activeDownloads;

                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.garbenor.sholawat_nabi_terbaik.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(BROADCAST_EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() == 0) {
                    return;
                }
                if (!isCurrentFile && !cache.hasItem(fromUri)) {
                    return;
                }
                // The item is marked ERROR before any broadcast, so listeners see the state change
                // first.
                cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                String errorMessage = intent.getStringExtra(BROADCAST_EXTRA_ERROR_MESSAGE);
                if (errorMessage != null && errorMessage.length() > 0) {
                    // the message is passed in the FILE extra
                    Intent errorIntent = new Intent();
                    errorIntent.setAction(BROADCAST_ERROR);
                    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    errorIntent.putExtra(BROADCAST_EXTRA_FILE, errorMessage);
                    broadcaster.sendBroadcast(errorIntent);
                } else {
                    broadcastError();
                }

                // As for completion, this is checked before removal from pendingSet.
                boolean dec = isCurrentFile || isPending(fromUri);

                if (pendingSet != null) {
                    pendingSet.remove(fromUri);
                    if (pendingSet.isEmpty()) {
                        pendingSet = null;
                    }
                }

                if (dec) {
                    --activeDownloads;

                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    // Save events
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Results for any name other than savingFile are ignored. Only SAVED moves
            // lastSaveTime, so a cancelled or failed save leaves hasChanged true.
            if ("com.garbenor.sholawat_nabi_terbaik.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(BROADCAST_EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    lastSaveTime = System.currentTimeMillis();
                    broadcastAudioCacheSaved(filename);
                    savingFile = "";
                    // Each of the three outcomes starts the load that was waiting for this save to
                    // end.
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.garbenor.sholawat_nabi_terbaik.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(BROADCAST_EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.garbenor.sholawat_nabi_terbaik.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(BROADCAST_EXTRA_FILENAME);
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    // Load events (restore)
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.garbenor.sholawat_nabi_terbaik.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(BROADCAST_EXTRA_FILENAME);
                if (filename != null && filename.length() > 0) {
                    // In merge mode, a map loaded under another name is looked up in the registry.
                    // It absorbs the active map through mergeFrom, becomes the active map and is
                    // registered under currentFile. Its source file in internal storage is then
                    // deleted, flagged in preferences and dropped from the registry.
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        if (!filename.equals(currentFile)) {
                            AudioCacheMap loadedCache = getCache(filename);
                            if (loadedCache != null) {
                                // Reconnect listeners for caches
                                loadedCache.cacheListener = cacheListener;
                                loadedCache.statusListener = statusListener;

                                // Merge cache
                                if (loadedCache != cache && cache != null) {
                                    loadedCache.mergeFrom(cache);
                                }
                                cache = loadedCache;
                                registerCache(currentFile, cache);

                                // Delete file
                                File fileToDelete = getFileStreamPath(filename);
                                {
                                    // The deletion runs in a FileDeleteTask whose result is not
                                    // used; the flag and registry removal below happen without
                                    // waiting for it.
                                    final String path = fileToDelete.getAbsolutePath();
                                    if (fileToDelete.exists()) {
                                        FileDeleteTask dTask = new FileDeleteTask(
                                                new FileDeleteTask.DeleteCallback() {
                                                    @Override
                                                    public void onResult(boolean success) {
                                                        // result is ignored
                                                    }
                                                });
                                        dTask.execute(path);
                                    }
                                }
                                markNotFound(AudioCacheService.this, filename);
                                registerCache(filename, null);

                                // Marks the merged map as changed, so it is later saved under
                                // currentFile.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else if (filename.equals(currentFile)) {
                        // Set current
                        setCurrentFile(filename, true);
                        if (filename.equals(pendingFile)) {
                            pendingFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                }
            } else if ("com.garbenor.sholawat_nabi_terbaik.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(BROADCAST_EXTRA_FILENAME);
                // Only the load this service is waiting for is reported, which keeps stale results
                // from clearing a newer guard.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.garbenor.sholawat_nabi_terbaik.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(BROADCAST_EXTRA_FILENAME);
                // In merge mode a missing file is only recorded in preferences; no error is
                // broadcast and loadingFile is left as it is.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.garbenor.sholawat_nabi_terbaik.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(BROADCAST_EXTRA_FILENAME);
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    // Do nothing
                } else {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater, which the downloader receiver starts for downloads
     * tagged with another cache file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.garbenor.sholawat_nabi_terbaik.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.garbenor.sholawat_nabi_terbaik.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.garbenor.sholawat_nabi_terbaik.extra.PATH");

                    // The autoplay intent comes back here because the updater intent received a
                    // copy of the downloader's extras.
                    boolean autoplay = intent.getBooleanExtra(BROADCAST_EXTRA_AUTOPLAY, false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(BROADCAST_EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // The counter is lowered only for a URI still pending; otherwise the download
                    // is reported and nothing else changes.
                    if (isPending(key)) {
                        if (pendingSet != null) {
                            pendingSet.remove(key);
                            if (pendingSet.isEmpty()) {
                                pendingSet = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        --activeDownloads;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                        return;
                    }
                }
            } else if ("com.garbenor.sholawat_nabi_terbaik.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.garbenor.sholawat_nabi_terbaik.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingSet != null) {
                            pendingSet.remove(key);
                            if (pendingSet.isEmpty()) {
                                pendingSet = null;
                            }
                        }

                        // Ends the pending download without a broadcast, lowering the counter as
                        // the downloader receiver does.
                        --activeDownloads;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        return;
                    }
                }
            } else if ("com.garbenor.sholawat_nabi_terbaik.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.garbenor.sholawat_nabi_terbaik.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingSet != null) {
                            pendingSet.remove(key);
                            if (pendingSet.isEmpty()) {
                                pendingSet = null;
                            }
                        }

                        // Same counting as for cancellation: the URI leaves pendingSet, and
                        // reaching zero saves the map and leaves the foreground.
                        --activeDownloads;

                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        return;
                    }
                }
            }
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Receivers are unregistered first, then the map is saved, and only then are its listeners
     * detached and the field nulled. The save needs the map, and startSaver keeps it reachable
     * through the static registry after this instance lets go of it.
     */
    @Override
    public void onDestroy() {
        // Unregister broadcast receivers
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing the guard here means the save started by saveIfChanged below is not refused
            // because of an earlier save of the same file.
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cache != null) {
            // The map can stay in the static registry after the service is gone, so its listeners
            // are detached to stop it from calling back into this instance.
            cache.statusListener = null;
            cache.cacheListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
}
