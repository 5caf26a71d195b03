/*
 * Drives the playlist manager service through intents in Robolectric and checks three things: the
 * broadcasts it sends, the static current playlist it shares with AudioService, and the status it
 * keeps in shared preferences. Every command goes through send(), which builds and creates one
 * service instance on first use and then delivers each intent to it as a start command. Results
 * are awaited through the Broadcasts helper, which is set up for the five broadcast actions. The
 * current playlist is static, so @Before clears it and @After destroys the service. The fixture
 * from playlist() is checked with assertPlaybackState after each save, load or expand round trip.
 */
package com.garbenor.sholawat_nabi_terbaik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action and broadcast names are this prefix plus "action." or "broadcast.", while extra keys
     * use the fixed EXTRA prefix below.
     */
    private static final String PREFIX = Audioplayer_1587364408_7d3dd156a4_PlaylistManager.getActionPrefix();
    private static final String EXTRA = "com.garbenor.sholawat_nabi_terbaik.PlaylistManager.extra.";

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Built when the field is initialised, before any command is sent, so broadcasts from the
     * first send are already covered.
     */
    private final Broadcasts broadcasts = new Broadcasts(context, PREFIX + "broadcast.PLAYLIST_SAVED",
            PREFIX + "broadcast.ERROR", PREFIX + "broadcast.PLAYLIST_LOADED",
            PREFIX + "broadcast.PLAYLIST_NOT_LOADED", PREFIX + "broadcast.PLAYLIST_EXPANDED");
    private ServiceController<Audioplayer_1587364408_7d3dd156a4_PlaylistManager> controller;

    /**
     * The current playlist is static and would otherwise carry over from an earlier test in the
     * same run.
     */
    @Before
    public void noCurrentPlaylist() {
        Audioplayer_1587364408_7d3dd156a4_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void stop() {
        if (controller != null) {
            controller.destroy();
        }
    }

    private void send(Intent intent) {
        // The first intent both builds the service and is delivered; later intents go to the same
        // instance, so a test's commands reach one running service in order.
        if (controller == null) {
            controller = Robolectric.buildService(Audioplayer_1587364408_7d3dd156a4_PlaylistManager.class, intent).create();
        }
        // Flags 0 and start id 1 are used for every command.
        controller.withIntent(intent).startCommand(0, 1);
    }

    /**
     * The filename may be null, as for CANCEL, which needs none.
     */
    private Intent action(String name, String filename) {
        return new Intent(PREFIX + "action." + name).putExtra(EXTRA + "FILENAME", filename);
    }

    /**
     * Reads the STATUS extra from the broadcast that await returns for the named action.
     */
    private String awaitStatus(String broadcast) throws InterruptedException {
        return broadcasts.await(PREFIX + "broadcast." + broadcast).getStringExtra(EXTRA + "STATUS");
    }

    /**
     * Every checked field is set away from its default (track index 1, shuffle and repeat on,
     * position 4200), so a round trip that drops any of them fails assertPlaybackState.
     */
    private static Playlist playlist() {
        Playlist playlist = new Playlist("sholawat", "Sholawat");
        playlist.tracks.add(new Playlist.Track("audio/one.mp3", "One", "The first", "asset"));
        playlist.currentTrack = 1;
        playlist.shuffle = true;
        playlist.repeat = true;
        playlist.position = 4200;
        return playlist;
    }

    private void assertPlaybackState(Playlist playlist) {
        assertEquals("sholawat", playlist.id);
        assertEquals("Sholawat", playlist.title);
        assertEquals(1, playlist.currentTrack);
        assertTrue(playlist.shuffle && playlist.repeat);
        assertEquals(4200, playlist.position);
    }

    private LoadStatus status() {
        return Audioplayer_1587364408_7d3dd156a4_PlaylistManager.readStatus(context);
    }

    @Test
    public void loadMakesTheSavedPlaylistCurrent() throws Exception {
        // The file is written before the service exists, so the service must read it from storage.
        new Playlist.PlaylistFile(playlist()).save(context, "saved");
        send(Audioplayer_1587364408_7d3dd156a4_PlaylistManager.createLoadIntent(context, "saved"));
        assertEquals("sholawat", broadcasts.await(PREFIX + "broadcast.PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(LoadStatus.FRESH, status());
        Playlist current = Audioplayer_1587364408_7d3dd156a4_PlaylistManager.getCurrentPlaylist();
        // The manager hands AudioService the same instance it keeps as current, not a copy.
        assertSame(AudioService.playlist, current);
        assertPlaybackState(current);
        assertEquals("The first", current.tracks.get(0).description);
    }

    @Test
    public void missingFileAndEmptyNameAreNotLoaded() throws Exception {
        // The two failures take different routes: a missing file gives PLAYLIST_NOT_LOADED with
        // NOT_FOUND, while an empty name gives an ERROR broadcast with ERROR_LOADING.
        send(Audioplayer_1587364408_7d3dd156a4_PlaylistManager.createLoadIntent(context, "missing"));
        assertEquals("NOT_FOUND", awaitStatus("PLAYLIST_NOT_LOADED"));
        send(Audioplayer_1587364408_7d3dd156a4_PlaylistManager.createLoadIntent(context, ""));
        assertEquals("ERROR_LOADING", awaitStatus("ERROR"));
        assertNull(Audioplayer_1587364408_7d3dd156a4_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void fileOlderThanTheMaxAgeIsStaleAndYoungerIsFresh() throws Exception {
        new Playlist.PlaylistFile(playlist()).save(context, "saved");
        // After 20 ms the file is older than the 10 ms limit sent next, so the load reports STALE;
        // the same file under a 60000 ms limit loads.
        Thread.sleep(20);
        // The age limit is sent as a long extra.
        send(action("LOAD", "saved").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals("STALE", awaitStatus("PLAYLIST_NOT_LOADED"));
        assertNull(Audioplayer_1587364408_7d3dd156a4_PlaylistManager.getCurrentPlaylist());
        send(action("LOAD", "saved").putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L));
        broadcasts.await(PREFIX + "broadcast.PLAYLIST_LOADED");
        assertEquals(LoadStatus.FRESH, status());
    }

    @Test
    public void expandTakesTheTracksFromTheArraysAndSaves() throws Exception {
        // Expansion works on the current playlist, so one has to be set first.
        Audioplayer_1587364408_7d3dd156a4_PlaylistManager.setCurrentPlaylist(playlist());
        send(action("EXPAND", "expanded")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1587364408_7d3dd156a4_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1587364408_7d3dd156a4_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1587364408_7d3dd156a4_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1587364408_7d3dd156a4_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        // The expanded playlist keeps the fixture's id, title, track index, flags and position;
        // the track count of 3 and the titles come from the array resources.
        assertEquals("sholawat", broadcasts.await(PREFIX + "broadcast.PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist expanded = Audioplayer_1587364408_7d3dd156a4_PlaylistManager.getCurrentPlaylist();
        assertSame(AudioService.playlist, expanded);
        assertPlaybackState(expanded);
        assertEquals(3, expanded.tracks.size());
        assertEquals("Sholawat 3", expanded.tracks.get(2).title);
        // SAVE_AFTER_EXPANDING also triggers a save under the FILENAME extra, which is awaited
        // before the file is read back.
        broadcasts.await(PREFIX + "broadcast.PLAYLIST_SAVED");
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(context, "expanded");
        assertEquals("audio/sholawat_2.mp3", new Playlist(file, context).tracks.get(1).file);
    }

    @Test
    public void saveWritesTheCurrentPlaylistThatLoadsBackWhole() throws Exception {
        Audioplayer_1587364408_7d3dd156a4_PlaylistManager.setCurrentPlaylist(playlist());
        send(action("SAVE", "current"));
        // The saved broadcast names the file it wrote, and the stored status becomes SAVED.
        assertEquals("current", broadcasts.await(PREFIX + "broadcast.PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertEquals(LoadStatus.SAVED, status());
        // Clearing the current playlist means the load below can only succeed from the file.
        Audioplayer_1587364408_7d3dd156a4_PlaylistManager.setCurrentPlaylist(null);
        send(Audioplayer_1587364408_7d3dd156a4_PlaylistManager.createLoadIntent(context, "current"));
        broadcasts.await(PREFIX + "broadcast.PLAYLIST_LOADED");
        Playlist loaded = Audioplayer_1587364408_7d3dd156a4_PlaylistManager.getCurrentPlaylist();
        assertPlaybackState(loaded);
        assertEquals("audio/one.mp3", loaded.tracks.get(0).file);
    }

    @Test
    public void expandAndSaveWithoutACurrentPlaylistAreErrors() throws Exception {
        // No current playlist is set (the @Before hook cleared it), so both commands end in ERROR
        // broadcasts with their own status.
        send(action("EXPAND", "expanded"));
        assertEquals("ERROR_EXPANDING", awaitStatus("ERROR"));
        send(action("SAVE", "current"));
        assertEquals("ERROR_SAVING", awaitStatus("ERROR"));
    }

    @Test
    public void cancelCutsTheRunningLoadAndStopsTheService() throws Exception {
        new Playlist.PlaylistFile(playlist()).save(context, "saved");
        File blocked = new File(context.getFilesDir(), "blocked");
        // mkfifo makes a named pipe, so opening and reading "blocked" waits until a writer opens
        // it; this keeps the load running and needs mkfifo on the host.
        assertEquals(0, new ProcessBuilder("mkfifo", blocked.getPath()).start().waitFor());
        send(Audioplayer_1587364408_7d3dd156a4_PlaylistManager.createLoadIntent(context, "blocked"));
        // A second instance serves only as the context for the status checks, which read state
        // that any instance can see.
        Audioplayer_1587364408_7d3dd156a4_PlaylistManager other =
                Robolectric.buildService(Audioplayer_1587364408_7d3dd156a4_PlaylistManager.class).create().get();
        // Polls every 10 ms, for up to 10 s, until the stored status reports a load in progress.
        for (long deadline = System.currentTimeMillis() + 10000; System.currentTimeMillis() < deadline
                && !Audioplayer_1587364408_7d3dd156a4_PlaylistManager.isLoading(other); ) {
            Thread.sleep(10);
        }
        assertTrue(Audioplayer_1587364408_7d3dd156a4_PlaylistManager.isLoading(other));
        // After CANCEL the service must have stopped itself even though the load is still blocked.
        send(action("CANCEL", null));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        // Writing a valid saved playlist into the pipe lets the blocked load finish, which shows
        // that cancelling, not bad data, stops it from taking effect.
        try (FileOutputStream writer = new FileOutputStream(blocked)) {
            writer.write(Files.readAllBytes(new File(context.getFilesDir(), "saved").toPath()));
        }
        assertEquals("CANCELLED_LOADING", awaitStatus("ERROR"));
        // Lists the actions received so far, so the test can check that no PLAYLIST_LOADED was
        // sent after the cancel.
        assertFalse(broadcasts.actions().contains(PREFIX + "broadcast.PLAYLIST_LOADED"));
        assertNull(Audioplayer_1587364408_7d3dd156a4_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void cancelBeforeAnExpansionCutsIt() throws Exception {
        Audioplayer_1587364408_7d3dd156a4_PlaylistManager.setCurrentPlaylist(playlist());
        // A CANCEL that arrives with nothing running still cuts the next expansion, which then
        // reports CANCELLED_EXPANDING.
        send(action("CANCEL", null));
        send(action("EXPAND", "expanded"));
        assertEquals("CANCELLED_EXPANDING", awaitStatus("ERROR"));
    }

    @Test
    public void statusIsReadFromTheStoredStatusByAnyInstance() throws Exception {
        Audioplayer_1587364408_7d3dd156a4_PlaylistManager.setCurrentPlaylist(playlist());
        send(action("SAVE", "current"));
        broadcasts.await(PREFIX + "broadcast.PLAYLIST_SAVED");
        Audioplayer_1587364408_7d3dd156a4_PlaylistManager other =
                Robolectric.buildService(Audioplayer_1587364408_7d3dd156a4_PlaylistManager.class).create().get();
        // A freshly created instance reads SAVED, so the status comes from the shared preferences
        // and not from the fields of the instance that saved.
        assertEquals(LoadStatus.SAVED, Audioplayer_1587364408_7d3dd156a4_PlaylistManager.readStatus(other));
        assertFalse(Audioplayer_1587364408_7d3dd156a4_PlaylistManager.isSaving(other));
        // Writes the status straight into the manager's preferences file (mode 0 is private);
        // commit writes synchronously, so the checks below see the new value.
        context.getSharedPreferences("com.garbenor.sholawat_nabi_terbaik.Audioplayer_1587364408_7d3dd156a4.PlaylistManager", 0)
                .edit().putString("STATUS", "EXPANDING").commit();
        // A stored EXPANDING status makes all three checks report true.
        assertTrue(Audioplayer_1587364408_7d3dd156a4_PlaylistManager.isExpanding(other));
        assertTrue(Audioplayer_1587364408_7d3dd156a4_PlaylistManager.isLoading(other));
        assertTrue(Audioplayer_1587364408_7d3dd156a4_PlaylistManager.isSaving(other));
    }
}
