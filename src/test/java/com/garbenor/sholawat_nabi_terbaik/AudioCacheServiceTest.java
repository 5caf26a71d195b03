/*
 * Drives AudioCacheService under Robolectric against a local TestServer and waits on its local
 * broadcasts. Services the code starts do not run by themselves: runStartedServices takes their
 * intents from the shadow application and runs them, so each step happens only when a test calls
 * it. A full cycle chooses a cache file, queues URIs, runs the downloader and awaits DOWNLOADED
 * per URI, then runs the saver and awaits SAVED. The last two tests exercise AudioCacheMap alone.
 */
package com.garbenor.sholawat_nabi_terbaik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String ACTION = "com.garbenor.sholawat_nabi_terbaik.AudioCache.action.";
    private static final String EXTRA = "com.garbenor.sholawat_nabi_terbaik.extra.";
    /**
     * Prefix of the downloader's own broadcasts, heard alongside the service's.
     */
    private static final String DOWNLOADER = "com.garbenor.sholawat_nabi_terbaik.FileDownloader.broadcast.";
    /**
     * Body for every served path; its 12 bytes are the length each cached file must have.
     */
    private static final byte[] AUDIO = "cached audio".getBytes();

    private final Application context = RuntimeEnvironment.getApplication();
    private final TestServer server = new TestServer();
    /**
     * Registered before any service starts; an action left off this list never arrives, and its
     * await times out.
     */
    private final Broadcasts broadcasts = new Broadcasts(context, AudioCacheService.BROADCAST_DOWNLOADING,
            AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_CANCELLED,
            AudioCacheService.BROADCAST_ERROR, AudioCacheService.BROADCAST_SAVED,
            AudioCacheService.BROADCAST_LOADED, AudioCacheService.BROADCAST_DELETED,
            AudioCacheService.BROADCAST_STATUS_CHANGE, AudioCacheService.BROADCAST_ALREADY_IN_CACHE,
            DOWNLOADER + "PROGRESS", DOWNLOADER + "DOWNLOADED");
    private final List<ServiceController<? extends Service>> running = new ArrayList<>();
    private final String cacheFile = "audio-cache-" + System.nanoTime();
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    /**
     * Declares the checked exception that a field initializer such as TestServer may throw, as
     * Java requires.
     */
    public AudioCacheServiceTest() throws Exception {
    }

    @Before
    @SuppressWarnings("unchecked")
    public void startAndBind() {
        // The last argument is an optional CountDownLatch; the slow download passes one and
        // releases it later.
        server.serve("/a.mp3", 200, "audio/mpeg", AUDIO, null);
        server.serve("/b.mp3", 200, "audio/mpeg", AUDIO, null);
        // START creates the service and runs its first command as start id 1; later commands use
        // higher ids.
        controller = Robolectric.buildService(AudioCacheService.class, new Intent(ACTION + "START"))
                .create().startCommand(0, 1);
        service = ((CacheBinder<AudioCacheService>) controller.get().onBind(new Intent())).getService();
    }

    @After
    public void stop() {
        for (ServiceController<? extends Service> helper : running) {
            helper.destroy();
        }
        controller.destroy();
        server.stop();
    }

    /**
     * Runs the services the code started, in order, each on its intent, one instance a class as
     * Android keeps them.
     */
    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> runStartedServices() throws Exception {
        ServiceController<? extends Service> last = null;
        // Intents queued after this loop ends, such as a save started once downloads finish, wait
        // for the next call; download() calls it again for that reason.
        for (Intent intent; (intent = shadowOf(context).getNextStartedService()) != null; ) {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // Reset per intent; the scan keeps the last running controller whose service is an
            // instance of this class.
            last = null;
            for (ServiceController<? extends Service> helper : running) {
                if (type.isInstance(helper.get())) {
                    last = helper;
                }
            }
            // Only the first intent for a class creates its service; later ones reach the same
            // instance.
            if (last == null) {
                last = Robolectric.buildService(type, intent).create();
                running.add(last);
            }
            last.withIntent(intent).startCommand(0, 1);
        }
        // Null if nothing was queued; the error test uses the result to send CANCEL to the
        // downloader.
        return last;
    }

    private void useCacheFile(String filename) throws Exception {
        // Setting the file queues AudioCacheLoader, which ends in BROADCAST_ERROR for a file never
        // written. Awaiting it here removes it, so a later await for ERROR matches only a new one.
        service.setCurrentFile(filename, false);
        runStartedServices();
        broadcasts.await(AudioCacheService.BROADCAST_ERROR);
    }

    /**
     * Downloads the paths into the current cache, and runs the save that follows.
     */
    private void download(String... paths) throws Exception {
        useCacheFile(cacheFile);
        for (String path : paths) {
            assertTrue(service.download(server.url(path)));
            assertEquals(CacheItem.CacheState.QUEUED, service.getItem(server.url(path)).state);
        }
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        runStartedServices();
        for (String path : paths) {
            // await takes the first match, so the DOWNLOADED reports must arrive in the order the
            // paths were given.
            assertEquals(server.url(path), broadcasts.await(AudioCacheService.BROADCAST_DOWNLOADED)
                    .getStringExtra(EXTRA + "FROM_URI"));
        }
        // Foreground has ended after the last download; the next run starts the saver queued since
        // then, and SAVED must name this cache file.
        assertTrue(shadowOf(service).isForegroundStopped());
        runStartedServices();
        assertEquals(cacheFile, broadcasts.await(AudioCacheService.BROADCAST_SAVED).getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void startMakesTheChannelAndBindHandsOverTheService() {
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(notifications.getNotificationChannel(AudioCacheService.AUDIO_CACHE_NOTIFICATION_CHANNEL));
        assertSame(controller.get(), service);
    }

    /**
     * setCurrentFile registers the map at once and queues the loader; peek leaves that intent
     * queued, so useCacheFile runs it and waits for the missing-file error.
     */
    @Test
    public void newCurrentFileRegistersAMapAndReportsTheMissingFile() throws Exception {
        service.setCurrentFile(cacheFile, false);
        assertNotNull(AudioCacheService.getCache(cacheFile));
        assertEquals(AudioCacheLoader.class.getName(), shadowOf(context).peekNextStartedService().getComponent().getClassName());
        useCacheFile(cacheFile);
    }

    /**
     * Each URI ends DOWNLOADED and cached, with a file as long as the body, after DOWNLOADING and
     * a status change were broadcast.
     */
    @Test
    public void downloadsTwoUrisIntoTheCache() throws Exception {
        download("/a.mp3", "/b.mp3");
        List<String> actions = broadcasts.actions();
        assertTrue(actions.contains(AudioCacheService.BROADCAST_DOWNLOADING));
        assertTrue(actions.contains(AudioCacheService.BROADCAST_STATUS_CHANGE));
        for (String path : new String[] {"/a.mp3", "/b.mp3"}) {
            assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(server.url(path)).state);
            assertTrue(service.isCached(server.url(path)));
            assertEquals(AUDIO.length, new File(service.getFilePath(server.url(path))).length());
        }
    }

    /**
     * A repeat request for a cached URI answers ALREADY_IN_CACHE with the cached path and queues
     * only a saver, with no downloader and no return to the foreground; an empty URI returns
     * false.
     */
    @Test
    public void cachedUriIsNotDownloadedAgain() throws Exception {
        download("/a.mp3");
        service.download(server.url("/a.mp3"));
        assertEquals(service.getFilePath(server.url("/a.mp3")),
                broadcasts.await(AudioCacheService.BROADCAST_ALREADY_IN_CACHE).getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(AudioCacheSaver.class.getName(), shadowOf(context).getNextStartedService().getComponent().getClassName());
        assertNull(shadowOf(context).getNextStartedService());
        assertFalse(service.download(""));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /**
     * DELETE removes the file and the cached mark but keeps the item in the map as READY.
     */
    @Test
    public void deleteRemovesTheFileAndClearsKeep() throws Exception {
        download("/a.mp3");
        String uri = server.url("/a.mp3");
        controller.withIntent(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", uri)).startCommand(0, 2);
        broadcasts.await(AudioCacheService.BROADCAST_DELETED);
        assertFalse(new File(service.getFilePath(uri)).exists());
        assertFalse(service.isCached(uri));
        assertEquals(CacheItem.CacheState.READY, service.getItem(uri).state);
    }

    @Test
    public void savedCacheLoadsBack() throws Exception {
        download("/a.mp3");
        String uri = server.url("/a.mp3");
        controller.withIntent(new Intent(ACTION + "SAVE_CACHE")).startCommand(0, 2);
        runStartedServices();
        broadcasts.await(AudioCacheService.BROADCAST_SAVED);
        // The in-memory state is changed after the save, so only the load can restore DOWNLOADED
        // and the cached mark.
        service.setStatus(uri, CacheItem.CacheState.ERROR);
        service.setKeepFlag(uri, false);
        controller.withIntent(new Intent(ACTION + "LOAD_CACHE")).startCommand(0, 3);
        runStartedServices();
        assertEquals(cacheFile, broadcasts.await(AudioCacheService.BROADCAST_LOADED).getStringExtra(EXTRA + "FILENAME"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(uri).state);
        assertTrue(service.isCached(uri));
    }

    /**
     * The URI is queued for cacheFile, then the current file changes before the downloader runs.
     * The new map then has no item for it; the service started next reports DOWNLOADED, and the
     * earlier file read from disk holds the URI as cached.
     */
    @Test
    public void downloadForAnEarlierCacheFileGoesToTheUpdater() throws Exception {
        useCacheFile(cacheFile);
        String uri = server.url("/a.mp3");
        service.download(uri);
        service.setCurrentFile(cacheFile + "-next", false);
        runStartedServices();
        broadcasts.await(DOWNLOADER + "DOWNLOADED");
        assertFalse(service.hasItem(uri));
        runStartedServices();
        assertEquals(uri, broadcasts.await(AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra(EXTRA + "FROM_URI"));
        AudioCacheMap earlier = AudioCacheLoader.read(context, cacheFile);
        assertTrue(earlier.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, earlier.getItem(uri).state);
    }

    @Test
    public void downloaderErrorAndCancelSetTheStateAndEndTheForeground() throws Exception {
        CountDownLatch gate = new CountDownLatch(1);
        // The latch holds the slow response open; the notification below counts one of its 12
        // bytes while it is held.
        server.serve("/slow.mp3", 200, "audio/mpeg", AUDIO, gate);
        String missing = server.url("/missing.mp3");
        String slow = server.url("/slow.mp3");
        useCacheFile(cacheFile);
        service.download(missing);
        service.download(slow);
        ServiceController<? extends Service> downloader = runStartedServices();
        // The unserved path ends in ERROR while the slow one is still open, so the foreground must
        // still hold.
        broadcasts.await(AudioCacheService.BROADCAST_ERROR);
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(missing).state);
        assertFalse(shadowOf(service).isForegroundStopped());
        broadcasts.await(DOWNLOADER + "PROGRESS");
        Notification progress = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
        assertEquals(AUDIO.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(1, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        // CANCEL for the slow URI goes straight to the downloader's controller returned above.
        downloader.withIntent(new Intent("com.garbenor.sholawat_nabi_terbaik.FileDownloader.action.CANCEL")
                .putExtra(EXTRA + "FROM_URI", slow)).startCommand(0, 9);
        // Runs the main looper so the cancellation broadcast reaches the service before its state
        // is read.
        broadcasts.actions();
        // Releasing the latch only lets the server finish the held response.
        gate.countDown();
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(slow).state);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void fullMapDropsTheLeastRecentlyUsedItemThatIsNotKept() throws Exception {
        final List<String> deleted = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(2, new AudioCacheMap.FileDeleteCallback() {
            @Override
            public void onDeleteResult(String key, String path, boolean success) {
                deleted.add(key + (success ? " deleted" : " kept"));
            }
        });
        // kept is oldest but flagged, so when new overflows the capacity of 2, old is dropped as
        // the least recently used unflagged item.
        map.setKeepFlag("kept", true);
        map.setStatus("old", CacheItem.CacheState.DOWNLOADED);
        new File(map.getDirectory()).mkdirs();
        new File(map.getFilePath("old")).createNewFile();
        map.setStatus("new", CacheItem.CacheState.QUEUED);
        assertTrue(map.hasItem("kept"));
        assertFalse(map.hasItem("old"));
        assertTrue(map.hasItem("new"));
        // The deletion result may arrive later, so this polls for up to 10 s, running the main
        // looper each pass through actions(), until the callback fires.
        for (long deadline = System.currentTimeMillis() + 10000; deleted.isEmpty() && System.currentTimeMillis() < deadline; ) {
            broadcasts.actions();
            Thread.sleep(10);
        }
        assertEquals("[old deleted]", deleted.toString());
        assertFalse(new File(map.getFilePath("old")).exists());
    }

    @Test
    public void writtenMapReadsBackWithEachItemsState() throws Exception {
        // Capacity 8 holds one item per state without eviction as long as CacheState has at most 8
        // values.
        AudioCacheMap map = new AudioCacheMap(8, null);
        for (CacheItem.CacheState state : CacheItem.CacheState.values()) {
            // Key is the state name and progress its ordinal, so every field read back identifies
            // its item; only DOWNLOADED is then flagged, and only it must read back as cached.
            map.setProgressState(state.name(), state.ordinal(), state);
        }
        map.setKeepFlag("DOWNLOADED", true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        map.writeTo(out);
        AudioCacheMap read = new AudioCacheMap(8, null);
        read.readFrom(new ByteArrayInputStream(out.toByteArray()));
        for (CacheItem.CacheState state : CacheItem.CacheState.values()) {
            assertEquals(state, read.getItem(state.name()).state);
            assertEquals(state.ordinal(), read.getItem(state.name()).progress);
            assertEquals(state == CacheItem.CacheState.DOWNLOADED, read.isCached(state.name()));
        }
    }
}
